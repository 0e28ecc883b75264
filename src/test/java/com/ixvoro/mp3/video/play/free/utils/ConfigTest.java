/*
 * Tests the remote config that the app fetches from /app/config.php on the test servers and keeps
 * in shared preferences. servers.failNext makes the next request on a path answer with a chosen
 * status and body, which is how errors are caused. The "is_first_run" flag stays true until a
 * fetch succeeds. json() supplies the sample config as a base to edit for the parsing cases.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.app.*;
import android.content.Context;
import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.models.Config;
import java.nio.file.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.ixvoro.mp3.video.play.free.utils.AppServiceHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.setupActivity;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Remote config: fetch, error dialogs, stored config, interstitial counters. */
public class ConfigTest extends AppTestBase {
    static final String P = "/app/config.php";

    static String json() throws Exception {
        // Lines starting with # are blanked but keep their line break, so what remains parses as
        // JSON.
        return new String(Files.readAllBytes(Paths.get("stubs/servers/data/config.json"))).replaceAll("(?m)^#.*", "");
    }

    /**
     * Waits for the error dialog, skipping the ProgressDialog, which is an AlertDialog too.
     * Pressing the positive button retries; failNext affects one request only, so the retry
     * succeeds and the flag turns false.
     */
    static void retry(int message) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(getApplication().getString(message), shadowOf(d).getMessage().toString());
        assertTrue(prefs().getBoolean("is_first_run", true));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !prefs().getBoolean("is_first_run", true));
    }

    @Test
    public void firstRunFetchesAndSavesConfig() {
        setupActivity(MainActivity.class);
        waitFor(() -> !prefs().getBoolean("is_first_run", true));
        assertEquals(1, prefs().getInt("userType", 0));
        assertEquals(2, Config.Ad.fromJSON(prefs().getString("ads_interstitial", "")).getViewCount());
    }

    @Test
    public void firstRunErrorsOfferRetry() {
        // A 200 with an unparseable body gives parsing_error; the 500 below gives
        // error_networking.
        servers.failNext(P, 200, "garbage");
        setupActivity(MainActivity.class);
        retry(R.string.parsing_error);
        prefs().edit().putBoolean("is_first_run", true).commit();
        servers.failNext(P, 500, "");
        setupActivity(MainActivity.class);
        retry(R.string.error_networking);
    }

    @Test
    public void laterRunFailureGoesOnAndSilentFetchSaves() {
        Activity a = startMain();
        // On a later run a failed fetch still calls onComplete. The silent fetch afterwards stores
        // the config again, seen by userType coming back to 1 after the clear.
        servers.failNext(P, 500, "");
        boolean[] done = {false};
        fetchConfig(a, new ConfigCallback() {
            public void onComplete() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        prefs().edit().clear().commit();
        fetchConfigSilently(a);
        waitFor(() -> prefs().getInt("userType", 0) == 1);
    }

    @Test
    public void interstitialCountersShowEveryViewItemth() {
        Context c = getApplication();
        prefs().edit().putString("ads_interstitial", "{isActive:true,unit_id:u,view_item:3}").commit();
        String s = "";
        for (int i = 0; i < 4; i++) {
            s += (shouldShowInterstitialAd(c) ? 1 : 0) + "" + (shouldShowInterstitialAdClick(c) ? 1 : 0);
        }
        // Each round gives ad then click: 00, 01, 10, 01. With view_item 3 the plain check fires
        // on the third call and the click check on the second and fourth, so the two are counted
        // apart.
        assertEquals("00011001", s);
    }

    @Test
    public void configParsingAndStorage() throws Exception {
        JSONObject o = new JSONObject(json());
        // Without unit_id the native ad is null, and without the app-pool keys the defaults are
        // false, 0 and "". Turning the pool on with no appPoolUrl rejects the whole config.
        // Dropping poolDelay does the same.
        o.getJSONObject("ads").getJSONObject("ads_native").remove("unit_id");
        o.remove("isAppPoolActive");
        o.remove("appPoolUrl");
        Config c = Config.fromJSON(o.toString());
        assertNull(c.getNativeAd());
        assertFalse(c.isAppPoolActive());
        assertEquals(0, c.getAppPoolDelay());
        assertEquals("", c.getAppPoolUrl());
        o.put("isAppPoolActive", true);
        assertNull(Config.fromJSON(o.toString()));
        o.remove("isAppPoolActive");
        o.remove("poolDelay");
        assertNull(Config.fromJSON(o.toString()));

        Context a = getApplication();
        // With nothing saved, fromSP still yields a config of defaults; after save() it returns
        // the sample's values.
        c = Config.fromSP(a);
        assertFalse(c.isRahim());
        assertTrue(c.isAppPoolActive() && c.isAdmob());
        assertEquals(2, c.getInterstitialAd().getViewCount());
        assertEquals(-1, c.getSplashAd().getViewCount());
        assertTrue(Config.fromJSON(json()).save(a));
        c = Config.fromSP(a);
        assertTrue(c.isRahim());
        assertFalse(c.isPoolActive() || c.isAppPoolActive());
        assertEquals(3, c.getNativeAd().getViewCount());
        assertEquals(-1, c.getBannerAd().getViewCount());
        assertEquals("200000000", c.getStartAppID());
    }
}
