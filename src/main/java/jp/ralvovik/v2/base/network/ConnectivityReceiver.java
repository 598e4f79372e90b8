/*
 * Turns each connectivity broadcast into one of three listener calls, judged from the current
 * active network rather than the intent's extras.
 */
package jp.ralvovik.v2.base.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes and reports the active network to the listener
 * as Wi-Fi, mobile (any other connected type) or offline.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final OnNetworkStateChangedListener listener;

    public ConnectivityReceiver(OnNetworkStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener nothing is queried.
        if (listener == null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no network and reports offline.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            listener.onChangedToOffline();
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            listener.onChangedToWifi();
        } else {
            listener.onChangedToMobile();
        }
    }
}
