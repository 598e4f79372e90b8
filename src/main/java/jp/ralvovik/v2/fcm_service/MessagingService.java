/*
 * Turns each incoming Firebase data message into a system notification and then rebroadcasts it
 * inside the app. onMessageReceived reads the user's push settings and maps the notification-type
 * field to a NotificationType. It drops indicator messages for countries the user has not
 * selected, then builds the notification with sound, vibration and a tap intent that opens
 * MainActivity on the type's screen. After posting it, the method broadcasts the body, the sound
 * name and the type with the RECEIVED_MESSAGE action. The static settings getter and setter share
 * the same preference keys, so both must change together.
 */
package jp.ralvovik.v2.fcm_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Maps the value of the notification-type field to a title and to the screen a tap opens. A
     * negative screenId means no screen is passed.
     */
    public enum NotificationType {
        INDICATOR_NOTICE("indicator_notice", "経済指標（予告）", 37),
        INDICATOR_RESULT("indicator_result", "経済指標（結果）", 37),
        RATE_ARRIVAL("rate_arrival", "到達通知", 47),
        RATE_FLUCTUATION("rate_fluctuation", "変動通知", 47),
        EXECUTION_NOTICE("execution", "約定通知", 8),
        LOSSCUT_NOTICE("losscut", "ロスカット通知", 8),
        AUTO_SETTLEMENT_NOTICE("autoSettlement", "金額指定全決済通知", 8),
        TIME_AUTO_SETTLEMENT_NOTICE("timeAutoSettlement", "時間指定全決済通知", 8),
        GUIDANCE_NOTICE("guidance", "ご案内", 19),
        IMPORTANT_INFORMATION_NOTICE("important_information", "重要なお知らせ", 19),
        PUSH_TEST("push_test", "Push通知テスト", -1);

        public final String value;
        public final String title;
        public final int screenId;

        NotificationType(String value, String title, int screenId) {
            this.value = value;
            this.title = title;
            this.screenId = screenId;
        }

        /**
         * Scans the constants in order and returns null for an unknown or null value. Callers
         * treat null as a message with no title and no screen.
         */
        public static NotificationType getByValue(String value) {
            for(NotificationType e: NotificationType.values()) {
                if(e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Holder for the user's notification preferences, filled and saved through the static methods
     * below.
     */
    public static class PushNotificationSettings {
        private boolean isSoundEnabled;
        public boolean isNotificationSoundEnabled() { return isSoundEnabled; }
        public void setNotificationSoundEnabled(boolean notificationSoundEnabled) {
            this.isSoundEnabled = notificationSoundEnabled;
        }

        private String sound;
        public String getNotificationSound() { return sound; }
        public void setNotificationSound(String notificationSound) {
            this.sound = notificationSound;
        }

        private boolean isVibrateEnabled;
        public boolean isNotificationVibrateEnabled() { return isVibrateEnabled; }
        public void setNotificationVibrateEnabled(boolean notificationVibrateEnabled) {
            this.isVibrateEnabled = notificationVibrateEnabled;
        }

        /**
         * Country codes the user wants indicator notices for; an empty set turns country filtering
         * off.
         */
        private Set<String> indicatorCountrySet;
        public Set<String> getIndicatorCountrySet() { return indicatorCountrySet; }
        public void setIndicatorCountrySet(Set<String> indicatorCountrySet) {
            this.indicatorCountrySet = indicatorCountrySet;
        }

        public PushNotificationSettings() {}
    }
    /**
     * Missing keys fall back to these defaults: sound and vibration on, the sound named contract,
     * and an empty country set, so nothing is filtered on a fresh install.
     */
    public static PushNotificationSettings getPushNotificationSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("PushNotificationSettings", 0);
        PushNotificationSettings settings = new PushNotificationSettings();
        settings.setNotificationSoundEnabled(pref.getBoolean("is_notification_sound_enabled", true));
        settings.setNotificationSound(pref.getString("notification_sound", "contract"));
        settings.setNotificationVibrateEnabled(pref.getBoolean("is_notification_vibrate_enabled", true));
        settings.setIndicatorCountrySet(pref.getStringSet("indicator_countries", new HashSet<String>()));
        return settings;
    }
    /**
     * apply() writes to disk in the background but updates the in-memory values at once, so an
     * immediate getPushNotificationSettings sees the new values.
     */
    public static void setPushNotificationSettings(Context context, PushNotificationSettings settings) {
        SharedPreferences pref = context.getSharedPreferences("PushNotificationSettings", 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("is_notification_sound_enabled", settings.isNotificationSoundEnabled());
        edit.putString("notification_sound", settings.getNotificationSound());
        edit.putBoolean("is_notification_vibrate_enabled", settings.isNotificationVibrateEnabled());
        edit.putStringSet("indicator_countries", settings.getIndicatorCountrySet());
        edit.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationManager notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // プッシュ通知設定取得
        PushNotificationSettings settings = getPushNotificationSettings(this);
        boolean isSoundEnabled = settings.isNotificationSoundEnabled();
        boolean isVibrateEnabled = settings.isNotificationVibrateEnabled();

        // 通知データ取得（未生成ならBundleから作成してメッセージに保持）
        Map<String, String> data = remoteMessage.getData();
        String body = data.get("body");
        String sound = settings.getNotificationSound();

        // 通知タイプによる処理
        NotificationType notificationType = NotificationType.getByValue(data.get("notification-type"));
        new StringBuilder("message received. data=").append(data.toString());
        // Result notices are dropped when a country filter is set and the message's country-code
        // is not in it. With an empty set, every result passes.
        if(notificationType == NotificationType.INDICATOR_RESULT) {
            String countryCode = data.get("country-code");
            if(!settings.getIndicatorCountrySet().isEmpty() && !settings.getIndicatorCountrySet().contains(countryCode)) {
                return;
            }
        }

        // 通知作成
        int notifyId = (int) System.currentTimeMillis();
        // The icon is looked up by name at runtime; getIdentifier returns 0 when no such drawable
        // exists.
        int resourceId = getResources().getIdentifier("ic_notification", "drawable", getPackageName());
        String channelId = getPackageName();
        // On Android O and later, the id of the first existing channel is used. With no channels,
        // the package name stays as the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = CollectionUtils.firstOrDefault(notificationManager.getNotificationChannels(), null);
            if(channel != null) {
                channelId = channel.getId();
            }
        }
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(resourceId)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setDefaults(6);

        // 通知押下時アクション
        int screenId = -1;
        Intent intent = new Intent(this, MainActivity.class);
        // Only types with a non-negative screenId add the extra; PUSH_TEST, with -1, and unknown
        // types send the plain intent.
        if(notificationType != null && notificationType.screenId >= 0) {
            screenId = notificationType.screenId;
            intent.putExtra("screenId", screenId);
        }
        // SINGLE_TOP reuses an activity already at the top of the stack instead of starting a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationCompat.setContentIntent(PendingIntent.getActivity(
                getApplicationContext(),
                notifyId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // 通知音
        int defaults = Notification.DEFAULT_LIGHTS;
        if(isSoundEnabled) {
            Uri uri = null;
            // getIdentifier returns 0 for a sound name with no raw resource, so that case falls
            // back to the default sound flag.
            if (sound != null && getResources().getIdentifier(sound, "raw", getPackageName()) > 0) {
                uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound);
            }
            if (uri != null) {
                notificationCompat.setSound(uri);
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
        } else {
            notificationCompat.setSound((Uri) null);
        }

        // 通知バイブ
        if(isVibrateEnabled) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        else {
            // A pattern with no vibration segment, set explicitly so the notification does not
            // vibrate.
            notificationCompat.setVibrate(new long[]{0});
        }
        notificationCompat.setDefaults(defaults);

        // 通知本文
        String title = notificationType == null ? null : notificationType.title;
        if(notificationType == NotificationType.INDICATOR_NOTICE) {
            // Captures the first run of three capital letters that follows some leading text and a
            // space and is followed by a space. For the row "21:30 USD CPI", group 1 is USD.
            Pattern pattern = Pattern.compile("^.+? ([A-Z]{3}) ");
            List<String> filteredRows = new ArrayList<>();
            for(String row : body.split("\n")) {
                Matcher matcher = pattern.matcher(row);
                // With a country filter set, rows with no code or with an unselected code are
                // skipped. With no filter, every row is kept.
                if(!settings.getIndicatorCountrySet().isEmpty()) {
                    if(!matcher.find()) continue;
                    if(!settings.getIndicatorCountrySet().contains(matcher.group(1))) continue;
                }
                filteredRows.add(row);
            }
            // If every row was filtered out, neither the notification nor the broadcast is sent.
            if(filteredRows.isEmpty()) return;
            // The first kept row is the collapsed text, and all kept rows become inbox lines in
            // the expanded view.
            notificationCompat.setContentText(filteredRows.get(0)).setContentTitle(title);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(notificationCompat);
            CollectionUtils.forEach(filteredRows, row -> style.addLine(row));
            style.setBigContentTitle(title);
        }
        else {
            // Every other type shows the whole body, and the expanded view shows it as big text.
            notificationCompat.setContentText(body).setContentTitle(title);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(notificationCompat);
            style.bigText(body);
            style.setBigContentTitle(title);
        }
        notificationManager.notify(notifyId, notificationCompat.build());

        // 受信メッセージをブロードキャスト
        Intent intentReceiveMessage = new Intent();
        intentReceiveMessage.putExtra("body", body);
        intentReceiveMessage.putExtra("sound", sound);
        intentReceiveMessage.putExtra("notification-type", notificationType != null ? notificationType.value : "");
        intentReceiveMessage.setAction(Action.RECEIVED_MESSAGE);
        intentReceiveMessage.setPackage(getPackageName());
        sendBroadcast(intentReceiveMessage);
    }

}
