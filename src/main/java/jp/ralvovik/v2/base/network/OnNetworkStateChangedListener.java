/*
 * Callbacks for a network connection switching to mobile, Wi-Fi or offline.
 */
package jp.ralvovik.v2.base.network;

public interface OnNetworkStateChangedListener {
    public void onChangedToMobile();
    public void onChangedToWifi();
    public void onChangedToOffline();
}
