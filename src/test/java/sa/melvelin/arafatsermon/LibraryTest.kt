/*
 * Checks the app's small shared helpers on their own, without the stream screens: the preference
 * singleton and its store, Gson-backed saved objects, the text and time helpers, keyboard hiding
 * and the cached Firebase token.
 */
package sa.melvelin.arafatsermon

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import com.google.gson.Gson
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.melvelin.arafatsermon.data.PastSermonsResponse
import sa.melvelin.arafatsermon.utils.Constants

@RunWith(RobolectricTestRunner::class)
class LibraryTest : Hosted() {

    @Test
    fun preferencesAreOneSharedStoreThatCommitsAtOnce() {
        val context = RuntimeEnvironment.getApplication()
        val preferences = PreferenceManager.getInstance(context)!!
        // Once the instance exists, getInstance(null) returns that same instance without needing a
        // context.
        assertSame(preferences, PreferenceManager.getInstance(null))
        assertFalse(preferences.isContains("local"))
        assertEquals("en", preferences.getString("local", "en"))
        assertEquals(0f, preferences.getFloat("volume"), 0f)

        preferences.putString("local", "fa")
        preferences.putInt("count", 3)
        // The value is already readable through a plain SharedPreferences on "arafatPreference",
        // so putString writes through at once.
        assertEquals("fa", context.getSharedPreferences("arafatPreference", 0).getString("local", null))
        assertEquals(3, preferences.getInt("count", 0))
        preferences.removeKey("local")
        assertFalse(preferences.isContains("local"))
    }

    @Test
    fun savedObjectsComeBackAsTheyWereAndAMissingKeyAsNull() {
        val context = RuntimeEnvironment.getApplication()
        val key = Constants.KEY_PAST_STREAM_DATA + "en"
        // A key that was never saved comes back as null rather than as an empty object.
        assertNull(Constants.getSavedObjectFromPreference(context, Constants.KEY_PREF_NAME, key, PastSermonsResponse::class.java))

        val sermons = Gson().fromJson(
            """{"data":[{"id":"1","lang":"en","year":"2019","stream_url":"u","created_at":"c","updated_at":"d"}]}""",
            PastSermonsResponse::class.java
        )
        Constants.saveObjectToSharedPreference(context, Constants.KEY_PREF_NAME, key, sermons)
        // The saved object and the one read back compare equal, so every field survives the JSON
        // round trip.
        assertEquals(sermons, Constants.getSavedObjectFromPreference(context, Constants.KEY_PREF_NAME, key, PastSermonsResponse::class.java))
    }

    @Test
    fun textHelpersFollowTheirRules() {
        assertTrue(Constants.emailValidator("amina.b@mail.example.org"))
        assertFalse(Constants.emailValidator("amina@example"))
        assertFalse(Constants.emailValidator("amina example@mail.org"))
        // The replacement comes second and the target third. "a,b,c" has its last "," swapped for
        // ";", giving "a,b;c".
        assertEquals("a,b;c", Constants.replaceLast("a,b,c", ";", ","))
        assertTrue(Constants.getRandomString().matches(Regex("[a-z0-8]{10}")))
        assertEquals("<font color=#FF0000>Hi</font>", Constants.getColoredSpanned("Hi", "#FF0000"))
        val oneDay = 24 * 3600 * 1000L
        // 180 days after the epoch falls in mid-1970 in any time zone, so the year pattern gives
        // "1970".
        assertEquals("1970", Constants.convertTimeMelSecToData(180 * oneDay, "yyyy"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This only checks that the call completes on a bare activity.
        Constants.hideKeyboard(activity)
    }

    @Test
    fun theFirebaseTokenFetchedByOneCallComesBackFromTheNext() {
        // The first call starts the fetch. After the looper idles, the second call returns the
        // token that the fetch produced.
        Constants.getUserFirebaseToken()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FirebaseInstanceId.getInstance().instanceId.result!!.token, Constants.getUserFirebaseToken())
    }
}
