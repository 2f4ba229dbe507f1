/*
 * Sets up the app process: onCreate starts the networking library and stores the Application
 * object in the companion. Code that has no Context can then ask whether a connected network
 * exists.
 */
package sa.melvelin.arafatsermon

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.androidnetworking.AndroidNetworking

class ArafatApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Initialize the networking library
        AndroidNetworking.initialize(applicationContext)

        instance = this
    }

    /**
     * Returns true only when the system reports an active network that is in the connected state;
     * with no active network it returns false.
     */
    fun checkIfHasNetwork(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    companion object {
        var instance: ArafatApplication? = null
            private set

        /**
         * onCreate must run before this call, because until then instance is null and the !!
         * throws.
         */
        fun hasNetwork(): Boolean {
            return instance!!.checkIfHasNetwork()
        }
    }

}
