/*
 * A centered, untitled dialog showing a progress layout; the title feature is requested before
 * setContentView, as Dialog requires.
 */
package com.welsavex.lib.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;

import com.welsavex.lib.AppResources;

public final class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context);

		getWindow().setGravity(Gravity.CENTER);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(AppResources.LayoutResources.progress_dlg_main);
	}
}
