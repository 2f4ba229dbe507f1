/*
 * Plays one audio stream whose URL arrives in the fragment arguments, with localized labels, a
 * volume slider, a play/pause button and a seek bar. Lifecycle callbacks drive it: onStart or
 * onResume call initializePlayer, whose listener waits for STATE_READY before updateProgressBar
 * reads the duration, wires the seek bar and starts a one-second refresh loop on a Handler. The
 * fields player, handler, timer, durationSet and realDurationMillis are shared by these steps.
 * releasePlayer, run from onStop, onDestroy and onDetach, tears them down so that the next onStart
 * begins with a new player.
 */
package sa.melvelin.arafatsermon.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.chibde.visualizer.BarVisualizer
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.util.Objects
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import sa.melvelin.arafatsermon.PreferenceManager
import sa.melvelin.arafatsermon.R
import sa.melvelin.arafatsermon.utils.Constants

class PastSermonFragment : Fragment() {

    /**
     * Set in setupVolumeControl and then used by the volume slider listener to change
     * STREAM_MUSIC.
     */
    private var audioManager:AudioManager? = null

    /**
     * Assigned in onCreateView; every method that finds views through it must run after that call.
     */
    lateinit var rootView: View

    var runnable:Runnable? = null
    /**
     * Created by updateProgressBar; releasePlayer removes its pending callbacks, which ends the
     * refresh loop.
     */
    var handler: Handler? = null
    /**
     * Created by playVisualizer, and cancelled and cleared by releasePlayer or by the next
     * playVisualizer call.
     */
    var timer: Timer? = null
    /**
     * True only between the start and end of a touch on the seek bar, so progress set by the
     * refresh loop is not sent back to the player as a seek.
     */
    var userSeek:Boolean = false
    var durationSet:Boolean = false
    /**
     * Both positions are in milliseconds and are read from the player on each tick of the refresh
     * loop.
     */
    var bufferedPosition:Long = 0
    var position:Long = 0
    /**
     * Read from the player once it is ready; it is the divisor that maps positions onto the seek
     * bar's 0 to 1000 scale.
     */
    var realDurationMillis:Long = 0
    var player : SimpleExoPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_past_sermon, container, false)
        return rootView
    }

    private fun configureLanguage() {
        // The !! throws if no instance is returned for the activity.
        val preferenceManager = PreferenceManager.getInstance(activity)!!
        // Falls back to "en" when no language is stored; a code outside the ten branches below
        // leaves the layout's own texts in place.
        val langPref = preferenceManager.getString("local", "en")

        // Only the fa and ur branches rotate the back arrow by 180 degrees.
        if (langPref.equals("fa")) {
            // The title is the localized prefix, a space, then the year from the arguments; a
            // missing key gives null, which Kotlin string concatenation writes as "null", and
            // missing arguments make the !! throw.
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.fa_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.fa_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.fa_back_to_past_sermon)
            rootView.findViewById<ImageView>(R.id.ivBack).rotation = 180f
        } else if (langPref.equals("fr")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.fr_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.fr_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.fr_back_to_past_sermon)
        } else if (langPref.equals("en")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.en_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.en_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.en_back_to_past_sermon)
        } else if (langPref.equals("ms")) {
            // The ms preference reads the resources whose names begin with in_.
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.in_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.in_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.in_back_to_past_sermon)
        } else if (langPref.equals("ur")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.ur_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.ur_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.ur_back_to_past_sermon)
            rootView.findViewById<ImageView>(R.id.ivBack).rotation = 180f
        } else if (langPref.equals("zh")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.zh_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.zh_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.zh_back_to_past_sermon)
        } else if (langPref.equals("tr")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.tr_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.tr_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.tr_back_to_past_sermon)
        } else if (langPref.equals("ha")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.ha_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.ha_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.ha_back_to_past_sermon)
        } else if (langPref.equals("ru")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.ru_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.ru_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.ru_back_to_past_sermon)
        } else if (langPref.equals("bn")) {
            rootView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.bn_sermon_year) + " " + arguments!!.getString(Constants.KEY_SERMOM_YEAR)
            rootView.findViewById<TextView>(R.id.tvType).text = getString(R.string.bn_past_ser1)
            rootView.findViewById<TextView>(R.id.tvBackToPast).text = getString(R.string.bn_back_to_past_sermon)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here because rootView is already set and the arguments are available.
        configureLanguage()

        setupVolumeControl()
        rootView.findViewById<ImageButton>(R.id.volumeImageButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                // GONE rather than INVISIBLE, so the hidden slider takes no space in the layout.
                if (rootView.findViewById<SeekBar>(R.id.volumeSeekBar).visibility == View.VISIBLE) {
                    rootView.findViewById<SeekBar>(R.id.volumeSeekBar).visibility = View.GONE
                } else {
                    rootView.findViewById<SeekBar>(R.id.volumeSeekBar).visibility = View.VISIBLE
                }
            }
        })
        // Here this.view is the same view that onCreateView stored in rootView.
        this.view!!.findViewById<ImageButton>(R.id.playImageButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                Log.d("fggfgf", player?.playbackState.toString())
                if (player != null) {
                    // Taps only act in STATE_READY; a tap while idle, buffering or ended changes
                    // neither the player nor the icons.
                    if (player!!.playbackState == Player.STATE_READY) {
                        if (player!!.playWhenReady) {
                            player!!.playWhenReady = false
                            this@PastSermonFragment.view!!.findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_noun_play_2236791)
                            this@PastSermonFragment.view!!.findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_noun_play_2236791)
                        } else {
                            player!!.playWhenReady = true
                            this@PastSermonFragment.view!!.findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                            this@PastSermonFragment.view!!.findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                            // Each tap that resumes playback adds one more listener; when the
                            // player reports an audio session id it sets the pause icons and
                            // restarts the visualizer timer.
                            player!!.addAudioListener(object : AudioListener {
                                override fun onAudioSessionId(audioSessionId: Int) {
                                    this@PastSermonFragment.view!!.findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                                    this@PastSermonFragment.view!!.findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                                    playVisualizer()
                                }
                            })
                        }
                    }
                }
            }
        })
        this.view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun setupVolumeControl() {
        try {
            // Kotlin assert only checks when JVM assertions are enabled; the !! on the next line
            // is what throws when activity is null.
            assert(activity != null)
            audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            assert(audioManager != null)
            // The slider range equals the stream's volume index range and starts at the current
            // index, so each slider step is one volume step.
            rootView.findViewById<SeekBar>(R.id.volumeSeekBar).max =
                audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            rootView.findViewById<SeekBar>(R.id.volumeSeekBar).progress =
                audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            rootView.findViewById<SeekBar>(R.id.volumeSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Flags 0 means the change shows no system volume panel and plays no sound.
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    // Integer percentages pick the icon: with max 15, progress 10 gives 66 and the
                    // up icon, 5 gives 33 and the down icon, and 9 gives exactly 60, which matches
                    // no branch and leaves the icon unchanged.
                    when {
                        progress == 0 -> rootView.findViewById<ImageButton>(R.id.volumeImageButton)
                            .setImageResource(R.drawable.ic_volume_off)
                        progress * 100 / seekBar.max > 60 -> rootView.findViewById<ImageButton>(R.id.volumeImageButton)
                            .setImageResource(R.drawable.ic_volume_up)
                        progress * 100 / seekBar.max < 60 -> rootView.findViewById<ImageButton>(R.id.volumeImageButton)
                            .setImageResource(R.drawable.ic_volume_down)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from updateProgressBar, so the listener exists only after realDurationMillis is
     * known.
     */
    private fun setupSeekControl() {
        try {
            rootView.findViewById<SeekBar>(R.id.voiceSeekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    userSeek = false
                    Log.d("fgfgSp", "userSeek")
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    userSeek = true
                    Log.d("fgfgSt", "userSeek")
                }

                // For example, releasing at progress 250 on a 240000 ms track seeks to 250 *
                // 240000 / 1000 = 60000 ms.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (userSeek) {
                        // Seek bar progress runs from 0 to 1000 over the whole duration
                        player!!.seekTo(progress.toLong() * realDurationMillis / 1000)
                        Log.d("fgfgS", (progress * realDurationMillis).toString())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is the one used in onStart. grantResults is empty when the request is
        // cancelled, so the length check comes before reading the first entry.
        if (requestCode == StreamFragment.AUDIO_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                // The colour is set before the session id; any failure, such as player being null
                // after a release, is caught and ignored, and the icons below are set anyway.
                this.view!!.findViewById<BarVisualizer>(R.id.visualizer).setColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent))
                this.view!!.findViewById<BarVisualizer>(R.id.visualizer).setPlayer(player!!.audioSessionId)
            } catch (e: Exception) {
            }
            this.view!!.findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
            this.view!!.findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
            // Starts the repeating timer, replacing any timer already running.
            playVisualizer()
        }
    }

    private fun initializePlayer() {
        try {
            assert(activity != null)
            // Any earlier player is released and dropped before a new one is built, so a second
            // call does not keep the old stream playing.
            if (player != null) {
                player!!.release()
                player = null
            }

            // Measures bandwidth during playback.
            val bandwidthMeter = DefaultBandwidthMeter()
            // Produces DataSource instances through which media data is loaded.
            val dataSourceFactory = DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, "exoPlayerSample"), bandwidthMeter
            )
            // This is the MediaSource representing the media to be played.
            val videoUri = Uri.parse(arguments!!.getString(Constants.KEY_STREAM_URL))

            // DefaultDataSourceFactory handles local and content URIs as well as http and https
            // URLs; the data source factory built on the lines above is what this source reads
            // through.
            val audioSource: MediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)

            // The player is created, then prepared with the source, and playWhenReady makes it
            // start by itself once enough data is buffered.
            player = ExoPlayerFactory.newSimpleInstance(Objects.requireNonNull(activity))
            player!!.prepare(audioSource)

            player!!.playWhenReady = true
            player!!.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                    // Duration and audio session are read only once the player reaches
                    // STATE_READY, because before that ExoPlayer does not yet know the duration.
                    // durationSet keeps later returns to STATE_READY (after a pause, for example)
                    // from starting a second refresh loop; releasePlayer clears it.
                    if (playbackState == Player.STATE_READY && !durationSet) {
                        durationSet = true
                        updateProgressBar()
                        try {
                            // Binds the visualizer to the player's audio session; a failure here
                            // is ignored so the refresh loop above still runs.
                            view!!.findViewById<BarVisualizer>(R.id.visualizer).setPlayer(player!!.audioSessionId)
                        } catch (e: Exception) {
                        }
                    }
                }

                override fun onPlayerError(error: ExoPlaybackException?) {
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateProgressBar() {
        // Taken once per player, when STATE_READY is first reached; it is not refreshed later.
        realDurationMillis = player!!.duration
        // The time is shown as an elapsed time, "mm:ss" and from one hour on "h:mm:ss". For example,
        // 125000 ms shows as 02:05 and 3785000 ms as 1:03:05.
        rootView.findViewById<Chronometer>(R.id.durationTextView).text = DateUtils.formatElapsedTime(realDurationMillis / 1000)
        setupSeekControl()
        // Handler() binds to the looper of the calling thread, here the thread that delivers the
        // player's callbacks.
        handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                // Uses 0 when the player has already been released, so the loop does not throw on
                // a tick that runs after release.
                position = if (player == null) 0 else player!!.currentPosition
                rootView.findViewById<Chronometer>(R.id.timeTextView).text = DateUtils.formatElapsedTime(position / 1000)

                // For example, position 60000 ms of 240000 ms gives 60000 * 1000 / 240000 = 250 on
                // the 0 to 1000 scale.
                rootView.findViewById<SeekBar>(R.id.voiceSeekbar).progress = ((position * 1000).toDouble() / realDurationMillis).toInt()
                bufferedPosition = if (player == null) 0 else player!!.bufferedPosition
                // The buffered position fills the secondary bar on the same 0 to 1000 scale.
                rootView.findViewById<SeekBar>(R.id.voiceSeekbar).secondaryProgress = ((bufferedPosition * 1000).toDouble() / realDurationMillis).toInt()
                // Stops at the end of the track, otherwise updates again after one second
                if (((position * 1000).toDouble() / realDurationMillis).toInt() >= 1000) {
                    handler!!.removeCallbacksAndMessages(null)
                } else {
                    handler!!.postDelayed(this, 1000)
                }
            }
        }
        // A delay of 0 runs the first update on the next pass of the looper instead of a second
        // later.
        handler!!.postDelayed(runnable!!, 0)
    }

    private fun buildMediaSource(uri: String): MediaSource {
        val videoUri = Uri.parse(uri)
        val audioSource: MediaSource = ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory("Arafat-sermon")).createMediaSource(videoUri)
        return audioSource
    }

    /**
     * With nothing to release, only the null checks run; the order nulls the player first so a
     * late tick of the loop sees null and shows 0.
     */
    private fun releasePlayer() {
        try {
            if (player != null) {
                player!!.release()
                player = null

                if (handler != null) {
                    handler!!.removeCallbacksAndMessages(null)
                }
                // Cleared so that the next player's first STATE_READY starts a new refresh loop.
                durationSet = false
            }
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        // Above API 23 the player is built in onStart; at 23 or below onResume builds it.
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked again on each start until granted; the answer arrives in
            // onRequestPermissionsResult.
            if (activity!!.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(StreamFragment.RECORD_AUDIO_PERMS, StreamFragment.AUDIO_PERMISSION_REQUEST_CODE)
            }
        }

        // The callback sets the pause icons and starts the visualizer timer when the new player
        // reports its audio session id.
        if (player != null) {
            player!!.addAudioListener(object : AudioListener {
                override fun onAudioSessionId(audioSessionId: Int) {
                    view!!.findViewById<ImageButton>(R.id.playImageButton).setImageResource(R.drawable.ic_pause)
                    view!!.findViewById<ImageView>(R.id.imagePlay).setImageResource(R.drawable.ic_pause)
                    playVisualizer()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        // Also rebuilds the player when it is null here, for example when the build in onStart
        // threw and was caught.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }

        assert(activity != null)
    }

    override fun onDetach() {
        super.onDetach()
        // Releases again in case onStop or onDestroy did not leave the player cleared.
        releasePlayer()
    }

    fun playVisualizer() {
        // Cancelling first means at most one timer from this fragment is scheduled at a time.
        timer?.cancel()
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val bytes = ByteArray(1024)
                Random().nextBytes(bytes)

                try {
                    assert(activity != null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The task runs at once and then every 500 ms, until releasePlayer or the next call cancels
        // the timer.
        timer!!.schedule(task, 0, 500)
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart: the player is released here and rebuilt on the next start, so
        // playback does not continue while the fragment is not visible.
        releasePlayer()
        rootView.findViewById<Chronometer>(R.id.timeTextView).stop()
    }

    override fun onDestroy() {
        // releasePlayer runs before super.onDestroy so the player and timer are stopped while the
        // fragment is still in place.
        releasePlayer()
        rootView.findViewById<Chronometer>(R.id.timeTextView).stop()
        super.onDestroy()
    }
}
