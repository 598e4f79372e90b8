/*
 * Builds the secondary bar: a last-update time, a refresh button with a progress bar sized to
 * match it, page up and page down buttons, and left and right slots for extra views. The owning
 * screen connects the refresh click through setOnClickUpdateListener and the page buttons through
 * setPageUpDownListener; the page buttons ignore taps until a listener is set. The refresh and
 * page groups are shown or hidden by looking them up by id on each call.
 */
package jp.ralvovik.v2.base;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsavex.lib.view.TouchGestureListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.okasan_online.activefx.demo.R;

public class SecondBarLayout extends LinearLayout {
    private TextView mTextUpdateTime;
    private ImageView mBtnRefresh;
    private ImageView mBtnPageUp, mBtnPageDown;
    private ProgressBar mProgressBar;
    
    private LinearLayout mLayoutRight;
    private FrameLayout mLayoutLeft;
    
    /**
     * Formats 24-hour HH:mm:ss in the default locale; updateTimeStamp sets its time zone to GMT+9
     * on every call.
     */
    private final SimpleDateFormat mSimpleFormat;

    private OnPageMoveListener mPageUpDownListener;

    /**
     * This constructor takes an AttributeSet because the bar is inflated from XML;
     * BaseContentLayout finds it by id. The formatter is created after the child views are
     * inflated.
     */
    public SecondBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
        mSimpleFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    }
    
    private void setupLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.second_bar_layout, this, true);

        mTextUpdateTime = (TextView)findViewById(R.id.text_update_time);

        mBtnRefresh = (ImageView) findViewById(R.id.btn_refresh);
        TouchGestureListener.attachTo(mBtnRefresh);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setBackgroundColor(Color.TRANSPARENT);
        
        mLayoutRight = (LinearLayout) findViewById(R.id.layout_right);
        mLayoutLeft = (FrameLayout) findViewById(R.id.layout_left);

        mBtnPageUp = (ImageView) findViewById(R.id.btn_up);
		TouchGestureListener.attachTo(mBtnPageUp);
	    mBtnPageUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPageUpDownListener != null) {
					mPageUpDownListener.onPageUp();
				}
			}
		});
        mBtnPageDown = (ImageView) findViewById(R.id.btn_down);
		TouchGestureListener.attachTo(mBtnPageDown);
        mBtnPageDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPageUpDownListener != null) {
					mPageUpDownListener.onPageDown();
				}
			}
		});
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        if (!changed) {
            return;
        }
        
        // Keeps the progress bar the same size as the refresh button; for example, a 48x48 px
        // button gives a 48x48 px progress bar. It is redone on every changed layout so it follows
        // the button when its size changes.
        ViewGroup.LayoutParams params = mProgressBar.getLayoutParams();
        int width = mBtnRefresh.getWidth();
        int height = mBtnRefresh.getHeight();
        if (params == null) {
            // LayoutParams here means LinearLayout.LayoutParams, the nested class inherited from
            // LinearLayout.
            params = new LayoutParams(width, height);
            mProgressBar.setLayoutParams(params);
        } else {
            params.width = width;
            params.height = height;
        }
    }
    
    /**
     * The right slot holds one view: each call replaces what was there before.
     */
    public void addLayoutToRightSecondBar(View view) {
        mLayoutRight.removeAllViews();
        mLayoutRight.addView(view);
    }
    
    /**
     * The left slot is a FrameLayout and is never cleared, so repeated calls stack views on top of
     * each other.
     */
    public void addLayoutToLeftSecondBar(View view) {
        mLayoutLeft.addView(view);
    }
    
    public void setOnClickUpdateListener(OnClickListener listener) {
        mBtnRefresh.setOnClickListener(listener);
    }
    
    /**
     * On success, shows the current time in GMT+9; for example, 03:15:20 UTC is shown as 12:15:20.
     * On failure, the error label replaces the time.
     */
    public void updateTimeStamp(boolean isSuccess) {
        if (isSuccess) {
            Date date = new Date();
            mSimpleFormat.setTimeZone(TimeZone.getTimeZone("GMT+9"));
            String text = mSimpleFormat.format(date);
            mTextUpdateTime.setText(text);
        } else {
            mTextUpdateTime.setText(R.string.label_error);
        }
    }
    
    /**
     * prev enables the up button and next the down button; a disabled button does not fire its
     * click listener.
     */
    public void setEnabledPageUpDown(boolean _prevEnable, boolean _nextEnable){
        mBtnPageUp.setEnabled(_prevEnable);
        mBtnPageDown.setEnabled(_nextEnable);
    }

    /**
     * Returns without change when the inflated layout has no refresh group; GONE also frees the
     * space the group took.
     */
    public void setVisibleRefreshLayout(boolean visible) {
        View layout = findViewById(R.id.layout_refresh);
        if (layout == null) {
            return;
        }
        
        int visibility = visible ? View.VISIBLE : View.GONE;
        layout.setVisibility(visibility);
    }
    
    public void setVisiblePageUpDownLayout(boolean visible) {
        View layout = findViewById(R.id.layout_page_up_down);
        if (layout == null) {
            return;
        }
        
        int visibility = visible ? View.VISIBLE : View.GONE;
        layout.setVisibility(visibility);
    }
    
    /**
     * Shows or hides only the progress bar; the refresh button's visibility stays as it is.
     */
    public void showProgressBar(boolean visible) {
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    public void setPageUpDownListener(OnPageMoveListener listener) {
        mPageUpDownListener = listener;
    }
}
