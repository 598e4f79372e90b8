/*
 * Polls the active network on a repeating timer and tracks transitions among offline, Wi-Fi and
 * mobile. start seeds status and schedules the timer. Each tick moves to the UI thread, where
 * checkStatus compares the fresh status with the stored one, logs any change and, when
 * notifyEnabled is set, runs onConnected for an online result. stop cancels the timer.
 */
package jp.ralvovik.settings;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.ralvovik.util.Logger;
import jp.ralvovik.util.RepeatingTimer;

public final class NetWatcher {
    public RepeatingTimer timer = null;
    public Runnable onConnected = null;
    /**
     * Last status seen; null until start seeds it.
     */
    private NetStatus status = null;
    public boolean notifyEnabled = false;

    public enum NetStatus {
        OFFLINE,
        ONLINE_WiFi,
        ONLINE_MOBILE,
    }

    public NetWatcher() {
    }

    private static boolean isConnected(Context context) {
        // A null active network counts as not connected.
        NetworkInfo info = (NetworkInfo)((ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
        if (info != null) return info.isConnected();
        return false;
    }

    private static boolean isWifi(Context context) {
        NetworkInfo info = (NetworkInfo)((ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
        if ( (info != null) && info.isConnected()) {
            return (info.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    private static NetStatus currentStatus(Context context) {
        if (isConnected(context)) {
            if ( isWifi(context) ) return NetStatus.ONLINE_WiFi;
            // Any connected type other than Wi-Fi, Ethernet included, is reported as
            // ONLINE_MOBILE.
            return NetStatus.ONLINE_MOBILE;
        }
        return NetStatus.OFFLINE;
    }

    private void postStatusCheck(Activity act, RepeatingTimer sender) {
        act.runOnUiThread( () -> {
            checkStatus(act);
        });
    }

    private void checkStatus(Activity act) {
        // A check already queued on the UI thread when stop ran returns here without effect.
        if (timer == null) return;

        NetStatus new_status = currentStatus(act);
        if (new_status == status) return;

        // Going offline never runs the callback, while a Wi-Fi to mobile switch does. status is
        // updated even when notifications are off, so enabling them later replays nothing.
        if (notifyEnabled) {
            switch (new_status) {
                case ONLINE_MOBILE: if (onConnected != null) onConnected.run(); break;
                case ONLINE_WiFi:  if (onConnected != null) onConnected.run(); break;
            }
        }
        Logger.info("NetWatcher", "NetStatus Changed = " + status + " -> " + new_status);
        status = new_status;
    }

    public final void start(Activity act) {
        Logger.info("NetWatcher", "start timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = RepeatingTimer.scheduleRepeating(500L, "NetWatcher", (sender) -> {
            postStatusCheck(act, sender);
        });
        // Seeding here means a connection already present at start does not trigger onConnected;
        // only later changes do.
        status = currentStatus(act);
        Logger.info("NetWatcher", "first status = " + status);
    }

    public final void stop() {
        Logger.info("NetWatcher", "stop timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
