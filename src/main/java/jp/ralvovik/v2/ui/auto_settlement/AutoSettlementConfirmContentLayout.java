/*
 * Builds a read-only confirmation table for the conditional close-all settings: the constructor
 * re-parses the request builder's JSON and adds one label and value row per setting, always for
 * the amount section and for the time section's details only when timed settlement is on.
 * onCreateContentLayout inflates the table and wires the execute button, which calls
 * onExecuteListener and returns to the previous screen; the request is not sent here.
 */
package jp.ralvovik.v2.ui.auto_settlement;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

/**
 * 条件指定全決済設定の確認画面.<br>
 *
 * 送信する設定を表示し、実行ボタン押下時に onExecuteListener（設定の送信）を呼んで前の画面へ戻る。
 */
@SuppressLint("ViewConstructor")
public class AutoSettlementConfirmContentLayout extends BaseContentGroupLayout {

	/** 実行ボタン押下時の処理 */
	public Runnable onExecuteListener;

	/**
	 * Assigned in onCreateContentLayout, and every addRow appends to it, so rows can be added only
	 * after it is set.
	 */
	private LinearLayout table;

	/** 連打防止 */
	private final BusyGuard fireControlTimer = new BusyGuard();

	public AutoSettlementConfirmContentLayout(MainActivity mainActivity, JsonObjectBuilder request) {
		super(mainActivity);

		setRequireLogin(true);
		setEnabledTopRightBtn(false);
		setShowSecondBar(false);
		setTitle("条件指定全決済設定確認");
		setRootScreenId(28);

		// The builder only offers its JSON text, so the shown values are read back from it.
		JsonReader reader = new JsonReader();
		try {
			reader.json = new JSONObject(request.toString());
		} catch (JSONException e) {
			// Unparseable text leaves an empty object, so each optIntOr read below returns its
			// default, e.g. the criterion shows total profit and loss and timed settlement shows
			// off.
			reader.json = new JSONObject();
		}

		// --------------------------------------
		// 金額指定自動決済
		// --------------------------------------
		addRow(getString(R.string.AUTO_SETTLEMENT_SETTING_CRITERION), getString(reader.optIntOr("autoSettlementCriterion", 1) == 1
				? R.string.AUTO_SETTLEMENT_CRITERION_TOTAL_PROFIT_LOSS : R.string.AUTO_SETTLEMENT_CRITERION_RECEIVED_MARGIN));
		// A null price from getPrice shows the off label through amountText instead of an amount.
		addRow("上限金額", amountText(reader.getPrice("upperBaseAmount")));
		addRow("下限金額", amountText(reader.getPrice("lowerBaseAmount")));
		// Shown only when the request contains the key; a present flag other than 1 shows off.
		if (reader.json.has("orderDeleteFlg")) {
			addRow("未約定注文の取消", flagText(reader.optIntOr("orderDeleteFlg", 2)));
		}

		// --------------------------------------
		// 時間指定自動決済
		// --------------------------------------
		int timed = reader.optIntOr("timeAutoSettlementFlg", 2);
		// A missing flag defaults to 2, off, which also hides every detail row below.
		addRow("時間指定自動決済", flagText(timed));
		if (timed == 1) {
			DateField date = reader.getDateDay("specifiedSettlementDate");
			TimeField time = reader.getTimeOfDay("specifiedSettlementTime");
			// A missing date or time leaves a blank on its side of the space, so with neither set
			// the value is a single space.
			addRow("指定日時", (date != null ? date.toSlashString() : "") + " " + (time != null ? time.format() : ""));
			// Array order matches timeOrderRepeatInterval values 0, 1 and 2; any other value shows
			// an empty cell.
			String[] intervals = { "なし", "毎日（平日のみ）", "毎週" };
			int interval = reader.optIntOr("timeOrderRepeatInterval", 0);
			addRow("繰り返し設定", interval >= 0 && interval < intervals.length ? intervals[interval] : "");
			DateField endDate = reader.getDateDay("timeOrderRepeatEndDate");
			// The end-date row is left out rather than shown blank when the request has no end
			// date.
			if (endDate != null) {
				addRow("繰り返し終了日", endDate.toSlashString());
			}
			addRow("未約定注文の取消", flagText(reader.optIntOr("timeOrderDeleteFlg", 2)));
		}
	}

	/** An empty amount means that bound is off. */
	private String amountText(DecimalField amount) {
		// A non-null amount is shown grouped and followed by the yen unit.
		return amount != null ? String.format("%s 円", amount.toGroupedString()) : getString(R.string.switcher_off);
	}

	/** Flags are 1 for on and 2 for off. */
	private String flagText(int flag) {
		// Any value other than 1, including the fallback defaults, shows the off label.
		return getString(flag == 1 ? R.string.switcher_on : R.string.switcher_off);
	}

	private void addRow(String label, String value) {
		// Density converts the 10 dp padding to pixels, e.g. 15 px at density 1.5, with the cast
		// dropping any fraction.
		float density = getResources().getDisplayMetrics().density;

		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		int pad = (int) (10 * density);
		row.setPadding(pad, pad, pad, pad);

		TextView labelView = new TextView(getContext());
		getThemeManager().formatTextLabel(labelView);
		labelView.setText(label);
		row.addView(labelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView valueView = new TextView(getContext());
		getThemeManager().formatTextLabel(valueView);
		valueView.setText(value);
		valueView.setGravity(Gravity.RIGHT);
		// Width 0 with weight 1 gives the value all space left after the label, and right gravity
		// aligns its text to the row's end.
		row.addView(valueView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		table.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public View onCreateContentLayout(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.auto_settlement_confirm_layout, null);

		table = contentView.findViewById(R.id.table_confirm);
		getThemeManager().setBgTable(table);

		Button executeButton = contentView.findViewById(R.id.execute_button);
		getThemeManager().formatOrderExecutionButton(executeButton);
		executeButton.setOnClickListener(view -> {
			// A tap is ignored while isBusy() is true; otherwise its time is stored in the guard
			// before the settings are sent.
			if (fireControlTimer.isBusy()) return;
			fireControlTimer.lastActionMillis = System.currentTimeMillis();

			// 設定の送信
			if (onExecuteListener != null) {
				// The listener runs before the screen is left; with no listener the tap only
				// navigates back and nothing is sent.
				onExecuteListener.run();
			}
			// スクリーンを戻る
			backToPreviousScreen(null);
		});
		return contentView;
	}
}
