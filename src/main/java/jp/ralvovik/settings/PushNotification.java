/*
 * Keeps this device's push registration in step with the server and the user's settings, and
 * manages the Android notification channel. requestToken, associate and applySettings read their
 * inputs on the calling thread, post the network work onto taskQueue and return a Generator head
 * at once. Each posted worker reads the Firebase token, sends one request through the app context,
 * then calls take on a Slot that its success or failure handler sets. A missing token emits a
 * localized message instead. setup registers the in-app broadcast receiver and destroy unregisters
 * it.
 */
package jp.ralvovik.settings;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.util.ClientState;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.SlotFactory;
import jp.ralvovik.util.TaskLooper;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.fcm_service.Action;
import jp.ralvovik.v2.fcm_service.MessagingService;

public class PushNotification {
    private static final String LOG_TAG = "g";
    public boolean enabled = false;

    public MainActivity activity;
    public BroadcastReceiver receiver = null;
    /**
     * Runs every posted worker: sendPushTest, sendAssociation and registerTopics.
     */
    public TaskLooper taskQueue = new TaskLooper("Raptor");
    /**
     * Despite its name, holds the registration token stored by onRegistrationSuccess; empty until
     * a registration succeeds.
     */
    public String loginId = "";
    /**
     * Appended only on the UI thread, through addMessageOnUi.
     */
    public ArrayList<Object> messages = new ArrayList<>();

    public PushNotification(MainActivity activity, boolean currentPushNotificationEnabled) {
        this.activity = activity;
        this.enabled = currentPushNotificationEnabled;
    }

    /**
     * Listens for the token refreshes and received messages that the messaging services broadcast
     * inside this app.
     */
    public final void setup() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // REFRESHED_TOKEN triggers onRefreshedToken; RECEIVED_MESSAGE is subscribed but
                // ignored, and any other action falls through.
                switch (intent.getAction()) {
                    case Action.REFRESHED_TOKEN:
                        onRefreshedToken();
                        return;
                    case Action.RECEIVED_MESSAGE:
                        return;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.REFRESHED_TOKEN);
        filter.addAction(Action.RECEIVED_MESSAGE);
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it; that flag does not exist on older versions, which use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    public final void destroy() {
        // The null check makes destroy harmless before setup or when repeated; unregistering the
        // same receiver twice would throw IllegalArgumentException.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public final void onRefreshedToken() {
        if (enabled) return;
        if (activity.raptor.userInfo.isLoggedIn()) return;
        // Re-sends the current settings and topics, with addMessageOnUi set as consumer of the
        // returned Generator.
        applySettings().consumer = this::addMessageOnUi;
    }

    /**
     * Despite its name, queues the push-test request; the returned head exists before the work
     * runs.
     */
    public final Generator requestToken() {
        Generator.OutputHolder rs = new Generator.OutputHolder();
        taskQueue.post(() -> sendPushTest(rs));
        return rs.head;
    }

    private void sendPushTest(Generator.OutputHolder task) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Without a token no request is sent and no slot is created, so the worker ends at once.
        if (token == null) {
            task.emitValue(activity.getString(R.string.MESSAGE_PUSH_NOTIFICATION_GET_TOKEN_FAILED));
            return;
        }

        WebClient.WebRequest req = AppContext.createPushRequest("/registrationIdWebService/pushTest");
        req.body.putString("registrationId", token);
        SlotFactory.Slot slot = SlotFactory.create();
        // The success handler is chained with thenApply and the failure handler is assigned as
        // consumer of that chain; both complete task and set slot.
        activity.raptor.request(req).thenApply(t -> onPushTestSuccess(task, slot, t))
                .consumer = t -> onPushTestFailure(task, slot, t);
        // Holds this taskQueue job until a handler sets the slot, so the log line below follows
        // the server's answer.
        slot.take();
        Logger.info("PushNotification", "send pushTest");
    }

    /**
     * ログインIDと登録トークンをサーバーに関連付ける
     */
    public final Generator associate(String newLoginId) {
        Generator.OutputHolder task = new Generator.OutputHolder();
        // Read on the calling thread so the worker uses the context current when associate was
        // called.
        AppContext raptor = activity.raptor;
        taskQueue.post(() -> sendAssociation(task, newLoginId, raptor));
        return task.head;
    }

    private void sendAssociation(Generator.OutputHolder task, String newLoginId, AppContext raptor) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            task.emitValue(activity.getString(R.string.MESSAGE_PUSH_NOTIFICATION_GET_TOKEN_FAILED));
            return;
        }

        WebClient.WebRequest req = AppContext.createPushRequest("/registrationIdWebService/association");
        req.body.putString("loginId", newLoginId);
        req.body.putString("registrationId", token);
        // Signed input is company ID, login ID and configured private key joined by colons, e.g.
        // company 7 and login "abc" give "7:abc:" plus the key; a null key formats as "null", and
        // %d needs an integral company ID.
        String dataForSign = String.format("%d:%s:%s", AppConfig.getCompanyId(), newLoginId, AppConfig.getStringOrNull("pushNotificationPrivateKey"));
        String sign = ClientState.sign(dataForSign);
        req.body.putString("authorizationKey", sign);

        SlotFactory.Slot slot = SlotFactory.create();
        raptor.request(req).thenApply(t -> onAssociationSuccess(task, slot, t))
                .consumer = t -> onAssociationFailure(task, slot, t);
        slot.take();
        Logger.info("PushNotification", "associated " + newLoginId);
    }

    @TargetApi(26)
    public final void createNotificationChannel() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Creates a channel only when the app has none, so repeat calls keep the existing one.
        if (!manager.getNotificationChannels().isEmpty()) return;

        CharSequence name = "Push通知設定";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The ID ends in the current time, so a channel created after deleteNotificationChannels
        // gets a fresh ID and picks up the current sound, which Android does not let an app change
        // on an existing channel.
        NotificationChannel channel = new NotificationChannel(activity.getPackageName() + "." + System.currentTimeMillis(), name, importance);
        MessagingService.PushNotificationSettings s = MessagingService.getPushNotificationSettings(activity);
        // Points at the raw resource named by getNotificationSound of the messaging service's
        // settings; audio attributes are left null.
        Uri sound = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + s.getNotificationSound());
        channel.setSound(sound, null);
        channel.enableVibration(true);
        channel.enableLights(true);
        manager.createNotificationChannel(channel);
    }

    @TargetApi(26)
    public final void deleteNotificationChannels() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Removes every channel of this app, which lets the empty check in
        // createNotificationChannel pass again.
        List<NotificationChannel> channels = manager.getNotificationChannels();
        for (NotificationChannel c : channels) {
            manager.deleteNotificationChannel(c.getId());
        }
    }

    /**
     * サーバーにお知らせ設定を保存する
     */
    public final Generator applySettings() {
        Generator.OutputHolder rs = new Generator.OutputHolder();
        AppContext raptor = activity.raptor;
        // Topics and flags are read here on the calling thread, so the worker sends a snapshot
        // taken when applySettings was called.
        AppSettings appSettings = activity.getFXManager().getAppSettings();
        // Double-brace initialization makes an anonymous HashMap subclass that also holds a
        // reference to this PushNotification.
        Map<String, Boolean> topics = new HashMap<String, Boolean>() {{
            // With Reuters, each Reuters topic follows its notice type and importance flag, and
            // the six generic topics are forced false so the worker unsubscribes them. With DZH
            // only the generic topics are set and Reuters topics stay as they are. Any other type
            // leaves the map empty, so no subscription changes. Example: advance notice on and
            // do_importance_medium off give TopicReutersMidAnnounce false.
            if (AppConfig.get("economicCalendarType") == Dates.QuoteSource.REUTERS) {
                // 発表時間の通知（トピック登録）
                put("TopicReutersHighAnnounce", appSettings.isDoAdvanceNotice() && appSettings.isDoImportanceHigh()); // 高
                // getBoolean defaults to true, so medium and low importance count as on until
                // stored otherwise.
                put("TopicReutersMidAnnounce", appSettings.isDoAdvanceNotice() && appSettings.getBoolean("do_importance_medium", true)); // 中
                put("TopicReutersLowAnnounce", appSettings.isDoAdvanceNotice() && appSettings.getBoolean("do_importance_low", true)); // 低

                // 指標結果の通知（トピック登録）
                put("TopicReutersHighResult", appSettings.isDoResultNotice() && appSettings.isDoImportanceHigh()); // 高
                put("TopicReutersMidResult", appSettings.isDoResultNotice() && appSettings.getBoolean("do_importance_medium", true)); // 中
                put("TopicReutersLowResult", appSettings.isDoResultNotice() && appSettings.getBoolean("do_importance_low", true)); // 低

                put("TopicHighAnnounce", false);
                put("TopicMidAnnounce", false);
                put("TopicLowAnnounce", false);
                put("TopicHighResult", false);
                put("TopicMidResult", false);
                put("TopicLowResult", false);
            } else if (AppConfig.get("economicCalendarType") == Dates.QuoteSource.DZH) {
                // 発表時間の通知（トピック登録）
                put("TopicHighAnnounce", appSettings.isDoAdvanceNotice() && appSettings.isDoImportanceHigh());
                put("TopicMidAnnounce", appSettings.isDoAdvanceNotice() && appSettings.getBoolean("do_importance_medium", true));
                put("TopicLowAnnounce", appSettings.isDoAdvanceNotice() && appSettings.getBoolean("do_importance_low", true));

                // 指標結果の通知（トピック登録）
                put("TopicHighResult", appSettings.isDoResultNotice() && appSettings.isDoImportanceHigh());
                put("TopicMidResult", appSettings.isDoResultNotice() && appSettings.getBoolean("do_importance_medium", true));
                put("TopicLowResult", appSettings.isDoResultNotice() && appSettings.getBoolean("do_importance_low", true));
            }
        }};
        JsonBuilders.JsonObjectBuilder settings = new JsonBuilders.JsonObjectBuilder();

        // Each notice flag goes to the server as the string "1" or "0".
        settings.putString("rateArrivalNotice", appSettings.isRateArrivalNotice() ? "1" : "0");
        settings.putString("rateFluctuationNotice", appSettings.isRateFluctuationNotice() ? "1" : "0");
        settings.putString("executionNotice", appSettings.isExecutionNotice() ? "1" : "0");
        settings.putString("losscutNotice", appSettings.isLosscutNotice() ? "1" : "0");
        settings.putString("autoSettlementNotice", appSettings.isAutoSettlementNotice() ? "1" : "0");
        settings.putString("guidanceNotice", appSettings.isGuidanceNotice() ? "1" : "0");
        settings.putString("importantInformationNotice", appSettings.isImportantInformationNotice() ? "1" : "0");
        taskQueue.post(() -> registerTopics(rs, topics, settings, raptor));
        return rs.head;
    }

    private void registerTopics(Generator.OutputHolder rs, Map<String, Boolean> topics, JsonBuilders.JsonObjectBuilder settings, AppContext raptor) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null token cancels the whole step: no topic changes and no server request.
        if (token == null) {
            Logger.info("PushNotification", "To apply token has canceled. token is null.");
            rs.emitValue(activity.getString(R.string.MESSAGE_PUSH_NOTIFICATION_GET_TOKEN_FAILED));
            return;
        }

        final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // True subscribes and false unsubscribes; these Firebase calls are asynchronous and are
        // not awaited before the server request.
        for (Map.Entry<String, Boolean> topic : topics.entrySet()) {
            if(topic.getValue()){
                messaging.subscribeToTopic(topic.getKey());
            }else{
                messaging.unsubscribeFromTopic(topic.getKey());
            }
        }

        SlotFactory.Slot slot = SlotFactory.create();

        WebClient.WebRequest req = AppContext.createPushRequest("/registrationIdWebService/regist");
        // The token is added to the snapshot builder, which is then nested under
        // registrationIdManagementDto.
        settings.putString("registrationId", token);
        req.body.putObject("registrationIdManagementDto", settings);
        raptor.request(req).thenApply(t -> onRegistrationSuccess(token, rs, slot, t))
                .consumer = t -> onRegistrationFailure(rs, slot, t);

        slot.take();
        Logger.info("PushNotification", "token applied");
    }

    /**
     * Success handlers push null into the Generator, release the slot with true, and return null
     * as the thenApply result.
     */
    private static Object onAssociationSuccess(Generator.OutputHolder task, SlotFactory.Slot slot, Object t) {
        task.pushValue(null);
        slot.set(true, null);
        return null;
    }

    private void addMessage(Object msg) {
        messages.add(msg);
    }

    /**
     * Moves the append onto the UI thread, so messages is changed only there.
     */
    private void addMessageOnUi(Object msg) {
        activity.runOnUiThread( () -> {
            addMessage(msg);
        });
    }

    private Object onRegistrationSuccess(String token, Generator.OutputHolder task, SlotFactory.Slot slot, Object t) {
        loginId = token;
        task.pushValue(null);
        slot.set(true, null);
        return null;
    }

    private static Object onPushTestSuccess(Generator.OutputHolder task, SlotFactory.Slot slot, Object t) {
        task.pushValue(null);
        slot.set(true, null);
        return null;
    }

    /**
     * Failure handlers emit the error into the Generator and release the slot with false and the
     * same error.
     */
    private static void onRegistrationFailure(Generator.OutputHolder task, SlotFactory.Slot slot, Object t) {
        task.emitValue(t);
        slot.set(false, t);
    }

    private static void onAssociationFailure(Generator.OutputHolder task, SlotFactory.Slot slot, Object t) {
        task.emitValue(t);
        slot.set(false, t);
    }

    private static void onPushTestFailure(Generator.OutputHolder task, SlotFactory.Slot slot, Object t) {
        task.emitValue(t);
        slot.set(false, t);
    }
}
