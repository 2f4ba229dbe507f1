/*
 * Shows one YouTube player view that cues a fixed video at 0 seconds, without autoplay, once the
 * player is ready. The view follows the activity's lifecycle and is released when the activity is
 * destroyed.
 */
package sa.melvelin.arafatsermon.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import sa.melvelin.arafatsermon.R

class YoutubeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)
        // Registering the view as a lifecycle observer lets it respond to the activity's lifecycle
        // events.
        lifecycle.addObserver(findViewById<YouTubePlayerView>(R.id.youTubePlayerView)!!)

        findViewById<YouTubePlayerView>(R.id.youTubePlayerView)!!.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                val videoId = "7bfQJS5Thec"
                youTubePlayer.cueVideo(videoId, 0F)
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<YouTubePlayerView>(R.id.youTubePlayerView)!!.release()
    }
}
