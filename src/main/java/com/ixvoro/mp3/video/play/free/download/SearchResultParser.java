/*
 * Turns a JSON search response into a list of SearchedItem objects, numbering each by its index in
 * the response's "items" array. One parser can be reused for many responses; its only state is the
 * optional activity used for error toasts.
 */
package com.ixvoro.mp3.video.play.free.download;

import android.widget.Toast;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.models.SearchedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultParser {

    /**
     * Used only as the toast context; when null, parse errors are just logged.
     */
    MainActivity activity;
    public SearchResultParser(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Leaves activity null, so parseSearchResults shows no error toasts.
     */
    public SearchResultParser() {
    }

    /**
     * Never returns null. A status other than "ok" or malformed JSON shows a toast (when there is
     * an activity) and yields an empty or partial list.
     */
    public ArrayList<SearchedItem> parseSearchResults(String data) {
        ArrayList<SearchedItem> searchedItems = new ArrayList<SearchedItem>();
        try {
            // Malformed text throws here and lands in the catch, so the list stays empty.
            JSONObject jsonObject = new JSONObject(data);
            // A missing "status" key also throws, which is treated the same as malformed JSON.
            String status = jsonObject.getString("status");
            if (!status.equals("ok")){
                if (activity != null)
                    Toast.makeText(activity, activity.getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                // A bad element (not an object) throws mid-loop, so items added before it are kept
                // and later ones are lost; that is the partial list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    SearchedItem searchedItem = SearchedItem.fromJSON(item);
                    // Position is the array index, e.g. the third item gets 2.
                    searchedItem.setPosition(i);
                    searchedItems.add(searchedItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (activity != null)
                Toast.makeText(activity, activity.getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
        }

        return searchedItems;
    }
}
