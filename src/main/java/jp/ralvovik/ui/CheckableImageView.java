/*
 * An image view that acts as a checkbox: each click flips a stored flag, switches between the
 * platform's checked and unchecked checkbox images, and then reports the new state to an optional
 * listener.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public final class CheckableImageView extends AppCompatImageView {

    private OnCheckedChangeListener checkedChangeListener;
    private boolean checked;

    public boolean getChecked() { return checked; }
    /**
     * Only updates the flag and the image; calling this from code does not notify the listener,
     * only a click does.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setImageResource(this.checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }
    /**
     * Holds one listener at a time; a later call replaces it, and null turns notifications off.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) { this.checkedChangeListener = listener; }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the listener runs, so the value passed to it is the
                // new state.
                setChecked(!getChecked());
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(CheckableImageView.this, getChecked());
                }
            }
        });
    }

    public CheckableImageView(Context context) {
        super(context);
        init();
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public interface OnCheckedChangeListener {
        /**
         * 選択状態が変わったら呼ばれます。
         *
         * @param view 選択状態が変わったView。
         * @param checked 選択状態。
         */
        public void onCheckedChanged(View view, boolean checked);
    }
}
