// Stand-in for EasyVideoPlayer, written from its callers: no registry serves that library.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays one source with MediaPlayer on a SurfaceView and reports its events to the callback.
 */
public class EasyVideoPlayer extends FrameLayout {

    private final MediaPlayer player = new MediaPlayer();
    private EasyVideoCallback callback;
    private boolean autoPlay;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a bare SurfaceView is added here, with no playback controls, whereas the library's
        // player also draws its own controls, such as a play/pause button and a seek bar.
        SurfaceView surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.setDisplay(null);
            }
        });
        player.setOnPreparedListener(mp -> {
            callback.onPrepared(this);
            if (autoPlay) {
                start();
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> callback.onBuffering(percent));
        player.setOnCompletionListener(mp -> callback.onCompletion(this));
        player.setOnErrorListener((mp, what, extra) -> {
            callback.onError(this, new Exception("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setSource(Uri source) throws IOException {
        player.setDataSource(getContext(), source);
        callback.onPreparing(this);
        player.prepareAsync();
    }

    /** Starts playback. */
    public void start() {
        player.start();
        callback.onStarted(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.release();
    }
}
