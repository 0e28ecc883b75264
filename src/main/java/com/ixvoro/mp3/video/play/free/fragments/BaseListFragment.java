package com.ixvoro.mp3.video.play.free.fragments;

import android.support.v4.app.Fragment;

/**
 * Shared base so the host can forward a search, a media type or an item state change to any list
 * fragment.
 */
public class BaseListFragment extends Fragment {

    // Runs a search for the given query; does nothing unless overridden
    public void search(String query) {
    }

    // Switches the shown media type ("mp3" or "mp4"); does nothing unless overridden
    public void setMediaType(String type) {
    }

    // Notifies the fragment that the state of an item changed; does nothing unless overridden
    public void onItemStateChanged(int position, boolean pending) {
    }

}
