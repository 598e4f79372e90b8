/*
 * An error dialog built from the error_dialog layout with an optional icon, a title, a message and
 * two buttons. Both buttons are styled through the activity's theme manager when one exists, close
 * the dialog, and then pass the click to one shared public listener; the clicked view tells the
 * listener which button was pressed. onStart sets the window width from the screen size each time
 * the dialog starts.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavex.lib.view.ScreenUtils;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

public class ErrorDialog extends Dialog {

    /**
     * These fields are public, so callers can relabel the buttons or swap the listener directly;
     * the listener is read at click time, so it can be set at any point before a click.
     */
    public Button mButton;
    public Button mEtcButton;
    public View.OnClickListener mOnClickBtnListener;
    private ImageView mIcon;
    private TextView mMessage;
    private TextView mTitle;

    public ErrorDialog(MainActivity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.error_dialog);

        mButton = findViewById(R.id.btn_ok);
        if (context.getThemeManager() != null)
            context.getThemeManager().formatErrorBtn(mButton);
        // Dismisses before calling the listener; with no listener set, the button only closes the
        // dialog.
        mButton.setOnClickListener(view -> {
            dismiss();
            if (mOnClickBtnListener != null)
                mOnClickBtnListener.onClick(view);
        });

        mEtcButton = findViewById(R.id.btn_etc);
        if (context.getThemeManager() != null)
            context.getThemeManager().formatErrorBtn(mEtcButton);
        // Same shared listener as the main button; comparing the received view with mButton or
        // mEtcButton separates the two.
        mEtcButton.setOnClickListener(view -> {
            dismiss();
            if (mOnClickBtnListener != null)
                mOnClickBtnListener.onClick(view);
        });

        mIcon = findViewById(R.id.icon);
        mMessage = findViewById(R.id.message);
        mTitle = findViewById(R.id.title);
    }

    private void setupDialogSize() {
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        int screenHeight = ScreenUtils.getScreenHeight(getContext());
        int minValue = screenWidth < screenHeight ? screenWidth : screenHeight;

        // Shorter screen side times 0.9, e.g. 720 x 1280 gives 648 px, and tablets take 70% of
        // that, 453 px after truncation.
        int width = (int) (minValue * 0.9);

        if (ScreenUtils.isTablet(getContext())) {
            width = (int) (width * 0.7);
        }

        setDialogWidth(width);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupDialogSize();
    }

    public void setButtonText(int stringRes) {
        setButtonText(getContext().getString(stringRes));
    }

    /**
     * Relabels only the main button; the other button keeps its layout text unless mEtcButton is
     * changed directly.
     */
    public void setButtonText(String text) {
        mButton.setText(text);
    }

    protected void setDialogHeight(int height) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = height;
        getWindow().setAttributes(layoutParams);
    }

    protected void setDialogWidth(int widthLandscape) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = widthLandscape;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Null hides the icon; a resource id shows it and sets the message's start margin to 5 dp,
     * e.g. 10 px at density 2, while the other margins keep their values.
     */
    public void setIcon(Integer iconIdRes) {
        if (iconIdRes != null)
            mIcon.setImageResource(iconIdRes);
        mIcon.setVisibility(iconIdRes != null ? View.VISIBLE : View.GONE);
        if (iconIdRes != null) {
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // This cast requires the message's parent to supply margin layout params, or it throws
            // ClassCastException.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mMessage.getLayoutParams();
            layoutParams.setMargins((int) (5 * scale), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            mMessage.setLayoutParams(layoutParams);
        }
    }

    public void setMessage(int messageIdRes) {
        setMessage(getContext().getString(messageIdRes));
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    @Override
    public void setTitle(int stringRes) {
        this.setTitle(getContext().getString(stringRes));
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        // A null or empty title hides the title view entirely, so no blank row is left above the
        // message.
        mTitle.setVisibility(title != null && !title.equals("") ? View.VISIBLE : View.GONE);
    }
}
