/*
 * Finds downloaded media and checks or deletes single files on external storage.
 * getDownloadedFiles scans the public "YoutubeApp/Music/" and "YoutubeApp/Videos/" folders without
 * recursing and wraps each qualifying file in a DownloadedFile, listing audio files before video
 * files. fileExists and deleteFile build their paths as storage root, then folder, then filename.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.os.Environment;

import com.ixvoro.mp3.video.play.free.models.DownloadedFile;

import java.io.File;
import java.util.ArrayList;

public class StorageUtils {

    public ArrayList<DownloadedFile> getDownloadedFiles() {
        ArrayList<DownloadedFile> downloadedFiles;
        downloadedFiles = new ArrayList<>();

        File musicDir = Environment.getExternalStoragePublicDirectory("YoutubeApp/Music/");
        File videoDir = Environment.getExternalStoragePublicDirectory("YoutubeApp/Videos/");
        // listFiles() returns null when the folder is missing or cannot be read, so the null
        // checks below make such a folder contribute nothing.
        File[] audioFiles = musicDir.listFiles();

        File[] videoFiles = videoDir.listFiles();

        if (audioFiles != null) {
            for (File file : audioFiles) {
                // Skips subdirectories and any name without a dot, such as files that have no
                // extension.
                if (!file.isDirectory() && file.getName().contains(".")) {
                    DownloadedFile df = new DownloadedFile(file);
                    downloadedFiles.add(df);
                }
            }
        }

        if (videoFiles != null) {
            for (File file : videoFiles) {
                if (!file.isDirectory() && file.getName().contains(".")) {
                    DownloadedFile df = new DownloadedFile(file);
                    downloadedFiles.add(df);
                }
            }
        }
        return downloadedFiles;
    }

    public static boolean fileExists(String filename, String folder) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path + "/" + folder + "/" + filename);

        return file.exists();
    }

    public static boolean deleteFile(String filename, String folder) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path + "/" + folder + "/" + filename);

        // Returns false when the file does not exist or cannot be deleted.
        return file.delete();
    }
}
