/*
 * Answers connectivity questions from the application's ConnectivityManager. Every query re-reads
 * the active network, so each answer reflects the moment of the call. A network that exists but is
 * not connected is treated the same as none.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. All three answers are false with no network.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = RickWarrenTeachingsApp.get();
        // With no context from RickWarrenTeachingsApp.get(), all three queries report false.
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected()) ? info : null;
    }

    static boolean isConnected() {
        return activeNetwork() != null;
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isOnMobile() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
