/*
 * Tests searching from the action bar. Results list titles with durations. Each failure (server
 * error, empty body, failed status, a malformed item, no network, no match) ends in a toast with
 * the progress bar hidden. The last test checks that a search finishing after its activity is
 * destroyed shows nothing. s reads a string resource and is shared with DownloadTest.
 */
package com.ixvoro.mp3.video.play.free.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

/** Searching from the action bar. */
public class SearchTest extends AppTestBase {

    static String s(int id) {
        return getApplication().getString(id);
    }

    @Test
    public void searchListsTitlesAndDurations() {
        MainActivity a = startMain();
        RecyclerView r = search(a, "rain");
        assertEquals(2, r.getAdapter().getItemCount());
        assertEquals("Morning Rain Piano\n3:05\nDownload\nEvening Rain Guitar\n4:02\nDownload\n", shownTexts(r));
        // An hour or more is shown as h:m:ss, with unpadded minutes, as the 1:2:00 here shows.
        assertTrue(shownTexts(search(a, "city")).startsWith("City Night Drive Full Mix\n1:2:00\n"));
    }

    @Test
    public void searchFailuresAreShown() {
        MainActivity a = startMain();
        // A 500 reply gives error_connecting_to_server, hides the progress bar and leaves no
        // adapter.
        servers.failNext("/youtube.php", 500, "");
        RecyclerView r = search(a, "rain");
        assertEquals(s(R.string.error_connecting_to_server), getTextOfLatestToast());
        assertNotEquals(VISIBLE, a.findViewById(R.id.search_progress_bar).getVisibility());
        assertEquals(VISIBLE, r.getVisibility());
        assertNull(r.getAdapter());
        // An empty 200 body gives a second toast and still leaves no adapter.
        servers.failNext("/youtube.php", 200, "");
        search(a, "rain");
        assertEquals(2, shownToastCount());
        assertNull(r.getAdapter());

        assertEquals(2, search(a, "rain").getAdapter().getItemCount());
        // No match still sets an adapter, with zero items, and toasts nothing_found.
        assertEquals(0, search(a, "nomatch").getAdapter().getItemCount());
        assertEquals(s(R.string.nothing_found), getTextOfLatestToast());

        servers.failNext("/youtube.php", 200, "{\"status\":\"fail\"}");
        search(a, "rain");
        assertTrue(showedToast(s(R.string.parsing_error)));
        // One complete item and one with only an id: the first is listed, its 9000 ms duration
        // shown as 0:09, and parsing_error is still toasted.
        servers.failNext("/youtube.php", 200, "{\"status\":\"ok\",\"items\":[{\"id\":\"x\",\"title\":\"T\",\"duration\":9000},{\"id\":\"y\"}]}");
        assertEquals("T\n0:09\n", shownTexts(search(a, "rain")).substring(0, 7));
        assertEquals(s(R.string.parsing_error), getTextOfLatestToast());

        // With no active network the search shows error_networking, keeps the old adapter and
        // hides the progress bar.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RecyclerView.Adapter before = r.getAdapter();
        search(a, "rain");
        assertEquals(s(R.string.error_networking), getTextOfLatestToast());
        assertSame(before, r.getAdapter());
        assertNotEquals(VISIBLE, a.findViewById(R.id.search_progress_bar).getVisibility());
    }

    @Test
    public void leavingWhileASearchRunsIsQuiet() {
        prefs().edit().putBoolean("FIRST_RUN", false).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing the AsyncTask executor holds the search until after the activity is destroyed;
        // runAll then completes it, and no toast may appear.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        find(c.get().getWindow().getDecorView(), SearchView.class).setQuery("nomatch", true);
        c.pause().stop().destroy();
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertNull(getTextOfLatestToast());
    }
}
