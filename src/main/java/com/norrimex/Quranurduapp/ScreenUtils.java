package com.norrimex.Quranurduapp;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge screens both count, because the size values rise with screen size.
        return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * The width that the span count from the resources is meant to fill.
     */
    static int getMeasuringSpacerWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.measuring_spacer_width);
    }
}
