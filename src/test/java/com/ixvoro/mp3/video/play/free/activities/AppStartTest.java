/*
 * Checks the launch routing. LauncherActivity finishes at once and starts WelcomeActivity on a
 * first run, or MainActivity once FIRST_RUN is false. The welcome screen's visible texts are
 * printed to standard output as well as checked.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.app.Activity;
import android.content.Intent;

import com.ixvoro.mp3.video.play.free.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: also the README's start command, which prints the screen it reaches. */
public class AppStartTest extends AppTestBase {

    /**
     * Returns the intent the launcher started, after asserting that the launcher finished itself.
     */
    private static Intent launch() {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsWelcomeThenLaterRunsOpenMain() {
        Intent first = launch();
        assertEquals(WelcomeActivity.class.getName(), first.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, first).setup().get();
        // Advances the main looper by three seconds so delayed posts on the welcome screen run
        // before its texts are read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        String texts = shownTexts(welcome.getWindow().getDecorView());
        System.out.println("Screen reached: " + welcome.getClass().getSimpleName() + "\n" + texts);
        assertTrue(texts.contains("English"));

        // FIRST_RUN is unset at the first launch because Robolectric resets preferences between
        // tests; storing false switches the route.
        prefs().edit().putBoolean("FIRST_RUN", false).commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
