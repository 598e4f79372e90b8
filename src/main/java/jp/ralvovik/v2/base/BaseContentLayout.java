/*
 * Provides the common frame for the app's screens. It inflates a top bar, a second bar, a shortcut
 * pane and a container, colours the bars from the theme, and puts the view returned by the
 * subclass's onCreateContentLayout inside the container. Subclasses set up the bars through
 * null-guarded helpers, which do nothing once destroy() has cleared the bar fields. Lifecycle
 * flags link onLayout, resumeScreen, pauseScreen and destroy, so the first start runs once, after
 * layout, and is skipped if the screen was already destroyed or resumed.
 */
package jp.ralvovik.v2.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welsavex.lib.picker.NumericPickerDialog;
import com.welsavex.lib.picker.PickerCallback;
import com.welsavex.lib.view.ViewRecycler;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.FXManager;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.menu.ShortcutPaneLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.UIUtils;
import jp.ralvovik.v2.ui.dialogs.ErrorDialog;
import jp.ralvovik.v2.ui.login.LoginContentLayout;
import popover.Popover;

/**
 * The class can only be built in code with a MainActivity. It has no (Context, AttributeSet)
 * constructor for XML inflation, which is what the suppressed ViewConstructor lint check reports.
 */
@SuppressLint("ViewConstructor")
public abstract class BaseContentLayout extends LinearLayout implements View.OnClickListener {
    private final static String TAG = "BaseContentLayout";
    /**
     * Screen density in pixels per dp (for example 2.0 on a 320 dpi display), read once in the
     * constructor so subclasses can convert dp sizes.
     */
    public final float mScale;
    
    public MainActivity mMainActivity;
    public TopBarLayout mTopBar;
    private SecondBarLayout mSecondBar;
    private LinearLayout mContainer;
    public ShortcutPaneLayout mShortcutPanel;
        
    /**
     * pauseScreen and destroy clear this flag and resumeScreen sets it again; it starts true even
     * before the deferred first start has run.
     */
    private boolean mIsActive = true; //激活: yes
    private boolean mIsDestroyed = false;
    
    /**
     * hasPaused is set only by a pause that follows a resume. Together with hasResumed, it tells
     * the deferred first start in onLayout that the lifecycle has already moved on.
     */
    private boolean hasPaused = false;
    private boolean hasResumed = false;
    /**
     * Makes onLayout post the first start at most once, even though changed layouts happen again
     * on resize or rotation.
     */
    private boolean mFirstStartCall = false;
    
    private boolean mIsRequireLogin = false;
    
    /**
     * -1 marks an id that was never set; every ScreenId constant is 0 or greater, so it cannot
     * match a real screen.
     */
    private int mRootScreenId = -1;
    private int mScreenId = -1;
        
    private String mTitle;
        
    //タイトルの設定
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }
    
    /**
     * While mTopBar is null (after destroy), the title is neither shown nor stored, so getTitle
     * keeps returning the previous value.
     */
    public void setTitle(String title) {
        if (mTopBar == null) {
            return;
        }
        
        mTopBar.setTitle(title);
        mTitle = title;
    }
    
    /**
     * Subclass hooks called from setupLayout during construction: this Bundle version serves the
     * Bundle and one-argument constructors, and the Object version below serves the Object
     * constructor. They run before the subclass's own field initializers and constructor body, so
     * overrides must not rely on subclass fields. Returning null leaves the container empty.
     */
    protected View onCreateContentLayout(Bundle args) {
        return null;
    }
    
    protected View onCreateContentLayout(Object data) {
        return null;
    }
    
    public BaseContentLayout(MainActivity activity) {
        // A bare null picks the more specific Bundle constructor, so this path calls the Bundle
        // hook with null arguments.
        this(activity, null);
    }
    
    public BaseContentLayout(MainActivity activity, Bundle arguments) {
        super(activity);
        mMainActivity = activity;
        mScale = getContext().getResources().getDisplayMetrics().density;
        setupLayout(true, arguments);
    }
    
    public BaseContentLayout(MainActivity activity, Object data) {
        super(activity);
        mMainActivity = activity;
        mScale = getContext().getResources().getDisplayMetrics().density;
        setupLayout(false, data);
    }
    
    //レイアウトの初期化
    protected void setupLayout(boolean bundle, Object data) {
        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        // The bars and container are attached directly to this layout, so the findViewById calls
        // below search inside it.
        inflater.inflate(R.layout.base_content_layout, this, true);
        
        mTopBar = (TopBarLayout) findViewById(R.id.top_bar);
        mTopBar.setOnClickLeftButton(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickTopLeftBtn();
            }
        });
        
        // One theme colour is shared by the top bar, the second bar and the shortcut pane.
        int navigationColor = getThemeManager().getColorFromKey("NAVIGATION_TINT_COLOR");
        mTopBar.setBackgroundColor(navigationColor);
        
        mSecondBar = (SecondBarLayout) findViewById(R.id.second_bar);
        mSecondBar.setOnClickUpdateListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickRefreshBtn();
            }
        });
        
        mSecondBar.setBackgroundColor(navigationColor);
        
        mShortcutPanel = (ShortcutPaneLayout) findViewById(R.id.shortcut_pane);
        mShortcutPanel.setBackgroundColor(navigationColor);
        mShortcutPanel.setup(getMainActivity());
        
        mContainer = (LinearLayout) findViewById(R.id.container);
        
        setupBackground();
        
        View contentLayout;
        if (bundle) {
            contentLayout = onCreateContentLayout((Bundle) data);
        } else {
            contentLayout = onCreateContentLayout(data);
        }
        
        // The content view fills the container in both directions.
        if (contentLayout != null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mContainer.addView(contentLayout, params);
        }
        
        // The soft-input mode is set on the activity's window, so it affects the whole activity.
        // The login screen resizes when the keyboard opens, while every other screen pans.
        if (this instanceof LoginContentLayout) {
            getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
    
    private void setupBackground() {
        mContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
    }
    
    public TopBarLayout getTopBar() {
        return mTopBar;
    }
    
    public ShortcutPaneLayout getShortcutPane() {
        return mShortcutPanel;
    }
    
    protected void setShowTopBar(boolean show) {
        int newVisibility = show ? View.VISIBLE : View.GONE;
        
        if (mTopBar == null) {
            return;
        }
        
        mTopBar.setVisibility(newVisibility);
    }
    
    protected void setShowSecondBar(boolean show) {
        int newVisibility = show ? View.VISIBLE : View.GONE;
        
        if (mSecondBar == null) {
            return;
        }
        
        mSecondBar.setVisibility(newVisibility);
    }
    
    //トップバーの右にレイアウトを追加
    protected void addLayoutToRightTopBar(View view) {
        if (mTopBar == null) {
            return;
        }
        
        mTopBar.addLayoutToRightTopBar(view);
    }
    
    //セカンドバーの右にレイアウトを追加
    protected void addLayoutToRightSecondBar(View view) {
        if (mSecondBar == null) {
            return;
            
        }
        
        mSecondBar.addLayoutToRightSecondBar(view);
    }
    
    //セカンドバーの左にレイアウトを追加
    protected void addLayoutToLeftSecondBar(View view) {
        if (mSecondBar == null) {
            return;
            
        }
        
        mSecondBar.addLayoutToLeftSecondBar(view);
    }
    
    /**
     * Returns 1, not 0, once destroy() has cleared mContainer. Before the first layout pass,
     * getHeight() itself returns 0.
     */
    public int getContainerHeight() {
        if (mContainer == null) {
            return 1;
        }
        return mContainer.getHeight();
    }
    
    protected void setEnabledPageUpDown(boolean _prevEnable, boolean _nextEnable) {
        if (mTopBar == null) {
            return;
        }
        mTopBar.setEnabledPageUpDown(_prevEnable, _nextEnable);
    }
    
    protected void setEnabledPageUpDownFeature(boolean visible, OnPageMoveListener listener) {
        if (mTopBar == null) {
            return;
        }
        mTopBar.setVisiblePageUpDownLayout(visible);
        mTopBar.setPageUpDownListener(listener);
    }
    
    protected void setEnabledTopRightBtn(boolean enable) {
        if (mTopBar == null) {
            return;
        }
        mTopBar.setEnabledRightBtn(enable);
    }
    
    public void setShowCustomTopLeftBtn(boolean show, Integer imgResId) {
        if (mTopBar == null) {
            return;
        }
        mTopBar.setShowCustomLeftBtn(show, imgResId);
    }
    
    public void setScreenId(int id) {
        mScreenId = id;
    }
    
    public int getScreenId() {
        return mScreenId;
    }
    
    protected void setShowTopLeftBtn(boolean btn) {
        if (mTopBar == null) {
            return;
        }
        mTopBar.setShowLeftBtn(btn);
    }
    
    protected void onStartScreen() {
    }
    
    protected void onResumeScreen() {
    }
    
    protected void onPauseScreen() {
    }
    
    /**
     * The flags are set first so that a first-start runnable still waiting in the queue sees
     * isDestroyed() and returns. The refresh area is hidden before mSecondBar is cleared, because
     * setEnabledFXService does nothing once that field is null. Nulling the bar fields turns the
     * bar helpers and setTitle into no-ops, and onDestroy runs after the views are gone.
     */
    public void destroy() {
        mIsActive = false;
        mIsDestroyed = true;
        
        setEnabledFXService(false);
        ViewRecycler.recycleView(this, false);
        
        removeAllViews();
        
        mTopBar = null;
        mSecondBar = null;
        mContainer = null;
        mShortcutPanel = null;
        
        onDestroy();
        
        UIUtils.gc();
    }
    
    public final void changeScreen(int screenId, Object extraData) {
        getMainActivity().changeScreen(screenId, false, false, extraData);
    }
    
    protected void onDestroy() {
    }
    
    //check screen is available and activated
    public boolean isActiveScreen() {
        return mIsActive;
    }
    
    public boolean isDestroyed() {
        return mIsDestroyed;
    }
    
    /**
     * Marks the screen active and records that a resume happened, which stops the deferred first
     * start in onLayout. hasResumed is never reset.
     */
    public final void resumeScreen() {
        mIsActive = true;
        
        hasResumed = true;
        onResumeScreen();
    }
    
    /**
     * A pause only sets hasPaused after a resume. A pause that comes before any resume does not
     * stop the deferred first start from calling onStartScreen and resumeScreen.
     */
    public final void pauseScreen() {
        mIsActive = false;
        if (hasResumed) {
            hasPaused = true;
        }
        onPauseScreen();
    }
    
    public MainActivity getMainActivity() {
        return mMainActivity;
    }
    
    public FXManager getFXManager() {
        return mMainActivity.getFXManager();
    }
    
    protected ThemeManager getThemeManager() {
        return mMainActivity.getThemeManager();
    }
    
    protected LayoutInflater getLayoutInflater() {
        return mMainActivity.getLayoutInflater();
    }
    
    // After the first changed layout, start and resume the screen once (posted to run after layout)
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!changed) {
            return;
        }
        
        // The start is posted so that it runs after the current layout pass, when sizes such as
        // getContainerHeight() are already known.
        if (!mFirstStartCall) {
            mFirstStartCall = true;
            
            final BaseContentLayout layout = this;
            
            post(new Runnable() {
                
                public void run() {
                    // A screen destroyed between the post and this run gets no start.
                    if (layout.isDestroyed()) {
                        return;
                    }
                    
                    if (layout.hasResumed) {
                        return; // In case, the onResume has already called (before reaching this method).
                    }
                    
                    if (layout.hasPaused) {
                        return; // In case, the onPause has already called (before reaching this method). We shouldn't call the onStart.
                    }
                    
                    // onStartScreen always comes before the first resumeScreen, which then sets
                    // hasResumed.
                    layout.onStartScreen();
                    layout.resumeScreen();
                }
            });
        }
    }
    
    public void onMenuDrawerStateChange(int oldState, int newState) {
        // hide the soft keyboard when the drawer reaches state 8
        if (newState == 8) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }
    
    /**
     * This only shows or hides the second bar's refresh area; both branches do nothing after
     * destroy().
     */
    protected void setEnabledFXService(boolean enable) {
        if (!enable) {
            if (mSecondBar == null) {
                return;
            }
            
            mSecondBar.setVisibleRefreshLayout(false);
        } else {
            if (mSecondBar == null) {
                return;
            }
            
            mSecondBar.setVisibleRefreshLayout(true);
        }
    }
    
    /**
     * Adds a settings icon at the right of the top bar. After destroy(), the icon is created but
     * not added.
     */
    protected void setSettingForTopBar(OnClickListener listener) {
        ImageView btn = new ImageView(getContext());
        btn.setImageResource(R.drawable.barbutton_settings);
        btn.setPadding(0, 0, 0, 0);
        btn.setOnClickListener(listener);
        addLayoutToRightTopBar(btn);
    }
    
    protected String getCurrentCPCode() {
        return null;
    }
    
    protected void onPrepareTopRightPopover(ArrayList<String> items) {
        
    }
    
    protected void onClickRefreshBtn() {
        
    }
    
    /**
     * The default tap handling only clears focus from the activity's focused view; overrides that
     * want this behaviour must call super.
     */
    @Override
    public void onClick(View v) {
        View focusedView = mMainActivity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }
        
    /**
     * Clicks on the top bar's left button arrive here and get the same focus clearing as onClick.
     */
    protected void onClickTopLeftBtn() {
        View focusedView = mMainActivity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }
    
    protected void openMenu() {
        mMainActivity.getSlidingMenuManager().openMenu(true);
    }
    
    /**
     * This method and the popover, picker and action-sheet methods below pass their arguments
     * unchanged to the helper returned by the activity.
     */
    public ErrorDialog showErrorDialog(String title, String message, String okBtnText, View.OnClickListener okClickListener) {
        return mMainActivity.getHelper().showErrorDialog(title, message, okBtnText, okClickListener);
    }
    
    public String getString(int stringId) {
        return mMainActivity.getString(stringId);
    }
    
    public String getString(int stringId, Object... args) {
        return mMainActivity.getString(stringId, args);
    }
    
    /**
     * Read from the app settings held by the FXManager on every call.
     */
    public Dates.ScreenOrientation getRotationOption() {
        return getFXManager().getAppSettings().getRotationOption();
    }
    
    public Popover displayPopover(String clickedKey, String[] titles, int direction, View anchor) {
        return mMainActivity.getHelper().displayPopover(clickedKey, titles, direction, anchor);
    }
    
    public Popover displayPopoverWithUseAlways(String clickedKey, List<String> items, int direction, View anchor, MotionEvent event) {
        return mMainActivity.getHelper().displayPopoverWithUseAlways(clickedKey, items, direction, anchor, event);
    }
    
    public void dismissPopover() {
        mMainActivity.getHelper().dismissPopover();
    }
    
    public NumericPickerDialog showPicker(String title, Integer value, Integer minValue, Integer maxValue, PickerCallback callback, Context context) {
        return getMainActivity().getHelper().showPicker(title, value, minValue, maxValue, callback, context);
    }
    
    public AlertDialog displayActionSheet(String[] titles, DialogInterface.OnClickListener listener, ThemeManager manager) {
        return mMainActivity.getHelper().displayActionSheet(titles, listener, manager);
    }
    
    public void onLogouted() {
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public boolean isRequireLogin() {
        return mIsRequireLogin;
    }
    
    public void setRequireLogin(boolean isRequireLogin) {
        mIsRequireLogin = isRequireLogin;
    }
    
    public int getRootScreenId() {
        return mRootScreenId;
    }
    
    public void setRootScreenId(int rootScreenId) {
        mRootScreenId = rootScreenId;
    }
}
