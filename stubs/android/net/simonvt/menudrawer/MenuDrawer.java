// Stand-in for the side-menu drawer of the menudrawer library (MenuDrawer; its sliding drawer is
// SlidingDrawer, its state listener OnDrawerStateChangeListener). The drawer is a
// view with a menu pane (id md__menu) under a content pane (id md__content); opening slides the
// content aside to show the menu. Every state change is reported to the listener:
// STATE_CLOSED 0, STATE_CLOSING 1, STATE_DRAGGING 2, STATE_OPENING 4, STATE_OPEN 8.
package net.simonvt.menudrawer;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class MenuDrawer extends ViewGroup {

    public static final int STATE_CLOSED = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_DRAGGING = 2;
    public static final int STATE_OPENING = 4;
    public static final int STATE_OPEN = 8;

    public static final int TOUCH_MODE_NONE = 0;
    public static final int TOUCH_MODE_BEZEL = 1;
    public static final int TOUCH_MODE_FULLSCREEN = 2;

    public static final int MENU_DRAG_CONTENT = 0;
    public static final int MENU_DRAG_WINDOW = 1;

    /** Listener for drawer state changes. */
    public interface OnDrawerStateChangeListener {
        void onDrawerStateChange(int oldState, int newState);
    }

    protected final FrameLayout mMenuContainer;
    protected final FrameLayout mContentContainer;
    protected int mMenuWidth;
    protected int mTouchMode = TOUCH_MODE_BEZEL;
    protected int mDragMode = MENU_DRAG_CONTENT;
    protected int mDrawerState = STATE_CLOSED;
    private boolean mMenuVisible;
    private OnDrawerStateChangeListener mOnDrawerStateChangeListener;

    public MenuDrawer(Activity activity) {
        super(activity);
        mMenuContainer = new FrameLayout(activity);
        mMenuContainer.setId(appId(activity, "md__menu"));
        mContentContainer = new FrameLayout(activity);
        mContentContainer.setId(appId(activity, "md__content"));
        addView(mMenuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMenuWidth = (int) (240 * getResources().getDisplayMetrics().density);
    }

    private static int appId(Context context, String name) {
        // getIdentifier gives 0 when the app defines no id of that name, so the pane then gets id
        // 0, unlike the library, which declares md__menu and md__content among its own resources.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** MENU_DRAG_CONTENT or MENU_DRAG_WINDOW; the app puts the drawer in place itself either way. */
    public void setDragMode(int dragMode) {
        mDragMode = dragMode;
    }

    public void setMenuWidth(int width) {
        mMenuWidth = width;
        requestLayout();
    }

    /** TOUCH_MODE_NONE (no swipe), TOUCH_MODE_BEZEL (swipe from the left edge) or TOUCH_MODE_FULLSCREEN. */
    public void setTouchMode(int mode) {
        mTouchMode = mode;
    }

    public void setOnDrawerStateChangeListener(OnDrawerStateChangeListener listener) {
        mOnDrawerStateChangeListener = listener;
    }

    /** Opens the menu; without animation it is open at once and STATE_OPEN is reported even if it already was. */
    public abstract void openMenu(boolean animate);

    /** Closes the menu with animation. */
    public abstract void closeMenu();

    /** True while the menu is open. */
    public boolean isMenuVisible() {
        return mMenuVisible;
    }

    /** Reports the new state; the same state again is reported only when force is set. */
    protected void setDrawerState(int state, boolean force) {
        if (state == mDrawerState && !force) {
            return;
        }
        int oldState = mDrawerState;
        mDrawerState = state;
        if (state == STATE_OPEN) mMenuVisible = true;
        if (state == STATE_CLOSED) mMenuVisible = false;
        if (mOnDrawerStateChangeListener != null) {
            mOnDrawerStateChangeListener.onDrawerStateChange(oldState, state);
        }
    }
}
