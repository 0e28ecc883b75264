/*
 * Runs on a background thread and removes downloaded-file records whose files no longer exist on
 * storage. It takes the "mp3" records from a DownloadedChecker and looks for each one by its title
 * with extension, first under the music folder and then under the videos folder.
 */
package com.ixvoro.mp3.video.play.free.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvoro.mp3.video.play.free.models.DownloadedFile;
import com.ixvoro.mp3.video.play.free.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class UnlinkedFilesTask extends AsyncTask<Void, Void, Void>{

    private Context context;

    public UnlinkedFilesTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        DownloadedChecker checker = new DownloadedChecker(context);

        ArrayList<DownloadedFile> downloads = checker.getFilesByType("mp3");
        Iterator<DownloadedFile> iterator = downloads.iterator();
        while(iterator.hasNext()) {
            DownloadedFile downloadedFile = iterator.next();
            boolean fileExists = StorageUtils.fileExists(downloadedFile.getTitleWithExtension(),
                    "YoutubeApp/Music/");
            if(!fileExists) {
                fileExists = StorageUtils.fileExists(downloadedFile.getTitleWithExtension(),
                        "YoutubeApp/Videos/");
                if(!fileExists) {
                    // This is reached only when both lookups fail, so a file found in either
                    // folder keeps its record.
                    checker.removeFile(downloadedFile);
                }
            }
        }

        return null;
    }
}
