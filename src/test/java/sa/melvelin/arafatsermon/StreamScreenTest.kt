/*
 * Covers the live half of the stream screen: its localized texts, and the ExoPlayer started for
 * the chosen language with the chronometer beside it. It also checks play and stop, survival of a
 * recreate, and falling back to a backup stream URL when the live one fails, but only while
 * online. Finally it covers the YouTube view that cues the sermon and stops the audio while a
 * video plays, and the bar visualizer bound to the audio session once RECORD_AUDIO is granted.
 */
package sa.melvelin.arafatsermon

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import com.chibde.visualizer.BarVisualizer
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import sa.melvelin.arafatsermon.ui.ContactUsFragment
import sa.melvelin.arafatsermon.ui.StreamFragment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class StreamScreenTest : Hosted() {

    /**
     * Reads the chronometer's private started flag, since Chronometer has no public getter for it.
     */
    private fun Chronometer.running(): Boolean = ReflectionHelpers.getField(this, "mStarted")

    @Test
    fun liveScreenShowsTheSermonPlaysItsStreamAndStopsAndRestartsIt() {
        val activity = openStream(R.id.franceButton)
        val fragment = stream(activity)
        val view = fragment.requireView()
        assertEquals("Sermon d'Arafat en direct", view.find<TextView>(R.id.tvTitle).text)
        assertEquals("90.5 FM", view.find<TextView>(R.id.radioTitleTextView).text)
        assertEquals("Sermons passés", view.find<TextView>(R.id.tvPastSer).text)
        assertEquals("En direct", view.find<TextView>(R.id.tvLive).text)
        // The stream starts on its own: the player is ready, the button shows pause and the
        // chronometer runs.
        assertEquals(Player.STATE_READY, fragment.player!!.playbackState)
        assertEquals(R.drawable.ic_pause, view.image(R.id.playImageButton))
        assertTrue(view.find<Chronometer>(R.id.timeTextView).running())

        // Stopping releases the player entirely, so it becomes null rather than paused. Both play
        // icons switch and the chronometer stops.
        view.find<View>(R.id.playImageButton).performClick()
        assertNull(fragment.player)
        assertEquals(R.drawable.ic_noun_play_2236791, view.image(R.id.playImageButton))
        assertEquals(R.drawable.ic_noun_play_2236791, view.image(R.id.imagePlay))
        assertFalse(view.find<Chronometer>(R.id.timeTextView).running())

        // A second tap builds a new player and starts it again.
        view.find<View>(R.id.playImageButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Player.STATE_READY, fragment.player!!.playbackState)
        assertEquals(R.drawable.ic_pause, view.image(R.id.imagePlay))
        assertTrue(view.find<Chronometer>(R.id.timeTextView).running())

        view.find<View>(R.id.backImageButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is StreamFragment })
    }

    @Test
    fun aRotatedStreamScreenKeepsItsSermonWithOnePlayer() {
        // After a recreate, the restored screen still shows the French sermon and has a ready
        // player.
        val controller = openStreamController(R.id.franceButton)
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val fragment = stream(activity)
        assertEquals("Sermon d'Arafat en direct", fragment.requireView().find<TextView>(R.id.tvTitle).text)
        assertEquals(Player.STATE_READY, fragment.player!!.playbackState)

        // The contact link on the recreated screen still opens the form.
        fragment.requireView().find<View>(R.id.contactUsTextView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is ContactUsFragment })
    }

    @Test
    fun aPlayerErrorFallsBackToTheErrorLinkOnlyWithNetwork() {
        // The live URL throws, and only the backup URL has media info. A duration of 7,000
        // therefore shows the player fell back to the backup.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://stream.example/live/en.mp3"), IOException("gone"))
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://stream.example/backup/en.mp3"), ShadowMediaPlayer.MediaInfo(7_000, 0)
        )
        val activity = openStream(R.id.englishButton)
        val fragment = stream(activity)
        assertEquals(Player.STATE_READY, fragment.player!!.playbackState)
        assertEquals(7_000, fragment.player!!.duration)

        // Offline, stop and start reload the failing live URL with no fallback, so the player is
        // left idle.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val play = fragment.requireView().find<View>(R.id.playImageButton)
        play.performClick()
        play.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Player.STATE_IDLE, fragment.player!!.playbackState)
    }

    @Test
    fun theYoutubeViewCuesTheSermonAndAPlayingVideoStopsTheAudio() {
        val fragment = stream(openStream(R.id.englishButton))
        val view = fragment.requireView()
        val youTube = youTubeReady(view)
        // The cued ID is the selected sermon's YouTube link.
        assertEquals("javascript:cueVideo('arafat-en-1', 0.0)", lastYouTubeCall(view))

        // A video starting to play releases the audio player and resets its icon.
        youTube.sendStateChange("PLAYING")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fragment.player)
        assertEquals(R.drawable.ic_noun_play_2236791, view.image(R.id.playImageButton))
    }

    @Test
    fun aSermonWithoutAYoutubeLinkCuesNothing() {
        val view = stream(openStream(R.id.englishButton)).requireView()
        // passedSermon is static and is read only when the player becomes ready, so clearing the
        // link here still takes effect.
        StreamFragment.passedSermon!!.youtube_link = null
        youTubeReady(view)
        assertFalse(lastYouTubeCall(view).orEmpty().contains("cueVideo"))
    }

    @Test
    fun theVisualizerIsBoundToTheAudioSessionOnceRecordAudioIsGranted() {
        val activity = openStream(R.id.englishButton)
        val fragment = stream(activity)
        val visualizer = fragment.requireView().find<BarVisualizer>(R.id.visualizer)
        // Before the permission is granted, the visualizer's session stays 0.
        assertEquals(0, ReflectionHelpers.getField<Int>(visualizer, "audioSessionId"))

        val request = shadowOf(activity).lastRequestedPermission
        // The screen asks for RECORD_AUDIO and nothing else.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        // Once granted, the visualizer takes the player's non-zero audio session id.
        assertNotEquals(0, fragment.player!!.audioSessionId)
        assertEquals(fragment.player!!.audioSessionId, ReflectionHelpers.getField<Int>(visualizer, "audioSessionId"))
    }
}
