// Stand-in for ExoPlayer 2.10 (not served here): only what the app calls.
// The player hands the real work to android.media.MediaPlayer: it prepares the source's URI,
// reports each change of its state or of play-when-ready to the listeners and its audio session to
// the audio listeners, plays while play-when-ready, and reports a failure to onPlayerError.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private int bufferedPercent;

    SimpleExoPlayer() {}

    public void prepare(MediaSource mediaSource) {
        stop();
        mediaPlayer = new MediaPlayer();
        // Listeners hear nothing of this change, nor of the IDLE set by stop and fail, whereas
        // ExoPlayer reports each state change through onPlayerStateChanged.
        playbackState = Player.STATE_BUFFERING;
        mediaPlayer.setOnPreparedListener(mp -> {
            setPlaybackState(Player.STATE_READY);
            for (AudioListener listener : audioListeners) {
                listener.onAudioSessionId(mp.getAudioSessionId());
            }
            if (playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercent = percent);
        mediaPlayer.setOnCompletionListener(mp -> setPlaybackState(Player.STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
        try {
            mediaPlayer.setDataSource(mediaSource.getUri().toString());
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // ExoPlayer reports errors from its own thread, never from inside prepare()
            handler.post(() -> fail(e));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        if (changed) {
            setPlaybackState(playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        // Gives 0 before the player is ready, where ExoPlayer gives C.TIME_UNSET while the
        // duration is unknown.
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getBufferedPosition() {
        // An estimate from MediaPlayer's buffering percent, e.g. 40% of 200000 ms gives 80000,
        // where ExoPlayer reports how far the source has actually loaded.
        return Math.max(getCurrentPosition(), getDuration() * bufferedPercent / 100);
    }

    public void seekTo(long positionMs) {
        if (isPrepared()) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public int getAudioSessionId() {
        return isPrepared() ? mediaPlayer.getAudioSessionId() : 0;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addAudioListener(AudioListener listener) {
        audioListeners.add(listener);
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playbackState = Player.STATE_IDLE;
        bufferedPercent = 0;
    }

    public void release() {
        stop();
        listeners.clear();
        audioListeners.clear();
    }

    private boolean isPrepared() {
        return playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED;
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void fail(Exception cause) {
        playbackState = Player.STATE_IDLE;
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
