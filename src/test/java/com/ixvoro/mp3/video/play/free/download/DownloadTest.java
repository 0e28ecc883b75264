/*
 * Tests the menu on a search result row against the servers. open starts the main screen,
 * optionally allows downloads, searches and opens the first row's menu. A menu item either
 * enqueues a DownloadManager request or plays, copies or shares. end moves a request to a final
 * status and waits for the app's toast. The @After hook waits until no VideoDownloader thread is
 * alive, so one test's download cannot reach the next. The Dm shadow delays queries and serves
 * sizes through getInt, which the progress test needs.
 */
package com.ixvoro.mp3.video.play.free.download;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.activities.PlayVideoActivity;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

import static android.app.DownloadManager.*;
import static android.content.DialogInterface.*;
import static com.ixvoro.mp3.video.play.free.download.SearchTest.s;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.*;

/** Downloading, playing and sharing a search result from its row. */
@Config(shadows = DownloadTest.Dm.class)
public class DownloadTest extends AppTestBase {

    /** Answers like the system's: not at once, and sizes through getInt too. */
    @Implements(DownloadManager.class)
    public static class Dm extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(Query q) {
            // parkNanos(5000000) blocks the querying thread for about 5 ms before each cursor is
            // returned.
            LockSupport.parkNanos(5000000);
            return new CursorWrapper(super.query(q)) {
                public int getInt(int i) {
                    // Column index 3 is read as is; every other column is read through getLong and
                    // cast, so long size columns also answer getInt. A value above
                    // Integer.MAX_VALUE would wrap.
                    return i == 3 ? super.getInt(i) : (int) getLong(i);
                }
            };
        }
    }

    MainActivity a;
    RecyclerView r;
    /**
     * A regular expression: the escaped dots and \d+ match any numeric mp4 name under that host's
     * files path.
     */
    static final String CONVERTED = "https://www.onlinevideoconverter.com/files/\\d+\\.mp4";

    @After
    public void downloadsEnd() {
        // Thread.getAllStackTraces lists the live threads; a thread counts while its class name
        // starts with VideoDownloader's, which includes nested classes.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(VideoDownloader.class.getName())));
    }

    ListView open(String query, boolean allowed) {
        a = startMain();
        if (allowed) {
            allowDownloads();
            // Points the public storage directory at external storage, so download destinations
            // are real paths the tests can create and check.
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        }
        r = search(a, query);
        return menu();
    }

    ListView menu() {
        // Row 0 must already be laid out, which search ensures.
        r.getLayoutManager().findViewByPosition(0).findViewById(R.id.button_download).performClick();
        return a.findViewById(R.id.listview_select_filetype);
    }

    static ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    static void end(int n, int status, String toast) {
        // Waiting for exactly n requests first makes the status land on the request this step
        // created, not on an earlier one.
        waitFor(() -> dm().getRequestCount() == n);
        enqueued().setStatus(status);
        waitFor(() -> toast.equals(getTextOfLatestToast()));
    }

    void inDownloadsTab(int type) {
        // Page 1 of the pager is the downloads tab, toggle child 0 or 1 picks music or video, and
        // exactly one download must be listed.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(((ViewGroup) a.findViewById(R.id.toggle_music_video)).getChildAt(type).isSelected());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recycler_downloads)).getAdapter().getItemCount());
    }

    @Test
    public void mp3ConvertedThenFromTheMediaCache() {
        // Reports are counted first, so only those sent during this test are searched for the word
        // switching.
        int reports = servers.errorReports().size();
        shadowOf(open("morning rain", true)).performItemClick(0);
        ShadowDownloadManager.ShadowRequest q = enqueued();
        assertEquals("http://api.media.example/files/k7Tq2Lm9XaB.mp3", q.getUri().toString());
        // mp3 files are saved in the Music folder of the app's public directory, under the
        // result's title.
        assertTrue(q.getDestination().getPath().endsWith("/YoutubeApp/Music/Morning Rain Piano.mp3"));
        assertTrue(showedToast(s(R.string.converting_the_mp3)));
        assertFalse(servers.errorReports().subList(reports, servers.errorReports().size()).toString().contains("switching"));
        end(1, STATUS_SUCCESSFUL, s(R.string.download_complete) + ": Morning Rain Piano");
        assertTrue(new DownloadedChecker(a).isDownloaded("k7Tq2Lm9XaB", "mp3"));
        inDownloadsTab(0);

        // Clears the recorded toasts, so showedToast below sees only toasts from the second
        // download.
        reset();
        shadowOf(menu()).performItemClick(0);
        // A repeated mp3 download asks for confirmation first; accepting enqueues the same URI
        // again, this time without the converting toast.
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        end(2, STATUS_SUCCESSFUL, s(R.string.download_complete) + ": Morning Rain Piano");
        assertEquals(q.getUri(), enqueued().getUri());
        assertFalse(showedToast(s(R.string.converting_the_mp3)));
    }

    @Test
    public void mp4ConvertedAndOverwrittenOnlyWhenConfirmed() throws Exception {
        shadowOf(open("summer", true)).performItemClick(1);
        ShadowDownloadManager.ShadowRequest q = enqueued();
        assertTrue(q.getUri().toString().matches(CONVERTED));
        File f = new File(q.getDestination().getPath());
        assertTrue(f.getPath().endsWith("/YoutubeApp/Videos/Summer Breeze Acoustic.mp4"));
        String done = s(R.string.download_complete) + ": Summer Breeze Acoustic";
        end(1, STATUS_SUCCESSFUL, done);
        inDownloadsTab(1);
        // A finished request creates no file here, so the file is made by hand to give the
        // overwrite path something to delete.
        assertTrue(f.createNewFile());

        shadowOf(menu()).performItemClick(1);
        // The question joins already_downloaded, " mp4 . " and overwrite.
        assertEquals(s(R.string.already_downloaded) + " mp4 . " + s(R.string.overwrite), shadowOf(getLatestAlertDialog()).getMessage());
        // Declining keeps the file and enqueues nothing; the next menu click raises the question
        // again, which the positive button below accepts.
        getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(menu()).performItemClick(1);
        assertTrue(f.exists());
        assertEquals(1, dm().getRequestCount());
        reset();
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        end(2, STATUS_SUCCESSFUL, done);
        assertEquals(q.getUri(), enqueued().getUri());
        assertEquals(2, dm().getRequestCount());
        // Accepting deletes the existing file before the second request runs.
        assertFalse(f.exists());
    }

    @Test
    public void playOpensTheConvertedLink() {
        open("jazz", true);
        a.findViewById(R.id.bottomsheet_play).performClick();
        // Play fetches the converted link in the background, so the test waits for the activity
        // start; no download request is made.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("extraLink").matches(CONVERTED));
        assertEquals(0, dm().getRequestCount());
    }

    @Test
    public void restrictedMenuPlaysCopiesAndShares() {
        // Without allowDownloads the menu holds only Play, Copy link and Share; laying it out
        // creates the rows that shownTexts reads.
        ListView l = open("evening rain", false);
        l.measure(0, 0);
        l.layout(0, 0, 1000, 1000);
        assertEquals("Play\nCopy link\nShare\n", shownTexts(l));
        shadowOf(l).performItemClick(0);
        assertEquals(PlayVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(l).performItemClick(1);
        String link = "http://youtube.com/watch?v=P4vN8sWd1Ce";
        assertEquals(link, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(link + " " + s(R.string.copied), getTextOfLatestToast());
        shadowOf(l).performItemClick(2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).contains("Evening Rain Guitar"));
    }

    @Test
    public void progressThenFailureIsShownAndReported() {
        shadowOf(open("ocean", true)).performItemClick(0);
        ShadowDownloadManager.ShadowRequest q = enqueued();
        View donut = r.getLayoutManager().findViewByPosition(0).findViewById(R.id.donut_progress);
        // 50 of 200 bytes is 25 percent; the wait reads DonutProgress's progress field until it
        // reaches 25.
        q.setTotalSize(200);
        q.setBytesSoFar(50);
        q.setStatus(STATUS_RUNNING);
        waitFor(() -> (int) ReflectionHelpers.getField(donut, "progress") == 25);
        r.measure(0, 0);
        r.layout(0, 0, 1000, 2000);
        assertEquals(View.VISIBLE, donut.getVisibility());
        // Earlier toasts are dropped here, so the final count covers only what the failure caused.
        reset();
        end(1, STATUS_FAILED, s(R.string.error_unknown));
        assertEquals(View.GONE, donut.getVisibility());
        // The failure is reported to the servers with the error message and a response that
        // contains Lx9Rb4Nq7Sd.
        waitFor(() -> servers.errorReports().stream().anyMatch(m -> m.get("message").equals(s(R.string.error_unknown))
                && m.get("response").contains("Lx9Rb4Nq7Sd")));
        // Waits out the download thread and drains the looper, so a late duplicate toast would
        // still be counted.
        downloadsEnd();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shownToastCount());
    }

    @Test
    public void mp3FailedCacheRequestIsShownAndReplyWithoutResultFallsBack() {
        ListView l = open("mountain", true);
        // The cache request fails with a 500, which gives the networking toast and no request.
        servers.failNext("/youtube.php", 500, "");
        shadowOf(l).performItemClick(0);
        waitFor(() -> s(R.string.error_networking).equals(getTextOfLatestToast()));
        // A processVideo reply of {} has no result; the app then enqueues the direct mp3 URI and
        // sends a report mentioning switching.
        servers.failNext("processVideo", 200, "{}");
        shadowOf(menu()).performItemClick(0);
        assertEquals("http://api.media.example/files/Dt1Fk5Vm2Ho.mp3", enqueued().getUri().toString());
        waitFor(() -> servers.errorReports().toString().contains("switching"));
        end(1, STATUS_SUCCESSFUL, s(R.string.download_complete) + ": Mountain Morning Birdsong");
    }

    @Test
    public void mp4ConverterFaultsAreShownAndRelativeLinkResolved() {
        ListView l = open("mountain", true);
        // These canned validate and processVideo replies make the first mp4 attempt end with the
        // networking toast.
        servers.failNext("validate", 200, "{\"result\":{\"id_process\":\"7\",\"serverId\":\"1\",\"keyHash\":\"m:k\",\"serverUrl\":\"http://localhost:1\",\"title\":\"T\"}}");
        servers.failNext("processVideo", 200, "{\"result\":{\"dPageId\":\"0\"}}");
        shadowOf(l).performItemClick(1);
        waitFor(() -> s(R.string.error_networking).equals(getTextOfLatestToast()));
        // A success page without the download anchor gives the parsing toast and no request.
        servers.failNext("/success", 200, "<html><body>Converted</body></html>");
        shadowOf(menu()).performItemClick(1);
        waitFor(() -> s(R.string.parsing_error).equals(getTextOfLatestToast()));
        assertEquals(0, dm().getRequestCount());
        // The anchor's relative href is resolved against the converter's host, giving the absolute
        // URI asserted below.
        servers.failNext("/success", 200, "<a id=\"downloadq\" href=\"/files/9.mp4\">Download</a>");
        shadowOf(menu()).performItemClick(1);
        assertEquals("https://www.onlinevideoconverter.com/files/9.mp4", enqueued().getUri().toString());
        end(1, STATUS_SUCCESSFUL, s(R.string.download_complete) + ": Mountain Morning Birdsong");
    }
}
