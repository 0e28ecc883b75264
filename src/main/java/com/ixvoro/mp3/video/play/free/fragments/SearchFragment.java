/*
 * Searches by a text query and shows the results in a list. search starts a SearchTask only when
 * the network is available. The task shows a progress bar, fetches the search URL through
 * ApiClient off the UI thread, and then parses the response into SearchedItem objects on the UI
 * thread. Those items go into a new ItemViewHolder, which is set as the list's adapter. In
 * onCreate the native-ad settings from the saved Config overwrite static fields shared by every
 * instance. Item state changes from the host are forwarded to the current adapter.
 */
package com.ixvoro.mp3.video.play.free.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.adapters.ItemViewHolder;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.listeners.ResultActionListener;
import com.ixvoro.mp3.video.play.free.download.ApiClient;
import com.ixvoro.mp3.video.play.free.download.SearchResultParser;
import com.ixvoro.mp3.video.play.free.models.Config;
import com.ixvoro.mp3.video.play.free.models.SearchedItem;
import com.ixvoro.mp3.video.play.free.utils.ApiUrls;

import java.util.ArrayList;

public class SearchFragment extends BaseListFragment {

    /**
     * This holds the same SearchedItems as results, copied into an Object list for the adapter.
     */
    private ArrayList<Object> resultItems;
    private ArrayList<SearchedItem> results;
    private Context context;
    private ItemViewHolder resultsAdapter;
    private RecyclerView resultsView;
    private ProgressBar progressBar;
    private ImageView largeIcon;
    /**
     * This field is static, so every instance shares it. It holds 5 until onCreate replaces it
     * with the configured view count.
     */
    public static int viewCount = 5;
    public static int maxResults = 2;

    /**
     * onCreate replaces this with the unit id from the saved Config.
     */
    private static String nativeAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for SearchTask.onPreExecute, which casts it to MainActivity to find
        // the progress bar.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config.fromSP supplies the native-ad settings copied into the static fields below.
        Config config = Config.fromSP(getActivity());
        viewCount = config.getNativeAd().getViewCount();

        nativeAdUnitId = config.getNativeAd().getUnitId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        Context context = view.getContext();

        resultsView = view.findViewById(R.id.recycler_search_videos);
        resultsView.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ItemAnimator animator = resultsView.getItemAnimator();
        // Change animations are turned off, so notifyItemChanged in onItemStateChanged redraws a
        // row without a cross-fade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        }

        return view;
    }

    @Override
    public void search(String query) {
        // Without a connection no task starts, and ApiClient.checkNetwork is called instead.
        if (ApiClient.isNetworkAvailable(getActivity())) {
            new SearchTask(query).execute();
        } else {
            ApiClient.checkNetwork(getActivity(), false);
        }
    }

    /**
     * setLoading uses progressBar and largeIcon, which are assigned in onPreExecute. Turning
     * loading off shows the list but leaves the large icon hidden.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            resultsView.setVisibility(View.INVISIBLE);
            largeIcon.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            resultsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemStateChanged(int position, boolean pending) {
        super.onItemStateChanged(position, pending);

        // resultsAdapter is assigned only in onPostExecute after a non-null response.
        resultsAdapter.onItemStateChanged(position, pending);
        resultsAdapter.notifyItemChanged(position);
    }

    class SearchTask extends AsyncTask<Void, Void, String> {

        private String query;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Both views are looked up in the activity's layout, not in this fragment's view.
            progressBar = ((MainActivity) context).findViewById(R.id.search_progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
            largeIcon = getActivity().findViewById(R.id.search_icon_large);

            setLoading(true);
        }

        @Override
        protected String doInBackground(Void... params) {

            String response = null;
            // The request result is checked right after construction. Only a successful client
            // yields a response; otherwise null is returned, which onPostExecute reports as a
            // connection error.
            ApiClient client = new ApiClient(ApiUrls.buildSearchUrl(query));

            if (client.isSuccessful()) {
                response = client.getResponse();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The user left the screen while the request ran: nothing to show it on.
            if (!isAdded()) {
                return;
            }

            if(response == null) {
                // On failure the toast is shown and the spinner hidden, and the previous adapter,
                // if any, stays attached.
                Toast.makeText(getActivity(), getString(R.string.error_connecting_to_server),
                        Toast.LENGTH_SHORT).show();
                setLoading(false);
            } else {

                SearchResultParser parser = new SearchResultParser((MainActivity) getActivity());
                // Parsing runs on the UI thread, after the background work has finished.
                results = parser.parseSearchResults(response);
                // An empty result still gets an adapter below, so earlier results are cleared from
                // the list.
                if(results.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.nothing_found),
                            Toast.LENGTH_SHORT).show();
                }

                resultItems = new ArrayList<>();
                resultItems.addAll(results);

                resultsAdapter = new ItemViewHolder(resultItems);
                // Item actions from the list go to the host activity, which is cast to
                // ResultActionListener.
                resultsAdapter.setListener((ResultActionListener) getActivity());

                if(resultsAdapter != null) {
                    resultsView.setAdapter(resultsAdapter);
                    setLoading(false);
                }
            }
        }
    }

}
