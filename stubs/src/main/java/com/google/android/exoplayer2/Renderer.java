// Stand-in for ExoPlayer 2.10 (not served here): only what the app calls.
package com.google.android.exoplayer2;

public interface Renderer {}
