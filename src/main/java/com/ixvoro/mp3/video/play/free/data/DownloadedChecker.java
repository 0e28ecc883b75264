/*
 * Keeps downloaded files in downloads.db, one row per path with its title, extension and video id,
 * through SQLiteOpenHelper. Each public method opens the database, runs one statement or query and
 * closes the helper before returning, so every call stands alone. This lets callers such as
 * MainActivity create a new instance for each use.
 */
package com.ixvoro.mp3.video.play.free.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoro.mp3.video.play.free.models.DownloadedFile;

import java.io.File;
import java.util.ArrayList;

/**
 * The lasting record of downloaded files, one row per file path, kept in SQLite.
 */
public class DownloadedChecker extends SQLiteOpenHelper {

    private static final String TABLE = "downloads";

    public DownloadedChecker(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number would leave the existing
        // table unchanged.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With path as the primary key, a file appears at most once.
        db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, title TEXT, extension TEXT, youtube_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces any record with the same path.
     */
    public void addFile(DownloadedFile file) {
        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("title", file.getTitle());
        values.put("extension", file.getExtension());
        values.put("youtube_id", file.getYoutubeID());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Closed after each write, so the next call opens a new connection.
        close();
    }

    public void removeFile(DownloadedFile file) {
        // Deleting a path that has no row changes nothing.
        getWritableDatabase().delete(TABLE, "path = ?", new String[]{file.getPath()});
        close();
    }

    public ArrayList<DownloadedFile> getFilesByType(String type) {
        ArrayList<DownloadedFile> files = new ArrayList<>();
        // Only path and youtube_id are read. The DownloadedFile constructor rebuilds title and
        // extension from the path, so "/x/Song.mp3" gives "Song" and "mp3".
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"path", "youtube_id"},
                "extension = ?", new String[]{type}, null, null, null);
        while (cursor.moveToNext()) {
            DownloadedFile file = new DownloadedFile(new File(cursor.getString(0)));
            file.setYoutubeID(cursor.getString(1));
            files.add(file);
        }
        // The cursor is closed before the helper, and the list is fully built first.
        cursor.close();
        close();
        return files;
    }

    public boolean isDownloaded(String videoId, String extension) {
        // True when at least one row matches both the id and the extension, so an mp3 record does
        // not count as a downloaded mp4.
        boolean downloaded = DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE,
                "youtube_id = ? AND extension = ?", new String[]{videoId, extension}) > 0;
        close();
        return downloaded;
    }
}
