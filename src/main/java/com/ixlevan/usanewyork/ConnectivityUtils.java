/*
 * Answers network-state questions from a ConnectivityManager kept in a static field, so callers
 * need no Context. init must run first; until then the field is null and every query throws
 * NullPointerException. Each query reads the current active network afresh, so answers are never
 * cached.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no Context at hand: AudioCacheService calls init when it is
 * created, before any of its clients asks.
 */
public final class ConnectivityUtils
{
    private static ConnectivityManager connectivityManager;

    private ConnectivityUtils()
    {
    }

    static void init(Context context)
    {
        // The application context is used so the static reference does not keep the passed
        // component alive.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active network is Wi-Fi and connected.
     */
    static boolean isWifiConnected()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A connected mobile network gives false here but true from isOnline.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active network is connected.
     */
    static boolean isOnline()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a network is available, connected or about to be.
     */
    static boolean isAvailable()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // isAvailable can be true while the network is still connecting, so it may be true when
        // isOnline is false.
        return info != null && info.isAvailable();
    }
}
