/*
 * First-run setup screen. An animated greeting gives way to a row of language selectors. Choosing
 * a language stores its code under "changeLanguage" and reveals a next button. On API 23 and
 * above, the next button first requests storage read and write permissions. completeSetup then
 * marks the first run as done and registers files found on storage in the background. It
 * immediately opens the main screen.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.data.DownloadedChecker;
import com.ixvoro.mp3.video.play.free.models.DownloadedFile;
import com.ixvoro.mp3.video.play.free.utils.StorageUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate but before setContentView, which is the point where
        // window features can still be changed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        getSupportActionBar().hide();

        TextView welcomeTV = findViewById(R.id.welcome_textview);
        welcomeTV.setText(getString(R.string.welcome, getString(R.string.app_name)));
        // The greeting fades in over 2500 ms. When it ends, it fades out and the language selector
        // is made visible.
        YoYo.with(Techniques.FadeInUp)
                .duration(2500L)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        YoYo.with(Techniques.FadeOut)
                                .playOn(findViewById(R.id.welcome_textview));
                        findViewById(R.id.language_selector_layout).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(findViewById(R.id.welcome_textview));

        // The selector's fade-in is delayed by 2500 ms so that it starts as the greeting animation
        // finishes.
        YoYo.with(Techniques.FadeInUp)
                .duration(2500L)
                .delay(2500L)
                .playOn(findViewById(R.id.language_selector_layout));

        // All seven selectors share the activity's onClick, which tells them apart by view id.
        findViewById(R.id.selector_uk).setOnClickListener(this);
        findViewById(R.id.selector_ru).setOnClickListener(this);
        findViewById(R.id.selector_esp).setOnClickListener(this);
        findViewById(R.id.selector_tr).setOnClickListener(this);
        findViewById(R.id.selector_it).setOnClickListener(this);
        findViewById(R.id.selector_fr).setOnClickListener(this);
        findViewById(R.id.selector_de).setOnClickListener(this);

        FloatingActionButton fabNext = findViewById(R.id.fab_next);
        fabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission requests only exist from API 23. Below that, storage
                // permissions are granted at install, so setup continues straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermissions();
                } else {
                    completeSetup();
                }
            }
        });

    }

    /**
     * Skips the request when both permissions are already granted. Otherwise Dexter asks for both
     * at once and completeSetup runs only if every permission ends up granted.
     */
    private void requestStoragePermissions() {
        int permissionCheckWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckReadStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheckWriteStorage == PackageManager.PERMISSION_GRANTED
                && permissionCheckReadStorage == PackageManager.PERMISSION_GRANTED) {
            completeSetup();

        } else {

            Dexter.withActivity(this).withPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {


                            // When a permission is permanently denied, the only option offered is
                            // the app's system settings page. Setup does not continue, so the user
                            // must tap next again after changing the permission.
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                new AlertDialog.Builder(WelcomeActivity.this)
                                        .setTitle(getString(R.string.read_write_permission))
                                        .setMessage(getString(R.string.go_to_permissions_settings))
                                        .setPositiveButton(getString(R.string.go),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                        intent.setData(uri);
                                                        startActivity(intent);
                                                    }
                                                }).show();

                            } else if (report.areAllPermissionsGranted()) {
                                completeSetup();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(
                                List<PermissionRequest> permissions,
                                PermissionToken token) {
                            // The rationale dialog's OK button does nothing. The request continues
                            // right away through the token rather than waiting for the user to
                            // close the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                            builder.setTitle(getString(R.string.read_write_permission));
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            builder.setMessage(getString(R.string.permission_explanation));
                            builder.show();
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * Marks setup as done and starts the restore in the background. It then moves to the main
     * screen without waiting for the task to finish.
     */
    private void completeSetup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AsyncTask<Void, Void, Boolean> privateTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Writing false here is what makes LauncherActivity skip this screen on later
                // launches.
                prefs.edit().putBoolean("FIRST_RUN", false).apply();
                return restoreDownloadedFiles();
            }

            protected void onPostExecute(Boolean trackCreated) {
                super.onPostExecute(trackCreated);
                // True only when at least one file was found on storage and registered.
                if (trackCreated) {
                    Toast.makeText(WelcomeActivity.this, getString(R.string.restoring_files), Toast.LENGTH_SHORT).show();
                }
            }

        };
        privateTask.execute();

        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // This screen is finished right away, so it leaves the back stack while the background
        // task may still be running.
        finish();
    }

    /**
     * Registers every downloaded file found on storage with DownloadedChecker. Each file gets a
     * generated ID based on its position, for example "Restored-0", "Restored-1" and so on for
     * three files. The method returns false when the list is empty, and nothing is added in that
     * case.
     */
    private boolean restoreDownloadedFiles() {

        boolean created = false;
        DownloadedChecker downloadedChecker = new DownloadedChecker(this);
        ArrayList<DownloadedFile> files = new StorageUtils()
                .getDownloadedFiles();

        if (!files.isEmpty()) {
            created = true;
            int i = 0;
            for (DownloadedFile file : files) {
                file.setYoutubeID("Restored-" + i);
                downloadedChecker.addFile(file);
                i++;
            }
        }
        return created;
    }

    @Override
    public void onClick(View v) {
        // Clearing every selector's background before highlighting the tapped one keeps exactly
        // one language highlighted.
        findViewById(R.id.selector_uk).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_ru).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_esp).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_tr).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_de).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_it).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_fr).setBackgroundColor(Color.TRANSPARENT);
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.selectorHighlight));
        // "en" is the fallback if the id matches none of the cases.
        String language = "en";
        switch (v.getId()) {
            case R.id.selector_uk:
                language = "en";
                break;
            case R.id.selector_ru:
                language = "ru";
                break;
            case R.id.selector_esp:
                language = "es";
                break;
            case R.id.selector_tr:
                language = "tr";
                break;
            case R.id.selector_it:
                language = "it";
                break;
            case R.id.selector_fr:
                language = "fr";
                break;
            case R.id.selector_de:
                language = "de";
                break;
        }

        // Only the preference is changed here. BaseActivity applies it when the next activity is
        // created, so this screen keeps its current language.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("changeLanguage", language).apply();
        // The next button is only revealed once a language has been picked. This means setup
        // cannot continue without a stored choice.
        findViewById(R.id.fab_next).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.BounceInRight)
                .duration(1000L)
                .playOn(findViewById(R.id.fab_next));


    }
}
