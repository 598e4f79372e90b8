/*
 * A two-button confirmation dialog built from the confirm_dialog layout. The constructor inflates
 * the layout, looks up the buttons and text views, styles both buttons through the activity's
 * theme manager when one exists, and wires each button to close the dialog and then call the
 * matching listener method. Setters change the labels, message and title after construction, and
 * onStart sets the window width from the screen size each time the dialog starts.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.welsavex.lib.view.ScreenUtils;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

public class ConfirmDialog extends Dialog {

	private Button mBtnConfirmOk;
	private Button mBtnConfirmCancel;
	private ConfirmDialogListener mOnConfirmDlgListener;
	private TextView mTitle;
	private TextView mMessage;

	public ConfirmDialog (MainActivity context){
		super(context);
		// The title feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_dialog);

		mBtnConfirmOk = findViewById(R.id.btn_confirm_ok);
		mBtnConfirmCancel = findViewById(R.id.btn_confirm_cancel);

		if(context.getThemeManager() != null){
			context.getThemeManager().formatErrorBtn(mBtnConfirmCancel);
			context.getThemeManager().formatErrorBtn(mBtnConfirmOk);
		}

		mBtnConfirmOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback, so the listener runs with it
				// already closing; with no listener set, either button only closes it.
				dismiss();
				if(mOnConfirmDlgListener!=null)
					mOnConfirmDlgListener.onConfirmAction();
			}
		});

		mBtnConfirmCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if(mOnConfirmDlgListener!=null)
					mOnConfirmDlgListener.onCancelAction();
			}
		});

		mMessage = findViewById(R.id.txt_confirm_msg);
		mTitle = findViewById(R.id.txt_confirm_title);
	}



	private void setupDialogSize() {
		int screenWidth = ScreenUtils.getScreenWidth(getContext());
		int screenHeight = ScreenUtils.getScreenHeight(getContext());
		// The width is based on the shorter screen side, e.g. 1080 x 1920 gives 1080 * 0.9 = 972
		// px, and on a tablet 972 * 0.7 = 680 px after truncation.
		int minValue = screenWidth < screenHeight ? screenWidth : screenHeight;

		int width = (int) (minValue * 0.9);

		if (ScreenUtils.isTablet(getContext())) {
			width = (int) (width * 0.7);
		}

		setDialogWidth(width);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start, so the width is recomputed from the screen every time the dialog is
		// shown.
		setupDialogSize();
	}

	public void setButtonCancelLabel(int stringRes){
		setButtonCancelLabel(getContext().getString(stringRes));
	}

	public void setButtonCancelLabel(String text){
		mBtnConfirmCancel.setText(text);
	}

	public void setButtonOkLabel(int stringRes){
		setButtonOkLabel(getContext().getString(stringRes));
	}

	public void setButtonOkLabel(String text){
		mBtnConfirmOk.setText(text);
	}

	/**
	 * The window attributes are read, changed and set again, because changing the returned object
	 * alone does not update the window.
	 */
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

	public void setMessage(int stringRes){
		setMessage(getContext().getString(stringRes));
	}

	public void setMessage(String message){
		mMessage.setText(message);
	}

	public void setOnClickBtnListener(ConfirmDialogListener listener){
		this.mOnConfirmDlgListener = listener;
	}

	@Override
	public void setTitle(int stringRes) {
		this.setTitle(getContext().getString(stringRes));
	}

	@Override
	public void setTitle(@Nullable CharSequence title) {
		mTitle.setText(title);
		// A null or empty title hides the view with GONE, so it takes no space in the layout.
		mTitle.setVisibility(title != null && !title.equals("")? View.VISIBLE: View.GONE);
	}
}
