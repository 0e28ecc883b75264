/*
 * Full-screen video player that plays the URI passed in the "extraLink" intent extra. The activity
 * registers itself as the player's callback and starts playback when the player reports it is
 * prepared. Most other callbacks are empty, and errors are only printed.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.ixvoro.mp3.video.play.free.R;

public class PlayVideoActivity extends AppCompatActivity implements EasyVideoCallback {

    private EasyVideoPlayer videoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature and fullscreen flags are set before setContentView. Window features
        // must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);

        videoPlayer = findViewById(R.id.player_view);
        videoPlayer.setCallback(this);

        String link = getIntent().getStringExtra("extraLink");

        // Without a link no source is set, so the player stays empty and nothing plays.
        if (link != null) {

            try {
                // If the link cannot be parsed or set, a short toast is shown and the activity
                // stays open with no source.
                videoPlayer.setSource(Uri.parse(link));
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_playing_video), Toast.LENGTH_SHORT).show();
            }
        }

        videoPlayer.setAutoPlay(true);
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        // Starts playback explicitly once the source is ready, in addition to the auto-play
        // setting above.
        player.start();
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {

    }
}
