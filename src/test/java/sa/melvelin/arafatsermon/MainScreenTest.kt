/*
 * Covers the language-choice screen of MainActivity: the first settings load into the preference
 * cache, and the loading dialog and wake lock around it. It also checks the offline and failing
 * cases, reloads driven by the Firebase "live_update" counter, the restart into a language's
 * stream, the Arabic YouTube tile and the social links. Each test starts from the host's fresh
 * singletons and back end.
 */
package sa.melvelin.arafatsermon

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import sa.melvelin.arafatsermon.data.ApiResponse
import sa.melvelin.arafatsermon.ui.MainActivity
import sa.melvelin.arafatsermon.ui.YoutubeActivity
import sa.melvelin.arafatsermon.utils.Constants
import sa.melvelin.arafatsermon.utils.LoadingDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : Hosted() {

    /**
     * Reads the live-update counter that the app stores next to the cached settings.
     */
    private fun storedCounter(context: Context) = Constants.getSavedObjectFromPreference(
        context, Constants.KEY_PREF_NAME, Constants.FIREBASE_UPDATE_KEY, Int::class.java
    )

    @Test
    fun firstStartLoadsTheSettingsIntoTheCache() {
        val activity = launch()
        idleUntil { cached(activity) != null }
        // Exactly one dialog was shown, the LoadingDialog, and it has been dismissed by the time
        // the cache is filled.
        val dialog = ShadowDialog.getShownDialogs().single()
        assertTrue(dialog is LoadingDialog)
        assertFalse(dialog.isShowing)
        assertEquals("ur", cached(activity)!!.data!!.urdu!!.locale)
        assertEquals("https://stream.example/live/ms.mp3", cached(activity)!!.data!!.maleyu!!.stream_url)
        // The stored counter is 1, the value the host puts in Constants.firebaseUpdate before each
        // test.
        assertEquals(1, storedCounter(activity))
    }

    @Test
    fun leavingWhileTheSettingsLoadReleasesTheWakeLockAndDropsTheAnswer() {
        // Holding the answer keeps the request in flight while the activity is torn down.
        val answers = holdAnswers()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.pause().stop().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        answers.countDown()
        idleUntilAnswered()
        // The late answer is not written to the cache after the activity is gone.
        assertNull(cached(controller.get()))
    }

    @Test
    fun startWithoutNetworkShowsTheSnackbarAndLoadsNothing() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A null active network is what the app treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Check your Internet Connection", snackbarText(activity))
        // Offline, no loading dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aHigherLiveUpdateReloadsTheSettingsAndAnEqualOneDoesNot() {
        val context = RuntimeEnvironment.getApplication()
        // Seeds the cache with an empty response and a stored counter of 3, so the test can tell
        // whether a reload happened.
        Constants.saveObjectToSharedPreference(context, Constants.KEY_PREF_NAME, Constants.KEY_STREAM_DATA, ApiResponse())
        Constants.saveObjectToSharedPreference(context, Constants.KEY_PREF_NAME, Constants.FIREBASE_UPDATE_KEY, 3)
        launch()
        shadowOf(Looper.getMainLooper()).idle()
        // A counter equal to the stored 3 shows no dialog and leaves the cached data null.
        firebase("live_update", 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(cached(context)!!.data)

        // 4 is above the stored 3, so the settings reload and the stored counter becomes 4.
        firebase("live_update", 4)
        idleUntil { cached(context)!!.data != null }
        assertEquals(4, storedCounter(context))
    }

    @Test
    fun aLanguageTapIsIgnoredUntilDataThenRestartsIntoItsStream() {
        backendGone()
        val first = launch()
        idleUntil { snackbarText(first) != null }
        first.findViewById<View>(R.id.urduButton).performClick()
        // With no data loaded, a language tap starts nothing.
        assertNull(shadowOf(first).nextStartedActivity)

        Constants.apiBaseUrl = backend.url()
        // With the back end restored, the normal flow stores "ur" as the locale and restarts into
        // the Urdu stream.
        val activity = openStream(R.id.urduButton)
        assertEquals("ur", PreferenceManager.getInstance(activity)!!.getString("local", "en"))
        assertEquals("خطبہ عرفہ براہ راست", stream(activity).requireView().find<TextView>(R.id.tvTitle).text)
        // Urdu lays the window out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.window.decorView.layoutDirection)
    }

    @Test
    fun theArabicTileOpensYoutubeActivityWhichCuesItsVideo() {
        val activity = launch()
        activity.findViewById<View>(R.id.arabicButton).performClick()
        // Unlike the other language tiles, the Arabic tile starts YoutubeActivity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(YoutubeActivity::class.java.name, intent.component!!.className)

        val youtube = Robolectric.buildActivity(YoutubeActivity::class.java, intent).setup().get()
        youTubeReady(youtube.window.decorView)
        assertEquals("javascript:cueVideo('7bfQJS5Thec', 0.0)", lastYouTubeCall(youtube.window.decorView))
    }

    @Test
    fun socialButtonsViewTheirPages() {
        val activity = launch()
        val pages = mapOf(
            R.id.youtubeImageButton to "https://www.youtube.com/user/examplechannel",
            R.id.facebookImageButton to "https://www.facebook.com/ExampleChannel?fref=ts",
            R.id.twitterImageButton to "https://twitter.com/ExampleChannel",
            R.id.instgramImageButton to "https://www.instagram.com/examplechannel/"
        )
        // Each social button must start an ACTION_VIEW intent for its own page.
        for ((button, page) in pages) {
            activity.findViewById<View>(button).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(page), intent.data)
        }
    }
}
