/*
 * Entry screen with no layout that chooses where the app starts. It reads the "FIRST_RUN" flag,
 * which defaults to true when the flag has never been written, and opens either the welcome flow
 * or the main screen.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LauncherActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // WelcomeActivity.completeSetup sets this flag to false, so the welcome flow only appears
        // until setup is completed.
        boolean isFirstRun = prefs.getBoolean("FIRST_RUN", true);
        Intent i;
        if(isFirstRun){
            // App is run for first time
            i = new Intent(getApplicationContext(), WelcomeActivity.class);

        } else {
            // App was run before
            i = new Intent(getApplicationContext(), MainActivity.class);
        }

        startActivity(i);
        // Finishing removes this screen from the back stack, so pressing back never returns to it.
        finish();
    }
}
