// Stand-in for ExoPlayer 2.10 (not served here): only what the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/** Both source types of the stand-in play a URI through MediaPlayer; see ExtractorMediaSource. */
public final class ProgressiveMediaSource {
    private ProgressiveMediaSource() {}

    public static final class Factory {
        private final ExtractorMediaSource.Factory factory;

        public Factory(DataSource.Factory dataSourceFactory) {
            factory = new ExtractorMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return factory.createMediaSource(uri);
        }
    }
}
