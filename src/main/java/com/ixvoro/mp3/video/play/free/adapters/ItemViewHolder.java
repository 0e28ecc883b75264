/*
 * A RecyclerView adapter that fills each item_search_result row from a SearchedItem: the title,
 * the formatted duration, the progress ring and the pending bar. A tap on the row calls
 * onItemClick. A tap on the download button calls onDownloadStarted with the row's widgets and
 * this adapter, so the listener can rebind the row. The list is typed Object, but every entry is
 * cast to SearchedItem.
 */
package com.ixvoro.mp3.video.play.free.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.listeners.ResultActionListener;
import com.ixvoro.mp3.video.play.free.models.SearchedItem;
import com.ixvoro.mp3.video.play.free.utils.DonutProgress;
import com.ixvoro.mp3.video.play.free.utils.FormatUtils;

import java.util.ArrayList;

/**
 * Adapter of the search results. A pending item shows its row's progress bar, a downloading one its ring.
 */
public class ItemViewHolder extends RecyclerView.Adapter<ItemViewHolder.Holder> {

    /**
     * The caller's list, held by reference; an entry that is not a SearchedItem throws
     * ClassCastException on bind or click.
     */
    private ArrayList<Object> items;
    /**
     * Must be set before any row is clicked, because onClick uses it without a null check.
     */
    private ResultActionListener listener;

    public ItemViewHolder(ArrayList<Object> items) {
        this.items = items;
    }

    public void setListener(ResultActionListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the model and sends no notify, so the row shows the new state the next time it
     * is bound.
     */
    public void onItemStateChanged(int position, boolean pending) {
        ((SearchedItem) items.get(position)).setPending(pending);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SearchedItem item = (SearchedItem) items.get(position);
        holder.title.setText(item.getTitle());
        holder.duration.setText(FormatUtils.formatDuration(item.getDuration()));
        int progress = item.getDownloadProgress();
        // The progress is set even while the ring is hidden, so it is already correct when the
        // ring appears.
        holder.donutProgress.setProgress(progress);
        // The ring is shown only strictly between 0 and 100: 0 hides it, 45 shows it and 100 hides
        // it again.
        holder.donutProgress.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.GONE);
        // The pending bar is independent of the ring, so both can be visible at once.
        holder.progressBar.setVisibility(item.isPending() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title, duration;
        final DonutProgress donutProgress;
        final ProgressBar progressBar;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.textview_title);
            duration = view.findViewById(R.id.textview_duration);
            donutProgress = view.findViewById(R.id.donut_progress);
            progressBar = view.findViewById(R.id.progressbar_pending);
            view.setOnClickListener(this);
            // The row and its button share this listener, and onClick tells them apart by view id.
            view.findViewById(R.id.button_download).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time and used both to fetch the item and as the row
            // index passed on.
            int position = getAdapterPosition();
            SearchedItem item = (SearchedItem) items.get(position);
            if (v.getId() == R.id.button_download) {
                listener.onDownloadStarted(item, donutProgress, position, ItemViewHolder.this, progressBar);
            } else {
                listener.onItemClick(item);
            }
        }
    }
}
