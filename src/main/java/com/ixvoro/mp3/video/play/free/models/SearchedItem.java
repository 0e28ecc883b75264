/*
 * A mutable holder with no synchronization. fromJSON fills only the id, title and duration; the
 * position, path, download id, progress and pending flag are written later through the setters by
 * the downloader and the result adapter.
 */
package com.ixvoro.mp3.video.play.free.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One search result of the media API, plus the download state that VideoDownloader and the result
 * row keep on it.
 */
public class SearchedItem {
    private String videoID;
    private String title;
    private long duration;
    /**
     * Defaults to 0 until setPosition is called. MainActivity's onItemClick uses it as the row
     * index.
     */
    private int position;
    private String fullPath;
    /**
     * Written through setDownloadId; within this class it is read only by toString.
     */
    private long downloadId;
    /**
     * The result adapter shows the ring only for values from 1 to 99.
     */
    private int downloadProgress;
    /**
     * Drives the row's pending bar; VideoDownloader's listener sets it and clears it at conversion
     * start.
     */
    private boolean pending;

    /**
     * Reads {"id", "title", "duration" (ms)}; a missing key throws.
     */
    public static SearchedItem fromJSON(JSONObject o) throws JSONException {
        SearchedItem item = new SearchedItem();
        item.videoID = o.getString("id");
        item.title = o.getString("title");
        // A present value that cannot be read as a number also throws JSONException.
        item.duration = o.getLong("duration");
        return item;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public String toString() {
        // The text omits the pending flag.
        return " videoID: " + videoID + " \n" +
                "  title: " + title + " \n" +
                "  duration: " + duration + " \n" +
                "  position: " + position + " \n" +
                "  fullPath: " + fullPath + " \n" +
                "  downloadId: " + downloadId + " \n" +
                "  downloadProgress: " + downloadProgress + " \n" +
                " ";
    }
}
