/*
 * A value object built from a File: the constructor derives the title and extension from the name
 * and stores the absolute path, and creators set youtubeID afterwards.
 */
package com.ixvoro.mp3.video.play.free.models;

import java.io.File;

/**
 * A downloaded file: its name without the extension, the extension ("mp3" or "mp4", its type)
 * and its absolute path.
 */
public class DownloadedFile {
    private String title;
    private String extension;
    private String path;
    private String youtubeID;

    public DownloadedFile(File file) {
        String name = file.getName();
        // Splits at the last dot. "a.b.mp3" gives "a.b" and "mp3"; "song" gives "song" and "";
        // ".mp3" gives "" and "mp3"; "song." gives "song" and "".
        int dot = name.lastIndexOf('.');
        title = dot < 0 ? name : name.substring(0, dot);
        extension = dot < 0 ? "" : name.substring(dot + 1);
        path = file.getAbsolutePath();
    }

    public String getTitle() {
        return title;
    }

    public String getExtension() {
        return extension;
    }

    public String getPath() {
        return path;
    }

    public String getYoutubeID() {
        return youtubeID;
    }

    public void setYoutubeID(String youtubeID) {
        this.youtubeID = youtubeID;
    }

    public String getTitleWithExtension() {
        // Recomputed from the path each time. It equals title + "." + extension whenever the name
        // contained a dot.
        return new File(path).getName();
    }
}
