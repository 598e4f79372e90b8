/*
 * When Firebase refreshes the registration token, reads the current token and broadcasts it as the
 * "token" extra with the REFRESHED_TOKEN action.
 */
package jp.ralvovik.v2.fcm_service;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "InstanceIdService";

    /**
     * 更新されたレジストレーショントークンをブロードキャストする
     */
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Intent intent = new Intent();
        intent.putExtra("token", refreshedToken);
        intent.setAction(Action.REFRESHED_TOKEN);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getBaseContext().getPackageName());
        getBaseContext().sendBroadcast(intent);
    }

}
