/*
 * Callback contract that the result list uses to hand item clicks, long clicks, download requests,
 * download starts and refresh requests to one handler.
 */
package com.ixvoro.mp3.video.play.free.listeners;

import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixvoro.mp3.video.play.free.adapters.ItemViewHolder;
import com.ixvoro.mp3.video.play.free.models.DownloadedFile;
import com.ixvoro.mp3.video.play.free.models.SearchedItem;
import com.ixvoro.mp3.video.play.free.utils.DonutProgress;

public interface ResultActionListener {
    void onItemClick(SearchedItem searchedItem);
    /**
     * The boolean result is the long-click handled flag, as with Android long-click listeners.
     */
    boolean onItemLongClick(DownloadedFile downloadedFile, LinearLayout container);
    void onDownloadClick(DownloadedFile downloadedFile, int position);
    /**
     * Passes the row's progress views so the handler can update them.
     */
    void onDownloadStarted(SearchedItem item, DonutProgress donutProgress, int position, ItemViewHolder itemViewHolder, ProgressBar progressBar);
    void onRefresh();
}
