/*
 * An ArrayAdapter of YoutubeStream that inflates the given layout and labels each row with the
 * stream's quality instead of its toString text.
 */
package com.ixvoro.mp3.video.play.free.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.models.YoutubeStream;

import java.util.ArrayList;

/**
 * Lists the formats a result can be saved as, one row per stream, labelled by its quality.
 */
public class FormatAdapter extends ArrayAdapter<YoutubeStream> {

    public FormatAdapter(Context context, int layout, ArrayList<YoutubeStream> streams) {
        // Passing textview_format lets ArrayAdapter find the TextView, so the layout must contain
        // that id.
        super(context, layout, R.id.textview_format, streams);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills the text from toString, and the next line overwrites it with
        // getQuality.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.textview_format)).setText(getItem(position).getQuality());
        return view;
    }
}
