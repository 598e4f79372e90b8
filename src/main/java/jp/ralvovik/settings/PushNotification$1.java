package jp.ralvovik.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PushNotification$1 extends BroadcastReceiver {
    final PushNotification pushNotification;

    public PushNotification$1(PushNotification notification) {
        super();
        this.pushNotification = notification;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored. ReceivedMessage is matched but does nothing. A null action
        // would throw in the switch.
        switch(intent.getAction()) {
            case "RefreshedToken": {
                this.pushNotification.onRefreshedToken();
                return;
            }
            case "ReceivedMessage": {
                return;
            }
        }
    }
}
