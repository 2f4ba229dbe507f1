// Stand-in for ExoPlayer 2.10 (not served here): only what the app calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

/** The stand-in's sources only carry the URI that the player hands to MediaPlayer. */
public interface MediaSource {
    Uri getUri();
}
