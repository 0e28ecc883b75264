package com.ixvoro.mp3.video.play.free.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.ixvoro.mp3.video.play.free.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking GET made by the constructor, so it must be built off the main thread.
 */
public class ApiClient {

    private int code;
    private String response;

    public ApiClient(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                response = out.toString("UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * True only for a 200 reply with a non-empty body.
     */
    public boolean isSuccessful() {
        return code == HttpURLConnection.HTTP_OK && response != null && !response.isEmpty();
    }

    public String getResponse() {
        return response;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns whether a network is connected. When none is and silent is false, a toast
     * (R.string.error_networking) tells the user; with silent true nothing is shown.
     */
    public static boolean checkNetwork(Context context, boolean silent) {
        boolean available = isNetworkAvailable(context);
        if (!available && !silent) {
            Toast.makeText(context, R.string.error_networking, Toast.LENGTH_SHORT).show();
        }
        return available;
    }
}
