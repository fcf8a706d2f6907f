package com.norrimex.Quranurduapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is up. AudioCacheService hands it the application context as it is
 * created.
 */
final class ConnectivityChecker {
    private static Context appContext;

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to an activity.
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        // init must have run first, or appContext is null and this throws.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
