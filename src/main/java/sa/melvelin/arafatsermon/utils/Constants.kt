/*
 * Gathers app-wide string keys, HTTP status codes and small helpers: back-end URL rewriting,
 * keyboard hiding, Gson-backed SharedPreferences storage, text checks, random strings, time
 * formatting and a cached Firebase instance token. The object keeps mutable state shared by every
 * caller: apiBaseUrl steers apiUrl, and fireToken is filled in by a callback, so
 * getUserFirebaseToken returns a token only after an earlier call's fetch has finished. An object
 * saved with saveObjectToSharedPreference is read back with getSavedObjectFromPreference, using
 * the same file name, the same key and a class that Gson can map the stored JSON onto.
 */
package sa.melvelin.arafatsermon.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Matcher
import java.util.regex.Pattern

object Constants {
    val INTRO_DATA = "intro-data-key"
    val OPEN_FOR_SIGN_UP = "open-for-sing-up"
    val KEY_USER_DATA = "user-data-key"
    val KEY_USER_NAME = "user-name-key"
    val KEY_USER_PASS = "user-pass-kry"
    val KEY_IS_USER_LOGED_IN_KEY = "is-user-loged-in-key"
    val PROFILE_DATA = "profile-data-key"
    val KEY_OPEN_CODE_VIR_FOR = "open-for`"
    val KEY_PHONE_NUM = "phone-num-key"
    val KEY_PREF_NAME = "Arafa-app-pref-name"
    val NO_INTERNET_CONNECTION = "1003"
    val KEY_SERMOM_YEAR = "sermon_year"
    val KEY_STREAM_URL = "stream_url"
    val AR_LANG = "ar"
    val EN_LANG = "en"
    val LANG = "lang"
    val KEY_LANGUAGE_CHANGED = "language_changed"
    val KEY_STREAM_DATA = "stream-data-object"
    val KEY_PAST_STREAM_DATA = "past_stream-data-object-"

    val FIREBASE_UPDATE_KEY = "firebase_update"
    val FIREBASE_PAST_UPDATE_KEY = "firebase_past_update"

    /**
     * Maps each name to its numeric HTTP status in type, for example SUCCESS_CODE.type is 200.
     */
    enum class SERVER_RESPONSE(val type: Int) {
        SUCCESS_CODE(200),
        CREATED_CODE(201), ERROR_CODE(401), ERROR_CODE_400(400), ERROR_CODE_422(422)
    }

    var firebaseUpdate: Int = 1
    var firebasePastUpdate: Int = 1

    /**
     * Where the back-end calls go. Null keeps each URL as written; a base URL (the local back end
     * of stubs/, for example) takes the place of everything before "/api/".
     */
    var apiBaseUrl: String? = null

    /**
     * Example: with apiBaseUrl "B" and url "X/api/list", the result is "B/api/list". When a base
     * is set, url must contain "/api/", because indexOf returns -1 otherwise and substring(-1)
     * throws.
     */
    fun apiUrl(url: String): String {
        val base = apiBaseUrl ?: return url
        return base + url.substring(url.indexOf("/api/"))
    }

    /**
     * Hide Keyboard
     * @param activity
     */
    fun hideKeyboard(activity: Activity) {
        try {
            val view = activity.currentFocus
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // When nothing has focus, view is null and the !! throws a NullPointerException, which
            // the catch below turns into a log line instead of a crash.
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }catch (e:NullPointerException){
            Log.e("Error " , "key board not visible ")
        }
    }

    /**
     * set shared preference data
     * @param context
     */
    fun saveObjectToSharedPreference(
        context: Context,
        preferenceFileName: String,
        serializedObjectKey: String,
        `object`: Any
    ) {
        val sharedPreferences =
            context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()
        // Gson turns the object into a JSON string, so only fields that Gson can serialize are
        // stored.
        val serializedObject = Gson().toJson(`object`)
        sharedPreferencesEditor.putString(serializedObjectKey, serializedObject)
        // apply() writes to disk in the background, and a read right after this call already sees
        // the new value.
        sharedPreferencesEditor.apply()
    }

    /**
     * get shared preference data
     * @param context
     */
    fun <GenericClass : Any?> getSavedObjectFromPreference(
        context: Context,
        preferenceFileName: String,
        preferenceKey: String,
        classType: Class<GenericClass>
    ): GenericClass?{
        val sharedPreferences =
            context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE)
        // A missing key gives null rather than a parse of the "" default.
        if (sharedPreferences.contains(preferenceKey)) {
            return Gson().fromJson(sharedPreferences.getString(preferenceKey, ""), classType)
        }

        return null
    }

    /**
     * Get the text of a field
     * @param editText
     */
    fun getTxt(editText: EditText): String {
        return editText.text.toString()
    }

    //Email Validator
    fun emailValidator(email: String): Boolean {
        val pattern: Pattern
        val matcher: Matcher
        val EMAIL_PATTERN =
            "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
        pattern = Pattern.compile(EMAIL_PATTERN)
        matcher = pattern.matcher(email)
        return matcher.matches()
    }

    fun replaceLast(text: String, newChar: String, oldChar: String): String {
        val sb = StringBuilder(text)
        // Only one character is replaced, at the last index where oldChar starts. For example,
        // ("a,b,c", ".", ",") gives "a.b.c" with just the last comma changed to "a,b.c". oldChar
        // must occur in text, or startIndex is -1 and replace throws.
        val startIndex = text.lastIndexOf(oldChar)
        val endIndex = startIndex + 1
        sb.replace(startIndex, endIndex, newChar)
        return sb.toString()
    }

    fun getRandomString(): String {
        val charList = ('a'..'z').toList()
        val numList = ('0'..'8').toList()
        val finalList = charList + numList
        // Picks 10 characters at random, with repeats allowed, from 35 symbols: the letters a to z
        // and the digits 0 to 8.
        val randomList = (1..10).map { finalList.random() }
        return randomList.joinToString("")
    }

    fun getCurrentDateInmilsec(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Formats a time in milliseconds with the given date pattern
     */
    fun convertTimeMelSecToData(time: Long, d: String?): String? {
        // The pattern is applied in the device's default locale and time zone.
        val sdf = SimpleDateFormat(d)
        val cal: Calendar = Calendar.getInstance()
        cal.setTimeInMillis(time)
        val date: String? = sdf.format(cal.getTime())
        return date
    }
    // The token from the last completed fetch of getUserFirebaseToken, empty until one completes
    private var fireToken = ""

     fun getUserFirebaseToken(): String {
        // the token is filled in asynchronously, so the first call returns it still empty and
        // later calls return the token that an earlier call fetched
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        "",
                        "getInstanceId failed",
                        task.exception
                    )
                    return@addOnCompleteListener
                }
                // On failure this line is skipped, so fireToken keeps whatever token an earlier
                // fetch stored.
                fireToken = task.result!!.token
                Log.e("FireToken->", task.result!!.token)
            }
        return  fireToken
    }

    fun getColoredSpanned(text: String, color: String): String? {
        // text and color are inserted as they are, without escaping.
        val input = "<font color=$color>$text</font>"
        return input
    }

}
