/*
 * Shows a sermon's stream page. It reads a Sermon from the arguments into a companion field, fills
 * the title and radio texts from it, and cues the sermon's YouTube video. A play button toggles an
 * ExoPlayer stream built from the sermon's stream_url; once the player reports an audio session, a
 * Chronometer starts from zero and the icons switch to pause. When the YouTube video enters the
 * playing state, the stream player and timer are released and the play controls reset. A seek bar
 * drives the music stream volume through AudioManager, and lifecycle callbacks build the player on
 * start or resume and release it on stop, detach and destroy.
 */
package sa.melvelin.arafatsermon.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import butterknife.ButterKnife

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.util.Objects
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import sa.melvelin.arafatsermon.R
import sa.melvelin.arafatsermon.data.Sermon

/**
 * Views are looked up by id on each use rather than kept in fields, except rootView, which onStop
 * and onDestroy read instead of requireView.
 */
class ChineeseStreamFragment : Fragment() {

    /**
     * Null whenever no stream is active: initializePlayer replaces it and releasePlayer releases
     * and nulls it. The play button reads its playbackState to choose between stopping and
     * starting.
     */
    var player: SimpleExoPlayer? = null
    /**
     * Created by playVisualizer and cancelled and nulled by releasePlayer, so stopping the stream
     * also ends the periodic task.
     */
    var timer: Timer? = null
    /**
     * Assigned in onCreateView, which runs before onViewCreated and every later callback that
     * reads it.
     */
    lateinit var rootView: View

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_stream, container, false)
        return rootView
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ButterKnife.bind(this, view)
        // The sermon is read back from the arguments bundle, so a recreated fragment, whose shared
        // field onDestroy cleared, gets it again. A fragment without arguments throws here,
        // outside the try block.
        passedSermon = arguments!!.getSerializable(SERMON_PARAM) as Sermon?
        try {
            // Any exception in this block, including a null sermon at the first !!, is printed and
            // skips the rest of the block, so the YouTube view is then neither observed nor
            // initialized.
            requireView().findViewById<TextView>(R.id.tvTitle).text = passedSermon!!.live_stream
            requireView().findViewById<TextView>(R.id.radioTitleTextView).text = passedSermon!!.radio_channel_frequency
            requireView().findViewById<TextView>(R.id.radioMessageTextView).text = passedSermon!!.radio_channel
            requireView().findViewById<TextView>(R.id.youtubeTItleTextView).text = passedSermon!!.about
            requireView().findViewById<TextView>(R.id.youtubeMessageTextView).text = passedSermon!!.to_know_more
            requireView().findViewById<TextView>(R.id.radiochannelTextView).text = passedSermon!!.fm_radio_channel
            // The Chronometer puts its own text where %s stands, so 1 minute 5 seconds elapsed,
            // shown by default as 01:05, appears as 00:01:05.
            requireView().findViewById<Chronometer>(R.id.timeTextView).format = "00:%s"
            // Registering the view as a lifecycle observer lets the library react to this
            // fragment's lifecycle events.
            lifecycle.addObserver(requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView))
            requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).initialize(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    // cueVideo loads the video at 0 seconds without starting it. This runs later,
                    // outside the try block, so a sermon without a youtube_link cues nothing.
                    val videoId: String = passedSermon?.youtube_link ?: return
                    youTubePlayer.cueVideo(videoId, 0F)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This second listener is added outside the try block, next to the one passed to
        // initialize; only its state callback does anything.
        requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).addYouTubePlayerListener(object : YouTubePlayerListener {
            override fun onApiChange(youTubePlayer: YouTubePlayer) {}
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {}
            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {}
            override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlayerConstants.PlaybackQuality) {}
            override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlayerConstants.PlaybackRate) {}
            override fun onReady(youTubePlayer: YouTubePlayer) {}
            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                // Starting the YouTube video releases the ExoPlayer stream and the timer and
                // resets the play icons and Chronometer. Other states, such as paused or ended,
                // leave the stream controls alone.
                if (state == PlayerConstants.PlayerState.PLAYING) {
                    releasePlayer()
                    requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_noun_play_2236791)
                    requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_noun_play_2236791)
                    requireView().findViewById<Chronometer>(R.id.timeTextView).stop()
                }
            }

            override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {}
            override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}
            override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {}
        })

        // The button toggles only between VISIBLE and GONE; any other visibility, such as
        // INVISIBLE, counts as hidden and becomes VISIBLE.
        requireView().findViewById<ImageButton>(R.id.volumeImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<SeekBar>(R.id.volumeSeekBar).visibility == View.VISIBLE) {
                    requireView().findViewById<SeekBar>(R.id.volumeSeekBar).visibility = View.GONE
                } else {
                    requireView().findViewById<SeekBar>(R.id.volumeSeekBar).visibility = View.VISIBLE
                }
            }
        })
        // The seek bar already exists in the inflated view, so its range and current value can be
        // read from AudioManager here.
        setupVolumeControl()
        requireView().findViewById<ImageButton>(R.id.playImageButton).setOnClickListener(object : View.OnClickListener {
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View?) {
                // The player counts as playing only in STATE_READY. While it is null, buffering,
                // idle or ended, a tap builds a fresh player instead of stopping, and
                // initializePlayer releases any old one first.
                if (player != null && player!!.playbackState == Player.STATE_READY) {
                    releasePlayer()
                    requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_noun_play_2236791)
                    requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_noun_play_2236791)
                    requireView().findViewById<Chronometer>(R.id.timeTextView).stop()
                } else {
                    initializePlayer()
                    // The pause icons are set at once; the Chronometer waits for the audio
                    // listener below.
                    requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                    requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                    // The Chronometer is reset and started only when the new player reports its
                    // audio session, not at the moment of the tap.
                    player!!.addAudioListener(object : AudioListener {
                        override fun onAudioSessionId(audioSessionId: Int) {
                            requireView().findViewById<Chronometer>(R.id.timeTextView).base = SystemClock.elapsedRealtime()
                            requireView().findViewById<Chronometer>(R.id.timeTextView).start()
                            requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                            requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                            playVisualizer()
                        }
                    })
                }
            }
        })
        // Reaching this line needs a non-null sermon, because the !! throws outside the try
        // block above. Locales not listed leave the contact text as the layout sets it.
        if (passedSermon!!.locale == "fa") {
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.fa_contact_us)
        } else if (passedSermon!!.locale == "fr") {
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.fr_contact_us)
        } else if (passedSermon!!.locale == "en") {
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.en_contact_us)
        } else if (passedSermon!!.locale == "in") {
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.in_contact_us)
        } else if (passedSermon!!.locale == "ur") {
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.ur_contact_us)
        } else if (passedSermon!!.locale == "zh") {
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.zh_contact_us)
        }
        // Both handlers depend on the bound view and the shared sermon, so they are wired after
        // everything above.
        onCloseView()
        onContactUsClicked()
    }

    /**
     * Gives the seek bar the range of STREAM_MUSIC from getStreamMaxVolume and its current volume
     * as progress, then writes every change back. Any failure is printed and leaves the bar
     * without a listener.
     */
    private fun setupVolumeControl() {
        try {
            assert(activity != null)
            audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            assert(audioManager != null)
            val volumeSeekBar = requireView().findViewById<SeekBar>(R.id.volumeSeekBar)
            volumeSeekBar.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Progress is set before the listener is attached, so this first value neither calls
            // setStreamVolume nor changes the icon.
            requireView().findViewById<SeekBar>(R.id.volumeSeekBar).progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            requireView().findViewById<SeekBar>(R.id.volumeSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // fromUser is not checked, so a change made in code also sets the system
                    // volume. Flags of 0 set the volume without showing the system volume UI.
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    // The thresholds compare the share of the bar's maximum in per cent. Exactly
                    // 60 per cent matches no branch and keeps the previous icon.
                    if (progress == 0) {
                        requireView().findViewById<ImageButton>(R.id.volumeImageButton).setImageResource(R.drawable.ic_volume_off)
                    } else if (progress * 100 / seekBar.max > 60) {
                        requireView().findViewById<ImageButton>(R.id.volumeImageButton).setImageResource(R.drawable.ic_volume_up)
                    } else if (progress * 100 / seekBar.max < 60) {
                        requireView().findViewById<ImageButton>(R.id.volumeImageButton).setImageResource(R.drawable.ic_volume_down)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the first grant result is checked. On a grant, the Chronometer and pause icons start at
     * once, without waiting for an audio session; a denial or another request code changes
     * nothing.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == AUDIO_PERMISSION_REQUEST_CODE &&
                grantResults.size > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            requireView().findViewById<Chronometer>(R.id.timeTextView).base = SystemClock.elapsedRealtime()
            requireView().findViewById<Chronometer>(R.id.timeTextView).start()
            requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
            requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
            playVisualizer()
        }
    }

    /**
     * Builds a source from the sermon's stream_url and starts it at once through playWhenReady. An
     * exception, such as a null sermon, is printed; if it comes before newSimpleInstance, player
     * stays null.
     */
    internal fun initializePlayer() {
        try {
            assert(activity != null)
            // Any previous player is released and dropped before a new one is built, so repeated
            // calls leave one player in the field.
            if (player != null) {
                player!!.release()
                player = null
            }
            // The bandwidth meter is passed to the data source factory, so it observes the bytes
            // the stream loads.
            val bandwidthMeter = DefaultBandwidthMeter()
            val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
                    context,
                    Util.getUserAgent(context, "exoPlayerSample"),
                    bandwidthMeter
            )
            // ExtractorMediaSource reads the stream as a plain media file or stream and picks a
            // container extractor from its bytes.
            val videoSource: MediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(
                    Uri.parse(passedSermon!!.stream_url)
            )
            Log.e("StreamUrl->", passedSermon!!.stream_url)
            // prepare starts loading the source, and with playWhenReady set to true, playback
            // begins as soon as enough is buffered.
            player = ExoPlayerFactory.newSimpleInstance(Objects.requireNonNull(activity))
            player!!.prepare(videoSource)
            player!!.playWhenReady = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun buildMediaSource(url: String): MediaSource {
        val uri = Uri.parse(url)
        return ProgressiveMediaSource.Factory(
                DefaultHttpDataSourceFactory(
                        "Arafat-sermon"
                )
        ).createMediaSource(uri)
    }

    /**
     * Each field is released once and set to null, so a repeated call finds nothing to do. It is
     * called from the YouTube listener, the play and back buttons, onStop, onDetach and onDestroy.
     */
    internal fun releasePlayer() {
        try {
            if (player != null) {
                player!!.release()
                player = null
            }
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Above API 23 the player is built here; at 23 and below onResume builds it. Either way,
     * playback starts on its own once the fragment is shown.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On newer APIs, player is already set by onStart unless that attempt failed, in which
        // case this builds it again.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }

        assert(activity != null)
        // From M on, RECORD_AUDIO is a runtime permission. Without it, a request is made and the
        // grant callback starts the Chronometer. With it, or below M, the audio listener starts
        // the Chronometer when the session is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity!!.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(RECORD_AUDIO_PERMS, AUDIO_PERMISSION_REQUEST_CODE)
            } else {
                // If initializePlayer caught an exception and left player null, there is nothing
                // to listen to.
                player?.addAudioListener(object : AudioListener {
                    override fun onAudioSessionId(audioSessionId: Int) {
                        requireView().findViewById<Chronometer>(R.id.timeTextView).base = SystemClock.elapsedRealtime()
                        requireView().findViewById<Chronometer>(R.id.timeTextView).start()
                        requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                        requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                        playVisualizer()
                    }
                })
            }
        } else {
            player?.addAudioListener(object : AudioListener {
                override fun onAudioSessionId(audioSessionId: Int) {
                    requireView().findViewById<Chronometer>(R.id.timeTextView).base = SystemClock.elapsedRealtime()
                    requireView().findViewById<Chronometer>(R.id.timeTextView).start()
                    requireView().findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                    requireView().findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                    playVisualizer()
                }
            })
        }
    }

    /**
     * Releasing here as well as in onStop and onDestroy is harmless because releasePlayer ignores
     * fields that are already null.
     */
    override fun onDetach() {
        super.onDetach()
        releasePlayer()
    }

    fun playVisualizer() {
        // The task runs on the Timer's own thread, first immediately and then every 500 ms, until
        // releasePlayer or the next call cancels it.
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                val bytes = ByteArray(1024)
                Random().nextBytes(bytes)
                try {
                    assert(activity != null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 0L, 500L)
    }

    /**
     * Leaving the screen ends playback and freezes the elapsed time. onStart or onResume builds a
     * new player when the fragment returns.
     */
    override fun onStop() {
        super.onStop()
        releasePlayer()
        rootView.findViewById<Chronometer>(R.id.timeTextView).stop()
    }

    /**
     * Besides the stream player and timer, this releases the YouTube view's own player before the
     * shared sermon is cleared.
     */
    override fun onDestroy() {
        releasePlayer()
        rootView.findViewById<Chronometer>(R.id.timeTextView).stop()
        rootView.findViewById<YouTubePlayerView>(R.id.youTubePlayerView).release()
        // This clears the shared sermon. A new or recreated instance sets it again from its
        // arguments when its view is created.
        passedSermon = null
        super.onDestroy()
    }

    /**
     * The back control triggers the activity's back handling and then releases the stream player
     * and timer.
     */
    fun onCloseView() {
        requireView().findViewById<ImageView>(R.id.backImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireActivity().onBackPressed()
                releasePlayer()
            }
        })
    }

    /**
     * The host activity is cast to MainActivity and asked to add a ContactUsFragment built from
     * the shared sermon's locale, with the remaining arguments passed as they stand.
     */
    fun onContactUsClicked() {
        requireView().findViewById<TextView>(R.id.contactUsTextView).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        assert(activity != null)
                        (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                                ContactUsFragment.newInstance(
                                        passedSermon!!.locale
                                ), true,
                                "stream", true
                        )
                    }
                })
    }

    companion object {
        /**
         * onRequestPermissionsResult matches this code to tell its own RECORD_AUDIO request from
         * others.
         */
        const val AUDIO_PERMISSION_REQUEST_CODE = 102
        val RECORD_AUDIO_PERMS = arrayOf(Manifest.permission.RECORD_AUDIO)
        private const val SERMON_PARAM = "sermon"
        /**
         * The sermon is kept in the companion object, so every instance shares it, and in the
         * arguments bundle, from which onViewCreated sets it again for a recreated instance.
         * onDestroy clears it for all instances.
         */
        private var passedSermon: Sermon? = null
        /**
         * The sermon goes both into the bundle under SERMON_PARAM and into the shared field, so
         * Sermon must be Serializable for putSerializable. A null sermon is accepted here, but
         * onViewCreated then throws once it reaches the locale check.
         */
        fun newInstance(sermon: Sermon?): ChineeseStreamFragment {
            val args = Bundle()
            args.putSerializable(SERMON_PARAM, sermon)
            passedSermon = sermon
            val fragment = ChineeseStreamFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Null until setupVolumeControl sets it; the seek bar listener reads it for each change.
     */
    private var audioManager: AudioManager? = null
}
