/*
 * Asks the system ConnectivityManager, reached through the application instance, for the active
 * network and reports whether it is connected.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    public static boolean isAvailable() {
        // Relies on MivorioApplication.onCreate having set the instance, or getInstance returns
        // null here.
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
