/*
 * Drives the Downloads tab of MainActivity over real files in external storage's YoutubeApp
 * folder. Tests seed files and records with file() before starting the activity, switch lists with
 * toggle() and read rows through list(). They check per-type listing and both empty messages. They
 * also check that tapping an mp3 plays it in the activity while an mp4 goes to PlayVideoActivity,
 * that deletion waits for the positive button, and that mp3 records without a file are dropped at
 * start.
 */
package com.ixvoro.mp3.video.play.free.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.*;
import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.*;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.ixvoro.mp3.video.play.free.models.DownloadedFile;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.shadows.*;

import static android.os.Environment.getExternalStorageDirectory;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/** The Downloads tab: lists per type, playing, deleting, unlinked records. */
public class DownloadsTest extends AppTestBase {

    /**
     * Creates an empty file at YoutubeApp/<name> and records it with name as its YouTube ID, so
     * file("Music/a.mp3") makes .../YoutubeApp/Music/a.mp3 with ID "Music/a.mp3". Deleting the
     * returned file leaves the record behind.
     */
    public static File file(String name) throws Exception {
        File f = new File(getExternalStorageDirectory(), "YoutubeApp/" + name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        DownloadedFile d = new DownloadedFile(f);
        d.setYoutubeID(name);
        checker().addFile(d);
        return f;
    }

    /**
     * A fresh checker per call: tests write through one instance and read through another, so they
     * rely on records being kept outside the instance.
     */
    static DownloadedChecker checker() {
        return new DownloadedChecker(getApplication());
    }

    static RecyclerView list(MainActivity a) {
        RecyclerView r = a.findViewById(R.id.recycler_downloads);
        // RecyclerView creates no row views before a layout pass, so without measure and layout
        // getChildAt(0) would be null.
        r.measure(0, 0);
        r.layout(0, 0, 1000, 2000);
        return r;
    }

    static MainActivity toggle(MainActivity a, int position) {
        ((ViewGroup) a.findViewById(R.id.toggle_music_video)).getChildAt(position).performClick();
        return a;
    }

    @Test
    public void listsEachTypeAndToggleCountsAView() throws Exception {
        file("Music/a.mp3");
        file("Videos/v.mp4");
        MainActivity a = startMain();
        assertEquals("a.mp3\n", shownTexts(list(a)));
        assertEquals("v.mp4\n", shownTexts(list(toggle(a, 1))));
        // One toggle click must leave the stored ad counter at 2.
        assertEquals(2, prefs().getInt("ADS_COUNTER", 1));
        assertEquals(INVISIBLE, a.findViewById(R.id.textview_no_downloads).getVisibility());
    }

    @Test
    public void nothingRecordedShowsNoFavorites() {
        TextView empty = startMain().findViewById(R.id.textview_no_downloads);
        assertEquals(VISIBLE, empty.getVisibility());
        // With no records the empty text is no_favorites, unlike the no_downloads text left after
        // deleting the last file.
        assertEquals(getApplication().getString(R.string.no_favorites), empty.getText().toString());
    }

    @Test
    public void rowTapPlaysMp3AndOpensMp4() throws Exception {
        File mp3 = file("Music/a.mp3"), mp4 = file("Videos/v.mp4");
        // ShadowMediaPlayer needs info for a data source before it can play it: here 1000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity a = startMain();
        list(a).getChildAt(0).performClick();
        assertTrue(a.isPlaying());
        Field f = MainActivity.class.getDeclaredField("musicController");
        f.setAccessible(true);
        assertTrue(((MediaController) f.get(a)).isShowing());
        list(toggle(a, 1)).getChildAt(0).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(mp4).toString(), started.getStringExtra("extraLink"));
    }

    @Test
    public void longPressDeletesOnYesOnly() throws Exception {
        File mp4 = file("Videos/v.mp4");
        MainActivity a = toggle(startMain(), 1);
        // No is pressed first, then Yes; the checks at the top of the second pass prove that No
        // kept both file and record.
        for (int b : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertTrue(mp4.exists());
            assertEquals(1, checker().getFilesByType("mp4").size());
            list(a).getChildAt(0).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(b).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertFalse(mp4.exists());
        assertTrue(checker().getFilesByType("mp4").isEmpty());
        TextView empty = a.findViewById(R.id.textview_no_downloads);
        assertEquals(VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.no_downloads), empty.getText().toString());
    }

    @Test
    public void unlinkedMp3RecordsAreDropped() throws Exception {
        // Seeds three mp3 records and one mp4, deleting the files of c.mp3 and m.mp4. After start
        // the mp3 count falls from 3 to 2 while the file-less mp4 record stays. b.mp3 counts as
        // mp3 although it sits under Videos.
        file("Music/a.mp3");
        file("Videos/b.mp3");
        file("Music/c.mp3").delete();
        file("Videos/m.mp4").delete();
        startMain();
        waitFor(() -> checker().getFilesByType("mp3").size() == 2);
        // Survivors keep the order they were added in: a.mp3, then b.mp3.
        assertEquals("b.mp3", checker().getFilesByType("mp3").get(1).getTitleWithExtension());
        assertEquals(1, checker().getFilesByType("mp4").size());
    }
}
