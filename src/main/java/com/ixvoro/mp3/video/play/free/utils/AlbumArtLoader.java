/*
 * Reads the picture embedded in a media file's metadata and decodes it into a Bitmap, or returns
 * null when there is none. The finally block releases the retriever whichever way the method
 * exits.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

public class AlbumArtLoader {
    public Bitmap extractAlbumArt(final String url) {
        final MediaMetadataRetriever mp3info = new MediaMetadataRetriever();
        try {
            try {
                mp3info.setDataSource(url);
            }
            catch (IllegalArgumentException e) {
                Log.e("AlbumUtils", "parseAlbum: ", e);
            }
            // A null array means the source has no embedded picture, so null is returned instead
            // of decoding.
            final byte[] data = mp3info.getEmbeddedPicture();
            if (data != null) {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return null;
        } finally {
            try {
                // release() is declared to throw IOException, so the failure is only logged.
                mp3info.release();
            } catch (IOException e) {
                Log.e("AlbumUtils", "release: ", e);
            }
        }
    }
}
