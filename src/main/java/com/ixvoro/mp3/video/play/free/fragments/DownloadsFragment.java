/*
 * Shows the downloaded files of one media type in a list, with a two-position toggle that picks
 * the type: position 0 is "mp3" and position 1 is "mp4". Every reload goes through loadDownloads.
 * It sets the toggle, slides the list out, reads the records again from DownloadedChecker,
 * attaches a new adapter and slides the list back in. Loads start from onActivityCreated (always
 * "mp3"), from a user toggle (which also calls the host's onRefresh) and from setMediaType called
 * from outside. The host activity must implement ResultActionListener, and onAttach enforces this.
 */
package com.ixvoro.mp3.video.play.free.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.adapters.DownloadsAdapter;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.ixvoro.mp3.video.play.free.listeners.ResultActionListener;
import com.ixvoro.mp3.video.play.free.models.DownloadedFile;

import java.util.ArrayList;

public class DownloadsFragment extends BaseListFragment {

    private DownloadsAdapter adapter;
    private RecyclerView recyclerView;
    private ToggleSwitch mediaToggle;
    private ResultActionListener listener;
    private ArrayList<DownloadedFile> downloads;
    private TextView emptyView;
    private MainActivity activity;

    public static DownloadsFragment newInstance() {

        DownloadsFragment fragment = new DownloadsFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty; nothing reads it back.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);

        // This text view is shown whenever the loaded list is empty.
        emptyView = view.findViewById(R.id.textview_no_downloads);

        mediaToggle = view.findViewById(R.id.toggle_music_video);
        // loadDownloads detaches and re-attaches this same listener each time it sets the toggle
        // position.
        mediaToggle.setOnToggleSwitchChangeListener(toggleListener);

        recyclerView = view.findViewById(R.id.recycler_downloads);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs before the activity field is assigned below, which works because loadDownloads
        // fills that field itself from getActivity().
        loadDownloads("mp3");

        activity = (MainActivity) getActivity();

        // When the host reports no favorites, the empty-state text is replaced with the
        // no_favorites string.
        if(!activity.hasFavorites()) {
            emptyView.setText(activity.getString(R.string.no_favorites));
        }

        // downloads is still null only when loadDownloads returned early because getActivity() was
        // null.
        if(downloads != null && downloads.size() < 1) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void loadDownloads(String type) {
        // With no attached activity there is nothing to load from, so the method returns before
        // touching the toggle or the list.
        if(activity == null) {
            if (getActivity() == null) {
                return;
            }
            activity = (MainActivity) getActivity();
        }

        // Update the toggle without triggering its listener
        mediaToggle.setOnToggleSwitchChangeListener(null);
        if(type.equals("mp3")) {
            mediaToggle.setCheckedTogglePosition(0);
        } else {
            mediaToggle.setCheckedTogglePosition(1);
        }
        // The listener is restored after the position is set so that later user taps reload the
        // list again.
        mediaToggle.setOnToggleSwitchChangeListener(toggleListener);

        // slideOut sets the list to GONE at once, and slideIn below makes it visible again after
        // the new adapter is attached.
        slideOut(recyclerView);
        downloads = new DownloadedChecker(
                activity).getFilesByType(type);
        if(!downloads.isEmpty() && emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);
        } else if(downloads.isEmpty()) {
            // On an empty result the view is looked up again in the activity's layout before it is
            // shown.
            emptyView = activity.findViewById(R.id.textview_no_downloads);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Each load builds a new adapter over the fresh list instead of updating the old one.
        adapter = new DownloadsAdapter(downloads, activity);
        adapter.setActivity(activity);
        recyclerView.setAdapter(adapter);
        slideIn(recyclerView);
    }

    BaseToggleSwitch.OnToggleSwitchChangeListener toggleListener = new BaseToggleSwitch.OnToggleSwitchChangeListener() {
        @Override
        public void onToggleSwitchChangeListener(int position, boolean isChecked) {
            // Position 0 maps to "mp3", and any other position maps to "mp4".
            String type = position == 0 ? "mp3" : "mp4";
            loadDownloads(type);
            // Only a user toggle notifies the host; the setMediaType path reloads without calling
            // onRefresh.
            listener.onRefresh();
        }
    };

    @Override
    public void setMediaType(String type) {
        super.setMediaType(type);
        loadDownloads(type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without ResultActionListener fails at attach time, so later code can use listener
        // without a type check.
        if(context instanceof ResultActionListener) {
            listener = (ResultActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListItemsClickListener");
        }
    }

    private void slideIn(View view) {
        if(view != null) {
            // The animation starts two view-widths off to the left and ends in place. For example,
            // with a width of 540 it moves from -1080 to 0 over 500 ms, and setFillAfter keeps the
            // end position.
            TranslateAnimation slide = new TranslateAnimation(-(view.getWidth() * 2), 0, 0, 0);
            slide.setDuration(500);
            slide.setFillAfter(true);
            view.startAnimation(slide);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void slideOut(View view) {
        if(view != null) {
            // This is the mirror of slideIn: the list moves from 0 to minus twice its width.
            TranslateAnimation slide = new TranslateAnimation(0, -(view.getWidth() * 2), 0, 0);
            slide.setDuration(500);
            slide.setFillAfter(true);
            view.startAnimation(slide);
            view.setVisibility(View.GONE);
        }
    }

}
