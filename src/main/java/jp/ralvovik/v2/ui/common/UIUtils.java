/*
 * Static helpers for UI and device checks. They shift a color's brightness in HSV space, build a
 * three-button action sheet dialog from a layout styled through ThemeManager, request garbage
 * collection, and test for a rooted device using build tags, a file probe and shell commands.
 */
package jp.ralvovik.v2.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.io.File;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.theme.ThemeManager;

public class UIUtils {
	private static final String TAG = UIUtils.class.getSimpleName();

	/**
	 * Shifts brightness by adding, not multiplying: factor 1.4 on a value of 0.8 gives 1.2, which
	 * is clamped to 1.0. Hue, saturation and alpha are kept.
	 */
	public static int adjustBrightness(int color, float factor) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
		hsv[2] += (factor - 1);
		hsv[2] = Math.max(Math.min(hsv[2], 1), 0);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	// returns true if the command ran and exited with status 0
	private static boolean canExecuteCommand(String command) {
		boolean executedSuccesfully = false;
		try {
			// Any failure to start or wait for the process, such as a missing binary, is caught
			// and reported as false.
			Process process = Runtime.getRuntime().exec(command);
			executedSuccesfully = process.waitFor() == 0;
		} catch (Exception e) {
		}
		return executedSuccesfully;
	}

	public static AlertDialog createActionSheet(Context context, String[] items, final DialogInterface.OnClickListener itemClickEvent,
			ThemeManager mThemeManager) {

		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_with_button, null);
		final Button btn1 = (Button) view.findViewById(R.id.btn1);
		final Button btn2 = (Button) view.findViewById(R.id.btn2);
		final Button btn3 = (Button) view.findViewById(R.id.btn3);

		mThemeManager.formatRedButtonDialog(btn1);
		mThemeManager.formatRedButtonDialog(btn2);
		mThemeManager.formatCancelButtonDialog(btn3);

		// Only the first two items are used. With an empty array btn1 keeps its layout text, and
		// with one item btn2 is hidden.
		if (items.length > 0) {
			btn1.setText(items[0]);
		}
		if (items.length > 1) {
			btn2.setText(items[1]);
		} else {
			btn2.setVisibility(View.GONE);
		}

		// btn3 always means 'cancel'

		final AlertDialog mDialog = new AlertDialog.Builder(context).create();
		// Not cancelable, so back presses and outside taps do nothing; the dialog closes only
		// through its buttons.
		mDialog.setCancelable(false);
		mDialog.setView(view);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog is dismissed before the callback, which gets index 0 for btn1 and 1
				// for btn2; btn3 only dismisses and sends no callback.
				mDialog.dismiss();
				if (itemClickEvent != null) {
					itemClickEvent.onClick(mDialog, 0);
				}

			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();

				if (itemClickEvent != null) {
					itemClickEvent.onClick(mDialog, 1);
				}
			}
		});

		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});

		// The dialog is returned without being shown; the caller must call show.
		return mDialog;
	}

	public static void gc() {
		Runtime.getRuntime().gc();
	}

	/**
	 * @return boolean value represent whether the device is rooted or not
	 */
	public static boolean isRooted() {
		// get from build info
		String buildTags = android.os.Build.TAGS;
		// Checks run in order and stop at the first positive: build tags, then the file probe,
		// then the which commands. Each which command counts only if it exits with status 0, as
		// which does when su is found.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}
		// check if /system/app/Superuser.apk is present
		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e1) {
			// ignore
		}

		// try executing commands
		return canExecuteCommand("/system/xbin/which su") || canExecuteCommand("/system/bin/which su")
				|| canExecuteCommand("which su");
	}
}
