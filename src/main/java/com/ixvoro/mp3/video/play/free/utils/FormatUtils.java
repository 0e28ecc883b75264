/*
 * Converts millisecond values to clock text and percentages, and converts dp and sp values to
 * pixels using the display metrics of the given Resources.
 */
package com.ixvoro.mp3.video.play.free.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class FormatUtils {

    public static String formatDuration (final long duration) {
        // Formats the value as [h:]m:ss. For example, 3,725,000 ms gives hrs 1, mns 2 and scs 5,
        // which produces "1:2:05". Minutes are not zero-padded, and the hour part is dropped below
        // one hour.
        final int hrs = (int) (duration / 3600000L);
        final int mns = (int) ((duration % 3600000L) / 60000L);
        final int scs = (int) ((duration % 3600000L % 60000L / 1000L));
        String formatted;
        if (hrs > 0)
            formatted = (hrs + ":");
        else
            formatted = "";
        formatted += mns + ":";
        if (scs < 10) {
            formatted += "0" + scs;
        } else {
            formatted += scs;
        }
        return formatted;
    }

    public static int percentage (final long numQuantity, final long denQuantity) {
        // Both values are truncated to whole seconds first, e.g. 45,900 of 180,000 ms gives
        // 45/180, which is 25.
        final int num = (int) (numQuantity / 1000L);
        final int den = (int) (denQuantity / 1000L);
        return (int) ((double) num / den * 100.0D);
    }

    public static int percentOf(final int percentage, final int length) {
        // Works in whole seconds and returns milliseconds: 50 percent of 125,400 gives 125 × 0.5 =
        // 62.5, which becomes 62 and then 62,000.
        return ((int)((length/1000) * (percentage / 100.0))) * 1000;
    }

    public static float dpToPx(final Resources resources, final float dp) {
        final DisplayMetrics dm = resources.getDisplayMetrics();
        // The added 0.5 rounds to the nearest pixel when the caller truncates the result to an
        // int.
        return (dp * dm.density) + 0.5f;
    }

    public static float spToPx(final Resources resources, final float sp) {
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return sp * dm.scaledDensity;
    }


}
