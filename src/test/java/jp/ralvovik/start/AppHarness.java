/*
 * Drives the whole app under Robolectric for host-side tests. startServer brings up a local
 * TradingServer with a demo login and publishes its URL in the fx.server system property, and
 * launch builds MainActivity through Robolectric. The run helpers advance the paused main looper
 * in small steps while sleeping, so the app's worker threads make progress. The remaining helpers
 * find views by walking the view tree or every window root, and tap them with performClick or raw
 * touch events. Server, activity and controller are static fields, so one app runs at a time and
 * later calls reuse the last launch.
 */
package jp.ralvovik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.server.TradingServer;
import jp.ralvovik.ui.OrderLockSegmentedGroup;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentLayout;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host-side helpers for the start and the tests: the stand-in server on a loopback port, the app
 * launched from its manifest, the main looper run while the app's own threads work, and taps as a
 * user makes them.
 */
public final class AppHarness {
    /**
     * The credentials that startServer registers on the server and that loginAsDemo types.
     */
    public static final String LOGIN_ID = "demo0001";
    public static final String PASSWORD = "demopass";
    /** The symbol code of USD/JPY. */
    public static final int USD_JPY = 2001;

    /**
     * Set by startServer and cleared by stopServer.
     */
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
        // Call this before launch(), so the property is already set when the app starts.
        server = created.start(0);
        server.addDemoAccount(LOGIN_ID, PASSWORD);
        System.setProperty("fx.server", server.getBaseUrl());
        return server;
    }

    public static void stopServer() {
        // A second call does nothing, because server has been cleared.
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
        // With FX_LOG set, Robolectric's log goes to standard output.
        if (System.getenv("FX_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // setup() runs create, start and resume and makes the activity visible; the controller is
        // kept so tests can drive further lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        AppHarness.activity = activity;
        // Either a screen or the login screen counts as started, within 60 s.
        runUntil(() -> currentScreen(activity) != null || loginShown(activity), 60000);
        return activity;
    }

    /** Runs the main looper, letting the app's threads work, until the condition holds. */
    public static void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time, while idleFor advances the looper's own clock. The
        // condition is checked only after a step, so even a condition that is already true costs
        // one 50 ms step.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs every main-looper task that falls due within the next 50 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            // A real sleep, so background threads get time to post their results to the looper.
            Thread.sleep(50);
        }
        // On timeout, the error lists the texts of every shown window, topmost last, to show where
        // the app stopped.
        List<String> texts = new ArrayList<>();
        for (View root : windowRoots()) {
            texts.addAll(shownTexts(root));
        }
        throw new AssertionError("timed out; shown: " + texts);
    }

    /** Runs the main looper for a while. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Same step as runUntil, with no condition to stop early.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The innermost shown screen in the content frame, or null. */
    public static BaseContentLayout currentScreen(MainActivity activity) {
        // Searches only under the content frame, so views in other windows do not count.
        View content = activity.findViewById(R.id.md__content);
        return content == null ? null : find(content, BaseContentLayout.class);
    }

    public static boolean loginShown(MainActivity activity) {
        View button = activity.findViewById(R.id.btn_login);
        // isShown also needs every ancestor to be visible and attached, not just the button.
        return button != null && button.isShown();
    }

    /** Fills in the login screen and taps the login button; waits until the login screen is gone. */
    public static void login(MainActivity activity, String loginId, String password) throws InterruptedException {
        // Waits up to 30 s for the login screen, then types and taps. It returns without running
        // the looper, so the login itself happens in later run calls such as loginAsDemo's.
        runUntil(() -> loginShown(activity), 30000);
        ((EditText) activity.findViewById(R.id.et_userid)).setText(loginId);
        ((SecureEditTextView) activity.findViewById(R.id.password_edit_text_view)).getEditText().setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in with the demo account and waits until the app is logged in and its screen shows. */
    public static void loginAsDemo(MainActivity activity) throws InterruptedException {
        login(activity, LOGIN_ID, PASSWORD);
        // Done when the user info reports logged in and the login button no longer shows, within
        // 60 s.
        runUntil(() -> activity.raptor.userInfo.isLoggedIn() && !loginShown(activity), 60000);
    }

    /** Launches, opens the screen from the side menu and logs in with the demo account. */
    public static MainActivity launchLoggedIn(int screenId) throws InterruptedException {
        // Order matters: the menu tap comes before logging in, and loginAsDemo first waits for the
        // login screen to show.
        MainActivity activity = launch();
        tapMenu(activity, screenId);
        loginAsDemo(activity);
        return activity;
    }

    /** Presses the back key. */
    public static void back(MainActivity activity) throws InterruptedException {
        // onKeyDown is called directly, with no key-up event; runFor(300) then lets the resulting
        // work run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runFor(300);
    }

    /** Taps the side-menu row whose id is the screen id, as a user does. */
    public static void tapMenu(MainActivity activity, int screenId) {
        // Rows are matched by adapter item id, not position. The click listener is called directly
        // with a null parent and view, so the list need not be laid out. A missing row throws.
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
        // A null view yields an empty list.
        if (view != null) {
            collect(view, texts);
        }
        return texts;
    }

    public static List<String> shownTexts(MainActivity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    public static boolean showsText(MainActivity activity, String part) {
        return showsText(activity.getWindow().getDecorView(), part);
    }

    /** Whether a shown text view under the view contains the part. */
    public static boolean showsText(View view, String part) {
        for (String text : shownTexts(view)) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so INVISIBLE and GONE views and
        // their children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones dropped, e.g. " 150.0 " is kept as "150.0".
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
        // A null result passes through, since Class.cast accepts null.
        return type.cast(findLast(view, type::isInstance));
    }

    /** The innermost, last drawn shown view under the view that passes the test. */
    private static View findLast(View view, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so among siblings the one drawn on top
            // wins, and a match deep inside is returned before its ancestors are tested.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findLast(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        // The view itself is tested only when no child matched, which is what makes the result the
        // innermost.
        return test.test(view) ? view : null;
    }

    /** Every view of the type under the view (itself included, shown or not), in layout order. */
    public static <T> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Unlike find, visibility is ignored here, and the order is parent before children, first
        // child first.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The root views of every shown window: the activity, dialogs and popups (last = topmost). */
    @SuppressWarnings("unchecked")
    public static List<View> windowRoots() {
        try {
            // WindowManagerGlobal holds one root view per added window in its private mViews list.
            // Reflection reads that list, and any failure becomes an AssertionError.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Returns a copy, so windows opened or closed later do not change the caller's list.
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a shown text view of any window contains the part. */
    public static boolean windowsShow(String part) {
        // The same test as showsText, applied to every window instead of one.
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
        // Windows are tried from the topmost down, and within a window the innermost, last-drawn
        // match is clicked.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = findLast(roots.get(i),
                    v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
            if (view != null) {
                // performClick goes to the text view itself and does not climb to a clickable
                // parent; tapRow does that.
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" shown");
    }

    /** Taps the row (the nearest view taking taps) around the first shown text under the root that contains the part. */
    public static void tapRow(View root, String part) {
        // Texts are tried in layout order across the whole tree. A matching text with no clickable
        // ancestor is passed over, and the search goes on.
        for (TextView text : findAll(root, TextView.class)) {
            if (text.isShown() && text.getText().toString().contains(part)) {
                // Climbs from the text through its parents to the first one with an
                // OnClickListener, stopping when a parent is not a View, as at the root.
                for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                    if (view.hasOnClickListeners()) {
                        view.performClick();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row with \"" + part + "\" to tap");
    }

    /** Taps the chooser, waits for its list dialog and picks the item with the text (the choice is applied a moment later). */
    public static void chooseItem(View chooser, String item) throws InterruptedException {
        chooser.performClick();
        // Waits up to 10 s until the latest dialog is an AlertDialog that is showing.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by String.valueOf of the adapter item, so the given text must
            // equal the whole item text.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // Clicks with a null view, position i and id i; runFor(300) then gives the app
                // time to apply the choice.
                items.performItemClick(null, i, i);
                runFor(300);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Ticks "use always" in the shown popover. */
    public static void tickUseAlways() {
        for (View root : windowRoots()) {
            // Takes the first window whose checkbox is shown. If the box was unchecked, setChecked
            // fires its change listener as a tap would.
            CompoundButton box = root.findViewById(R.id.popover_use_always_checkbox);
            if (box != null && box.isShown()) {
                box.setChecked(true);
                return;
            }
        }
        throw new AssertionError("no use-always box");
    }

    /** Sends a touch event to the view at the point, as a finger does. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; x and y are in the view's own
        // coordinates. A gesture needs ACTION_DOWN, then moves, then ACTION_UP, sent one after
        // another.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, since the event came from obtain's pool.
        event.recycle();
    }

    /** Measures and lays the view out at the size, as a phone's window is, so that rows exist and touches land. */
    public static void layOut(View root, int width, int height) {
        // EXACTLY specs force the root to the given size whatever its layout params say; layout
        // then places it at 0,0.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** Lays the view out at the size and draws it as the screen would, running every view's drawing code. */
    public static Bitmap draw(View root, int width, int height) {
        layOut(root, width, height);
        // The caller owns the ARGB_8888 bitmap, and drawing happens on the calling thread.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lots of USD/JPY positions on the side, as the app's position cache holds them. */
    public static int lots(MainActivity activity, Dates.BuySellType side) {
        int sum = 0;
        // Reads the position cache map directly, on the test thread.
        for (PositionCache.PositionRecord2 p : activity.raptor.positionCache.positions.values()) {
            if (p.getSymbolCode().symbolCode == USD_JPY && p.getSide() == side) {
                // Quantities are cast to int, dropping any fraction, e.g. 2.5 counts as 2.
                sum += (int) p.getQuantity().value;
            }
        }
        return sum;
    }

    /** Taps "注文する" of the order-lock segment under the view. */
    public static void unlock(View view) {
        OrderLockSegmentedGroup lock = find(view, OrderLockSegmentedGroup.class);
        // Child 1 of the segment is the one tapped; the lock state is checked right after the
        // click, with no looper run in between.
        lock.getChildAt(1).performClick();
        if (lock.isOrderLocked()) {
            throw new AssertionError("the order lock stays on");
        }
    }
}
