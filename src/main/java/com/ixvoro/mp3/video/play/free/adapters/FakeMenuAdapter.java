package com.ixvoro.mp3.video.play.free.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.models.YoutubeStream;

import java.util.ArrayList;

/**
 * Menu shown when downloads are not allowed: one row per entry, holding the streams it is given.
 */
public class FakeMenuAdapter extends ArrayAdapter<String> {

    private ArrayList<YoutubeStream> streams;

    public FakeMenuAdapter(Context context, int layout, ArrayList<YoutubeStream> streams, String[] entries) {
        super(context, layout, R.id.textview_fake_item, entries);
        this.streams = streams;
    }

    public YoutubeStream getStream(int i) {
        return streams.get(i);
    }
}
