/*
 * Shows toasts with a custom rounded text view and keeps at most one on screen. Each show cancels
 * the toast stored in the static instance field, builds a new view, shows it and stores it for the
 * next call to cancel. The static methods on CustomToast pass straight through to the Companion,
 * which holds the logic.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import jp.co.okasan_online.activefx.demo.R;

public final class CustomToast {

	private static final int SHORT_DURATION = 1500;
	private static final int ORDER_DURATION = 2500;

	/**
	 * The toast shown last, kept only so the next showToast can cancel it; showToast sets it and
	 * cancelToast clears it.
	 */
	private static Toast instance;
	public static final Companion Companion = new Companion();

	private static final void cancelToast() {
		Companion.cancelToast();
	}

	private static final void showToast(Context ctx, String msg, int duration, Integer offset) {
		Companion.showToast(ctx, msg, duration, offset);
	}

	public static final void showToastOrderResult(Context context, String msg) {
		Companion.showToastOrderResult(context, msg);
	}

	public static final void showToastOrderResult(Context context, String msg, int offset) {
		Companion.showToastOrderResult(context, msg, offset);
	}

	public static final void showToastShort(Context context, String msg) {
		Companion.showToastShort(context, msg);
	}


	public static final class Companion {

		public final void showToastOrderResult(Context context, String msg) {
			showToast(context, msg, 2500, (Integer) null);
		}

		public final void showToastOrderResult(Context context, String msg, int offset) {
			showToast(context, msg, 2500, Integer.valueOf(offset));
		}

		public final void showToastShort(Context context, String msg) {
			showToast(context, msg, 1500, (Integer) null);
		}

		private final void cancelToast() {
			if (CustomToast.instance != null) {
				Toast toast = CustomToast.instance;

				toast.cancel();
				CustomToast.instance = (Toast) null;
			}
		}

		private final void showToast(Context ctx, String msg, int duration, Integer offset) {
			// Cancelling first replaces the visible toast instead of queueing a new one behind it.
			cancelToast();
			LinearLayout frameLayout = new LinearLayout(ctx);
			frameLayout.setGravity(17);
			TextView textView = new TextView(ctx);
			textView.setText(msg);
			textView.setTextSize(14.0F);
			textView.setTextColor(ContextCompat.getColor(ctx, R.color.toast_text_color));
			textView.setBackgroundResource(R.drawable.custom_toast);
			Resources resources = ctx.getResources();
			// Padding is given in dp and converted to pixels; at density 2.0 this gives 35 px
			// horizontally and 15 px vertically, with intValue dropping any fraction.
			double dp = (double) resources.getDisplayMetrics().density;
			int pH = (new Double(17.5D * dp)).intValue();
			int pV = (new Double(7.5D * dp)).intValue();
			textView.setPadding(pH, pV, pH, pV);
			frameLayout.addView((View) textView);
			Toast toast = new Toast(ctx);
			toast.setView((View) frameLayout);
			// The millisecond value is handed unchanged to Toast.setDuration.
			toast.setDuration(duration);
			// With no offset the toast keeps the system's default position; otherwise offset is
			// used as the vertical offset under a fixed gravity.
			if (offset != null) {
				toast.setGravity(55, 0, offset.intValue());
			}

			toast.show();
			// Recorded after show so that a later call can cancel this toast.
			CustomToast.instance = toast;
		}

		private Companion() {
		}

	}
}
