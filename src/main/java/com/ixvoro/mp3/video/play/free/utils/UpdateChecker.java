/*
 * Polls the update endpoint and, when the server reports a version name different from the
 * installed one that is not marked as a test, shows a non-cancelable dialog that opens the
 * update's site. start schedules the first check 100 ms later, and each run reposts itself an hour
 * ahead on the same Handler. stop removes the pending runs and dismisses any open dialog. The
 * Handler binds to the Looper of the constructing thread, so the checker must be created on a
 * thread that has one, such as the main thread.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.models.Update;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class UpdateChecker {

    private Context context;
    private Handler handler = new Handler();

    /**
     * Reposting after each check keeps the hourly cycle running until stop removes it. The hour is
     * counted from when the request is sent, not from when it answers.
     */
    private Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            checkForUpdate();

            handler.postDelayed(this, 3600000L);
        }
    };

    /**
     * Kept so that a newer update replaces the previous dialog and stop can dismiss it.
     */
    private SweetAlertDialog updateDialog;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Each call posts another self-repeating chain, so call start once per stop.
     */
    public void start() {
        // A periodic check system that checks for in-app update every hour
        handler.postDelayed(periodicCheck, 100);
    }

    public void stop() {
        handler.removeCallbacks(periodicCheck);
        // Passing null also clears every other callback and message posted to this Handler.
        handler.removeCallbacksAndMessages(null);

        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * The result arrives asynchronously in the handlers below, so the return value carries no
     * information.
     */
    private boolean checkForUpdate() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(ApiUrls.getUpdateUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (null != bytes) {
                    Update update = Update.parseJSON(new String(bytes));
                    // isUpdateAvailable returns false for a null parse result, so a malformed body
                    // shows nothing.
                    if (isUpdateAvailable(update)) {
                        showUpdateDialog(update);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (null != bytes) {
                    String error = new String(bytes);
                    // The status code and body are shown only when the failure carries a body.
                    Toast.makeText(context, "Fail " + i + " " + error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return false;
    }

    private void showUpdateDialog(final Update update) {
        // Dismissing the old dialog first keeps repeated hourly checks from stacking dialogs.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        updateDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(R.string.update_available))
                .setContentText(context.getString(R.string.update_description) + " " + update.getText())
                .setConfirmText(context.getString(R.string.download_update))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(update.getSite()));
                            // If no activity can handle the site URI, the catch below dismisses
                            // the dialog and shows a toast.
                            context.startActivity(intent);
                            sDialog.dismissWithAnimation();

                        } catch (ActivityNotFoundException e1) {
                            sDialog.dismissWithAnimation();
                            // Google Play Market is not installed
                            Toast.makeText(context, "Google Play Market is not installed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // With this setting, the back key and taps outside the dialog do not close it.
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    private boolean isUpdateAvailable(final Update update) {
        if (update != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Any version name that differs from the installed one counts, including an older
                // one: server "1.2" against installed "1.3" still shows the dialog. Updates marked
                // as test never do.
                return !update.getVersion().equals(packageInfo.versionName) && !update.isTest();

            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the method falls through to return false.
                e.printStackTrace();
            }
        }
        return false;
    }

}
