package sa.melvelin.arafatsermon.ui

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class StreamPlayerListener : AbstractYouTubePlayerListener(){

    /**
     * Cues the passed sermon's video at 0 seconds without autoplay. passedSermon and its
     * youtube_link must be set.
     */
    override fun onReady(youTubePlayer: YouTubePlayer) {
        val cu = StreamFragment.passedSermon

        youTubePlayer.cueVideo(
            cu!!.youtube_link!!,
            0f
        )
    }
}
