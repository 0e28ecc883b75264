/*
 * Tests the first-run screen. Picking a language stores it under changeLanguage, highlights that
 * selector and reveals the next button, and screens started later use that locale; with no pick,
 * the device language is stored. Pressing next requests both storage permissions through Dexter's
 * activity. Granting them clears FIRST_RUN, starts MainActivity and restores files already on
 * storage. Denying shows either an explanation or a settings dialog. drain must follow next so the
 * background setup has finished before the assertions run.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.FutureTask;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.setupActivity;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** First-run setup and the language it leaves for the next screens. */
public class WelcomeActivityTest extends AppTestBase {
    /**
     * Dexter's request must list exactly these two permissions, as deny asserts.
     */
    static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /**
     * Starts a fresh welcome screen and presses next; idling the looper lets the permission flow
     * begin.
     */
    static Activity next() {
        Activity a = setupActivity(WelcomeActivity.class);
        a.findViewById(R.id.fab_next).performClick();
        idleMainLooper();
        return a;
    }

    static int color(View v) {
        // Selectors show their state as a ColorDrawable background, so a view with another
        // background type would fail this cast.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void pickedLanguageIsStoredHighlightedAndUsedByTheNextScreen() {
        Activity a = setupActivity(WelcomeActivity.class);
        assertEquals("Welcome to Mp3 Video Player", ((TextView) a.findViewById(R.id.welcome_textview)).getText().toString());
        View de = a.findViewById(R.id.selector_de), fr = a.findViewById(R.id.selector_fr), next = a.findViewById(R.id.fab_next);
        assertNotEquals(View.VISIBLE, next.getVisibility());
        // Clicking fr and then de checks that a later pick replaces the stored one and clears the
        // earlier highlight to color 0.
        fr.performClick();
        de.performClick();
        assertEquals("de", prefs().getString("changeLanguage", null));
        assertEquals(a.getColor(R.color.selectorHighlight), color(de));
        assertEquals(0, color(fr));
        assertEquals(View.VISIBLE, next.getVisibility());
        // A screen built after the pick, here ContactActivity, resolves its resources in the
        // stored language.
        assertEquals("de", setupActivity(ContactActivity.class).getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    @Config(qualifiers = "fr")
    public void deviceLanguageIsStoredWhenNoneWasPicked() {
        setupActivity(ContactActivity.class);
        assertEquals("fr", prefs().getString("changeLanguage", null));
    }

    @Test
    public void grantedStorageCompletesSetupAndRestoresFoundFiles() throws Exception {
        // Both permissions are granted before next, so setup completes within this test.
        shadowOf(getApplication()).grantPermissions(STORAGE);
        Activity a = next();
        drain();
        assertFalse(prefs().getBoolean("FIRST_RUN", true));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The two files are created only after the first run, so only the second next finds them;
        // the first run shows no toast.
        for (String f : new String[]{"Music/a.mp3", "Videos/b.mp4"}) {
            assertTrue(new File(Environment.getExternalStoragePublicDirectory("YoutubeApp"), f).createNewFile());
        }
        next();
        drain();
        assertEquals("Restoring your downloaded files", ShadowToast.getTextOfLatestToast());
        DownloadedChecker records = new DownloadedChecker(a);
        // Found files are recorded under the names Restored-0 and Restored-1, each with its own
        // extension.
        assertTrue(records.isDownloaded("Restored-0", "mp3"));
        assertTrue(records.isDownloaded("Restored-1", "mp4"));
    }

    @Test
    public void deniedStorageExplainsThenOffersTheSettings() {
        // With the rationale flag on, a denial brings up the explanation; with it off, the second
        // denial brings up the settings dialog.
        rationale(true);
        Activity a = next();
        deny(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app needs access to your storage to save and play your downloads.", shadowOf(d).getMessage());
        // Clears the recorded dialog, so the next lookup returns only the second one.
        ShadowAlertDialog.reset();
        rationale(false);
        a.findViewById(R.id.fab_next).performClick();
        idleMainLooper();
        deny(a);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage access was denied. Open the app settings and allow storage to save downloads.", shadowOf(d).getMessage());
        // The positive button opens this app's details page in system settings, leaves the screen
        // open and keeps FIRST_RUN unset.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.ixvoro.mp3.video.play.free", i.getDataString());
        assertFalse(a.isFinishing());
        assertTrue(prefs().getBoolean("FIRST_RUN", true));
    }

    static void rationale(boolean show) {
        for (String p : STORAGE) {
            shadowOf(getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(p, show);
        }
    }

    static void deny(Activity a) {
        // next must have started DexterActivity; building it from that intent runs its permission
        // request.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), i.getComponent().getClassName());
        Activity d = buildActivity(DexterActivity.class, i).setup().get();
        idleMainLooper();
        String[] p = shadowOf(d).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, p.length);
        shadowOf(d).getNextStartedActivity();
        // -1 is PackageManager.PERMISSION_DENIED, given once for each permission, under the
        // request code Dexter used.
        d.onRequestPermissionsResult(shadowOf(d).getLastRequestedPermission().requestCode, p, new int[]{-1, -1});
        idleMainLooper();
        assertTrue(d.isFinishing());
    }

    static void drain() throws Exception {
        // A no-op queued behind any work already on AsyncTask.SERIAL_EXECUTOR; once its get
        // returns, that earlier work is done, and idling the looper then runs its main-thread
        // callbacks.
        FutureTask<Object> f = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(f);
        f.get();
        idleMainLooper();
    }
}
