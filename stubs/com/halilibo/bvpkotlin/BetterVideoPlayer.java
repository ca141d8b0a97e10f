// Stand-in for BetterVideoPlayer (com.halilibo.bvpkotlin): a VideoView with auto-play on setSource, reset and stop.
package com.halilibo.bvpkotlin;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Unlike the library's player, this stub shows no playback controls.
 */
public class BetterVideoPlayer extends VideoView {
    private boolean autoPlay;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setSource(Uri source) {
        setVideoURI(source);
        if (autoPlay) start();
    }

    public void reset() {
        stopPlayback();
    }

    public void stop() {
        stopPlayback();
    }
}
