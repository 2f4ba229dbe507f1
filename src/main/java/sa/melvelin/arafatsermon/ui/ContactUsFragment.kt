/*
 * Shows a contact form, sets its labels to one of ten languages chosen by a tag given at creation,
 * checks the name and message, and posts the four trimmed fields to a remote endpoint. newInstance
 * stores the tag in the arguments bundle. onViewCreated reads it, sets the labels, and wires the
 * submit and close handlers, so no tap does anything before it has run. onSubmitClicked validates,
 * shows the progress bar and disables submit, then the request listener's onResponse or onError
 * restores the screen. Success shows a green snackbar and leaves the screen two seconds later;
 * failure shows a grey one and lets the user send again.
 */
package sa.melvelin.arafatsermon.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import butterknife.ButterKnife
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject
import sa.melvelin.arafatsermon.R
import sa.melvelin.arafatsermon.utils.Constants

class ContactUsFragment : Fragment() {

    /**
     * Inflates without attaching (false), so the fragment manager adds the view to the container
     * itself; every findViewById lookup in this class searches this layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)

        // Each watcher clears its field's error as soon as the text changes, so the "This field is
        // Mandatory" mark set by onSubmitClicked goes away when the user types. Only name and
        // message get watchers because only they are validated.
        requireView().findViewById<EditText>(R.id.nameEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                requireView().findViewById<EditText>(R.id.nameEditText).error = null
            }
        })
        requireView().findViewById<EditText>(R.id.messageEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                requireView().findViewById<EditText>(R.id.messageEditText).error = null
            }
        })

        assert(arguments != null)
        // The tag comes from newInstance and must be non-null, because local!! below throws a
        // NullPointerException before any comparison is made.
        val local = arguments!!.getString(LOCAL_PARAM)

        // Each branch replaces all seven labels with that language's strings. A tag not in the
        // list, for example "de", matches no branch, so the labels keep the texts from the layout.
        if (local!! == "fa") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.fa_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.fa_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.fa_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.fa_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.fa_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.fa_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.fa_close)
        } else if (local == "fr") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.fr_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.fr_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.fr_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.fr_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.fr_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.fr_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.fr_close)
        } else if (local == "en") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.en_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.en_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.en_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.en_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.en_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.en_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.en_close)
        } else if (local == "ms") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.in_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.in_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.in_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.in_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.in_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.in_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.in_close)
        } else if (local == "ur") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.ur_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.ur_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.ur_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.ur_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.ur_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.ur_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.ur_close)
        } else if (local == "zh") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.zh_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.zh_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.zh_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.zh_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.zh_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.zh_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.zh_close)
        } else if (local == "tr") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.tr_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.tr_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.tr_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.tr_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.tr_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.tr_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.tr_close)
        } else if (local == "ha") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.ha_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.ha_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.ha_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.ha_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.ha_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.ha_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.ha_close)
        } else if (local == "ru") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.ru_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.ru_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.ru_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.ru_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.ru_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.ru_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.ru_close)
        } else if (local == "bn") {
            requireView().findViewById<TextView>(R.id.contactTextView).text = getString(R.string.bn_contact_us)
            requireView().findViewById<TextView>(R.id.nameTextView).text = getString(R.string.bn_name)
            requireView().findViewById<TextView>(R.id.emailTextView).text = getString(R.string.bn_email)
            requireView().findViewById<TextView>(R.id.subjectTextView).text = getString(R.string.bn_subject)
            requireView().findViewById<TextView>(R.id.messageTextView).text = getString(R.string.bn_message)
            requireView().findViewById<Button>(R.id.submitButton).text = getString(R.string.bn_submit)
            requireView().findViewById<Button>(R.id.closeButton).text = getString(R.string.bn_close)
        }

        // This listener is the only path by which a message is sent.
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {  onSubmitClicked()}

        // Must run after the view exists, since onCloseView looks up the close image button
        // through requireView().
        this.onCloseView()
    }

    /**
     * Reads the four fields and stops at the first empty mandatory one. Otherwise it starts one
     * POST request, and its listener resets the progress bar and button.
     */
    fun onSubmitClicked() {
        // The trim predicate drops leading and trailing characters up to and including space,
        // which covers tabs and newlines. "  Ali\n" becomes "Ali", and a field of only spaces
        // becomes empty and fails the check below.
        val name = requireView().findViewById<EditText>(R.id.nameEditText).text.toString().trim { it <= ' ' }
        val email = requireView().findViewById<EditText>(R.id.emailEditText).text.toString().trim { it <= ' ' }
        val subject = requireView().findViewById<EditText>(R.id.subjectEditText).text.toString().trim { it <= ' ' }
        val message = requireView().findViewById<EditText>(R.id.messageEditText).text.toString().trim { it <= ' ' }

        // Name is checked before message, so with both empty only the name field is marked; the
        // early return means the message error appears on the next tap. Email and subject are not
        // checked and may be sent as empty strings.
        if (name.isEmpty()) {
            requireView().findViewById<EditText>(R.id.nameEditText).error = "This field is Mandatory"
            return
        }


        if (message.isEmpty()) {
            requireView().findViewById<EditText>(R.id.messageEditText).error = "This field is Mandatory"
            return
        }


        // Stays visible until onResponse or onError hides it. The submit button is disabled
        // meanwhile, so a second tap sends no second message; onError enables it again.
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.submitButton).isEnabled = false

        // The four values go as body parameters under fixed keys. The tag "test" lets the
        // networking library find this request by tag.
        AndroidNetworking.post(Constants.apiUrl("https://contact.example/api/contact"))
                .setTag("test")
                .addBodyParameter("name", name)
                .addBodyParameter("email", email)
                .addBodyParameter("subject", subject)
                .addBodyParameter("message", message)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // An answer that arrives after the user has left the screen is dropped.
                    override fun onResponse(response: JSONObject) {
                        // The response body is not inspected: any reply the library delivers as a
                        // JSON object counts as success.
                        if (!isAdded) return
                        // Submit stays disabled after success, since the screen is left two
                        // seconds later.
                        requireView().findViewById<ProgressBar>( R.id.loadingProgressBar).visibility = View.GONE
                        // A failure while building the snackbar is only logged, so the delayed
                        // close below is still scheduled.
                        try {
                            assert(activity != null)

                            // An integer duration is read as milliseconds, so the message shows
                            // for two seconds, the same time as the delay before leaving.
                            val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), "done Successfuly", 2000)
                            val sbView = snackbar.view
                            // Styling reaches the snackbar's own text view through the Material
                            // library's id.
                            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                            textView.setTextColor(Color.WHITE)
                            sbView.setBackgroundColor(Color.parseColor("#209553"))
                            snackbar.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Leave the screen once the success message has been shown
                        Handler().postDelayed({
                            // If the user has left the screen meanwhile, nothing more is done.
                            if (!isAdded) return@postDelayed
                            assert(activity != null)

                            // The back press pops this fragment or finishes the activity,
                            // whichever the activity's back handling decides.
                            activity!!.runOnUiThread(object : Runnable {
                                override fun run() {
                                    activity!!.onBackPressed()
                                }
                            })
                        }, 2000)
                    }

                    // Restores the form so the same values can be sent again; the typed text is
                    // left untouched.
                    override fun onError(error: ANError) {
                        if (!isAdded) return
                        requireView().findViewById<ProgressBar>( R.id.loadingProgressBar).visibility = View.GONE
                        // Undoes the disabling done in onSubmitClicked. Without this line the form
                        // could not be sent again after a failed request.
                        requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
                        try {
                            assert(activity != null)
                            // LENGTH_LONG keeps the error visible longer than the success message.
                            // No automatic close follows, so the user stays on the form.
                            val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), "Error please try again", Snackbar.LENGTH_LONG)
                            val sbView = snackbar.view
                            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
                            textView.setTextColor(Color.WHITE)
                            sbView.setBackgroundColor(Color.parseColor("#454747"))
                            snackbar.show()

                        } catch (e: Exception) {
                            // As on success, a snackbar failure is only logged, and the form has
                            // already been restored.
                            e.printStackTrace()
                        }

                    }
                })
    }

    /**
     * Only sets the listener. A tap performs the same back navigation as the delayed close after
     * success.
     */
    fun onCloseView() {
        // The tap goes to the image button, not to the text button labelled "close" in
        // onViewCreated.
        requireView().findViewById<ImageButton>( R.id.closeImageButton).setOnClickListener {
            assert(activity != null)
            activity!!.onBackPressed()
        }
    }

    companion object {

        /**
         * Key shared by newInstance and onViewCreated; changing it in only one place would leave
         * the tag unread.
         */
        private const val LOCAL_PARAM = "local"

        /**
         * Passing the tag through arguments rather than a constructor parameter lets the framework
         * restore it when it recreates the fragment with its no-argument constructor. A null
         * locale is stored as is and makes onViewCreated throw.
         */
        fun newInstance(locale: String?): ContactUsFragment {
            val bundle = Bundle()
            bundle.putString(LOCAL_PARAM, locale)
            val fragment = ContactUsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
