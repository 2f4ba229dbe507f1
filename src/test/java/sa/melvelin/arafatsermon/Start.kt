package sa.melvelin.arafatsermon

import android.widget.Button
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (`mvn test -Dtest=Start`; Surefire's normal run leaves it out). Robolectric is the
 * phone: this launches MainActivity with the host of Hosted, lets the settings load and prints
 * the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start : Hosted() {
    @Test
    fun start() {
        firebase("live_update", 1)
        firebase("past_update", 1)
        val activity = launch()
        idleUntil { cached(activity) != null || snackbarText(activity) != null }
        snackbarText(activity)?.let { error(it) }
        val buttons = listOf(
            R.id.englishButton, R.id.franceButton, R.id.urduButton, R.id.espanishButton, R.id.farsyButton,
            R.id.melayuButton, R.id.turkishButton, R.id.hosaButton, R.id.benkalButton, R.id.russianButton
        )
        println("Main screen of ${activity.getString(R.string.app_name)}, settings from ${backend.url()}")
        println("language buttons: " + buttons.joinToString { activity.findViewById<Button>(it).text })
        val data = Gson().toJsonTree(cached(activity)!!.data) as JsonObject
        println("languages in the loaded data: " + data.keySet().joinToString())
    }
}
