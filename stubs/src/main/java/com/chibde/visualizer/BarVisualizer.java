// Stand-in for com.chibde.visualizer.BarVisualizer (a renderer, not served here): a plain View with
// the members the app calls. Like the real one, binding to an audio session needs RECORD_AUDIO.
package com.chibde.visualizer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

public class BarVisualizer extends View {
    private int audioSessionId;

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(int audioSessionId) {
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("RECORD_AUDIO is needed to visualize audio session " + audioSessionId);
        }
        this.audioSessionId = audioSessionId;
    }

    public void setColor(int color) {
        // this stand-in draws no bars, so there is nothing to colour
    }
}
