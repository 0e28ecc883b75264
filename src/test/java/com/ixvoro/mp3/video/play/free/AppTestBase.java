/*
 * Base class for the Robolectric tests. It starts one server set before each test class and stops
 * it afterwards, and subclasses drive the app through its static helpers. waitFor is the common
 * pump, and startMain, search and enqueued all block on it until the app's asynchronous work shows
 * up. find and shownTexts walk view trees recursively to reach widgets and read their visible
 * text. allowDownloads sets up the user type, permission, storage state and provider package
 * before a download is tried.
 */
package com.ixvoro.mp3.video.play.free;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.ixvoro.mp3.video.play.free.activities.MainActivity;

import java.util.function.BooleanSupplier;

import standins.StandInServers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test class with the server stand-ins of stubs/servers up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so the class-level start and stop hooks and every test in the class share one
     * instance; tests read recorded posts from it and queue failures on it.
     */
    protected static StandInServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    protected static SharedPreferences prefs() {
        // The app's default preferences; tests write flags here before a screen starts and read
        // back what the app stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper, where the HTTP answers arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 15 seconds of wall time; the 10 ms sleep between looper idles
        // gives background threads time to deliver.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, so the loop ends here on timeout.
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the shown TextViews under the view, one per line. */
    protected static String shownTexts(View view) {
        // A view that is not visible contributes nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView, including subclasses such as Button or EditText, ends the descent and
            // adds one line.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** A later run's main screen, once its config is fetched. */
    protected static MainActivity startMain() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs().edit().putBoolean("FIRST_RUN", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default of true keeps the wait going while the key is still absent.
        waitFor(() -> !prefs().getBoolean("is_first_run", true));
        return activity;
    }

    /**
     * What a device that may download has: the user type the service gives paying users, the
     * storage permission, mounted storage and the system's download provider.
     */
    protected static void allowDownloads() {
        Context app = RuntimeEnvironment.getApplication();
        prefs().edit().putInt("userType", 2).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Installs a package under the download provider's name, so a package manager lookup of
        // that name succeeds.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        shadowOf(app.getPackageManager()).installPackage(provider);
    }

    /** Submits the query in the action bar's search field and lays out the results. */
    protected static RecyclerView search(MainActivity activity, String query) {
        RecyclerView results = activity.findViewById(R.id.recycler_search_videos);
        // The old adapter is kept because a successful search shows up as the adapter being
        // replaced.
        RecyclerView.Adapter before = results.getAdapter();
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        // The wait also ends when the progress bar leaves view, which covers failed searches that
        // keep the old adapter.
        waitFor(() -> results.getAdapter() != before
                || activity.findViewById(R.id.search_progress_bar).getVisibility() != View.VISIBLE);
        // Measuring and laying out at 1000 by 2000 makes the RecyclerView bind rows; without this,
        // findViewByPosition and shownTexts find no children.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        return results;
    }

    /** The download request the app enqueued last, once there is one. */
    protected static ShadowDownloadManager.ShadowRequest enqueued() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> manager.getRequestCount() > 0);
        // count - 1 is the latest request, and the wait above guarantees the count is at least 1.
        return shadowOf(manager.getRequest(manager.getRequestCount() - 1));
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, including the root
     * itself, or null if there is none.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
