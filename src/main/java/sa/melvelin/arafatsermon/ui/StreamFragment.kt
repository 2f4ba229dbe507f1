/*
 * Shows one sermon's live audio stream, a YouTube player, and a list of past sermons, and switches
 * between a Live tab and a Past tab. newInstance stores the sermon in the arguments Bundle and in
 * the companion. onViewCreated reads it back, starts the Live tab, fills the labels for the
 * sermon's locale and wires every click handler. The Live tab streams stream_url through ExoPlayer
 * and moves to live_stream_error_link when playback fails; when the YouTube video starts playing,
 * the audio player is released. The Past tab shows a cached list, and a Firebase counter named
 * past_update decides whether that list is fetched again over the network.
 */
package sa.melvelin.arafatsermon.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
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
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.util.ArrayList
import java.util.Objects
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import sa.melvelin.arafatsermon.ArafatApplication
import sa.melvelin.arafatsermon.PastSermonAdapter
import sa.melvelin.arafatsermon.PreferenceManager
import sa.melvelin.arafatsermon.R
import sa.melvelin.arafatsermon.data.OldSermon
import sa.melvelin.arafatsermon.data.PastSermonsResponse
import sa.melvelin.arafatsermon.data.Sermon
import sa.melvelin.arafatsermon.utils.Constants
import sa.melvelin.arafatsermon.utils.LoadingDialog

/**
 * Running resources are held in nullable fields: player, timer, dbRef and changeListener. Null
 * means the resource is not running. releasePlayer and onDestroy set these fields back to null, so
 * later null checks, such as the one in the play button handler, see a stopped state.
 */
class StreamFragment : Fragment() {

    /**
     * Set in onCreateView and still readable in onDestroy. onDestroy runs after onDestroyView,
     * when requireView() would throw, so it reaches the chronometer and the YouTube view through
     * this field.
     */
    lateinit var rootView: View
    companion object {
        /**
         * This is the request code passed by onStart and matched in onRequestPermissionsResult.
         */
        const val AUDIO_PERMISSION_REQUEST_CODE = 102
        private const val SERMON_PARAM = "sermon"
        /**
         * The sermon is kept in the companion, where every StreamFragment reads the same value,
         * and in the arguments Bundle, from which onViewCreated sets it again, so a recreated
         * fragment finds its own sermon. onDestroy sets it back to null.
         */
        var passedSermon: Sermon? = null
        /**
         * This holds the same string as Manifest.permission.RECORD_AUDIO. onStart requests it on
         * API 23 and above.
         */
        val RECORD_AUDIO_PERMS = arrayOf<String>(
            "android.permission.RECORD_AUDIO"
        )
        /**
         * A null sermon is accepted here, but onViewCreated dereferences it with !!. Callers must
         * therefore pass a sermon, and since putSerializable is used, it has to be Serializable to
         * survive recreation.
         */
        @JvmStatic fun newInstance(sermon: Sermon?): StreamFragment {
            val f = StreamFragment()
            val b = Bundle()
            b.putSerializable(SERMON_PARAM, sermon)
            passedSermon = sermon
            f.arguments = b
            return f
        }
    }

    /**
     * Assigned in onViewCreated. loadPastSermon and handelPast read the "local" key from it,
     * defaulting to "en", and use it both in the request path and in the cache key.
     */
    var preferences: PreferenceManager? = null
    /**
     * Non-null from the moment initializePlayer builds a player until releasePlayer runs. The play
     * button uses this null test alone to choose between stopping and starting.
     */
    var player: SimpleExoPlayer? = null
    var timer: Timer? = null
    /**
     * Assigned in setupVolumeControl. The seek bar listener uses it to write STREAM_MUSIC.
     */
    private var audioManager: AudioManager? = null
    /**
     * dbRef and changeListener are set together in handelPast. Because of that, a non-null
     * changeListener implies that dbRef is set too, which the !! in onDestroy and in handelPast
     * relies on.
     */
    var dbRef: DatabaseReference? = null
    var changeListener: ValueEventListener? = null
    /**
     * The dialog is created on its first show() in loadPastSermon. requireActivity() throws if the
     * fragment is detached at that moment.
     */
    private val loadingDialog by lazy { LoadingDialog(requireActivity()) }
    /**
     * Filled by the locale chain in onViewCreated and handed to every PastSermonAdapter. For a
     * locale outside that chain, it keeps its initial value.
     */
    private var sermonYearString: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stream, container, false)
        return rootView
    }

    /**
     * The order of steps matters here. The sermon is restored first, and the Live tab is opened
     * (starting the stream) before the labels are filled. The YouTube and control listeners come
     * next, then the locale texts, and the contact and back handlers come last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)
        // The !! on arguments throws for a fragment created without newInstance.
        passedSermon = arguments!!.getSerializable(SERMON_PARAM) as Sermon?
        preferences = PreferenceManager.getInstance(context)
        // The Live tab is shown at first display. Through handelLive, this already builds the
        // player, so onStart and onResume later find it non-null and do not build another.
        handelPastLiveSermons()
        // If a view lookup or the sermon fails, the exception is printed and the remaining labels
        // and the YouTube initialisation in this block are skipped. The rest of onViewCreated
        // still runs.
        try {
            requireView().findViewById<TextView>(R.id.tvTitle).text =
                passedSermon!!.live_stream
            requireView().findViewById<TextView>(R.id.radioTitleTextView).text =
                passedSermon!!.radio_channel_frequency
            requireView().findViewById<TextView>(R.id.radioMessageTextView).text =
                passedSermon!!.radio_channel
            requireView().findViewById<TextView>(R.id.youtubeTItleTextView).text =
                passedSermon!!.about
            requireView().findViewById<TextView>(R.id.youtubeMessageTextView).text =
                passedSermon!!.to_know_more
            requireView().findViewById<TextView>(R.id.radiochannelTextView).text =
                passedSermon!!.fm_radio_channel
            // Chronometer replaces %s with its elapsed text, which is MM:SS under an hour. For
            // example, 2 minutes 5 seconds reads "00:02:05".
            requireView().findViewById<Chronometer>(R.id.timeTextView)
                .format = "00:%s"

            // Registered as an observer so the YouTube view receives this fragment's lifecycle
            // events.
            lifecycle.addObserver(requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView))
            requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).initialize(
                StreamPlayerListener()
            )


        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This second listener is registered outside the try. Only onStateChange does anything;
        // the other callbacks are empty overrides the interface requires.
        requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).addYouTubePlayerListener(
            object : YouTubePlayerListener {
                override fun onApiChange(youTubePlayer: YouTubePlayer) {
                }

                override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                }

                override fun onError(
                    youTubePlayer: YouTubePlayer,
                    error: PlayerConstants.PlayerError
                ) {
                }

                override fun onPlaybackQualityChange(
                    youTubePlayer: YouTubePlayer,
                    playbackQuality: PlayerConstants.PlaybackQuality
                ) {
                }

                override fun onPlaybackRateChange(
                    youTubePlayer: YouTubePlayer,
                    playbackRate: PlayerConstants.PlaybackRate
                ) {
                }

                override fun onReady(youTubePlayer: YouTubePlayer) {
                }

                override fun onStateChange(
                    youTubePlayer: YouTubePlayer,
                    state: PlayerConstants.PlayerState
                ) {
                    // When the video starts playing, the live audio is released, both play icons
                    // go back to play, and the chronometer stops. Starting the audio, however,
                    // does not pause the video.
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        releasePlayer()
                        requireView().findViewById<ImageButton>(R.id.playImageButton)
                            .setImageResource(R.drawable.ic_noun_play_2236791)
                        requireView().findViewById<ImageView>(R.id.imagePlay)
                            .setImageResource(R.drawable.ic_noun_play_2236791)
                        requireView().findViewById<Chronometer>(R.id.timeTextView).stop()

                    }
                }

                override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
                }

                override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
                }

                override fun onVideoLoadedFraction(
                    youTubePlayer: YouTubePlayer,
                    loadedFraction: Float
                ) {
                }


            }
        )



        // Toggles the seek bar between VISIBLE and GONE. A seek bar in any other state, such as
        // INVISIBLE, becomes VISIBLE.
        requireView().findViewById<ImageButton>(R.id.volumeImageButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (requireView().findViewById<SeekBar>(R.id.volumeSeekBar).visibility == View.VISIBLE) {
                        requireView().findViewById<SeekBar>(R.id.volumeSeekBar).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<SeekBar>(R.id.volumeSeekBar).visibility =
                            View.VISIBLE
                    }
                }
            })

        setupVolumeControl()



        // Toggles the live audio stream on and off
        requireView().findViewById<ImageButton>(R.id.playImageButton)
            .setOnClickListener {
                // A non-null player counts as playing, so this tap stops the stream. releasePlayer
                // does not reset the icons or the chronometer, so that is done here.
                if (player != null) {
                    releasePlayer()
                    requireView().findViewById<ImageButton>(R.id.playImageButton)
                        .setImageResource(R.drawable.ic_noun_play_2236791)
                    requireView().findViewById<ImageView>(R.id.imagePlay)
                        .setImageResource(R.drawable.ic_noun_play_2236791)
                    requireView().findViewById<Chronometer>(R.id.timeTextView).stop()
                } else {
                    initializePlayer()
                    // Setting the base to the current elapsed time makes the chronometer count
                    // from 00:00 on each start.
                    requireView().findViewById<Chronometer>(R.id.timeTextView).base =
                        SystemClock.elapsedRealtime()
                    requireView().findViewById<Chronometer>(R.id.timeTextView).start()
                    requireView().findViewById<ImageButton>(R.id.playImageButton)
                        .setImageResource(R.drawable.ic_pause)
                    requireView().findViewById<ImageView>(R.id.imagePlay)
                        .setImageResource(R.drawable.ic_pause)
                    // Restarts the Timer task; releasePlayer cancels it again.
                    playVisualizer()
                }
            }
        // There are ten locale branches. Each one sets the same six labels and sermonYearString
        // from that locale's own string resources, and "ms" reads resources with the in_ prefix.
        // Any other locale leaves the layout's texts in place. The !! here sits outside the try,
        // so a null sermon throws.
        if(passedSermon!!.locale == "fa"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.fa_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.fa_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.fa_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.fa_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.fa_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.fa_contact_us)

            sermonYearString = getString(R.string.fa_sermon_year)
        }else if(passedSermon!!.locale == "fr"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.fr_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.fr_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.fr_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.fr_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.fr_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.fr_contact_us)
            sermonYearString = getString(R.string.fr_sermon_year)
        }else if(passedSermon!!.locale == "en"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.en_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.en_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.en_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.en_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.en_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.en_contact_us)
            sermonYearString = getString(R.string.en_sermon_year)
        }else if(passedSermon!!.locale == "ms"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.in_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.in_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.in_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.in_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.in_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.in_contact_us)
            Log.d("tgrd1", getString(R.string.in_sermon_year))
            sermonYearString = getString(R.string.in_sermon_year)
            Log.d("tgrd1", sermonYearString)
        }else if(passedSermon!!.locale == "ur"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.ur_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.ur_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.ur_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.ur_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.ur_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.ur_contact_us)
            sermonYearString = getString(R.string.ur_sermon_year)
        }else if(passedSermon!!.locale == "zh"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.zh_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.zh_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.zh_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.zh_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.zh_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.zh_contact_us)
            sermonYearString = getString(R.string.zh_sermon_year)
        }else if(passedSermon!!.locale == "tr"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.tr_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.tr_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.tr_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.tr_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.tr_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.tr_contact_us)
            sermonYearString = getString(R.string.tr_sermon_year)
        }else if(passedSermon!!.locale == "ha"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.ha_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.ha_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.ha_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.ha_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.ha_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.ha_contact_us)
            sermonYearString = getString(R.string.ha_sermon_year)
        }else if(passedSermon!!.locale == "ru"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.ru_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.ru_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.ru_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.ru_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.ru_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.ru_contact_us)
            sermonYearString = getString(R.string.ru_sermon_year)
        }else if(passedSermon!!.locale == "bn"){
            requireView().findViewById<TextView>(R.id.contactUsTextView).text = getString(R.string.bn_contact_us)
            requireView().findViewById<TextView>(R.id.tvPastSer).text = getString(R.string.bn_past_ser)
            requireView().findViewById<TextView>(R.id.tvLiveSer).text = getString(R.string.bn_direct_ser)
            requireView().findViewById<TextView>(R.id.tvLive).text = getString(R.string.bn_live_txt)
            requireView().findViewById<TextView>(R.id.noData).text = getString(R.string.bn_no_past_sermon)
            requireView().findViewById<TextView>(R.id.tvContactUs).text = getString(R.string.bn_contact_us)
            sermonYearString = getString(R.string.bn_sermon_year)
        }

        // These three calls only wire click handlers. Both contact links open the same
        // ContactUsFragment.
        onCloseView()
        openContactUsFragment()
        onContactUsClicked()
    }

    /**
     * Opens ContactUsFragment for the sermon's locale through MainActivity with the tag "stream".
     * The assert checks only when JVM assertions are enabled; the cast and !! throw if the host is
     * not a MainActivity.
     */
    private fun openContactUsFragment(){
        requireView().findViewById<TextView>(R.id.tvContactUs)
            .setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    assert(activity != null)
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        ContactUsFragment.newInstance(passedSermon!!.locale),
                        true,
                        "stream",
                        true
                    )
                }
            })
    }

    /**
     * Binds the seek bar to the STREAM_MUSIC volume: its maximum and starting position come from
     * AudioManager, and every change is written back. Any failure, such as a missing view, is
     * printed and leaves the seek bar unbound.
     */
    private fun setupVolumeControl() {


        try {
            assert(activity != null)
            audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            assert(audioManager != null)
            requireView().findViewById<SeekBar>(R.id.volumeSeekBar)!!.max = audioManager!!
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The position is set before the listener is attached, so this first value does not
            // run onProgressChanged. The icon keeps its layout image until the first change.
            requireView().findViewById<SeekBar>(R.id.volumeSeekBar)!!.progress = audioManager!!
                .getStreamVolume(AudioManager.STREAM_MUSIC)


            requireView().findViewById<SeekBar>(R.id.volumeSeekBar)!!
                .setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
                    // Runs for every change, whether from a drag or from code, since fromUser is
                    // ignored. Passing flags 0 to setStreamVolume sets the volume without
                    // FLAG_SHOW_UI, so no system volume panel is requested.
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        audioManager!!.setStreamVolume(
                            AudioManager.STREAM_MUSIC, progress,
                            0
                        )
                        // The thresholds compare the share of the bar's maximum in per cent, and
                        // exactly 60 per cent leaves the icon unchanged.
                        if (progress == 0) {
                            requireView().findViewById<ImageButton>(R.id.volumeImageButton)
                                .setImageResource(R.drawable.ic_volume_off)
                        } else if (progress * 100 / seekBar.max > 60) {
                            requireView().findViewById<ImageButton>(R.id.volumeImageButton)
                                .setImageResource(R.drawable.ic_volume_up)
                        } else if (progress * 100 / seekBar.max < 60) {
                            requireView().findViewById<ImageButton>(R.id.volumeImageButton)
                                .setImageResource(R.drawable.ic_volume_down)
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
     * Only the RECORD_AUDIO request code is handled. An empty grantResults, which happens when the
     * request is cancelled, is treated like a denial, and a denial only logs.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            AUDIO_PERMISSION_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d("dffd", "FGgf")

                // If no player exists, the !! throws inside this try and the visualizer stays
                // unattached. The chronometer and icons below still switch to the playing state.
                try {
                    requireView().findViewById<BarVisualizer>(R.id.visualizer).setPlayer(
                        player!!.audioSessionId
                    )
                } catch (e: Exception) {
                }
                requireView().findViewById<Chronometer>(R.id.timeTextView).base =
                    SystemClock.elapsedRealtime()
                requireView().findViewById<Chronometer>(R.id.timeTextView).start()
                requireView().findViewById<ImageButton>(R.id.playImageButton)
                    .setImageResource(R.drawable.ic_pause)
                requireView().findViewById<ImageView>(R.id.imagePlay)
                        .setImageResource(R.drawable.ic_pause)
                playVisualizer()

            } else {

                Log.d("dffd", "noo")
            }
        }
    }

    /**
     * Builds a new player for stream_url and starts it. The media source is built from a
     * DefaultDataSourceFactory with a user agent from Util.getUserAgent, then prepared with
     * playWhenReady set to true. The listener attaches the visualizer and handles the fallback.
     * Any exception is printed, and player stays null if the failure comes before it is assigned.
     */
    fun initializePlayer() {
        try {
            assert(activity != null)
            // Any previous player is released and dropped before a new one is built, so each call
            // restarts the stream from the beginning of its source.
            if (player != null) {
                player!!.release()
                player = null
            }
            val dataSourceFactory =
                DefaultDataSourceFactory(
                    requireContext(),
                    Util.getUserAgent(requireContext(), "exoPlayerSample"),
                    DefaultBandwidthMeter()
                )
            // A null sermon throws at this !!, and the catch below then leaves player null.
            val videoSource: MediaSource = ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(
                    Uri.parse(
                        passedSermon!!.stream_url
                    )
                )

            // requireNonNull throws when the fragment has no activity, so no player is created for
            // a detached fragment.
            player = ExoPlayerFactory.newSimpleInstance(
                Objects.requireNonNull(activity)
            )

            // prepare is followed by setPlayWhenReady(true), so playback begins by itself once
            // enough has buffered.
            player!!.prepare(videoSource)
            player!!.setPlayWhenReady(true)
            // The listener belongs to this player instance and is released together with it in
            // releasePlayer.
            player!!.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // STATE_READY can be reached again, for example after buffering, so the
                    // visualizer may be attached more than once. Failures in doing so are
                    // swallowed.
                    if (playbackState == Player.STATE_READY) {
                        try {
                            requireView().findViewById<BarVisualizer>(R.id.visualizer).setPlayer(
                                player!!.audioSessionId
                            )
                        } catch (e: Exception) {
                        }
                    }
                }
                // Switches to the fallback link only while ArafatApplication.hasNetwork() is true
                // and the sermon has a non-null live_stream_error_link. Otherwise the error is
                // left as it is.
                override fun onPlayerError(error: ExoPlaybackException?) {
                    if (ArafatApplication.hasNetwork()) {
                        if (passedSermon!!.live_stream_error_link != null) {
                            // Reuses the dataSourceFactory captured from the enclosing call and
                            // prepares the same player again. playWhenReady is still true, so the
                            // fallback plays once ready.
                            val videoSource = ExtractorMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(
                                    Uri.parse(
                                        passedSermon!!.live_stream_error_link
                                    )
                                )
                            player!!.prepare(videoSource)
                        }
                    }

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun isConnected(): Boolean {
        var connected = false
        val connectivityManager =
            requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nw = connectivityManager.activeNetwork

                val actNw =
                    connectivityManager.getNetworkCapabilities(nw)
                connected =
                    actNw != null && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                connected = ArafatApplication.hasNetwork()
            }
        } else {
            connected = ArafatApplication.hasNetwork()
        }
        return connected
    }

    private fun buildMediaSource(url: String?): MediaSource {
        var userAgent = "Arafat-sermon"
        val dataSourceFactory =
            DefaultHttpDataSourceFactory(
                userAgent
            )
        val mediaSource: MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(url))
        return mediaSource

    }

    /**
     * Releases the player and cancels the Timer, setting both to null so the null checks in the
     * play handler, onStart and onResume see a stopped state. It is called when the play button
     * stops the stream, when the video starts, on back, on opening the Past tab, and in onDestroy.
     * A second call does nothing.
     */
    fun releasePlayer() {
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
     * Player creation is split between two callbacks: onStart creates it when SDK_INT is above 23,
     * and onResume does so at 23 and below. In both cases a player is created only when none
     * exists.
     */
    override fun onStart() {
        super.onStart()
        if (player == null) {
            if (Util.SDK_INT > 23) {
                initializePlayer()
            }
        }
        // Below API 23, permissions are granted at install, so the request is only made from M
        // upwards. The answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requireActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    RECORD_AUDIO_PERMS,
                    AUDIO_PERMISSION_REQUEST_CODE
                )}
        }

        if(player!= null){
            // onAudioSessionId runs when the player gets an audio session. The chronometer then
            // restarts from zero, the icons show pause, and the visualizer Timer restarts.
            player!!.addAudioListener(object : AudioListener {
                override fun onAudioSessionId(audioSessionId: Int) {
                    requireView().findViewById<Chronometer>(R.id.timeTextView).base =
                        SystemClock.elapsedRealtime()
                    requireView().findViewById<Chronometer>(R.id.timeTextView).start()
                    requireView().findViewById<ImageButton>(R.id.playImageButton)
                        .setImageResource(R.drawable.ic_pause)
                    requireView().findViewById<ImageView>(R.id.imagePlay)
                        .setImageResource(R.drawable.ic_pause)
                    playVisualizer()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        // This is the API 23-and-below half of the creation split described in onStart.
        if (player == null) {
            if (Util.SDK_INT <= 23) {
                initializePlayer()

            }
        }
        assert(activity != null)
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun playVisualizer() {
        // The task runs every 500 ms, starting at once, on the Timer's background thread, not the
        // UI thread. A Timer already running is cancelled here, and releasePlayer cancels the one
        // held in timer.
        timer?.cancel()
        timer = Timer()
        val task: TimerTask = object : TimerTask() {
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
        timer!!.schedule(task, 0, 500)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The player and Timer are released first. Next, the Firebase listener is removed, if
     * handelPast registered one. Finally, the chronometer is stopped and the YouTube view
     * released, both reached through rootView because the view hierarchy is already gone.
     */
    override fun onDestroy() {
        releasePlayer()
        changeListener?.let { dbRef!!.removeEventListener(it) }
        rootView.findViewById<Chronometer>(R.id.timeTextView).stop()
        rootView.findViewById<YouTubePlayerView>(R.id.youTubePlayerView).release()
        // This clears the shared sermon. Any code that reads passedSermon!! afterwards throws, until
        // a new or recreated fragment sets it again.
        passedSermon = null
        super.onDestroy()
    }

    /**
     * releasePlayer runs after the back press. If the fragment is destroyed afterwards, onDestroy
     * calls it again, and its null checks make that second call do nothing.
     */
    fun onCloseView() {
        requireView().findViewById<ImageView>(R.id.backImageButton).setOnClickListener {
            requireActivity().onBackPressed()
            releasePlayer()
        }
    }

    /**
     * This is the same navigation as openContactUsFragment, bound to the other contact label.
     */
    fun onContactUsClicked() {
        requireView().findViewById<TextView>(R.id.contactUsTextView)
            .setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    assert(activity != null)
                    (activity as MainActivity?)!!.addDetailsFragmentUpDown(
                        ContactUsFragment.newInstance(passedSermon!!.locale),
                        true,
                        "stream",
                        true
                    )
                }
            })
    }

    /**
     * Switches the screen to the Live tab. Live's label and underline take text_color, its stream
     * holder and bottom player become visible, and Past's label is dimmed while its underline and
     * list are hidden.
     */
    private fun handelLive() {
        // Each visit to the live tab restarts the stream through initializePlayer, which releases
        // any player already running.
        initializePlayer()
        requireView().findViewById<View>(R.id.viewLiveSer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvLive).setTextColor(requireActivity().resources.getColor(R.color.text_color))
        requireView().findViewById<View>(R.id.viewLiveSer).setBackgroundColor(requireActivity().resources.getColor(R.color.text_color))

        requireView().findViewById<ConstraintLayout>(R.id.constLiveSerHolder).visibility =
            View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.frameBottmPlayer).visibility =
            View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvPastSer).setTextColor(requireActivity().resources.getColor(R.color.trans_text_color))
        requireView().findViewById<View>(R.id.viewPastSermons).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.linPastSermonsHolder).visibility =
            View.GONE

    }

    /**
     * Fetches the past-sermon list for the stored "local" preference, defaulting to "en", with
     * MEDIUM priority. On success, the list is shown, cached under KEY_PAST_STREAM_DATA plus that
     * locale, and the current Firebase counter is saved next to it. On failure, a snackbar appears
     * and no cache is written.
     */
    private fun loadPastSermon() {
        loadingDialog.show()
        AndroidNetworking.get(Constants.apiUrl("https://sermons.example/api/old-sermon/" + preferences!!.getString(
            "local",
            "en"
        )))
            .setTag("test")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The dialog is cancelled before the isAdded check, so it closes even when the
                    // answer is then dropped.
                    loadingDialog.cancel()
                    // An answer that arrives after the user has left the screen is dropped.
                    if (!isAdded) return
                    // Gson maps the whole JSON answer onto PastSermonsResponse. The same object is
                    // stored in preferences, where handelPast later reads it back.
                    val gson = Gson()
                    val pastSerResponse = gson.fromJson(
                        response.toString(),
                        PastSermonsResponse::class.java
                    )
                    initPastSermonRv(pastSerResponse.data)
                    Constants.saveObjectToSharedPreference(
                        requireActivity(),
                        Constants.KEY_PREF_NAME,
                        Constants.KEY_PAST_STREAM_DATA + preferences!!.getString("local", "en"),
                        pastSerResponse
                    )
                    // Saves the counter value set in handelPast just before this load was started.
                    // The next comparison there then treats this list as current.
                    Constants.saveObjectToSharedPreference(
                        requireActivity(),
                        Constants.KEY_PREF_NAME,
                        Constants.FIREBASE_PAST_UPDATE_KEY,
                        Constants.firebasePastUpdate
                    )
                }

                // Shows a long snackbar with white text over the activity's content view.
                // Exceptions, such as those from a missing activity, are printed, and the cached
                // list is left as it was.
                override fun onError(error: ANError) {
                    loadingDialog.cancel()
                    try {
                        assert(activity != null)

                        val snackbar = Snackbar.make(
                            activity!!.findViewById<View>(android.R.id.content),
                            "Error please try again",
                            Snackbar.LENGTH_LONG
                        )

                        val view = snackbar.view
                        val textView = view.findViewById<TextView>(R.id.snackbar_text)
                        textView.setTextColor(Color.WHITE)
                        view.setBackgroundColor(Color.parseColor("#454747"))
                        snackbar.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Opens the Past tab. The list and the no-data text are hidden until data decides which of
     * them to show. With no cached list, the list is fetched over the network; with a cached list,
     * the Firebase counter decides between the cache and a new fetch.
     */
    private fun handelPast() {
        requireView().findViewById<RecyclerView>(R.id.rvPastSer).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.noData).visibility = View.GONE
        val pastSerList =
            Constants.getSavedObjectFromPreference(
                requireActivity(), Constants.KEY_PREF_NAME,
                Constants.KEY_PAST_STREAM_DATA + preferences!!.getString("local", "en"),
                PastSermonsResponse::class.java
            )
        Log.d("yttty", pastSerList.toString())
        if (pastSerList == null) {
            loadPastSermon()
        } else {
            // The listener of an earlier visit to this tab is removed before a new one is added.
            changeListener?.let { dbRef!!.removeEventListener(it) }
            dbRef =
                FirebaseDatabase.getInstance().getReference().child("past_update")
            changeListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // addValueEventListener keeps firing on every change of past_update until
                    // onDestroy removes the listener. isAdded keeps requireActivity() from throwing
                    // should a change come while the fragment is detached.
                    if (isAdded) {
                        // A missing or non-numeric past_update shows the cached list.
                        if (snapshot.value.toString().toIntOrNull() == null) {
                            initPastSermonRv(pastSerList.data)
                        } else if (Constants.getSavedObjectFromPreference(
                                requireActivity(),
                                Constants.KEY_PREF_NAME,
                                Constants.FIREBASE_PAST_UPDATE_KEY,
                                Int::class.java
                            ) == null
                        ) {
                            Constants.firebasePastUpdate =
                                snapshot.value.toString().toInt()
                            loadPastSermon()
                        } else if (snapshot.value.toString().toInt() > Constants.getSavedObjectFromPreference(
                                requireActivity(),
                                Constants.KEY_PREF_NAME,
                                Constants.FIREBASE_PAST_UPDATE_KEY,
                                Int::class.java
                            )!!
                        ) {
                            Constants.firebasePastUpdate =
                                snapshot.value.toString().toInt()
                            loadPastSermon()
                        } else {
                            initPastSermonRv(pastSerList.data)
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            }
            // dbRef and changeListener hold the one listener registered, which onDestroy removes.
            dbRef!!.addValueEventListener(changeListener!!)
        }
        // Opening the Past tab always stops the stream and the Timer; returning to Live restarts
        // them through handelLive.
        releasePlayer()
        requireView().findViewById<View>(R.id.viewPastSermons).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.linPastSermonsHolder).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvPastSer).setTextColor(requireActivity().resources.getColor(R.color.text_color))
        requireView().findViewById<View>(R.id.viewPastSermons).setBackgroundColor(requireActivity().resources.getColor(R.color.text_color))

        requireView().findViewById<TextView>(R.id.tvLive).setTextColor(requireActivity().resources.getColor(R.color.trans_text_color))
        requireView().findViewById<View>(R.id.viewLiveSer).visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.constLiveSerHolder).visibility =
            View.GONE
        requireView().findViewById<FrameLayout>(R.id.frameBottmPlayer).visibility =
            View.GONE
    }

    /**
     * Shows Live first, then binds the two tab buttons. Each tap runs its handler again, even on
     * the tab already shown, so tapping Live restarts the stream and tapping Past checks again.
     */
    private fun handelPastLiveSermons() {
        handelLive()

        requireView().findViewById<LinearLayout>(R.id.linLive).setOnClickListener { handelLive() }

        requireView().findViewById<LinearLayout>(R.id.linPast).setOnClickListener { handelPast() }

    }
    /**
     * A non-empty list shows the RecyclerView with a new adapter on every call. An empty list
     * hides the RecyclerView and shows the no-data text instead.
     */
    private fun initPastSermonRv(sermonsList: ArrayList<OldSermon>) {
        if (sermonsList.size > 0) {
            requireView().findViewById<RecyclerView>(R.id.rvPastSer).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.noData).visibility = View.GONE
            Log.d("tgrd1", sermonYearString)
            val pastSermonAdapter =
                PastSermonAdapter(sermonYearString, object : PastSermonAdapter.OnItemClicked {
                    // The tapped position is looked up in sermonsList, the same list passed to
                    // setRecyclerData below. That entry's year and stream_url go to a new
                    // PastSermonFragment shown through MainActivity with the tag "past-stream".
                    override fun onItemCLicked(position: Int) {
                        (activity as MainActivity?)!!.addPastSermonFragmentUpDown(
                            PastSermonFragment(),
                            true,
                            "past-stream",
                            true,
                            sermonsList[position].year,
                            sermonsList[position].stream_url
                        )
                    }
                })
            pastSermonAdapter.setRecyclerData(sermonsList)
            requireView().findViewById<RecyclerView>(R.id.rvPastSer).adapter = pastSermonAdapter
        } else {
            Log.d("sdsd", "no")
            requireView().findViewById<RecyclerView>(R.id.rvPastSer).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.noData).visibility = View.VISIBLE
        }
    }

}
