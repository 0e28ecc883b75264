/*
 * Base activity that applies the language saved under the "changeLanguage" preference to the app's
 * resources before the activity is created. It also wraps the base context with Calligraphy's
 * wrapper so that layouts inflated in subclasses pass through it.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String languageToLoad = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("changeLanguage", "default");

        // On first use the "default" value is replaced by the device locale's language code (for
        // example "en"), and that code is stored. Later launches then read a concrete code instead
        // of detecting it again.
        if (languageToLoad.equals("default")) {
            languageToLoad = getResources().getConfiguration().locale.getLanguage();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("changeLanguage", languageToLoad).apply();
        }

        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The configuration is updated before super.onCreate. Subclasses call setContentView after
        // this method returns, so their views already resolve strings in the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
