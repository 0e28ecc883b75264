/*
 * Checks the formatting and unit helpers, file listing and deletion in the YoutubeApp folders, the
 * stream, search and update parsers, and DownloadedChecker keeping one record per path.
 */
package com.ixvoro.mp3.video.play.free.utils;

import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.ixvoro.mp3.video.play.free.download.*;
import com.ixvoro.mp3.video.play.free.models.*;
import java.io.File;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Environment.getExternalStoragePublicDirectory;
import static com.ixvoro.mp3.video.play.free.fragments.DownloadsTest.file;
import static com.ixvoro.mp3.video.play.free.utils.FormatUtils.*;
import static com.ixvoro.mp3.video.play.free.utils.StorageUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

/** Public helpers and the store and model rules the screens rest on. */
public class HelpersTest extends AppTestBase {

    @Test
    public void formatAndStorage() throws Exception {
        // 3723000 ms is 1 h 2 min 3 s: hours and minutes come unpadded, seconds with two digits.
        assertEquals("1:2:03", formatDuration(3723000));
        assertEquals("1:05", formatDuration(65000));
        // These values are consistent with millisecond inputs cut to whole seconds first: 1500 of
        // 3000 is 1 of 3, giving 33, and 999 becomes 0. Likewise 50 percent of 3999 is 50 percent
        // of 3 s, cut to 1 s, or 1000.
        assertEquals(33, percentage(1500, 3000));
        assertEquals(0, percentage(999, 5000));
        assertEquals(1000, percentOf(50, 3999));
        android.content.res.Resources r = getApplication().getResources();
        assertEquals(10.5f, dpToPx(r, 10), 0);
        assertEquals(10f, spToPx(r, 10), 0);

        // The listing must skip a file with no extension and a directory named like a file; here
        // Music's entry comes before Videos'.
        File m = getExternalStoragePublicDirectory("YoutubeApp/Music/");
        new File(m, "a.mp3").createNewFile();
        new File(m, "noext").createNewFile();
        new File(m, "d.x").mkdir();
        new File(getExternalStoragePublicDirectory("YoutubeApp/Videos/"), "v.mp4").createNewFile();
        String s = "";
        for (DownloadedFile f : new StorageUtils().getDownloadedFiles()) {
            s += f.getTitleWithExtension() + " ";
        }
        assertEquals("a.mp3 v.mp4 ", s);
        String v = "YoutubeApp/Videos/";
        // file() records v.mp4; the file already exists, so createNewFile leaves it. Deleting
        // succeeds once, and after that the file is missing and a second delete reports false.
        file("Videos/v.mp4");
        assertTrue(fileExists("v.mp4", v) && deleteFile("v.mp4", v));
        assertFalse(fileExists("v.mp4", v) || deleteFile("v.mp4", v));
    }

    @Test
    public void parsers() throws Exception {
        // Of three entries, the one with no format is dropped. Quality comes from the format in
        // lower case, not from the quality field.
        List<YoutubeStream> s = YoutubeStream.getVideoStreamsList("id", new JSONArray(
                "[{quality:'720',format:'Video 720p MP4',url:u},{quality:q,url:u},{quality:q,format:MP3,url:w}]"), "T");
        assertEquals(2, s.size());
        assertEquals("video 720p mp4", s.get(0).getQuality());
        assertEquals("mp4", s.get(0).getExtension());
        assertEquals("id", s.get(1).getId());
        assertEquals("mp3", s.get(1).getQuality());
        assertEquals("mp3", s.get(1).getExtension());

        List<SearchedItem> l = new SearchResultParser(Robolectric.buildActivity(MainActivity.class).get())
                .parseSearchResults("{status:ok,items:[{id:a,title:A,duration:1},{id:b,title:B,duration:2}]}");
        // The second item's position is 1.
        assertEquals(1, l.get(1).getPosition());
        assertTrue(new SearchResultParser().parseSearchResults("{status:fail}").isEmpty());
        assertTrue(new SearchResultParser().parseSearchResults("garbage").isEmpty());

        assertNull(Update.parseJSON("garbage"));
    }

    @Test
    public void downloadedCheckerKeepsOneRecordPerPath() {
        DownloadedChecker k = new DownloadedChecker(getApplication());
        DownloadedFile f = new DownloadedFile(new File("/x/a.mp3"));
        f.setYoutubeID("v1");
        k.addFile(f);
        assertTrue(k.isDownloaded("v1", "mp3"));
        assertFalse(k.isDownloaded("v1", "mp4"));
        // Changing the ID and adding the same object again replaces the record for /x/a.mp3: v1 is
        // no longer found, v2 is, and the mp3 count stays 1. The file never exists on disk.
        f.setYoutubeID("v2");
        k.addFile(f);
        assertFalse(k.isDownloaded("v1", "mp3"));
        assertTrue(k.isDownloaded("v2", "mp3"));
        assertEquals(1, k.getFilesByType("mp3").size());
        k.removeFile(f);
        assertTrue(k.getFilesByType("mp3").isEmpty());
    }
}
