/*
 * Takes one video from a choice of format in the bottom sheet to a DownloadManager job, and
 * reports progress and results only through DownloadListener. The mp3 choice first asks the app's
 * cache endpoint and, if the file is not cached, runs the converter web service chain: validate,
 * processVideo, getStatusVideo polling, getDownloadVideoFilename and a scrape of the result page
 * with Jsoup. That chain ends at the app's download endpoint for mp3, or uses the scraped link
 * directly for mp4. Each path that yields a file URL stores it in currentStream and calls
 * startDownload. startDownload enqueues the request and starts a thread that polls the job and
 * posts status to the main thread; the volatile downloading flag is shared between that thread and
 * the posted runnables.
 */
package com.ixvoro.mp3.video.play.free.download;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.adapters.FakeMenuAdapter;
import com.ixvoro.mp3.video.play.free.adapters.FormatAdapter;
import com.ixvoro.mp3.video.play.free.activities.MainActivity;
import com.ixvoro.mp3.video.play.free.activities.PlayVideoActivity;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.ixvoro.mp3.video.play.free.models.Config;
import com.ixvoro.mp3.video.play.free.models.ProccessDownload;
import com.ixvoro.mp3.video.play.free.models.RedirectDownload;
import com.ixvoro.mp3.video.play.free.models.SearchedItem;
import com.ixvoro.mp3.video.play.free.models.ServiceData;
import com.ixvoro.mp3.video.play.free.models.YoutubeStream;
import com.ixvoro.mp3.video.play.free.utils.ApiUrls;
import com.ixvoro.mp3.video.play.free.utils.AppServiceHelper;
import com.ixvoro.mp3.video.play.free.utils.DonutProgress;
import com.ixvoro.mp3.video.play.free.utils.StorageUtils;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * One instance serves one SearchedItem. Its asynchronous steps hand data to each other through
 * currentStream rather than return values, so later steps read whatever the last step stored
 * there.
 */
public class VideoDownloader {

    /**
     * overwrite is set only by the already-downloaded dialog and is never reset after a download.
     * downloading is set by the polling thread before its first pass and cleared by the runnable
     * it posts to the main thread when the download fails or completes; it keeps the poll loop
     * alive, and runnables queued after that one report nothing.
     */
    private volatile boolean overwrite = false, downloading;
    private SearchedItem video;
    private MainActivity activity;
    private DownloadManager downloadManager;
    private DonutProgress progress;
    private DownloadListener listener;
    private Resources resources;

    /**
     * Holds a placeholder with an empty URL after a list click, then the real stream built by the
     * step that found the file URL. startDownload reads its URL, downloadFileName reads its
     * extension, and onDownloadReady receives it.
     */
    private YoutubeStream currentStream;
    /**
     * Written by startDownload just before deleteExistingFile reads it, so deleteExistingFile must
     * not run before startDownload has set the folder.
     */
    private String downloadFolder;

    public interface DownloadListener {
        void setPending(boolean pending);

        void showError(String text);

        void setLoading(boolean loading);

        void onDownloadReady(SearchedItem video, YoutubeStream stream);

        void onDownloadFinished(SearchedItem video);

        void onProgressChanged();

        void onConversionStart();
    }

    public VideoDownloader(MainActivity activity, SearchedItem video, DownloadManager downloadManager, DonutProgress progress, DownloadListener listener) {
        this.activity = activity;
        this.video = video;
        this.downloadManager = downloadManager;
        // A null progress view is replaced with a detached DonutProgress, so the polling runnables
        // can call setProgress and setVisibility on it without null checks.
        this.progress = progress == null ? new DonutProgress(activity) : progress;
        this.listener = listener;
        this.resources = activity.getResources();
    }

    /**
     * The format list is not built until this is called, so the list's click handlers always
     * capture the interstitial passed in here.
     */
    public void onAdReady(InterstitialAd mInterstitialAd) {
        showFormatChoice(mInterstitialAd);
    }

    /* listview format choice setup */

    private void showFormatChoice(final InterstitialAd mInterstitialAd) {
        // Hides the bottom sheet's spinner before the format list replaces it.
        setProgressVisible(false);

        ListView listView = activity.findViewById(R.id.listview_select_filetype);

        ArrayList<YoutubeStream> videoFormatsAdapterList = new ArrayList<>();

        // Both entries are labels with empty URLs. The click handlers depend on this order:
        // position 0 means mp3, and any other position means mp4.
        YoutubeStream mp3Version = new YoutubeStream(resources.getString(R.string.save_as) + resources.getString(R.string.music_mp3), "mp3", "");
        mp3Version.setTitle(video.getTitle());
        YoutubeStream mp4Version = new YoutubeStream(resources.getString(R.string.save_as) + resources.getString(R.string.video_mp4), "mp4", "");
        mp4Version.setTitle(video.getTitle());

        videoFormatsAdapterList.add(mp3Version);
        videoFormatsAdapterList.add(mp4Version);

        final FormatAdapter formatAdapter = new FormatAdapter(activity, R.layout.item_video_format, videoFormatsAdapterList);

        // When downloads are not allowed, the same list gets FakeMenuAdapter and its play, copy
        // and share actions instead of the two save options.
        if (activity.isDownloadAllowed()) {
            listView.setAdapter(formatAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The placeholder is stored first because the already-downloaded dialog reads
                    // its extension for its message. Whichever network step runs next replaces it.
                    currentStream = formatAdapter.getItem(position);

                    // check if this video has been downloaded already
                    DownloadedChecker checker = new DownloadedChecker(activity);
                    // The checker is keyed by both video ID and extension, so an existing mp3 does
                    // not block saving the mp4 of the same video.
                    if (checker.isDownloaded(video.getVideoID(), currentStream.getExtension())) {
                        showAlreadyDownloadedDialog(position);
                    } else {
                        Config config = Config.fromSP(activity);
                        // Without an active click interstitial, or when the helper says not to
                        // show one, the conversion starts directly. On the AdMob path where
                        // mInterstitialAd.isLoaded() returns true, only mInterstitialAd.show() is called and
                        // no conversion starts from this handler.
                        if (!config.getInterstitialAdClick().isActive() || !AppServiceHelper.shouldShowInterstitialAdClick(activity)) {
                            // The sheet is hidden before the request starts, and results arrive
                            // later through the listener.
                            activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            if (position == 0)
                                requestMp3Conversion();
                            else {
                                startConversion("mp4", false);
                            }
                        } else if (config.isAdmob() && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            Log.e("AdsLoaded", "true");
                        } else {
                            // A non-AdMob config, or an AdMob ad that has not loaded, gets the
                            // same direct start as the first branch.
                            Log.e("AdsLoaded", "false");
                            activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            if (position == 0)
                                requestMp3Conversion();
                            else {
                                startConversion("mp4", false);
                            }
                        }
                    }
                }
            });
            // The play button always converts to mp4 with playit set to true. fetchDownloadLink
            // then opens the link in PlayVideoActivity instead of starting a download.
            activity.findViewById(R.id.bottomsheet_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    // Neither the already-downloaded check nor the interstitial applies to this
                    // path.
                    startConversion("mp4", true);
                }
            });
        } else {
            showFakeMenu(listView, videoFormatsAdapterList);
        }
    }

    /**
     * position is passed through so that "yes" starts the same format the user clicked. No ad path
     * is offered from here.
     */
    private void showAlreadyDownloadedDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(resources.getString(R.string.already_downloaded) + " " + currentStream.getExtension() + " . " + resources.getString(R.string.overwrite))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        // Makes startDownload delete the file with the same name before it
                        // enqueues the new one, so DownloadManager writes to a free path.
                        overwrite = true;
                        if (position == 0)
                            requestMp3Conversion();
                        else
                            startConversion("mp4", false);
                        activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                })
                .setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        // Cancels without starting any request; the sheet is only hidden.
                        overwrite = false;
                        activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                });
        builder.show();
    }

    /**
     * Labels come from R.array.fake_menu, and the click handler maps positions 0, 1 and 2 to play,
     * copy link and share. Any other position does nothing.
     */
    private void showFakeMenu(ListView listView, ArrayList<YoutubeStream> videoFormatsAdapterList) {
        final FakeMenuAdapter fakeMenu = new FakeMenuAdapter(activity, R.layout.fake_item, videoFormatsAdapterList, resources.getStringArray(R.array.fake_menu));
        listView.setAdapter(fakeMenu);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(activity, PlayVideoActivity.class);
                        // Passes the URL of the adapter's stream at index 1 to the player under
                        // the same "extraLink" key that fetchDownloadLink uses.
                        intent.putExtra("extraLink", fakeMenu.getStream(1).getUrl());
                        activity.startActivity(intent);
                        break;
                    case 1:
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        String videoUrl = "http://youtube.com/watch?v=" + video.getVideoID();
                        ClipData clip = ClipData.newPlainText(resources.getString(R.string.app_name), videoUrl);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity, videoUrl + " " + activity.getString(R.string.copied), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // The share text joins the localized strings with spaces and inserts the
                        // app name into R.string.in_app as its format argument.
                        String message = activity.getString(R.string.listening_to) + " " + video.getTitle() + " " + activity.getString(R.string.in_app, activity.getString(R.string.app_name)) + ". " + activity.getString(R.string.see_website);
                        String subject = activity.getString(R.string.website);
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sharingIntent.setType("text/plain");
                        activity.startActivity(sharingIntent);
                        break;
                }
            }
        });
    }

    /* request network through background thread */

    public void requestMp3Conversion() {
        // onFinish runs after either success or failure, so the loading state is cleared on both
        // paths.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(ApiUrls.buildCacheUrl(video.getVideoID()), new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                listener.setLoading(false);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The bytes are decoded with the platform's default charset before they are parsed
                // as JSON.
                String responseString = new String(bytes);

                try {
                    JSONObject mainResponse = new JSONObject(responseString);

                    // getString throws when "status" or "from" is missing, even on an "ok" reply,
                    // so a reply without both keys lands in the JSONException branch.
                    final String midStatus = mainResponse.getString("status");
                    final String from = mainResponse.getString("from");
                    // "ok" is checked first, so a reply with status "ok" and from "longDuration"
                    // still downloads the "mp3" URL. A reply with a non-ok status and any other
                    // "from" goes to the converter. A reply with a non-ok status and
                    // "longDuration" shows the too-big error.
                    if ("ok".equals(midStatus)) {
                        listener.setPending(false);
                        Toast.makeText(activity, resources.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
                        currentStream = new YoutubeStream("mp3 music", "mp3", mainResponse.getString("mp3"));
                        currentStream.setTitle(video.getTitle());
                        startDownload();
                    } else if (!"longDuration".equals(from)) {
                        // From here, mp3 conversion runs through the converter chain, which falls
                        // back to requestMidYoutubeConversion on parse errors.
                        startConversion("mp3", false);
                    } else {
                        listener.setPending(false);
                        // file is too big for conversion
                        AppServiceHelper.sendErrorReport("This file is too big for conversion", new String(bytes), activity);
                        listener.showError(resources.getString(R.string.too_big_file));
                        // onConversionStart is also called on this error path, right after
                        // showError.
                        listener.onConversionStart();
                    }
                } catch (JSONException e) {
                    AppServiceHelper.sendErrorReport("Error from midyoutube, Change download source.", new String(bytes), activity);
                    listener.showError(resources.getString(R.string.parsing_error));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Only network failure clears pending here. The JSON error branch above leaves
                // pending as it is and relies on onFinish to clear loading.
                listener.setPending(false);
                listener.showError(resources.getString(R.string.error_networking));
            }
        });
    }

    /**
     * playit matters only for mp4. There, setLoading(playit) shows the spinner only when the
     * result will be played, and mp3 never changes the loading state here.
     */
    public void startConversion(final String ext, final boolean playit) {
        if (ext.equals("mp4")) {
            listener.setLoading(playit);
        }
        Toast.makeText(activity, ext.equals("mp3") ? R.string.converting_the_mp3 : R.string.please_wait, Toast.LENGTH_SHORT).show();
        // The watch URL built here is sent as urlEntryUser. processVideo, checkStatus and
        // fetchDownloadFilename receive it as their url argument.
        final String videoUrl = "http://www.youtube.com/watch?v=" + video.getVideoID();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // This "validate" call begins the converter chain. The later calls repeat this field set
        // with the function name changed and the server's values added.
        params.put("function", "validate");
        params.put("args[dummy]", "1");
        params.put("args[urlEntryUser]", videoUrl);
        params.put("args[fromConvert]", "urlconverter");
        params.put("args[requestExt]", ext);
        params.put("args[nbRetry]", "0");
        params.put("args[videoResolution]", "-1");
        params.put("args[audioBitrate]", "0");
        params.put("args[audioFrequency]", "0");
        params.put("args[channel]", "stereo");
        params.put("args[volume]", "0");
        params.put("args[startFrom]", "-1");
        params.put("args[endTo]", "-1");
        params.put("args[custom_resx]", "-1");
        params.put("args[custom_resy]", "-1");
        params.put("args[advSettings]", "false");
        params.put("args[aspectRatio]", "-1");
        client.post("https://www3.onlinevideoconverter.com/webservice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                Log.e("ResponseVideoData", new String(bytes));
                Gson gson = new Gson();
                try {
                    ServiceData data = gson.fromJson(new String(bytes), ServiceData.class);

                    // When both id_process and serverId are "-1", the reply already carries a
                    // result page ID, so the chain skips straight to scraping it. Otherwise
                    // processing must be started with the values from this reply.
                    if (data.getResult().getId_process().equals("-1") && data.getResult().getServerId().equals("-1")) {
                        fetchDownloadLink(ext, data.getResult().getDPageId(), playit);
                    } else {
                        // The "m:" prefix is stripped from the key hash, so "m:abc" is sent onward
                        // as "abc".
                        processVideo(ext, videoUrl, data.getResult().getTitle(), data.getResult().getServerId(), data.getResult().getKeyHash().replace("m:", ""), data.getResult().getServerUrl(), data.getResult().getId_process(), playit);
                    }
                } catch (Exception e) {
                    // mp3 gets a second source, requestMidYoutubeConversion. mp4 only shows the
                    // parsing error and reports it.
                    if (ext.equals("mp3")) {
                        listener.setPending(false);
                        requestMidYoutubeConversion();
                        AppServiceHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", new String(bytes), activity);
                    } else {
                        String errorMsg = activity.getString(R.string.parsing_error);
                        listener.showError(errorMsg);
                        AppServiceHelper.sendErrorReport(errorMsg, new String(bytes), activity);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network failure shows an error without any fallback, for either format.
                listener.showError(activity.getString(R.string.error_networking));
            }
        });
    }

    /**
     * The server's serverId, keyHash, serverUrl and id_process are echoed back along with the user
     * URL and the title from validate.
     */
    public void processVideo(final String trgFormat, final String url, String title, String serverId, String keyHash, String serverUrl, String idProcess, final boolean playit) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("function", "processVideo");
        params.put("args[dummy]", "1");
        params.put("args[urlEntryUser]", url);
        params.put("args[fromConvert]", "urlconverter");
        params.put("args[requestExt]", trgFormat);
        params.put("args[serverId]", serverId);
        params.put("args[nbRetry]", "0");
        params.put("args[title]", title);
        params.put("args[keyHash]", keyHash);
        params.put("args[serverUrl]]", serverUrl);
        params.put("args[id_process]", idProcess);
        params.put("args[videoResolution]", "-1");
        params.put("args[audioBitrate]", "0");
        params.put("args[audioFrequency]", "0");
        params.put("args[channel]", "stereo");
        params.put("args[volume]", "0");
        params.put("args[startFrom]", "-1");
        params.put("args[endTo]", "-1");
        params.put("args[custom_resx]", "-1");
        params.put("args[custom_resy]", "-1");
        params.put("args[advSettings]", "false");
        params.put("args[aspectRatio]", "-1");

        client.post("https://www3.onlinevideoconverter.com/webservice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.e("ResponseVideoData2", new String(bytes));
                Gson gson = new Gson();
                try {
                    RedirectDownload downloadLink = gson.fromJson(new String(bytes), RedirectDownload.class);

                    // A page ID of "0" means the file is not ready yet, so the chain polls with
                    // checkStatus. Any other ID is scraped at once.
                    if (downloadLink.getResult().getDPageId().equals("0"))
                        checkStatus(trgFormat, url, title, serverId, keyHash, serverUrl, idProcess, playit);
                    else
                        fetchDownloadLink(trgFormat, downloadLink.getResult().getDPageId(), playit);
                } catch (Exception exception) {
                    // Same fallback split as in startConversion, except that mp4 also clears the
                    // loading state here.
                    if (trgFormat.equals("mp3")) {
                        requestMidYoutubeConversion();
                        AppServiceHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", new String(bytes), activity);
                    } else {
                        listener.setLoading(false);
                        listener.showError(activity.getString(R.string.parsing_error));
                        AppServiceHelper.sendErrorReport("JsonSyntaxException", new String(bytes), activity);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                listener.showError(activity.getString(R.string.error_networking));
            }
        });
    }

    /**
     * This is the only converter call posted to the serverUrl that processVideo returned, not to
     * the fixed webservice host.
     */
    public void checkStatus(final String trgFormat, final String url, String title, String serverId, String keyHash, String serverUrl, String idProcess, final boolean playit) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("function", "getStatusVideo");
        params.put("args[dummy]", "1");
        params.put("args[urlEntryUser]", url);
        params.put("args[fromConvert]", "urlconverter");
        params.put("args[requestExt]", trgFormat);
        params.put("args[serverId]", serverId);
        params.put("args[nbRetry]", "0");
        params.put("args[title]", title);
        params.put("args[keyHash]", keyHash);
        params.put("args[serverUrl]]", serverUrl);
        params.put("args[id_process]", idProcess);
        params.put("args[videoResolution]", "-1");
        params.put("args[audioBitrate]", "0");
        params.put("args[audioFrequency]", "0");
        params.put("args[channel]", "stereo");
        params.put("args[volume]", "0");
        params.put("args[startFrom]", "-1");
        params.put("args[endTo]", "-1");
        params.put("args[custom_resx]", "-1");
        params.put("args[custom_resy]", "-1");
        params.put("args[advSettings]", "false");
        params.put("args[aspectRatio]", "-1");
        Log.e("Request", params.toString());
        client.post(serverUrl + "/webservice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.e("ResponseVideoStatus", new String(bytes));
                Gson gson = new Gson();
                try {
                    ProccessDownload proccess = gson.fromJson(new String(bytes), ProccessDownload.class);
                    // Any status other than "processFileEnd" calls checkStatus again as soon as
                    // the reply arrives, with no delay or attempt limit. The loop ends only on
                    // "processFileEnd", a parse error or a network failure.
                    if (proccess.getResult().getStatus().equals("processFileEnd"))
                        fetchDownloadFilename(trgFormat, url, title, serverId, keyHash, serverUrl, idProcess, playit);
                    else
                        checkStatus(trgFormat, url, title, serverId, keyHash, serverUrl, idProcess, playit);
                } catch (Exception e) {
                    if (trgFormat.equals("mp3")) {
                        requestMidYoutubeConversion();
                        AppServiceHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", new String(bytes), activity);
                    } else {
                        listener.setLoading(false);
                        listener.showError(activity.getString(R.string.parsing_error));
                        AppServiceHelper.sendErrorReport("JsonSyntaxException", new String(bytes), activity);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // When a failure carries no body, the throwable's text is logged instead.
                Log.e("ResponseFailure", bytes == null ? String.valueOf(throwable) : new String(bytes));
                listener.showError(activity.getString(R.string.error_networking));
            }
        });
    }

    /**
     * Runs only after checkStatus sees "processFileEnd". It asks for the result page ID and passes
     * that ID on without checking its value.
     */
    public void fetchDownloadFilename(final String trgFormat, String url, String title, String serverId, String keyHash, String serverUrl, String idProcess, final boolean playit) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("function", "getDownloadVideoFilename");
        params.put("args[dummy]", "1");
        params.put("args[urlEntryUser]", url);
        params.put("args[fromConvert]", "urlconverter");
        params.put("args[requestExt]", trgFormat);
        params.put("args[serverId]", serverId);
        params.put("args[nbRetry]", "0");
        params.put("args[title]", title);
        params.put("args[keyHash]", keyHash);
        params.put("args[serverUrl]]", serverUrl);
        params.put("args[id_process]", idProcess);
        params.put("args[videoResolution]", "-1");
        params.put("args[audioBitrate]", "0");
        params.put("args[audioFrequency]", "0");
        params.put("args[channel]", "stereo");
        params.put("args[volume]", "0");
        params.put("args[startFrom]", "-1");
        params.put("args[endTo]", "-1");
        params.put("args[custom_resx]", "-1");
        params.put("args[custom_resy]", "-1");
        params.put("args[advSettings]", "false");
        params.put("args[aspectRatio]", "-1");
        Log.e("Request", params.toString());
        client.post("https://www3.onlinevideoconverter.com/webservice", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.e("ResponseDownload", new String(bytes));

                Gson gson = new Gson();
                try {
                    RedirectDownload downloadLink = gson.fromJson(new String(bytes), RedirectDownload.class);
                    // The page ID goes to fetchDownloadLink as is, even "0" or an empty string.
                    // The empty-link check there handles a page without a link for mp4.
                    fetchDownloadLink(trgFormat, downloadLink.getResult().getDPageId(), playit);
                } catch (Exception exception) {
                    if (trgFormat.equals("mp3")) {
                        requestMidYoutubeConversion();
                        AppServiceHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", new String(bytes), activity);
                    } else {
                        listener.setLoading(false);
                        listener.showError(activity.getString(R.string.parsing_error));
                        AppServiceHelper.sendErrorReport("JsonSyntaxException", new String(bytes), activity);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.e("ResponseFailure", bytes == null ? String.valueOf(throwable) : new String(bytes));
                listener.showError(activity.getString(R.string.error_networking));
            }
        });
    }

    public void fetchDownloadLink(final String trgFormat, String dPageId, final boolean playit) {

        AsyncHttpClient client = new AsyncHttpClient();
        // The result page URL is the success page with the page ID as its id parameter. It is also
        // the base URL for resolving relative links below.
        final String pageUrl = "https://www.onlinevideoconverter.com/success?id=" + dPageId;
        client.get(pageUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                Log.e("ResponseVideoDownload", new String(bytes));

                Document doc = Jsoup.parse(new String(bytes), pageUrl);
                // The link is the href of the anchor with id "downloadq". Jsoup returns an empty
                // string when no such element or attribute exists. "abs:" resolves a relative
                // link against the result page's URL.
                String link = doc.select("a#downloadq").attr("abs:href");

                // An mp3 link goes back through the app's own download endpoint in
                // requestFallbackDownload. An mp4 link is used directly, so an mp4 page without
                // one stops with an error.
                if (trgFormat.equals("mp3"))
                    requestFallbackDownload(link);
                else if (link.isEmpty()) {
                    listener.setLoading(false);
                    listener.showError(activity.getString(R.string.parsing_error));
                } else {
                    // Pending is cleared only once a usable mp4 link exists. The mp3 branch clears
                    // it later, in requestFallbackDownload.
                    listener.setPending(false);
                    // Spaces become underscores in both the stored URL and the play extra: ".../my
                    // clip.mp4" becomes ".../my_clip.mp4".
                    currentStream = new YoutubeStream("mp4 video", "mp4", link.replace(" ", "_"));
                    // Playing skips startDownload, so no file, folder or permission check is
                    // involved.
                    if (playit) {
                        Intent intent = new Intent(activity, PlayVideoActivity.class);
                        intent.putExtra("extraLink", link.replace(" ", "_"));
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, R.string.starting_download, Toast.LENGTH_SHORT).show();
                        startDownload();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Logs the status code and throwable. The error shown to the user is the same
                // generic network message.
                Log.e("ResponseFailure", statusCode + "/" + throwable);
                listener.showError(activity.getString(R.string.error_networking));
            }
        });

    }

    /**
     * Requests the mp3 for a link obtained from the converter
     *
     * @param url The converted file link
     */
    public void requestFallbackDownload(String url) {
        // The scraped link is sent as the "url" parameter with source "onlineconvert", even when
        // it is empty, and the server's JSON decides the outcome.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("source", "onlineconvert");
        params.put("url", url);
        // A 30-second timeout applies to this endpoint, compared with ten minutes in
        // requestMidYoutubeConversion.
        client.setTimeout(30000);
        client.get(ApiUrls.buildDownloadUrl(video.getVideoID()), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.e("Response", new String(bytes));
                // Pending is cleared before parsing, so both the error and success branches below
                // start from a non-pending state.
                listener.setPending(false);

                String responseString = new String(bytes);

                try {
                    JSONObject mainResponse = new JSONObject(responseString);

                    final String midStatus = mainResponse.getString("status");
                    final String from = mainResponse.getString("from");
                    // This check is stricter than in requestMp3Conversion: any non-ok status, or
                    // "longDuration" with any status, shows the too-big error, and there is no
                    // further fallback.
                    if (!"ok".equals(midStatus) || "longDuration".equals(from)) {
                        // file is too big for conversion
                        AppServiceHelper.sendErrorReport("This file is too big for conversion", new String(bytes), activity);
                        listener.showError(resources.getString(R.string.too_big_file));
                        listener.onConversionStart();
                    } else {
                        Toast.makeText(activity, resources.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
                        // The "mp3" key must be present. Without it, getString throws and the
                        // parsing error is shown instead of a download.
                        currentStream = new YoutubeStream("mp3 music", "mp3", mainResponse.getString("mp3"));
                        currentStream.setTitle(video.getTitle());
                        startDownload();
                    }
                } catch (JSONException e) {
                    AppServiceHelper.sendErrorReport("Error from midyoutube, Change download source.", new String(bytes), activity);
                    listener.showError(resources.getString(R.string.parsing_error));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                listener.showError(activity.getString(R.string.error_networking));
            }
        });
    }

    /**
     * Toggles the bottom sheet's spinner. GONE is used rather than INVISIBLE, so the hidden bar
     * takes no layout space.
     */
    private void setProgressVisible(boolean visible) {
        ProgressBar bar = activity.findViewById(R.id.progressbar_bottom_sheet);
        if (visible)
            bar.setVisibility(View.VISIBLE);
        else
            bar.setVisibility(View.GONE);
    }

    /**
     * Calls the same download endpoint as requestFallbackDownload but without source or url
     * parameters. It is the last resort for mp3 when the converter chain cannot be parsed.
     */
    private void requestMidYoutubeConversion() {
        AsyncHttpClient client = new AsyncHttpClient();
        // 600000 ms is ten minutes, so this request can wait far longer than any other call in
        // this class.
        client.setTimeout(600000);
        client.get(ApiUrls.buildDownloadUrl(video.getVideoID()), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The toast and the cleared loading state appear when the request starts, not when
                // it ends.
                Toast.makeText(activity,R.string.converting_the_mp3,Toast.LENGTH_SHORT).show();
                listener.setLoading(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                listener.setPending(false);

                String responseString = new String(bytes);

                try {
                    JSONObject mainResponse = new JSONObject(responseString);

                    final String midStatus = mainResponse.getString("status");
                    final String from = mainResponse.getString("from");
                    // The same outcome rule as requestFallbackDownload applies: a non-ok status or
                    // "longDuration" ends in the too-big error.
                    if (!"ok".equals(midStatus) || "longDuration".equals(from)) {
                        // file is too big for conversion
                        AppServiceHelper.sendErrorReport("This file is too big for conversion", new String(bytes), activity);
                        listener.showError(resources.getString(R.string.too_big_file));
                        listener.onConversionStart();
                    } else {
                        Toast.makeText(activity, resources.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
                        currentStream = new YoutubeStream("mp3 music", "mp3", mainResponse.getString("mp3"));
                        currentStream.setTitle(video.getTitle());
                        startDownload();
                    }
                } catch (JSONException e) {
                    AppServiceHelper.sendErrorReport("Error from midyoutube, Change download source.", new String(bytes), activity);
                    listener.showError(resources.getString(R.string.parsing_error));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // No fallback follows a network failure here, and pending is not cleared on this
                // path.
                listener.showError(resources.getString(R.string.error_networking));
            }
        });
    }

    /**
     * Precondition: currentStream holds the final URL and its extension "mp3" or "mp4". Any other
     * extension is saved under the Videos folder.
     */
    private void startDownload() {
        // Check for the execution of the download manager
        if (!hasStoragePermission()) {
            listener.showError(activity.getString(R.string.no_permission));
            AppServiceHelper.sendErrorReport("You didn't grant this app permission to write external storage", video.toString(), activity);
        } else if (!isDownloadManagerEnabled()) {
            listener.showError(activity.getString(R.string.download_manager_is_not_enabled));
            AppServiceHelper.sendErrorReport("It seems like your download manager is not enabled", video.toString(), activity);
            // The dialog's only button opens the system settings for the downloads provider, so
            // the user can turn it back on.
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
            dlgAlert.setTitle(activity.getString(R.string.error_download_manager))
                    .setMessage(activity.getString(R.string.download_manager_is_not_enabled))
                    .setPositiveButton(activity.getString(R.string.go_to_enable), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openDownloadManagerSettings();
                        }
                    });
            dlgAlert.show();
        } else {
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(currentStream.getUrl()));

            String desc = resources.getString(R.string.downloading);
            String title = resources.getString(R.string.download_notification_title, resources.getString(R.string.app_name));
            request.setDescription(desc + " " + video.getTitle());
            request.setTitle(title);
            // Lets the media scanner index the finished file, so it appears in music and video
            // apps.
            request.allowScanningByMediaScanner();

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            // The folder is relative to the public external directory, so mp3 files go to
            // ".../YoutubeApp/Music/" and everything else to ".../YoutubeApp/Videos/".
            this.downloadFolder = currentStream.getExtension().equals("mp3") ? "YoutubeApp/Music/" : "YoutubeApp/Videos/";

            // This runs after downloadFolder is set, because deleteExistingFile looks up the old
            // file with that folder.
            if (overwrite)
                deleteExistingFile();

            // With storage mounted, the path is the public directory plus the folder. Without it,
            // the path falls back to the external storage root and the subfolder is dropped.
            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            // Uses the same name rule as deleteExistingFile, so an overwrite deletes exactly the
            // file about to be written.
            String fileName = downloadFileName();

            String path;

            if (isSDPresent)
                path = "" + Environment.getExternalStoragePublicDirectory(downloadFolder);
            else
                path = Environment.getExternalStorageDirectory().getAbsolutePath();

            // just in case that folder hasn't been created yet
            File dirMusic = new File(path);
            // The return value is ignored. mkdirs returns false when the folder already exists,
            // which is not an error here.
            dirMusic.mkdirs();

            Uri destUri = Uri.fromFile(new File(path + "/" + fileName));
            request.setDestinationUri(destUri);

            // The full path is stored on the item before enqueue, so the listener callbacks below
            // can read it.
            video.setFullPath(path + "/" + fileName);

            // this is what actually starts the download
            final long downloadId;
            try {
                // enqueue only queues the job. onDownloadFinished is called at once, and
                // completion is signalled later through onDownloadReady.
                downloadId = downloadManager.enqueue(request);
                video.setDownloadId(downloadId);
                listener.onDownloadFinished(video);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.error_download_manager), Toast.LENGTH_SHORT).show();
                AppServiceHelper.sendErrorReport("Download manager error", "download manager enqueue olan yer " + video.toString(), activity);
                // Returning here means no polling thread starts for a request that was never
                // queued.
                return;
            }

            // receiving updates about the download process through a background task
            new Thread() {
                @Override
                public void run() {
                    // Set before the first pass so the do-while keeps looping until a main-thread
                    // runnable clears the flag.
                    downloading = true;
                    do {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        final Cursor cursor = downloadManager.query(q);
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            long bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // The percentage uses integer division: 3,000,000 of 12,000,000 bytes
                            // gives 25. A total of zero yields 0 instead of dividing by zero.
                            final long progressOfDownload = bytesTotal == 0 ? 0 : (bytesDownloaded * 100) / bytesTotal;
                            final int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                            // Values are copied into locals before posting, because the cursor is
                            // closed before the runnable runs on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A running job updates the donut on every pass. The listener
                                    // is notified only when the whole percentage differs from the
                                    // one stored on the item.
                                    if (status == DownloadManager.STATUS_RUNNING) {
                                        downloading = true;
                                        progress.setProgress((int) progressOfDownload);
                                        if (progressOfDownload != video.getDownloadProgress()) {
                                            video.setDownloadProgress((int) progressOfDownload);
                                            listener.onProgressChanged();
                                        }
                                    } else if (status == DownloadManager.STATUS_FAILED && downloading) {
                                        downloading = false;
                                        progress.setVisibility(View.GONE);
                                        String msg = "";
                                        // Each DownloadManager error reason maps to its own
                                        // string. Any other reason, including HTTP status codes,
                                        // shows error_unknown.
                                        switch (reason) {
                                            case DownloadManager.ERROR_CANNOT_RESUME:
                                                msg = resources.getString(R.string.error_cannot_resume);
                                                break;
                                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                                msg = resources.getString(R.string.error_cannot_find_sd_card);
                                                break;
                                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                                msg = resources.getString(R.string.already_downloaded);
                                                break;
                                            case DownloadManager.ERROR_FILE_ERROR:
                                                msg = resources.getString(R.string.error_file);
                                                break;
                                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                                msg = resources.getString(R.string.error_http);
                                                break;
                                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                                msg = resources.getString(R.string.error_insufficient_space);
                                                break;
                                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                                msg = resources.getString(R.string.error_too_many_redirects);
                                                break;
                                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                                msg = resources.getString(R.string.error_unhandled_http);
                                                break;
                                            default:
                                                msg = resources.getString(R.string.error_unknown);
                                        }
                                        listener.showError(msg);
                                        AppServiceHelper.sendErrorReport(msg, video.toString(), activity);
                                    } else if (status == DownloadManager.STATUS_SUCCESSFUL && downloading) {
                                        downloading = false;
                                        progress.setVisibility(View.GONE);
                                        listener.onDownloadReady(video, currentStream);
                                    }
                                }
                            });
                        } else {
                            // No row for the ID means the job is gone from DownloadManager. This
                            // path shows an error with empty text and ends polling.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloading) {
                                        downloading = false;
                                        progress.setVisibility(View.GONE);
                                        listener.showError("");
                                    }
                                }
                            });
                        }
                        // The cursor is closed on every pass before the flag is tested again.
                        cursor.close();
                    } while (downloading);
                }
            }.start();
        }
    }

    /**
     * Deletes only when a file with the computed name exists in downloadFolder. A missing file is
     * not an error.
     */
    private void deleteExistingFile() {
        String fileName = downloadFileName();
        if (StorageUtils.fileExists(fileName, this.downloadFolder)) {
            StorageUtils.deleteFile(fileName, this.downloadFolder);
        }
    }

    private String downloadFileName() {
        // String.valueOf turns a null title into "null", and both kinds of slash become
        // underscores: the title "a/b" with extension mp3 gives "a_b.mp3".
        String title = String.valueOf(video.getTitle()).replace('/', '_').replace('\\', '_');
        return title + "." + currentStream.getExtension();
    }

    private boolean hasStoragePermission() {
        // checkCallingOrSelfPermission also passes when the app itself holds the permission, which
        // is the case when it is called from the app's own code.
        return activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isDownloadManagerEnabled() {
        // The enabled setting is read for the system downloads provider package, which
        // DownloadManager relies on.
        final int state = activity.getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        // The default and enabled states both count as enabled. Only the three disabled states
        // fail the check.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    private void openDownloadManagerSettings() {
        try {
            // Opens the downloads provider's own details screen, where it can be re-enabled.
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // If no activity handles the details screen, the general list of applications opens
            // instead. This second start is not guarded.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            activity.startActivity(intent);
        }
    }

}
