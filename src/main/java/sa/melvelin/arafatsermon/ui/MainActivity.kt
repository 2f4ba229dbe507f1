/*
 * Hosts the app's single content container and swaps fragments in and out of it. onCreate reads
 * the saved locale and sets the window's layout direction before inflating the layout. It then
 * shows the main fragment, reloading the cached ApiResponse when the launching intent carries the
 * language-changed flag. The add and replace helpers differ only in add versus replace, in their
 * animation set and in extra arguments, and each one prints and swallows any transaction failure.
 * openStream picks the current locale's stream from savedData, and a wake lock held from onCreate
 * to onDestroy keeps the CPU awake.
 */
package sa.melvelin.arafatsermon.ui

import android.media.AudioManager
import android.os.Bundle
import android.os.PowerManager
import android.util.Pair
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.analytics.FirebaseAnalytics
import sa.melvelin.arafatsermon.PreferenceManager
import sa.melvelin.arafatsermon.R
import sa.melvelin.arafatsermon.data.ApiResponse
import sa.melvelin.arafatsermon.utils.Constants

class MainActivity : AppCompatActivity() {

    //region Properties
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var wakeLock: PowerManager.WakeLock
    var preferences: PreferenceManager? = null
    /**
     * Assigned only in the language-changed path of onCreate; openStream dereferences it and its
     * data with !!, so it must be loaded before a stream is opened.
     */
    var savedData: ApiResponse? = null
    /**
     * Locale code read from preferences in onCreate, with "en" as the fallback; openStream
     * switches on it to choose a stream.
     */
    var local = "en"

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceManager.getInstance(this)
        // "en" is passed as the default for the "local" key; the !! calls assume both the
        // preference store and the returned value are non-null.
        local = preferences!!.getString("local", "en")!!
        // Runs before setContentView so the inflated views take the RTL or LTR direction already
        // set on the decor view.
        changeLanguage()
        setContentView(R.layout.activity_main)

        // With the flag set, the main fragment gets KEY_LANGUAGE_CHANGED=true in its arguments and
        // the cached stream data is reloaded; without it, a plain main fragment is shown, but only
        // on a fresh start.
        if (intent.getBooleanExtra(Constants.KEY_LANGUAGE_CHANGED, false)) {
            // Loads the ApiResponse cached under KEY_STREAM_DATA in the KEY_PREF_NAME store;
            // openStream reads it later.
            savedData = Constants.getSavedObjectFromPreference(this, Constants.KEY_PREF_NAME, Constants.KEY_STREAM_DATA, ApiResponse::class.java)

            val transaction = supportFragmentManager.beginTransaction()

            val bundle = Bundle()
            bundle.putBoolean(Constants.KEY_LANGUAGE_CHANGED, true)
            val mainFragment = MainFragment()
            mainFragment.arguments = bundle

            // Replace with no back stack entry, so the main fragment is the root screen. When the
            // activity is recreated (after a rotation, say), the fragment manager has already put
            // its screens back, so nothing is replaced.
            transaction.replace(R.id.content, mainFragment)
            if (savedInstanceState == null) transaction.commit()
        } else if (savedInstanceState == null) {
            // Fresh start without the flag: clears any back stack and shows the main fragment as
            // root, tagged "Main", with the vertical slide and no back stack entry.
            addFragmentToTop(MainFragment.newInstance(), false, "Main", true)
        }

        // While this activity is in front, the hardware volume keys adjust the media stream rather
        // than the ringer.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off. It has no timeout, so it
        // stays held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
        wakeLock.acquire()
    }

    override fun onDestroy() {
        // Releases the lock taken in onCreate before the activity is torn down.
        wakeLock.release()
        super.onDestroy()
    }


    /**
     * Replaces whatever R.id.content holds, sliding horizontally when isAnimate; the four
     * animations are enter, exit, and the pop enter and pop exit used when the entry is popped.
     * With addToBackStack the tag names the entry, so back returns to the previous screen. A null
     * fragment, or a commit after state was saved, throws inside the try and is only printed, so
     * the screen stays as it was.
     */
    fun addFragment(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (isAnimate)
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            if (addToBackStack)
                transaction.addToBackStack(tag)
            transaction.replace(R.id.content, fragment!!, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds on top instead of replacing, so the fragment underneath keeps its view in the
     * container; when on the back stack, back removes only the new fragment.
     */
    fun addDetailsFragment(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (isAnimate)
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            if (addToBackStack)
                transaction.addToBackStack(tag)
            transaction.add(R.id.content, fragment!!, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the same transaction as addFragment: a replace with the horizontal slide.
     */
    fun replaceDetailsFragment(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (isAnimate)
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            if (addToBackStack)
                transaction.addToBackStack(tag)
            transaction.replace(R.id.content, fragment!!, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds on top like addDetailsFragment but uses vertical slide animations; openStream uses it
     * with the back stack tag "stream".
     */
    fun addDetailsFragmentUpDown(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (isAnimate)
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down)
            if (addToBackStack)
                transaction.addToBackStack(tag)
            transaction.add(R.id.content, fragment!!, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stores year and streamUrl under KEY_SERMOM_YEAR and KEY_STREAM_URL in a new bundle that
     * replaces any arguments the fragment already had. The bundle is set before the add, so the
     * fragment can read both values when it is created. The fragment then goes on top with the
     * vertical animation.
     */
    fun addPastSermonFragmentUpDown(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean, year: String, streamUrl: String) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (isAnimate)
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down)
            if (addToBackStack)
                transaction.addToBackStack(tag)
            val extras = Bundle()
            extras.putString(Constants.KEY_SERMOM_YEAR, year)
            extras.putString(Constants.KEY_STREAM_URL, streamUrl)
            fragment!!.arguments = extras
            transaction.add(R.id.content, fragment, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Replace variant that registers each view and transition-name pair as a shared element, so
     * matching views can animate between the old and new fragment; with no pairs it does the same
     * as replaceDetailsFragment.
     */
    fun addDetailsFragment(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean, vararg transitionsElements: Pair<View, String>) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (isAnimate)
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            if (addToBackStack)
                transaction.addToBackStack(tag)
            for (transitionElement in transitionsElements)
                transaction.addSharedElement(transitionElement.first!!, transitionElement.second!!)
            transaction.replace(R.id.content, fragment!!, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Empties the back stack and then replaces the content, so the given fragment becomes the root
     * screen.
     */
    fun addFragmentToTop(fragment: Fragment?, addToBackStack: Boolean, tag: String?, isAnimate: Boolean) {
        try {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()
            // popBackStack is asynchronous and is queued before the commit below, so every entry
            // is popped first and the replacement then lands on an empty back stack.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if (isAnimate) {
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down)
            }
            if (addToBackStack)
                transaction.addToBackStack(tag)
            transaction.replace(R.id.content, fragment!!, tag)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Each supported locale code picks its own stream, e.g. local "fr" passes data.francais to
     * StreamFragment. The fragment is added on top with the vertical animation under the back
     * stack tag "stream".
     */
    fun openStream(){
        when (local) {
            "ms" -> addDetailsFragmentUpDown(StreamFragment.newInstance(savedData!!.data!!.maleyu), true, "stream", true)
            "ur" -> addDetailsFragmentUpDown(StreamFragment.newInstance(savedData!!.data!!.urdu),true,"stream",true)
            "fa" -> addDetailsFragmentUpDown(StreamFragment.newInstance(savedData!!.data!!.farsy),true,"stream",true)
            "zh" -> addDetailsFragmentUpDown(StreamFragment.newInstance(savedData!!.data!!.chinese),true,"stream",true)
            "fr" -> addDetailsFragmentUpDown(StreamFragment.newInstance(savedData!!.data!!.francais),true,"stream",true)
            "en" -> addDetailsFragmentUpDown(StreamFragment.newInstance(savedData!!.data!!.english),true,"stream",true)
            else -> {
                // Any other locale code opens nothing; the message goes only to standard output.
                print("x is neither 1 nor 2")
            }
        }
    }

    //region Change Language
    fun changeLanguage() {
        // Reads the locale from preferences again instead of using the field; this local variable
        // shadows the property of the same name.
        val pref = PreferenceManager.getInstance(this)
        val local = pref!!.getString("local", "en")


        // The direction is set on the decor view, so the whole window's content inherits it; a
        // null value falls through to the else branch.
        when {
            local == "ur" -> {
                // If Urdu Or Farsy change the layout to RTL
                window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            local == "fa" -> {
                // If Urdu Or Farsy change the layout to RTL
                window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            else -> {
                // Any other language uses LTR
                window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }
    }
    //endregion
}
