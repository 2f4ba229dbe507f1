/*
 * Toggles a StreamFragment's playback from its play button. A player in STATE_READY is released,
 * both play icons are restored and the elapsed-time chronometer is stopped. Any other case,
 * including a missing or buffering player, initializes a new player and shows pause icons. The
 * chronometer and visualizer start only once the player reports an audio session, and every branch
 * assumes the fragment still has a view.
 */
package sa.melvelin.arafatsermon.ui

import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioListener
import sa.melvelin.arafatsermon.R

internal class PlayClickListener(val fragment: StreamFragment) : View.OnClickListener {
    override fun onClick(view: View?) {

        if (
            fragment.player != null && fragment.player!!.playbackState == Player.STATE_READY
        ) {
            fragment.releasePlayer()
            fragment.view!!.findViewById<ImageButton>(R.id.playImageButton)
                .setImageResource(R.drawable.ic_noun_play_2236791)
            fragment.view!!.findViewById<ImageView>(R.id.imagePlay)
                .setImageResource(R.drawable.ic_noun_play_2236791)
            fragment.view!!.findViewById<Chronometer>(R.id.timeTextView).stop()
        } else {
            fragment.initializePlayer()
            fragment.view!!.findViewById<ImageButton>(R.id.playImageButton)
                .setImageResource(R.drawable.ic_pause)
            fragment.view!!.findViewById<ImageView>(R.id.imagePlay)
                .setImageResource(R.drawable.ic_pause)



            // Relies on initializePlayer having set fragment.player; the listener fires when the
            // player reports its audio session id.
            fragment.player!!.addAudioListener(object : AudioListener {
                override fun onAudioSessionId(audioSessionId: Int) {
                    // Setting the base to the current elapsed time makes the chronometer count up
                    // from 00:00.
                    fragment.view!!.findViewById<Chronometer>(R.id.timeTextView).base =
                        SystemClock.elapsedRealtime()
                    fragment.view!!.findViewById<Chronometer>(R.id.timeTextView).start()
                    fragment.view!!.findViewById<ImageButton>(R.id.playImageButton)
                        .setImageResource(R.drawable.ic_pause)
                    fragment.view!!.findViewById<ImageView>(R.id.imagePlay)
                        .setImageResource(R.drawable.ic_pause)
                    fragment.playVisualizer()
                }

            })
        }
    }

}
