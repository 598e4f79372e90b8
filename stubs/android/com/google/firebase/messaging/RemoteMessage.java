// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a received
// message; its data are the String extras of the message bundle without the system keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;
    private Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /** String extras except keys starting with "google." or "gcm." and "from", "message_type", "collapse_key". */
    public Map<String, String> getData() {
        if (mData == null) {
            Map<String, String> data = new ArrayMap<>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
            mData = data;
        }
        return mData;
    }
}
