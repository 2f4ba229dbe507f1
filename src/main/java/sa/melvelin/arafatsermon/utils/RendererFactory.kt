/*
 * Builds ExoPlayer renderers as DefaultRenderersFactory does, but taps the decoded audio: each
 * audio renderer gets a TeeAudioProcessor that hands a copy of the PCM buffers passing through it
 * to the AudioBufferSink given at construction.
 */
package sa.melvelin.arafatsermon.utils

import android.content.Context
import android.os.Handler

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.TeeAudioProcessor
import com.google.android.exoplayer2.audio.TeeAudioProcessor.AudioBufferSink
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector

import java.util.ArrayList

class RendererFactory constructor(context: Context, listener: AudioBufferSink) :
    DefaultRenderersFactory(context) {
    var listener: AudioBufferSink

    init {
        this.listener = listener
    }

    override fun buildAudioRenderers(
        context: Context?,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector?,
        drmSessionManager: DrmSessionManager<FrameworkMediaCrypto>?,
        playClearSamplesWithoutKeys: Boolean,
        enableDecoderFallback: Boolean,
        audioProcessors: Array<AudioProcessor>?,
        eventHandler: Handler?,
        eventListener: AudioRendererEventListener?,
        out: ArrayList<Renderer>?
    ) {
        // Replaces the audioProcessors passed in, which are not forwarded, with this single tee.
        // The tee holds the listener that is current at build time, so assigning a new listener
        // only affects renderers built after that.
        val ap = arrayOf<AudioProcessor>(TeeAudioProcessor(listener))
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            drmSessionManager,
            playClearSamplesWithoutKeys,
            enableDecoderFallback,
            ap,
            eventHandler,
            eventListener,
            out
        )
    }
}
