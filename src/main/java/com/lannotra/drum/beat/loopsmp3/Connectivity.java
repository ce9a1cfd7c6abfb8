/*
 * Static helper that asks the system's ConnectivityManager whether an active network is connected.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is up. AudioCacheService hands it the application context in onCreate.
 */
public class Connectivity {
    /**
     * Must be set before isNetworkAvailable runs, since that call uses it unchecked.
     */
    static Context context;

    public static boolean isNetworkAvailable() {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network at all gives null info and so false.
        return info != null && info.isConnected();
    }
}
