/*
 * Shows the home screen of language buttons and social links, and holds the per-language stream
 * data taken from a settings response cached in shared preferences. onViewCreated reads that
 * cache; when none is cached and a network is present it calls loadData, and when one is cached it
 * watches the Firebase live_update counter so a rise past the stored counter triggers a new fetch.
 * Each successful fetch saves both the response and Constants.firebaseUpdate, which keeps the
 * cached data and the compared counter in step. Each language button saves a locale code under
 * LOCALE_KEY and restarts MainActivity with KEY_LANGUAGE_CHANGED. When this fragment's arguments
 * carry that flag, it opens StreamFragment for the saved locale. onDestroyView detaches the
 * live_update listener.
 */
package sa.melvelin.arafatsermon.ui

import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import butterknife.ButterKnife

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson

import org.json.JSONObject

import sa.melvelin.arafatsermon.ArafatApplication
import sa.melvelin.arafatsermon.PreferenceManager
import sa.melvelin.arafatsermon.R
import sa.melvelin.arafatsermon.data.ApiResponse
import sa.melvelin.arafatsermon.data.Data
import sa.melvelin.arafatsermon.utils.Constants
import sa.melvelin.arafatsermon.utils.Constants.KEY_LANGUAGE_CHANGED
import sa.melvelin.arafatsermon.utils.Constants.KEY_PREF_NAME
import sa.melvelin.arafatsermon.utils.Constants.KEY_STREAM_DATA
import sa.melvelin.arafatsermon.utils.LoadingDialog

class MainFragment : Fragment() {

    /**
     * Assigned in onViewCreated before any click listener is attached, and every language handler
     * dereferences it with !!.
     */
    var preferences: PreferenceManager? = null
    var loadingProgressBar: ProgressBar? = null
    /**
     * Per-language entries of the last settings response. It stays null until a cached response is
     * read or loadData succeeds, and each language button ignores clicks while it is null.
     */
    private var data: Data? = null
    /**
     * Lazy, so requireActivity() runs on the first show() and not when the fragment is constructed
     * without an activity.
     */
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(requireActivity()) }
    /**
     * Assigned in checkFirebase; being lateinit, reading it before that call throws.
     */
    private lateinit var database: DatabaseReference
    /**
     * Locale code read in onViewCreated with "en" as the default; the stream switch uses it to
     * pick which data entry to open.
     */
    private var local: String? = null
    /**
     * Set together with liveUpdateListener in one branch, so onDestroyView can detach exactly the
     * listener that was added; both stay null when no response was cached.
     */
    private var liveUpdateRef: DatabaseReference? = null
    private var liveUpdateListener: ValueEventListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds with the activity as the target and this fragment's view as the source of the
        // views.
        ButterKnife.bind(requireActivity(), view)
        assert(requireActivity() != null)
        preferences = PreferenceManager.getInstance(context)
        // A null result counts as having no cached settings, and it decides both the fetch below
        // and whether the live_update listener is registered.
        val response = Constants.getSavedObjectFromPreference(
            requireActivity(), KEY_PREF_NAME, KEY_STREAM_DATA, ApiResponse::class.java
        )

        if (response != null) {
            data = response.data
        }
        // On a run with no cache, loadData below does the first fetch and no listener is added.
        // Live updates begin only on a later onViewCreated that finds the saved response.
        if (response != null) {
            liveUpdateRef = FirebaseDatabase.getInstance().getReference().child("live_update")

            liveUpdateListener = liveUpdateRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // addValueEventListener keeps calling back until onDestroyView removes the
                    // listener, and isAdded keeps requireActivity() from throwing should a callback
                    // come while the fragment is detached. A missing or non-integer live_update is
                    // ignored.
                    if (isAdded && dataSnapshot.value.toString().toIntOrNull() != null) {
                        // When no counter has been stored yet, the else branch reloads on any
                        // integer value, since there is nothing to compare against.
                        if (Constants.getSavedObjectFromPreference(
                                requireActivity(),
                                KEY_PREF_NAME,
                                Constants.FIREBASE_UPDATE_KEY,
                                Int::class.java
                            ) != null
                        ) {
                            // The remote value is a counter, and a reload happens only when it is
                            // strictly greater than the one stored after the last successful
                            // fetch. For example, stored 3 and remote 4 reload, while remote 3
                            // does nothing.
                            if (dataSnapshot.value.toString().toInt() > Constants.getSavedObjectFromPreference(
                                    requireActivity(),
                                    KEY_PREF_NAME,
                                    Constants.FIREBASE_UPDATE_KEY,
                                    Int::class.java
                                )!!
                            ) {
                                // Set before loadData so that onResponse stores this value as the
                                // new counter. If the fetch fails, nothing is stored, so the next
                                // callback with the same value is still greater and reloads again.
                                Constants.firebaseUpdate = dataSnapshot.value.toString().toInt()
                                loadData()
                            }
                        } else {
                            Constants.firebaseUpdate = dataSnapshot.value.toString().toInt()
                            loadData()
                        }
                    }
                }

                // A cancelled listen is ignored, and no reload follows from it.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }

        // Online with a cache, nothing is fetched here, and refreshes come only from live_update.
        // Offline, any cached data still serves the buttons, and only a snackbar is shown.
        if (ArafatApplication.hasNetwork()) {
            if (response == null) {
                loadData()
            }
        } else {
            assert(activity != null)
            val snackbar = Snackbar.make(
                activity!!.findViewById(android.R.id.content), "Check your Internet Connection",
                Snackbar.LENGTH_LONG
            )
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            sbView.setBackgroundColor(Color.parseColor("#454747"))
            snackbar.show()
        }
        // Reads the same key that LOCALE_KEY names, so this is the code the last language button
        // stored.
        local = preferences!!.getString("local", "en")
        // Each of these calls only attaches a click listener, and each uses requireView(), so they
        // must run after the view exists.
        onEnglishButtonClicked()
        onChineseButtonClicked()
        onFacebookClicked()
        onFarsyButtonClicked()
        onFranceButtonClicked()
        onInstgramClicked()
        onMaleyuButtonClicked()
        onTurkishButtonClicked()
        onBenkalButtonClicked()
        onHosaButtonClicked()
        onRussianButtonClicked()
        onTwitterClicked()
        onUrduButtonClicked()
        onYoutubeClicked()
        onArabicButtonClicked()
        // Registers the apiChange listener, which logs only when the listen is cancelled.
        checkFirebase()
        // A failed token request returns without logging anything.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task: Task<InstanceIdResult> ->
            if (!task.isSuccessful()) {
                return@addOnCompleteListener
            }
            val token = task.result
            // The token itself is a credential, so only its presence is logged
            Log.e("token -->", if (token?.token != null) "received" else "null")
        }

        // newInstance() supplies an empty Bundle, so this is false unless the arguments were given
        // the flag. arguments!! throws if arguments were never set, which newInstance() prevents.
        // A fragment recreated from saved state (after a rotation, say) opens no second stream.
        if (arguments!!.getBoolean(KEY_LANGUAGE_CHANGED) && savedInstanceState == null) {

            // data!! relies on a cached response. Buttons restart only while data is non-null, and
            // in this fragment data comes from the cache or from a fetch that also saved it. A
            // locale with no branch here, such as one the Arabic entry would use, opens no stream.
            when (local) {
                "zh" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.chinese
                        ), true, "stream", true
                    )

                }
                "ur" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.urdu
                        ), true, "stream", true
                    )
                }
                "tr" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.turkish
                        ), true, "stream", true
                    )
                }
                "ru" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.russian
                        ), true, "stream", true
                    )
                }
                "ms" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.maleyu
                        ), true, "stream", true
                    )
                }
                "ha" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.hosa
                        ), true, "stream", true
                    )
                }
                "fr" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.francais
                        ), true, "stream", true
                    )
                }
                "fa" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.farsy
                        ), true, "stream", true
                    )
                }
                "en" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.english
                        ), true, "stream", true
                    )
                }
                "bn" -> {
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        StreamFragment.newInstance(
                            data!!.benkal
                        ), true, "stream", true
                    )
                }
                else -> {
                    print("x is neither 1 nor 2")
                }
            }
        }
    }

    /**
     * Shows the dialog and requests the settings JSON. On success it caches the parsed response,
     * stores the counter that response matches, and updates data. Nothing on screen is redrawn,
     * because the buttons read data only when clicked.
     */
    private fun loadData() {
        loadingDialog.show()
        // The tag lets AndroidNetworking cancel this request by tag, and the priority ranks it
        // against other queued requests.
        AndroidNetworking.get(Constants.apiUrl("https://sermon-app.example/api/settings"))
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // An answer that arrives after the fragment is detached is dropped, because
                // requireActivity() would throw.
                override fun onResponse(response: JSONObject) {
                    // The dialog is cancelled before the isAdded check so it is not left showing
                    // when the answer is dropped.
                    loadingDialog.cancel()
                    if (!isAdded) return
                    val apiResponse = Gson().fromJson(
                        response.toString(),
                        ApiResponse::class.java
                    )
                    // The response is saved before the counter. For example, with firebaseUpdate
                    // at 5, stored 5 means a later remote value of 6 triggers the next reload.
                    Constants.saveObjectToSharedPreference(
                        requireActivity(),
                        KEY_PREF_NAME,
                        KEY_STREAM_DATA,
                        apiResponse
                    )
                    Constants.saveObjectToSharedPreference(
                        requireActivity(),
                        KEY_PREF_NAME,
                        Constants.FIREBASE_UPDATE_KEY,
                        Constants.firebaseUpdate
                    )
                    // Assigned last, so buttons start accepting clicks only once the cache has
                    // been written.
                    this@MainFragment.data = apiResponse.data
                }

                // Nothing is cached and no counter is stored, so a later live_update value above
                // the stored one still triggers another attempt.
                override fun onError(anError: ANError) {
                    loadingDialog.cancel()
                    // activity!! throws when the fragment is detached, and the catch below turns
                    // that into a printed stack trace.
                    try {
                        assert(activity != null)
                        val snackbar = Snackbar.make(
                            activity!!.findViewById(android.R.id.content), "Error please try again",
                            Snackbar.LENGTH_LONG
                        )
                        val sbView = snackbar.view
                        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                        textView.setTextColor(Color.WHITE)
                        sbView.setBackgroundColor(Color.parseColor("#454747"))
                        snackbar.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Like the other language handlers, it writes a locale code and then restarts, so the new
     * MainActivity sees the preference already written.
     */
    fun onFranceButtonClicked() {
        val franceButton: Button =
            requireView().findViewById<Button>(R.id.franceButton)
        franceButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "fr")
                    changeLanguage("fr")
                }
            }
        })
    }

    /**
     * Writes "en", the same value onViewCreated falls back to when no locale is stored.
     */
    fun onEnglishButtonClicked() {
        val englishButton: Button =
            requireView().findViewById<Button>(R.id.englishButton)
        englishButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "en")
                    changeLanguage("en")
                }
            }
        })
    }

    /**
     * Stores "ur", which the stream switch maps to data.urdu.
     */
    fun onUrduButtonClicked() {
        val urduButton: Button =
            requireView().findViewById<Button>(R.id.urduButton)
        urduButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "ur")
                    changeLanguage("ur")
                }
            }
        })
    }

    /**
     * Listens on the view with id espanishButton and stores "zh", which the stream switch maps to
     * data.chinese.
     */
    fun onChineseButtonClicked() {
        val chineseButton: Button =
            requireView().findViewById<Button>(R.id.espanishButton)
        chineseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "zh")
                    changeLanguage("zh")
                }
            }
        })
    }

    /**
     * Stores "fa", which the stream switch maps to data.farsy.
     */
    fun onFarsyButtonClicked() {
        val farsyButton: Button =
            requireView().findViewById<Button>(R.id.farsyButton)
        farsyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "fa")
                    changeLanguage("fa")
                }
            }
        })
    }

    /**
     * Listens on the view with id melayuButton and stores "ms", which the stream switch maps to
     * data.maleyu.
     */
    fun onMaleyuButtonClicked() {
        val maleyuButton: Button =
            requireView().findViewById<Button>(R.id.melayuButton)
        maleyuButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "ms")
                    changeLanguage("ms")
                }
            }
        })
    }

    /**
     * Stores "tr" under LOCALE_KEY, which the stream switch maps to data.turkish.
     */
    fun onTurkishButtonClicked() {
        val turkishButton: Button =
            requireView().findViewById<Button>(R.id.turkishButton)
        turkishButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "tr")
                    changeLanguage("fr")
                }
            }
        })
    }

    /**
     * Stores "ha", which the stream switch maps to data.hosa.
     */
    fun onHosaButtonClicked() {
        val hosaButton: Button =
            requireView().findViewById<Button>(R.id.hosaButton)
        hosaButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "ha")
                    changeLanguage("ha")
                }
            }
        })
    }

    /**
     * Stores "bn", which the stream switch maps to data.benkal.
     */
    fun onBenkalButtonClicked() {
        val benkalButton: Button =
            requireView().findViewById<Button>(R.id.benkalButton)
        benkalButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "bn")
                    changeLanguage("bn")
                }
            }
        })
    }

    /**
     * Stores "ru", which the stream switch maps to data.russian.
     */
    fun onRussianButtonClicked() {
        val russianButton: Button =
            requireView().findViewById<Button>(R.id.russianButton)
        russianButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (data != null) {
                    assert(activity != null)
                    preferences!!.putString(LOCALE_KEY, "ru")
                    changeLanguage("ru")
                }
            }

        })

    }

    /**
     * The Arabic entry is a RelativeLayout and not a Button. It opens YoutubeActivity directly,
     * with no data check and no locale written.
     */
    fun onArabicButtonClicked() {
        val arabicButton: RelativeLayout =
            requireView().findViewById<RelativeLayout>(R.id.arabicButton)
        arabicButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    Intent(
                        requireActivity(),
                        YoutubeActivity::class.java
                    )
                )
            }
        })
    }

    /**
     * Starts a fresh MainActivity carrying KEY_LANGUAGE_CHANGED and finishes the current one. The
     * chosen locale reaches the next screen through the preference written just before this call.
     * activity!! throws if the fragment is detached.
     */
    fun changeLanguage(language: String) {
        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra(KEY_LANGUAGE_CHANGED, true)
        startActivity(intent)
        activity!!.finish()
    }

    /**
     * Like the other social handlers, it sends an ACTION_VIEW intent for a fixed link, so the
     * system picks whichever app handles that link.
     */
    fun onYoutubeClicked() {
        val youtubeButton: ImageButton =
            requireView().findViewById<ImageButton>(R.id.youtubeImageButton)
        youtubeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplechannel"))
                startActivity(intent)
            }
        })
    }

    /**
     * Opens the fixed Facebook page through ACTION_VIEW.
     */
    fun onFacebookClicked() {
        val facebookButton: ImageButton =
            requireView().findViewById<ImageButton>(R.id.facebookImageButton)
        facebookButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(
                    ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExampleChannel?fref=ts")
                )
                startActivity(intent)
            }
        })
    }

    /**
     * Opens the fixed Twitter profile through ACTION_VIEW.
     */
    fun onTwitterClicked() {
        val twitterButton: ImageButton =
            requireView().findViewById<ImageButton>(R.id.twitterImageButton)
        twitterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent =
                    Intent(ACTION_VIEW, Uri.parse("https://twitter.com/ExampleChannel"))
                startActivity(intent)
            }
        })
    }

    /**
     * Opens the fixed Instagram profile through ACTION_VIEW.
     */
    fun onInstgramClicked() {
        val instgramButton: ImageButton =
            requireView().findViewById<ImageButton>(R.id.instgramImageButton)
        instgramButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(
                    ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/examplechannel/")
                )
                startActivity(intent)
            }
        })
    }

    /**
     * Assigns database and listens on apiChange. Data changes are ignored, and only a cancelled
     * listen is logged with its message.
     */
    private fun checkFirebase() {
        database = Firebase.database.getReference()
        database.child("apiChange").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {}
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("CodeStompError->", databaseError.message)
            }
        })
    }

    /**
     * Detaching here stops live_update callbacks once the view is gone. liveUpdateRef is non-null
     * whenever the listener is, because both are set in the same branch.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        liveUpdateListener?.let { liveUpdateRef!!.removeEventListener(it) }
    }

    companion object {
        /**
         * The same string onViewCreated reads back as the locale.
         */
        const val LOCALE_KEY = "local"
        /**
         * Always attaches an empty Bundle, so arguments!! in onViewCreated does not throw and the
         * language flag reads false unless a caller adds it.
         */
        fun newInstance(): MainFragment {
            val fragment = MainFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
