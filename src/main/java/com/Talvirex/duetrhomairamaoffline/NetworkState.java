/*
 * Static helpers that ask the system for the active network on every call, holding no state beyond
 * the context from init.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from the ConnectivityManager of the context given to init
 * (AudioCacheService gives its own when it is created).
 */
public class NetworkState {

    private static Context context;

    static void init(Context context) {
        // The application context is kept, so the static field holds on to no service or activity.
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before init, both checks return false.
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when the device is connected by Wi-Fi, when cached copies are kept and used. */
    public static boolean canUseCache() {
        NetworkInfo info = activeNetwork();
        // Mobile data gives false here, although isOnline gives true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the device has a connected network, so downloads may run. */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
