/*
 * Answers whether the device has internet reach, using a context that init stores once. Until init
 * runs, every check reports offline.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkUtils {

    /**
     * The application context, handed over once by AudioCacheService.onCreate. AudioCacheMap also
     * takes its cache directory from it.
     */
    static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so an activity or service
        // passed in is not held beyond its own lifetime.
        appContext = context.getApplicationContext();
    }

    /**
     * true when the platform reports an active network that can reach the internet. false before
     * init or without a connectivity service.
     */
    public static boolean isOnline() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // From API 23, the active network's capabilities are checked for NET_CAPABILITY_INTERNET;
        // a null network or null capabilities counts as offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = (network != null)
                    ? connectivityManager.getNetworkCapabilities(network) : null;
            return (capabilities != null)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Older platforms use the connected flag of the active NetworkInfo instead.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
