package sa.melvelin.arafatsermon

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.SermonBackend
import com.androidnetworking.AndroidNetworking
import com.google.firebase.database.FirebaseDatabase
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import sa.melvelin.arafatsermon.data.ApiResponse
import sa.melvelin.arafatsermon.ui.MainActivity
import sa.melvelin.arafatsermon.ui.StreamFragment
import sa.melvelin.arafatsermon.utils.Constants
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part, for the start and the tests: the local back end of stubs/ with the app's API
 * setting pointed at it, the Firebase counters, a media host on which every stream plays for a
 * minute, and the app's singletons fresh for each run (Robolectric keeps statics between tests).
 */
abstract class Hosted {
    lateinit var backend: SermonBackend

    @Before
    fun startHost() {
        ReflectionHelpers.setStaticField(PreferenceManager::class.java, "instance", null)
        ReflectionHelpers.setStaticField(FirebaseDatabase::class.java, "instance", null)
        Constants.firebaseUpdate = 1
        Constants.firebasePastUpdate = 1
        backend = SermonBackend(SermonBackend.DATA_FILE)
        Constants.apiBaseUrl = backend.url()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @After
    fun stopHost() = backend.stop()

    fun firebase(node: String, value: Any?) =
        FirebaseDatabase.getInstance().reference.child(node).setValue(value)

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Runs the main looper until the condition holds: answers come from OkHttp's own threads. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun cached(context: Context): ApiResponse? = Constants.getSavedObjectFromPreference(
        context, Constants.KEY_PREF_NAME, Constants.KEY_STREAM_DATA, ApiResponse::class.java
    )

    /** Loads the settings, taps a language and opens the restarted activity, as the app does. */
    fun openStream(languageButton: Int): MainActivity = openStreamController(languageButton).get()

    fun openStreamController(languageButton: Int): ActivityController<MainActivity> {
        firebase("live_update", 1)
        firebase("past_update", 1)
        val first = launch()
        idleUntil { cached(first) != null }
        first.findViewById<View>(languageButton).performClick()
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(first).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return restarted
    }

    private fun networkClient(): OkHttpClient = ReflectionHelpers.getStaticField(AndroidNetworking::class.java, "client")

    /** Holds every answer of the back end until the returned latch is counted down. */
    fun holdAnswers(): CountDownLatch {
        val latch = CountDownLatch(1)
        val held = networkClient().newBuilder().addInterceptor { chain ->
            latch.await(10, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }.build()
        ReflectionHelpers.setStaticField(AndroidNetworking::class.java, "client", held)
        return latch
    }

    /** Runs the main looper until every request has had its answer delivered. */
    fun idleUntilAnswered() {
        idleUntil { networkClient().dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stream(activity: MainActivity): StreamFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<StreamFragment>().single()

    /** Plays the YouTube page's part: the player in the view is ready. */
    fun youTubeReady(root: View): YouTubePlayerBridge {
        // the view waits for the device's connectivity broadcast before it loads the player page
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        val bridge = shadowOf(webViewIn(root)).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        shadowOf(Looper.getMainLooper()).idle()
        return bridge
    }

    /** The last call the app made to the YouTube player in the view. */
    fun lastYouTubeCall(root: View): String? = shadowOf(webViewIn(root)).lastLoadedUrl

    fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    /** Points the app at a back end that is no longer there, so every call fails. */
    fun backendGone() {
        val gone = SermonBackend(SermonBackend.DATA_FILE)
        Constants.apiBaseUrl = gone.url()
        gone.stop()
    }

    fun snackbarText(activity: FragmentActivity): String? =
        activity.findViewById<TextView?>(R.id.snackbar_text)?.text?.toString()

    fun <T : View> View.find(id: Int): T = findViewById(id)!!

    /** The drawable resource an image view shows. */
    fun View.image(id: Int): Int = shadowOf(find<ImageView>(id).drawable).createdFromResId
}
