// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): hands out a
// registration token made on this device; nothing is sent anywhere.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    /**
     * This is random for each process and never null, unlike Firebase's server-issued token.
     */
    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
