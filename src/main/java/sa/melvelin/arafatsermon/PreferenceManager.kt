/*
 * Wraps one private SharedPreferences file named arafatPreference behind a single process-wide
 * object returned by getInstance. Every put and remove goes through one shared editor and then
 * calls commit, which saves the change synchronously before returning. Reads go straight to the
 * preferences and use the defaults the caller supplies.
 */
package sa.melvelin.arafatsermon

import android.content.Context
import android.content.SharedPreferences

class PreferenceManager protected constructor(context: Context?) {
    private val PreferenceName = "arafatPreference"
    private val arafatPreference: SharedPreferences
    private val editor: SharedPreferences.Editor

    fun isContains(key: String?): Boolean {
        return arafatPreference.contains(key)
    }

    fun putInt(key: String?, value: Int) {
        editor.putInt(key, value)
        editor.commit()
    }

    fun getInt(key: String?, defaultValue: Int): Int {
        return arafatPreference.getInt(key, defaultValue)
    }

    /**
     * Removing a key that does not exist still commits and leaves the stored values unchanged.
     */
    fun removeKey(key: String?) {
        editor.remove(key)
        editor.commit()
    }

    fun putBoolean(key: String?, value: Boolean) {
        editor.putBoolean(key, value)
        editor.commit()
    }

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        return arafatPreference.getBoolean(key, defaultValue)
    }

    fun putFloat(key: String?, value: Float) {
        editor.putFloat(key, value)
        editor.commit()
    }

    /**
     * Returns 0f when the key is absent, because this getter, unlike getInt and getBoolean, takes
     * no default from the caller.
     */
    fun getFloat(key: String?): Float {
        return arafatPreference.getFloat(key, 0f)
    }

    fun putString(key: String?, value: String?) {
        editor.putString(key, value)
        editor.commit()
    }

    fun getString(key: String?, defaultValue: String?): String? {
        return arafatPreference.getString(key, defaultValue)
    }

    companion object {

        const val LOCAL_KEY = "local_key"

        // singleton
        private var instance: PreferenceManager? = null
        /**
         * Only the context from the first call is used and later contexts are ignored. A null
         * context on that first call throws in init at context!!.
         */
        fun getInstance(context: Context?): PreferenceManager? {
            if (instance == null) {
                instance = PreferenceManager(context)
            }
            return instance
        }
    }

    init {
        // MODE_PRIVATE keeps the file readable only by this app. The editor is created once here
        // and every write method reuses it.
        arafatPreference = context!!.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE)
        editor = arafatPreference.edit()
    }
}
