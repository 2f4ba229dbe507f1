/*
 * Drives the contact form end to end under Robolectric: each test opens a language's stream screen
 * through the shared host helpers, taps the contact link, fills the form's fields and submits to
 * the local back end. Answers arrive on OkHttp's threads, so each test runs the main looper until
 * a snackbar appears before checking the posted map in backend.messages. The tests also cover a
 * failing back end, and closing the form while its answer is held or while its two-second delay is
 * still pending.
 */
package sa.melvelin.arafatsermon

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.melvelin.arafatsermon.ui.ContactUsFragment
import sa.melvelin.arafatsermon.ui.MainActivity
import sa.melvelin.arafatsermon.ui.StreamFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContactUsTest : Hosted() {

    /**
     * Idling after the tap lets the fragment transaction commit. single() fails the test if the
     * tap opened no contact form or more than one.
     */
    private fun openContact(activity: MainActivity): View {
        stream(activity).requireView().find<View>(R.id.tvContactUs).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<ContactUsFragment>().single().requireView()
    }

    private fun View.type(id: Int, text: String) = find<EditText>(id).setText(text)

    /**
     * Checks whether the form is still in the fragment manager. The tests use it to see when the
     * form closes after a successful post.
     */
    private fun contactOpen(activity: MainActivity) =
        activity.supportFragmentManager.fragments.any { it is ContactUsFragment }

    @Test
    fun theFormNeedsNameAndMessageThenPostsAllFourFieldsAndGoesBack() {
        val activity = openStream(R.id.franceButton)
        val view = openContact(activity)
        assertEquals("Nom", view.find<TextView>(R.id.nameTextView).text)
        assertEquals("Envoyer", view.find<TextView>(R.id.submitButton).text)

        // An empty submit flags only the name. The message's error stays null, so the name is
        // checked first and checking stops at the first missing field.
        view.find<View>(R.id.submitButton).performClick()
        assertEquals("This field is Mandatory", view.find<EditText>(R.id.nameEditText).error)
        assertNull(view.find<EditText>(R.id.messageEditText).error)
        // Typing into the name clears its error. The padding is there so the map asserted below
        // shows that the posted name is trimmed to "Amina".
        view.type(R.id.nameEditText, "  Amina ")
        assertNull(view.find<EditText>(R.id.nameEditText).error)
        view.find<View>(R.id.submitButton).performClick()
        assertEquals("This field is Mandatory", view.find<EditText>(R.id.messageEditText).error)

        view.type(R.id.emailEditText, "amina@example.org")
        view.type(R.id.subjectEditText, "Radio")
        view.type(R.id.messageEditText, "Thank you")
        view.find<View>(R.id.submitButton).performClick()
        // The post completes off the main thread, so the looper has to run until the snackbar
        // shows.
        idleUntil { snackbarText(activity) != null }
        assertEquals("done Successfuly", snackbarText(activity))
        assertEquals(
            listOf(mapOf("name" to "Amina", "email" to "amina@example.org", "subject" to "Radio", "message" to "Thank you")),
            backend.messages
        )
        // Right after the answer the form is still open. It closes only once two seconds of looper
        // time have passed.
        assertTrue(contactOpen(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(!contactOpen(activity))
    }

    @Test
    fun aFailedPostShowsASnackbarAndKeepsTheFormUntilItIsClosed() {
        val activity = openStream(R.id.englishButton)
        val view = openContact(activity)
        backendGone()
        view.type(R.id.nameEditText, "Amina")
        view.type(R.id.messageEditText, "Thank you")
        view.find<View>(R.id.submitButton).performClick()
        assertEquals(View.VISIBLE, view.find<View>(R.id.loadingProgressBar).visibility)
        idleUntil { snackbarText(activity) != null }
        assertEquals("Error please try again", snackbarText(activity))
        assertEquals(View.GONE, view.find<View>(R.id.loadingProgressBar).visibility)
        assertTrue(contactOpen(activity))

        view.find<View>(R.id.closeImageButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!contactOpen(activity))
    }

    @Test
    fun leavingTheFormBeforeItsAnswerOrItsTwoSecondsLeavesTheStreamScreen() {
        val activity = openStream(R.id.englishButton)
        // Each round closes the form straight after submitting and then lets the two seconds run
        // out. The stream screen must still be there, so a delayed close that fires after the form
        // is already gone must not also pop the stream screen.
        fun sendAndClose(answer: () -> Unit) {
            val view = openContact(activity)
            view.type(R.id.nameEditText, "Amina")
            view.type(R.id.messageEditText, "Thank you")
            view.find<View>(R.id.submitButton).performClick()
            answer()
            view.find<View>(R.id.closeImageButton).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(!contactOpen(activity))
            assertTrue(activity.supportFragmentManager.fragments.any { it is StreamFragment })
        }

        // The first round waits for the answer before closing. The second round holds the answer
        // until after the form has closed, and only then releases it.
        sendAndClose { idleUntil { snackbarText(activity) != null } }
        val answers = holdAnswers()
        sendAndClose { }
        answers.countDown()
        idleUntilAnswered()
        // Both successful rounds reached the back end, giving 2 posted messages.
        assertEquals(2, backend.messages.size)

        // The third round repeats the held case against an absent back end, so the late answer is
        // an error.
        backendGone()
        val errors = holdAnswers()
        sendAndClose { }
        errors.countDown()
        idleUntilAnswered()
        assertTrue(activity.supportFragmentManager.fragments.any { it is StreamFragment })
    }
}
