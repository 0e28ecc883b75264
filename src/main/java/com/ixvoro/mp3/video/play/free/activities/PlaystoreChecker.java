/*
 * Activity that only shows its layout and holds no logic or state.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixvoro.mp3.video.play.free.R;

public class PlaystoreChecker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playstore_checker);
    }
}
