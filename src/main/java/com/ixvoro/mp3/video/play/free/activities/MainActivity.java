/*
 * Runs the main screen as a two-page ViewPager tied to tabs, with the search fragment at index 0
 * and the downloads fragment at index 1. A query submitted in the action bar goes to the search
 * fragment. A tap on a result row and a tap on its download button both arrive through
 * ResultActionListener and meet in startDownloader. That method builds a VideoDownloader whose
 * listener updates the row, switches to the Downloads tab when the file is ready and records the
 * finished file in DownloadedChecker. Tapping a downloaded mp3 plays it in this activity's
 * MediaPlayer, driven by MusicController through the MediaPlayerControl methods at the end; any
 * other file opens PlayVideoActivity.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.adapters.ItemViewHolder;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.ixvoro.mp3.video.play.free.data.UnlinkedFilesTask;
import com.ixvoro.mp3.video.play.free.download.VideoDownloader;
import com.ixvoro.mp3.video.play.free.fragments.DownloadsFragment;
import com.ixvoro.mp3.video.play.free.fragments.SearchFragment;
import com.ixvoro.mp3.video.play.free.listeners.ResultActionListener;
import com.ixvoro.mp3.video.play.free.media.MusicController;
import com.ixvoro.mp3.video.play.free.models.Config;
import com.ixvoro.mp3.video.play.free.models.DownloadedFile;
import com.ixvoro.mp3.video.play.free.models.SearchedItem;
import com.ixvoro.mp3.video.play.free.models.YoutubeStream;
import com.ixvoro.mp3.video.play.free.utils.AppServiceHelper;
import com.ixvoro.mp3.video.play.free.utils.DonutProgress;
import com.ixvoro.mp3.video.play.free.utils.StorageUtils;
import com.ixvoro.mp3.video.play.free.utils.UpdateChecker;

import java.io.File;
import java.io.IOException;

/**
 * Main screen: a Search tab and a Downloads tab, the search field in the action bar and the bottom
 * sheet where a chosen result is converted, downloaded or played.
 */
public class MainActivity extends BaseActivity implements ResultActionListener, MediaController.MediaPlayerControl {

    /**
     * Hidden in onCreate and expanded by startDownloader each time a result is chosen.
     */
    public BottomSheetBehavior bottomSheetBehavior;
    private ViewPager viewPager;
    private SearchFragment searchFragment;
    private DownloadsFragment downloadsFragment;
    private UpdateChecker updateChecker;
    /**
     * Neither ad gets a unit ID or a load request until the config callback in onCreate runs.
     * interstitialAd is shown by countInterstitialView, while clickInterstitialAd is handed to
     * every new VideoDownloader through onAdReady.
     */
    private InterstitialAd interstitialAd, clickInterstitialAd;
    /**
     * Stays null until the first mp3 is tapped, and playMusic replaces it on each later tap. The
     * MediaPlayerControl methods dereference it without a check; they rely on musicController
     * being created only inside playMusic, after this field has been assigned.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created once on the first playback and reused for every later track.
     */
    private MusicController musicController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // The sheet stays hidden until startDownloader expands it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Both fragments are kept in fields so the download listener and the search box can call
        // them directly, and the pager adapter returns these same instances.
        searchFragment = SearchFragment.newInstance();
        downloadsFragment = DownloadsFragment.newInstance();
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount is 2, so only 0 and 1 are asked for. Code elsewhere depends on these
                // indices: 0 in onQueryTextSubmit and 1 in onDownloadReady.
                return position == 0 ? searchFragment : downloadsFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // setupWithViewPager reads these titles to label the two tabs.
                return getString(position == 0 ? R.string.tab_search : R.string.tab_downloads);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        interstitialAd = new InterstitialAd(this);
        clickInterstitialAd = new InterstitialAd(this);
        // The fetch is asynchronous. The callback reads the config back from saved preferences
        // through Config.fromSP, so neither ad is set up before the fetch completes.
        AppServiceHelper.fetchConfig(this, new AppServiceHelper.ConfigCallback() {
            @Override
            public void onComplete() {
                Config config = Config.fromSP(MainActivity.this);
                prepareAd(interstitialAd, config.getInterstitialAd());
                prepareAd(clickInterstitialAd, config.getInterstitialAdClick());
            }
        });
        new UnlinkedFilesTask(this).execute();
        // start and stop are paired in onResume and onPause, so the checker runs only while the
        // screen is in the foreground.
        updateChecker = new UpdateChecker(this);
    }

    /**
     * When the setting is inactive, the ad gets no unit ID and no load request, so its isLoaded
     * stays false and countInterstitialView never shows it.
     */
    private void prepareAd(InterstitialAd ad, Config.Ad settings) {
        if (settings.isActive()) {
            ad.setAdUnitId(settings.getUnitId());
            ad.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Counts one view for the interstitial and shows it when the config says so and it is loaded.
     */
    private void countInterstitialView() {
        // Because && short-circuits, shouldShowInterstitialAd is consulted only when the config
        // has the ad switched on. isLoaded is tested last.
        if (Config.fromSP(this).getInterstitialAd().isActive()
                && AppServiceHelper.shouldShowInterstitialAd(this) && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateChecker.start();
    }

    @Override
    protected void onPause() {
        // Stops the checker before the superclass call, mirroring the start in onResume that comes
        // after it.
        updateChecker.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The player exists only if something has been played. Releasing it frees its native
        // resources.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Assumes menu_main has an action_search item whose action view is a SearchView.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Switches to the Search page first, so the results are visible whichever tab was
                // open. Returning true marks the submit as handled.
                viewPager.setCurrentItem(0);
                searchFragment.search(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; a search
                // starts only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact) {
            startActivity(new Intent(this, ContactActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads depend only on the premium check in AppServiceHelper.
     */
    public boolean isDownloadAllowed() {
        return AppServiceHelper.isPremiumUser(this);
    }

    public boolean hasFavorites() {
        DownloadedChecker checker = new DownloadedChecker(this);
        // Each getFilesByType call opens and closes its own database connection. The mp4 query is
        // skipped when mp3 rows exist, and the result is true if either type has at least one
        // record.
        return !checker.getFilesByType("mp3").isEmpty() || !checker.getFilesByType("mp4").isEmpty();
    }

    @Override
    public void onItemClick(SearchedItem searchedItem) {
        // A row tap passes no ring, no adapter and no row bar, so the listener's null checks skip
        // every per-row widget update. The index comes from the item's stored position.
        countInterstitialView();
        startDownloader(searchedItem, null, searchedItem.getPosition(), null, null);
    }

    @Override
    public void onDownloadStarted(SearchedItem item, DonutProgress donutProgress, int position, ItemViewHolder itemViewHolder, ProgressBar progressBar) {
        startDownloader(item, donutProgress, position, itemViewHolder, progressBar);
    }

    private void startDownloader(SearchedItem item, DonutProgress donutProgress, final int position,
                                 final ItemViewHolder adapter, final ProgressBar rowProgress) {
        // Each call makes a new downloader and a new listener. The listener captures this call's
        // position, adapter and row bar, so its callbacks always update the row that started it.
        VideoDownloader downloader = new VideoDownloader(this, item,
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE), donutProgress,
                new VideoDownloader.DownloadListener() {
                    @Override
                    public void setPending(boolean pending) {
                        // rowProgress is null when the download came from onItemClick.
                        if (rowProgress != null) {
                            rowProgress.setVisibility(pending ? View.VISIBLE : View.GONE);
                        }
                        // Runs on both paths, so the item's pending state is updated even without
                        // a row bar.
                        searchFragment.onItemStateChanged(position, pending);
                    }

                    @Override
                    public void showError(String text) {
                        // An empty message is dropped so no blank toast appears; a null text would
                        // throw here.
                        if (!text.isEmpty()) {
                            Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void setLoading(boolean loading) {
                        // Uses the single search_progress_bar in the activity layout, not a
                        // per-row widget. INVISIBLE keeps its space in the layout.
                        findViewById(R.id.search_progress_bar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onDownloadReady(SearchedItem video, YoutubeStream stream) {
                        Toast.makeText(MainActivity.this, getString(R.string.download_complete) + ": " + video.getTitle(), Toast.LENGTH_SHORT).show();
                        // Shows the downloads list for the stream's extension, then moves to page
                        // 1, the Downloads tab.
                        downloadsFragment.setMediaType(stream.getExtension());
                        viewPager.setCurrentItem(1);
                    }

                    @Override
                    public void onDownloadFinished(SearchedItem video) {
                        // The record uses the item's full path. addFile replaces any row with the
                        // same path, so downloading the same file again does not duplicate it.
                        DownloadedFile file = new DownloadedFile(new File(video.getFullPath()));
                        file.setYoutubeID(video.getVideoID());
                        new DownloadedChecker(MainActivity.this).addFile(file);
                    }

                    @Override
                    public void onProgressChanged() {
                        // adapter is null on the row-tap path. Otherwise the row is rebound so its
                        // ring shows the item's current progress.
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onConversionStart() {
                        // Reuses setPending, so the row bar and the fragment's item state are both
                        // cleared together.
                        setPending(false);
                    }
                });
        // The sheet is expanded before the click ad is handed over, even if that ad never loaded.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        downloader.onAdReady(clickInterstitialAd);
    }

    @Override
    public boolean onItemLongClick(final DownloadedFile downloadedFile, LinearLayout container) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_file) + " " + downloadedFile.getTitleWithExtension())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder follows the extension: "mp3" goes to YoutubeApp/Music/, and
                        // any other extension to YoutubeApp/Videos/. The database row is then
                        // removed and the list reloaded for the same type.
                        String type = downloadedFile.getExtension();
                        StorageUtils.deleteFile(downloadedFile.getTitleWithExtension(),
                                type.equals("mp3") ? "YoutubeApp/Music/" : "YoutubeApp/Videos/");
                        new DownloadedChecker(MainActivity.this).removeFile(downloadedFile);
                        downloadsFragment.setMediaType(type);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public void onDownloadClick(DownloadedFile downloadedFile, int position) {
        // Only "mp3" plays in the app. Every other extension, including mp4 or an empty one, is
        // sent to PlayVideoActivity as a file URI string under "extraLink".
        if (downloadedFile.getExtension().equals("mp3")) {
            playMusic(downloadedFile.getPath());
        } else {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("extraLink", Uri.fromFile(new File(downloadedFile.getPath())).toString());
            startActivity(intent);
        }
    }

    /**
     * Releases the previous player first, so only one track plays at a time.
     */
    private void playMusic(String path) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare is synchronous, so it blocks until the file is ready. On IOException the
            // method shows a toast and returns before start.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_file, Toast.LENGTH_SHORT).show();
            return;
        }
        mediaPlayer.start();
        if (musicController == null) {
            musicController = new MusicController(this);
            musicController.setMediaPlayer(this);
            musicController.setAnchorView(viewPager);
        }
        // A timeout of 0 keeps the controller on screen until it is hidden.
        musicController.show(0);
    }

    @Override
    public void onRefresh() {
        // A refresh counts as an interstitial view, the same as a row tap.
        countInterstitialView();
    }

    @Override
    public void start() {
        // This and the following control methods forward straight to mediaPlayer.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always reports 0, so the controller shows no buffering progress.
        return 0;
    }

    @Override
    public boolean canPause() {
        // These three methods return true, so the controller enables pause and seeking in both
        // directions.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }
}
