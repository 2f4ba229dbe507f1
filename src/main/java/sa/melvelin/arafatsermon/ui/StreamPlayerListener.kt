package sa.melvelin.arafatsermon.ui

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class StreamPlayerListener : AbstractYouTubePlayerListener(){

    /**
     * Cues the passed sermon's video at 0 seconds without autoplay. Without a sermon or a
     * youtube_link nothing is cued.
     */
    override fun onReady(youTubePlayer: YouTubePlayer) {
        StreamFragment.passedSermon?.youtube_link?.let { youTubePlayer.cueVideo(it, 0f) }
    }
}
