/*
 * Binds a list of DownloadedFile to item_download rows and passes taps and long presses to
 * MainActivity's onDownloadClick and onItemLongClick. The adapter holds the caller's list by
 * reference, so the owner must notify it after changing that list. setActivity replaces the
 * activity that receives row events.
 */
package com.ixvoro.mp3.video.play.free.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.models.DownloadedFile;
import com.ixvoro.mp3.video.play.free.utils.AlbumArtLoader;

import java.util.ArrayList;

/**
 * Adapter of the downloads list. An mp3 row shows its album art, or a placeholder when it has none.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.Holder> {

    /**
     * The caller's list, used as is; every bind and click reads it at the current index.
     */
    private ArrayList<DownloadedFile> files;
    private MainActivity activity;

    public DownloadsAdapter(ArrayList<DownloadedFile> files, MainActivity activity) {
        this.files = files;
        this.activity = activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DownloadedFile file = files.get(position);
        holder.title.setText(file.getTitleWithExtension());
        if ("mp3".equals(file.getExtension())) {
            // The album art is extracted on every bind, on the thread doing the binding, with no
            // caching here.
            Bitmap art = new AlbumArtLoader().extractAlbumArt(file.getPath());
            if (art != null) {
                holder.albumArt.setImageBitmap(art);
            } else {
                // The placeholder must be set explicitly, or a recycled row would keep the
                // previous file's art.
                holder.albumArt.setImageResource(R.drawable.album_art_placeholder);
            }
            holder.albumArt.setVisibility(View.VISIBLE);
        } else {
            // Hiding the art is needed for the same reason: a recycled mp3 row would otherwise
            // still show its image.
            holder.albumArt.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final LinearLayout rowContainer;
        final ImageView albumArt;
        final TextView title;

        Holder(View view) {
            super(view);
            rowContainer = view.findViewById(R.id.row_container);
            albumArt = view.findViewById(R.id.imageview_album_art);
            title = view.findViewById(R.id.textview_download_title);
            // The listeners go on row_container, not on the whole item view.
            rowContainer.setOnClickListener(this);
            rowContainer.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it matches the list as it is now rather than
            // when the row was bound.
            int position = getAdapterPosition();
            activity.onDownloadClick(files.get(position), position);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns the activity's answer. MainActivity returns true, which consumes the press.
            return activity.onItemLongClick(files.get(getAdapterPosition()), rowContainer);
        }
    }
}
