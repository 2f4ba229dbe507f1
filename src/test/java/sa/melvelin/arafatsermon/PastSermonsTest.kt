/*
 * Covers the past-sermons half of the stream screen and the single past-sermon player. Switching
 * to the past tab stops the live player and fills a RecyclerView, either from the back end or from
 * a cache keyed per language. The cache is refetched only when the Firebase "past_update" counter
 * rises above the stored value. Tapping a row opens PastSermonFragment, whose handler-driven
 * refresh, seek bar and play button are checked. A volume bar shared by both screens sets the
 * music stream.
 */
package sa.melvelin.arafatsermon

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import sa.melvelin.arafatsermon.ui.MainActivity
import sa.melvelin.arafatsermon.ui.PastSermonFragment
import sa.melvelin.arafatsermon.ui.StreamFragment
import sa.melvelin.arafatsermon.utils.Constants
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PastSermonsTest : Hosted() {

    /**
     * Reads the past-update counter stored with the cached list.
     */
    private fun pastCounter(context: Context) = Constants.getSavedObjectFromPreference(
        context, Constants.KEY_PREF_NAME, Constants.FIREBASE_PAST_UPDATE_KEY, Int::class.java
    )

    /**
     * Counts the listeners registered on the "past_update" node through the Firebase instance's
     * private listener map.
     */
    private fun pastUpdateListeners() =
        ReflectionHelpers.getField<Map<String, List<*>>>(FirebaseDatabase.getInstance(), "listeners")["past_update"].orEmpty().size

    /** The past list's rows, laid out. */
    private fun rows(view: View): List<View> {
        val list = view.find<RecyclerView>(R.id.rvPastSer)
        // A hidden list counts as having no rows.
        if (list.visibility != View.VISIBLE) return emptyList()
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at a fixed 1000 by 2000 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Opens the past tab, waits for the list and taps its first row, which is the 2019 sermon.
     */
    private fun openPastSermon(activity: MainActivity): PastSermonFragment {
        val view = stream(activity).requireView()
        view.find<View>(R.id.linPast).performClick()
        idleUntil { rows(view).isNotEmpty() }
        rows(view)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<PastSermonFragment>().single()
    }

    @Test
    fun thePastTabListsTheStoredLanguagesSermonsAndTheLiveTabComesBack() {
        val activity = openStream(R.id.englishButton)
        val fragment = stream(activity)
        val view = fragment.requireView()
        view.find<View>(R.id.linPast).performClick()
        idleUntil { rows(view).isNotEmpty() }
        // Showing the past tab releases the live player.
        assertNull(fragment.player)
        // The rows are in the order 2019, then 2018.
        assertEquals(listOf("2019", "2018"), rows(view).map { it.find<TextView>(R.id.tvYear).text.toString() })
        assertEquals("Arafat sermon", rows(view)[1].find<TextView>(R.id.tvTitle).text)
        assertEquals(1, pastCounter(activity))

        view.find<View>(R.id.linLive).performClick()
        assertEquals(View.VISIBLE, view.find<View>(R.id.constLiveSerHolder).visibility)
        assertEquals(View.GONE, view.find<View>(R.id.linPastSermonsHolder).visibility)
        // Returning to the live tab builds a new player.
        assertTrue(fragment.player != null)
    }

    @Test
    fun theCachedListIsFetchedAgainOnlyWhenPastUpdateRises() {
        val activity = openStream(R.id.englishButton)
        val view = stream(activity).requireView()
        view.find<View>(R.id.linPast).performClick()
        idleUntil { rows(view).isNotEmpty() }

        // With the back end gone, the two round trips can only fill the list from the cache. No
        // snackbar shows, and repeated tab switches still leave just one listener.
        backendGone()
        repeat(2) {
            view.find<View>(R.id.linLive).performClick()
            view.find<View>(R.id.linPast).performClick()
            idleUntil { rows(view).isNotEmpty() }
        }
        assertNull(snackbarText(activity))
        assertEquals(1, pastUpdateListeners())

        Constants.apiBaseUrl = backend.url()
        // 2 is above the stored 1, so the list is fetched again and the counter becomes 2.
        firebase("past_update", 2)
        idleUntil { pastCounter(activity) == 2 }
        assertEquals(2, rows(view).size)

        // Clearing the node to null changes neither the rows nor the counter.
        firebase("past_update", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, rows(view).size)

        // Leaving the stream screen removes the listener, so the count drops to 0.
        view.find<View>(R.id.backImageButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pastUpdateListeners())
    }

    @Test
    fun aListThatArrivesAfterTheScreenIsLeftIsDropped() {
        val activity = openStream(R.id.englishButton)
        // The list request is held while the screen is left, and released afterwards.
        val answers = holdAnswers()
        stream(activity).requireView().find<View>(R.id.linPast).performClick()
        stream(activity).requireView().find<View>(R.id.backImageButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        answers.countDown()
        idleUntilAnswered()
        assertTrue(activity.supportFragmentManager.fragments.none { it is StreamFragment })
        // The late list is dropped, and its loading dialog is not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aFailedFetchShowsASnackbarAndAnEmptyListTheNoDataText() {
        val activity = openStream(R.id.franceButton)
        val view = stream(activity).requireView()
        backendGone()
        view.find<View>(R.id.linPast).performClick()
        idleUntil { snackbarText(activity) != null }
        // A failed fetch shows the error snackbar.
        assertEquals("Error please try again", snackbarText(activity))

        Constants.apiBaseUrl = backend.url()
        view.find<View>(R.id.linLive).performClick()
        view.find<View>(R.id.linPast).performClick()
        // An empty list hides the RecyclerView and shows the French no-data text instead.
        idleUntil { view.find<View>(R.id.noData).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.find<View>(R.id.rvPastSer).visibility)
        assertEquals("Aucun sermon passé", view.find<TextView>(R.id.noData).text)
    }

    @Test
    fun aRowPlaysItsSermonWithDurationPositionSeekAndPause() {
        val zone = TimeZone.getDefault()
        // The JVM-wide default zone is set to one with a half-hour offset. The asserted duration
        // and elapsed texts then show that neither depends on the local zone. The finally block
        // restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
        try {
            // This sets the 2019 row's media length to 3,785,000 ms.
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("https://stream.example/past/en-2019.mp3"), ShadowMediaPlayer.MediaInfo(3_785_000, 0)
            )
            val activity = openStream(R.id.englishButton)
            val past = openPastSermon(activity)
            val view = past.requireView()
            // The refresh handler and runnable are captured now, because the fragment is gone by
            // the time the test checks them.
            val refresh = past.handler!! to past.runnable!!
            assertEquals("Arafat sermon 2019", view.find<TextView>(R.id.tvTitle).text)
            assertEquals(3_785_000, past.player!!.duration)
            // 3,785,000 ms is 3,785 s, which is 1 h 3 min 5 s and gives "1:03:05".
            assertEquals("1:03:05", view.find<TextView>(R.id.durationTextView).text)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // Four seconds of looper time play four seconds of audio, shown as "00:04".
            assertEquals("00:04", view.find<TextView>(R.id.timeTextView).text)

            val seekBar = view.find<SeekBar>(R.id.voiceSeekbar)
            val drag = shadowOf(seekBar).onSeekBarChangeListener
            drag.onStartTrackingTouch(seekBar)
            seekBar.progress = 500
            drag.onStopTrackingTouch(seekBar)
            shadowOf(Looper.getMainLooper()).idle()
            // 1,892,500 is half of 3,785,000, so the seek bar at 500 maps to the middle of the
            // sermon.
            assertEquals(1_892_500, past.player!!.currentPosition)

            // The first tap pauses and shows the play icon. The second tap resumes and shows the
            // pause icon.
            view.find<View>(R.id.playImageButton).performClick()
            assertFalse(past.player!!.playWhenReady)
            assertEquals(R.drawable.ic_noun_play_2236791, view.image(R.id.playImageButton))
            view.find<View>(R.id.playImageButton).performClick()
            assertTrue(past.player!!.playWhenReady)
            assertEquals(R.drawable.ic_pause, view.image(R.id.imagePlay))

            view.find<View>(R.id.ivBack).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.supportFragmentManager.fragments.none { it is PastSermonFragment })
            // Leaving the fragment also removes its pending refresh callback from the handler.
            assertFalse(refresh.first.hasCallbacks(refresh.second))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Shared by both screens: the button toggles the bar, the bar's max is 15, and each position
     * sets the music volume and picks an icon.
     */
    private fun volumeBarSetsTheMusicVolumeAndIcon(view: View) {
        val audio = view.context.getSystemService(AudioManager::class.java)
        val bar = view.find<SeekBar>(R.id.volumeSeekBar)
        view.find<View>(R.id.volumeImageButton).performClick()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(15, bar.max)
        // The icon changes with the level: full shows ic_volume_up, 5 shows ic_volume_down and 0
        // shows ic_volume_off.
        bar.progress = bar.max
        assertEquals(R.drawable.ic_volume_up, view.image(R.id.volumeImageButton))
        bar.progress = 5
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_volume_down, view.image(R.id.volumeImageButton))
        bar.progress = 0
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_volume_off, view.image(R.id.volumeImageButton))
        view.find<View>(R.id.volumeImageButton).performClick()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun theVolumeBarOfTheLiveAndPastScreensSetsTheMusicVolume() {
        val activity = openStream(R.id.englishButton)
        volumeBarSetsTheMusicVolumeAndIcon(stream(activity).requireView())
        // The same checks run first on the live screen and then on the past-sermon screen.
        volumeBarSetsTheMusicVolumeAndIcon(openPastSermon(activity).requireView())
    }
}
