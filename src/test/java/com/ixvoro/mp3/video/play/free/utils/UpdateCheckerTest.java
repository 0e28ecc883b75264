/*
 * Tests MainActivity's update check against /app/update.php and the error report it posts to
 * /app/error.php. update() builds a reply, queued once through servers.failNext. offers() keeps
 * the SweetAlertDialogs from every dialog shown so far. settle() turns the main looper 100 times
 * with 10 ms sleeps so replies from background work get handled. An hour's clock jump triggers a
 * further check, and so does resuming the screen.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The main screen's update check and the error reports. */
public class UpdateCheckerTest extends AppTestBase {

    static String update(String version, boolean test) {
        return "{\"version\":\"" + version + "\",\"text\":\"Faster.\",\"site\":\"http://service.example/get\",\"test\":" + test + "}";
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idleMainLooper();
            Thread.sleep(10);
        }
    }

    static List<Dialog> offers() {
        // getShownDialogs keeps dialogs after they close, so the offer dismissed on pause still
        // counts and the one after resume sits at index 1.
        List<Dialog> found = new ArrayList<>(ShadowDialog.getShownDialogs());
        found.removeIf(d -> !(d instanceof SweetAlertDialog));
        return found;
    }

    @Test
    public void onlyANewerReleaseOffersItsSiteWhileTheScreenIsShown() throws Exception {
        // failNext here serves a 200 body once rather than a failure: the servers answer a queued
        // entry before their normal routes.
        servers.failNext("/app/update.php", 200, update("2.0", true));
        ActivityController<MainActivity> main = buildActivity(MainActivity.class).setup();
        idleMainLooper(100, MILLISECONDS);
        settle();
        // Neither the first reply, flagged test, nor the hourly check's default reply from the
        // servers may offer anything.
        idleMainLooper(1, HOURS);
        settle();
        assertTrue(offers().isEmpty());
        servers.failNext("/app/update.php", 200, update("2.0", false));
        idleMainLooper(1, HOURS);
        waitFor(() -> offers().size() == 1);
        Dialog d = offers().get(0);
        String texts = shownTexts(d.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Update available\nA new version is available. Faster.\n"));
        main.pause();
        // Pausing the screen dismisses the offer.
        assertFalse(d.isShowing());
        servers.failNext("/app/update.php", 200, update("2.0", false));
        main.resume();
        idleMainLooper(100, MILLISECONDS);
        waitFor(() -> offers().size() == 2);
        offers().get(1).findViewById(R.id.confirm_button).performClick();
        Intent site = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://service.example/get", site.getDataString());
    }

    @Test
    public void refusedConversionReportsTheErrorWithItsFields() {
        MainActivity main = startMain();
        allowDownloads();
        prefs().edit().putString("CurrentToken", "tok-1").commit();
        // The media API refuses the first search result as too long ("longDuration"). The report
        // is posted in the background, so the test polls for it.
        search(main, "city night").getChildAt(0).performClick();
        ((ListView) main.findViewById(R.id.listview_select_filetype)).performItemClick(null, 0, 0);
        waitFor(() -> !servers.errorReports().isEmpty());
        Map<String, String> report = servers.errorReports().get(0);
        assertEquals("tok-1", report.get("token"));
        assertEquals("This file is too big for conversion", report.get("message"));
        assertEquals("{\"status\":\"fail\",\"from\":\"longDuration\"}", report.get("response"));
        assertEquals("tubemp3", report.get("app"));
        assertEquals("1.0", report.get("version"));
        // The toast wording differs from the reported message.
        waitFor(() -> "This file is too big to convert".equals(ShadowToast.getTextOfLatestToast()));
    }
}
