/*
 * Header bar view that inflates its own layout and offers a title, a left button, a custom left
 * button used in its place, a right-hand slot and a page up/down pair. The constructor inflates
 * and themes the bar at once. The theme is read by casting the context to MainActivity, so the bar
 * must be created inside that activity. The page buttons pass clicks to whichever
 * OnPageMoveListener was last set, and do nothing while none is set.
 */
package jp.ralvovik.v2.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavex.lib.view.TouchGestureListener;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class TopBarLayout extends LinearLayout {

    private Context mContext;
    private LinearLayout mLayoutRight;

    private TextView mTextTitle;

    private ImageButton mBtnLeft;
    public ImageButton mBtnLeftCustom;
    private ImageView mBtnPageUp;
    private ImageView mBtnPageDown;
    /**
     * Set through setPageUpDownListener and may be null, so both page buttons check it on every
     * click.
     */
    private OnPageMoveListener mPageUpDownListener;

    public TopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        setupLayout();
    }

    private void applyTheme(ThemeManager themeManager) {
        mTextTitle.setTextColor(themeManager.getColorFromKey("BASE_TEXT_COLOR"));
    }


    private void setupLayout() {
        // Every findViewById below needs this inflation to have run first.
        inflate(getContext(), R.layout.top_bar_layout, this);
        mLayoutRight = ((LinearLayout)findViewById(R.id.linear_layout_right));

        mTextTitle = findViewById(R.id.text);

        mBtnLeft = findViewById(R.id.btn_left);
        mBtnLeftCustom = findViewById(R.id.btn_left_custom);

        mBtnPageUp = findViewById(R.id.btn_up);
        TouchGestureListener.attachTo(mBtnPageUp);
        mBtnPageUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPageUpDownListener != null) {
                    mPageUpDownListener.onPageUp();
                }
            }
        });

        mBtnPageDown = findViewById(R.id.btn_down);
        TouchGestureListener.attachTo(mBtnPageDown);
        mBtnPageDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPageUpDownListener != null) {
                    mPageUpDownListener.onPageDown();
                }
            }
        });
        // The cast throws ClassCastException if the view is created with a context that is not a
        // MainActivity.
        applyTheme(((MainActivity)mContext).getThemeManager());
    }

    /**
     * Clears the slot first, so it holds only the most recently added view.
     */
    public void addLayoutToRightTopBar(View compositeView) {
        mLayoutRight.removeAllViews();
        mLayoutRight.addView(compositeView);
    }

    public TextView getTextTitle() {
        return mTextTitle;
    }

    public void setEnabledPageUpDown(boolean pageUpEnabled, boolean pageDownEnabled) {
        mBtnPageUp.setEnabled(pageUpEnabled);
        mBtnPageDown.setEnabled(pageDownEnabled);
    }

    /**
     * Only the container's own enabled flag changes; its children keep their own enabled state.
     */
    protected void setEnabledRightBtn(boolean isEnabled) {
        mLayoutRight.setEnabled(isEnabled);
    }

    /**
     * -1 clears the background; any other value is used as a drawable resource id.
     */
    public void setLeftBtnDrawable(int resId) {
        if(resId == -1) {
            mBtnLeft.setBackground(null);
        }else {
            mBtnLeft.setBackgroundResource(resId);
        }
    }

    public void setOnClickLeftButton(OnClickListener listener) {
        mBtnLeft.setOnClickListener(listener);
    }

    public void setPageUpDownListener(OnPageMoveListener listener) {
        mPageUpDownListener = listener;
    }

    /**
     * A root screen shows the menu icon, and any other screen shows the back arrow.
     */
    public void setRoot(boolean isRoot) {
        if(isRoot) {
            mBtnLeft.setImageResource(R.drawable.baseline_menu_white_24);
        }
        else {
            mBtnLeft.setImageResource(R.drawable.baseline_arrow_back_white_24);
        }
    }

    /**
     * Swaps the standard and custom left buttons using GONE, so the hidden one takes no space.
     * resourceId is unboxed, so it must be non-null when showLeftBtn is true.
     */
    public void setShowCustomLeftBtn(boolean showLeftBtn, Integer resourceId) {
        if(showLeftBtn) {
            mBtnLeft.setVisibility(View.GONE);
            ImageButton btnLeftCustomView = mBtnLeftCustom;
            btnLeftCustomView.setImageResource(resourceId);
            btnLeftCustomView.setVisibility(View.VISIBLE);
        }
        else {
            ImageButton btnLeftCustomView = mBtnLeftCustom;
            btnLeftCustomView.setVisibility(View.GONE);
            ImageButton btnLeftView = mBtnLeft;
            btnLeftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the space the button occupies.
     */
    protected void setShowLeftBtn(boolean showLeftBtn) {
        int visibility= showLeftBtn ? View.VISIBLE : View.INVISIBLE;
        mBtnLeft.setVisibility(visibility);
    }

    public void setTitle(int resId) {
        mTextTitle.setText(resId);
    }

    public void setTitle(String title) {
        mTextTitle.setText(title);
    }

    /**
     * The container is looked up on each call rather than cached in a field.
     */
    public void setVisiblePageUpDownLayout(boolean isVisible) {
        if(isVisible){
            findViewById(R.id.layout_page_up_down).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.layout_page_up_down).setVisibility(View.GONE);
        }
    }
}
