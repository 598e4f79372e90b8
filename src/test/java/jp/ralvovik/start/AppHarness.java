package jp.ralvovik.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.server.TradingServer;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentLayout;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Host-side helpers for the start and the tests: the stand-in server on a loopback port, the app
 * launched from its manifest, the main looper run while the app's own threads work, and taps as a
 * user makes them.
 */
public final class AppHarness {
    public static final String LOGIN_ID = "demo0001";
    public static final String PASSWORD = "demopass";

    public static TradingServer server;
    /** The activity last launched. */
    public static MainActivity activity;
    /** Its controller (newIntent(intent) delivers a further intent as Android does: pause, onNewIntent, resume). */
    public static ActivityController<MainActivity> controller;

    private AppHarness() {
    }

    /** Starts the stand-in server with the demo account and points the app's setting at it. */
    public static TradingServer startServer() throws Exception {
        return startServer(new TradingServer());
    }

    /** As startServer(), with the given server (e.g. new TradingServer(0, 1): rates move only on demand). */
    public static TradingServer startServer(TradingServer created) throws Exception {
        server = created.start(0);
        server.addDemoAccount(LOGIN_ID, PASSWORD);
        System.setProperty("fx.server", server.getBaseUrl());
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Creates, starts and resumes the launcher activity and waits until its first screen shows. */
    public static MainActivity launch() throws InterruptedException {
        return launch(null);
    }

    /** As launch(), started by the intent (e.g. a notification tap's, with extra "screenId"). */
    public static MainActivity launch(Intent intent) throws InterruptedException {
        if (System.getenv("FX_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        AppHarness.activity = activity;
        runUntil(() -> currentScreen(activity) != null || loginShown(activity), 60000);
        return activity;
    }

    /** Runs the main looper, letting the app's threads work, until the condition holds. */
    public static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; shown: " + (activity == null ? "" : shownTexts(activity)));
    }

    /** Runs the main looper for a while. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The innermost shown screen in the content frame, or null. */
    public static BaseContentLayout currentScreen(MainActivity activity) {
        View content = activity.findViewById(R.id.md__content);
        return content == null ? null : find(content, BaseContentLayout.class);
    }

    public static boolean loginShown(MainActivity activity) {
        View button = activity.findViewById(R.id.btn_login);
        return button != null && button.isShown();
    }

    /** Fills in the login screen and taps the login button; waits until the login screen is gone. */
    public static void login(MainActivity activity, String loginId, String password) throws InterruptedException {
        runUntil(() -> loginShown(activity), 30000);
        ((EditText) activity.findViewById(R.id.et_userid)).setText(loginId);
        ((SecureEditTextView) activity.findViewById(R.id.password_edit_text_view)).getEditText().setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in with the demo account and waits until the app is logged in and its screen shows. */
    public static void loginAsDemo(MainActivity activity) throws InterruptedException {
        login(activity, LOGIN_ID, PASSWORD);
        runUntil(() -> activity.raptor.userInfo.isLoggedIn() && !loginShown(activity), 60000);
    }

    /** Taps the side-menu row whose id is the screen id, as a user does. */
    public static void tapMenu(MainActivity activity, int screenId) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == screenId) {
                AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
                listener.onItemClick(null, null, i, screenId);
                return;
            }
        }
        throw new AssertionError("no menu row " + screenId);
    }

    /** The texts of the shown text views under the view (the whole window of the last activity when null). */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null) {
            collect(view, texts);
        }
        return texts;
    }

    public static List<String> shownTexts(MainActivity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    public static boolean showsText(MainActivity activity, String part) {
        for (String text : shownTexts(activity)) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The innermost shown view of the type under the view. */
    public static <T> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** The root views of every shown window: the activity, dialogs and popups (last = topmost). */
    @SuppressWarnings("unchecked")
    public static List<View> windowRoots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a shown text view of any window contains the part. */
    public static boolean windowsShow(String part) {
        for (View root : windowRoots()) {
            for (String text : shownTexts(root)) {
                if (text.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the shown view whose whole text is the given one, in the topmost window that has it. */
    public static void tapText(String text) {
        List<View> roots = windowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = findText(roots.get(i), text);
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" shown");
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()) ? view : null;
    }
}
