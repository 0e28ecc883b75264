package com.ixvoro.mp3.video.play.free.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class FormatUtils {

    public static String formatDuration (final long duration) {
        final int hrs = (int) (duration / 3600000L);
        final int mns = (int) ((duration % 3600000L) / 60000L);
        final int scs = (int) ((duration % 3600000L % 60000L / 1000L));
        String fScs;
        if (hrs > 0)
            fScs = (hrs + ":");
        else
            fScs = "";
        fScs += mns + ":";
        if (scs < 10) {
            fScs += "0" + scs;
        } else {
            fScs += scs;
        }
        return fScs;
    }

    public static int percentage (final long numQuantity, final long denQuantity) {
        Double p = 0.0D;
        final int num = (int) (numQuantity / 1000L);
        final int den = (int) (denQuantity / 1000L);
        p = (Double.valueOf(num) / Double.valueOf(den)) * 100.0D;
        return p.intValue();
    }

    public static int percentOf(final int percentage, final int length) {
        return ((int)((length/1000) * (percentage / 100.0))) * 1000;
    }

    public static float dpToPx(final Resources resources, final float dp) {
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final float px = (dp * dm.density) + 0.5f;
        return px;
    }

    public static float spToPx(final Resources resources, final float sp) {
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final float px = (sp * dm.scaledDensity);
        return px;
    }


}
