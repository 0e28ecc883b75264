/*
 * Talks to the remote service and keeps app state in the default SharedPreferences. fetchConfig
 * downloads the config behind a blocking progress dialog, saves it, clears "is_first_run" and then
 * calls the ConfigCallback; on failure it offers a retry on the first run and otherwise proceeds.
 * fetchConfigSilently refreshes the same config without any UI. The saved config supplies the view
 * counts for two interstitial counters; each counter is advanced on every call and reports true
 * when it reaches its count. sendErrorReport posts diagnostics tagged with the stored token.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ixvoro.mp3.video.play.free.R;
import com.ixvoro.mp3.video.play.free.models.Config;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class AppServiceHelper {

    /**
     * Invoked by fetchConfig when the app may proceed: after a config is parsed and saved, or
     * after a network failure on a run that is not the first.
     */
    public static abstract class ConfigCallback {
        public abstract void onComplete();
    }

    /**
     * Sends a fire-and-forget POST with the message, the server response, the stored token, the
     * app name and the installed version name. Both response handlers ignore the outcome.
     */
    public static void sendErrorReport(String message, String response, Context context) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("token", getToken(context));
        params.put("message", message);
        params.put("response", response);
        params.put("app", "tubemp3");

        try {
            // If the package lookup fails, the report is still sent without a version field.
            params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        client.post("http://service.example/app/error.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    public static String getToken(Context context) {
        // Falls back to an empty string when nothing is stored under "CurrentToken".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("CurrentToken", "");
    }

    public static void fetchConfig(final Context context, final ConfigCallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();

        // Create a ProgressDialog object
        final ProgressDialog progressDialog = new ProgressDialog(context);
        client.get("http://service.example/app/config.php?app=videomp3", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.setMessage(context.getString(R.string.please_wait));
                // A non-cancelable dialog keeps the user from continuing while the config is
                // loading.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                Config config = Config.fromJSON(new String(bytes));

                // A null result from Config.fromJSON is treated as a parse failure, which leads to
                // the retry dialog below.
                if (config != null) {
                    config.save(context);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // Clearing the flag only after a successful fetch means a later network
                    // failure lets the app continue instead of blocking on a retry.
                    sp.edit().putBoolean("is_first_run", false).commit();

                    callback.onComplete();
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.error_connecting_to_server))
                            .setMessage(context.getString(R.string.parsing_error))
                            .setPositiveButton(context.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Fetch config again
                                    AppServiceHelper.fetchConfig(context, callback);
                                }
                            });
                    builder.show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                try {
                    // Any exception from dismissing is swallowed so that the failure handling
                    // below still runs.
                    if(progressDialog!=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch(Exception e) {}

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // The default true covers the case where no fetch has yet succeeded. Until one
                // does, the only way forward is to retry; after that, failures are skipped.
                if (sp.getBoolean("is_first_run", true)) {
                    builder.setTitle(context.getString(R.string.error_networking_title))
                            .setMessage(context.getString(R.string.error_networking))
                            .setPositiveButton(context.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Fetch config again
                                    AppServiceHelper.fetchConfig(context, callback);
                                }

                            });
                    builder.show();
                } else {
                    // Skip this if this is not the first run
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Unlike fetchConfig, this shows no UI, leaves "is_first_run" untouched and calls no callback.
     * On a failed request or a failed parse, the previously saved config stays in place.
     */
    public static void fetchConfigSilently(final Context context) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get("http://service.example/app/config.php?app=videomp3", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                Config config = Config.fromJSON(new String(bytes));

                if (config != null) {
                    config.save(context);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Nothing to do, error is ignored silently
            }
        });
    }

    public static int getUserType(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no user type is stored.
        return sp.getInt("userType", -1);
    }

    public static boolean isPremiumUser(Context context) {
        // Premium means user type 2, so the default of -1 is never premium.
        return getUserType(context) == 2;
    }

    public static void setAdCounter(int counter, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the next getAdCounter call reads the new value.
        sp.edit().putInt("ADS_COUNTER", counter).commit();
    }

    public static int getAdCounter(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 1 makes the first call count as view 1.
        return sp.getInt("ADS_COUNTER", 1);
    }

    public static void setAdClickCounter(int counter, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt("ADS_COUNTER2", counter).commit();
    }

    public static int getAdClickCounter(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("ADS_COUNTER2", 1);
    }

    /**
     * @return true if the interstitial ad should be shown now
     */
    public static boolean shouldShowInterstitialAd(Context context) {
        // The counter cycles from 1 to viewCount. With viewCount 3, stored values 1 and 2 return
        // false and advance the counter to 2 and 3; value 3 returns true and resets it to 1, so
        // every third call shows the ad. A viewCount of 1 or less makes every call return true.
        boolean shouldShow = false;
        Config config = Config.fromSP(context);
        int currentValue = AppServiceHelper.getAdCounter(context);

        if (currentValue >= config.getInterstitialAd().getViewCount()) {
            AppServiceHelper.setAdCounter(1, context);
            shouldShow = true;
        } else if (currentValue < config.getInterstitialAd().getViewCount()) {
            shouldShow = false;
            AppServiceHelper.setAdCounter(currentValue + 1, context);
        }

        return shouldShow;
    }

    /**
     * Uses the same cycle as shouldShowInterstitialAd, but with the "ADS_COUNTER2" counter and the
     * click ad's view count, so the two cycles advance independently.
     */
    public static boolean shouldShowInterstitialAdClick(Context context) {
        boolean shouldShow = false;
        Config config = Config.fromSP(context);
        int currentValue = AppServiceHelper.getAdClickCounter(context);

        if (currentValue >= config.getInterstitialAdClick().getViewCount()) {
            AppServiceHelper.setAdClickCounter(1, context);
            shouldShow = true;
        } else if (currentValue < config.getInterstitialAdClick().getViewCount()) {
            shouldShow = false;
            AppServiceHelper.setAdClickCounter(currentValue + 1, context);
        }

        return shouldShow;
    }

}
