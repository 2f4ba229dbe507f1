package sa.melvelin.arafatsermon

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.SermonBackend
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import sa.melvelin.arafatsermon.ui.MainActivity
import sa.melvelin.arafatsermon.utils.Constants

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

    fun firebase(node: String, value: Any) =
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

    fun snackbarText(activity: FragmentActivity): String? =
        activity.findViewById<TextView?>(R.id.snackbar_text)?.text?.toString()

    fun <T : View> View.find(id: Int): T = findViewById(id)
}
