/*
 * Builds a scrollable form for automatic settlement settings with an amount section (criterion,
 * optional upper and lower yen thresholds, order-delete switch) and a time section (date-time,
 * repeat interval, repeat end date, delete switch). onCreateContentLayout inflates and wires the
 * widgets with most inputs disabled, then fills them through setValue from a cached setting when
 * one exists; otherwise onResumeScreen subscribes and fills them when a "connected" message
 * arrives. The execute button checks the dates and serializes the widgets into a
 * JsonObjectBuilder. It then opens a confirmation screen that calls back into update, or calls
 * update directly. update posts the builder and reports the result in dialogs on the UI thread,
 * tracking one progress dialog.
 */
package jp.ralvovik.v2.ui.auto_settlement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.model.AutoSettlement.AutoSettlementSetting;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.InputMode;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * The lint check is suppressed because the only constructor takes a MainActivity rather than the
 * standard View constructor arguments.
 */
@SuppressLint("ViewConstructor")
public class AutoSettlementContentLayout extends BaseContentGroupLayout {
	/**
	 * Stays true until setValue has filled the form, from the cache or from a "connected" message;
	 * onResumeScreen uses it to decide whether to subscribe.
	 */
	private boolean isFirstTask = true;

	/**
	 * Kept as a field so setValue can find the item whose code matches the stored criterion and
	 * show its data in guideWhenAmount.
	 */
	private SortOrderItem[] criterionItems;
	private ChooserView criterionChooser;
	private ToggleSwitch useUpperAmountSwitch;
	private ImeSwitchableEditText upperBaseAmountText;
	private ToggleSwitch useLowerAmountSwitch;
	private ImeSwitchableEditText lowerBaseAmountText;
	private ToggleSwitch orderDeleteSwitch;

	private ToggleSwitch timeAutoSettlementSwitch;
	private DateTimeView specifiedSettlementDateTime;
	private ChooserView timeOrderRepeatIntervalChooser;
	private SortOrderItem[] timeOrderRepeatIntervalItems;
	private DateView timeOrderRepeatEndDate;
	private ToggleSwitch timeOrderDeleteSwitch;

	private ToggleSwitch doConfirmSwitch;
	private Button executeButton;

	/**
	 * Debounces the execute button: a click is ignored while isBusy reports true, and each
	 * accepted click stamps lastActionMillis.
	 */
	private final BusyGuard fireControlTimer = new BusyGuard();
    private TextView guideWhenAmount;
	public AutoSettlementContentLayout(MainActivity mainActivity) {
		super(mainActivity);

		setRequireLogin(true);
		setEnabledTopRightBtn(false);
		setShowSecondBar(false);
		setTitle(R.string.MENUITEM_AUTO_SETTLEMENT_SETTING);
		setRootScreenId(28);
	}

	/**
	 * Holds the message subscriptions made in onResumeScreen; they are disposed on both pause and
	 * destroy.
	 */
	private final Message.DisposableBag handlerList = new Message.DisposableBag();

	/**
	 * Holds the single progress dialog this screen tracks; hideProgress dismisses it and nulls the
	 * field, so repeated calls do nothing.
	 */
	private AlertDialog progressDlg = null;

	private void hideProgress() {
		if(progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}

	/**
	 * Copies a stored setting into every widget and enables the criterion chooser, which starts
	 * disabled. A null threshold turns its switch off and shows a disabled "0 円"; a present one is
	 * shown with toGroupedString plus the " 円" suffix, the same format completeEditText produces.
	 */
	private void setValue(AutoSettlementSetting src) {
		criterionChooser.setSelectedItemByCode((int)src.getAutoSettlementCriterion().value);
		// The guide text is set here as well as by the chooser's listener; if no item has the
		// stored code, the previous guide text stays.
		SortOrderItem item = CollectionUtils.findFirst(Arrays.asList(criterionItems),
		        candidate -> candidate.code == (int) src.getAutoSettlementCriterion().value);
		if (item != null) {
			guideWhenAmount.setText(item.data.toString());
		}
		criterionChooser.setEnabled(true);

		DecimalField upperBaseAmount = src.getUpperBaseAmount();
		useUpperAmountSwitch.setChecked(upperBaseAmount != null);
		upperBaseAmountText.setText(String.format("%s 円", upperBaseAmount != null ? upperBaseAmount.toGroupedString() : "0"));
		upperBaseAmountText.setEnabled(upperBaseAmount != null);

		DecimalField lowerBaseAmount = src.getLowerBaseAmount();
		useLowerAmountSwitch.setChecked(lowerBaseAmount != null);
		lowerBaseAmountText.setText(String.format("%s 円", lowerBaseAmount != null ? lowerBaseAmount.toGroupedString() : "0"));
		lowerBaseAmountText.setEnabled(lowerBaseAmount != null);

		// Flags count as on only when equal to 1; any other value leaves the switch off, and
		// execute writes 2 for off.
		orderDeleteSwitch.setChecked((int)src.getOrderDeleteFlg().value == 1);

		DateField today = getMainActivity().raptor.getClock().getToday();

		boolean timed = (int)src.getTimeAutoSettlementFlg().value == 1;
		timeAutoSettlementSwitch.setChecked(timed);

		// A missing date falls back to the app clock's today and a missing time to 00:00:00, so
		// the pickers never hold null.
		specifiedSettlementDateTime.dateView.setDate(src.getSpecifiedSettlementDate() != null ? src.getSpecifiedSettlementDate() : today);
		specifiedSettlementDateTime.timeView.setTime(src.getSpecifiedSettlementTime() != null ? src.getSpecifiedSettlementTime() : new TimeField(0, 0, 0));

		int code = (int)src.getTimeOrderRepeatInterval().value;
		timeOrderRepeatIntervalChooser.setSelectedItemByCode(code);
		// The end date is editable only for a nonzero interval code, the same rule the chooser's
		// listener applies.
		timeOrderRepeatEndDate.setEnabled(code != 0);
		// A missing end date defaults to the day after the settlement date; for a settlement date
		// of today that gives tomorrow, which equals the picker's minDate.
		timeOrderRepeatEndDate.setDate(src.getTimeOrderRepeatEndDate() != null ? src.getTimeOrderRepeatEndDate() : specifiedSettlementDateTime.dateView.getDate().plusDays(1));

		timeOrderDeleteSwitch.setChecked((int)src.getTimeOrderDeleteFlg().value == 1);
	}

	/**
	 * Dismisses any earlier progress dialog before showing a new one, so only one is tracked. The
	 * builder is sent under "autoSettlementSettingSearchDto". Both outcomes switch to the UI
	 * thread with post before touching dialogs, and both hide the progress dialog.
	 */
	private void update(JsonObjectBuilder jObj) {
		hideProgress();
		progressDlg = mMainActivity.showProgress();

		WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/autoSettlementService/update");
		request.body.putObject("autoSettlementSettingSearchDto", jObj);
		// The success branch ignores the response body and returns null; it shows the completion
		// notice through showErrorDialog with no title.
		mMainActivity.raptor.request(request).thenApply(response -> {
			post(() -> {
				hideProgress();
				showErrorDialog(null, "条件指定全決済の登録を完了しました。", getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
			});
			return null;
		}).consumer = response -> {
			post(() -> {
				mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(response), getString(R.string.label_ok), null);
				hideProgress();
			});
		};
	}

	@Override
	public View onCreateContentLayout(Bundle savedInstanceState) {
		// Converts the 10dp padding to pixels; for example, a density of 2.0 gives 20 px on each
		// side.
		float density = getResources().getDisplayMetrics().density;

		// Each touch that reaches the scroll view switches the window to adjust-pan and takes
		// focus away from an amount field being edited. It then defers to the normal intercept
		// logic, so scrolling behaves as usual.
		final ScrollView scroll = new ScrollView(getContext()) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
                getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				if (upperBaseAmountText.hasFocus()) {
					upperBaseAmountText.clearFocus();
				}
				if (lowerBaseAmountText.hasFocus()) {
					lowerBaseAmountText.clearFocus();
				}
				return super.onInterceptTouchEvent(ev);
			}
		};

		int pad = (int)(10 * density);
		scroll.setPadding(pad, pad, pad, pad);
		scroll.setVerticalScrollBarEnabled(false);
		// The layout is inflated without a parent, so its layout params are supplied when it is
		// added to the scroll view.
		scroll.addView(LayoutInflater.from(getContext()).inflate(R.layout.auto_settlement_layout, null), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Looked up before the criterion listener is set, because that listener and setValue both
		// write to this view.
		guideWhenAmount = scroll.findViewById(R.id.guide_when_amount_text);
		getThemeManager().setBgTable(scroll.findViewById(R.id.table_auto_settlement));
		getThemeManager().setBgTable(scroll.findViewById(R.id.table_time_auto_settlement));
		getThemeManager().setBgTable(scroll.findViewById(R.id.table_confirm));

		// --------------------------------------
		// 金額指定自動決済
		// --------------------------------------

		criterionChooser = scroll.findViewById(R.id.criterion);
		criterionChooser.setDialogTitle(getString(R.string.AUTO_SETTLEMENT_SETTING_CRITERION));
		// Codes 1 and 2 are the values setValue compares with getAutoSettlementCriterion and that
		// execute sends as autoSettlementCriterion.
		criterionItems = new SortOrderItem[] {
			new SortOrderItem(1, getString(R.string.auto_settlement_amount_guide_profit_loss), getString(R.string.AUTO_SETTLEMENT_CRITERION_TOTAL_PROFIT_LOSS)),
			new SortOrderItem(2, getString(R.string.auto_settlement_amount_guide_margin), getString(R.string.AUTO_SETTLEMENT_CRITERION_RECEIVED_MARGIN))
		};
		criterionChooser.setItems(criterionItems);
        criterionChooser.itemSelectedListener = selectedItem -> {
            guideWhenAmount.setText(selectedItem.data.toString());
        };
		// Code -1 matches no item, so the chooser starts with no selection and stays disabled
		// until setValue enables it.
		criterionChooser.setSelectedItemByCode(-1);
		criterionChooser.setEnabled(false);

		useUpperAmountSwitch = scroll.findViewById(R.id.use_upper_amount_switch);
		useUpperAmountSwitch.setTextOff(getString(R.string.switcher_off));
		useUpperAmountSwitch.setTextOn(getString(R.string.switcher_on));
		// The switch changes only whether the field is editable; the text keeps its value, and
		// execute sends an empty amount while the switch is off.
		useUpperAmountSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> upperBaseAmountText.setEnabled(isChecked));

		upperBaseAmountText = scroll.findViewById(R.id.upper_base_amount);
		upperBaseAmountText.setup(new ImeSwitchableEditTextListener() {
            @Override
            public void onClick(View view) {

            }

            @Override
			public void setImeType(ImeSwitchableEditText targetText, InputMode mode) {
			}

			@Override
			public String getSourceText(ImeSwitchableEditText targetText) {
				// A zero value yields an empty string, so editing starts blank instead of at 0;
				// any other value is given as a plain decimal string without the yen suffix.
				return Long.signum(targetText.getValueAsDecimal().unscaled) != 0 ? targetText.getValueAsDecimal().toString() : "";
			}

			@Override
			public String completeEditText(ImeSwitchableEditText targetText, String editingValue) {
				// After editing, the value is redisplayed with toGroupedString and the " 円"
				// suffix, matching the text written by setValue.
				return String.format("%s 円", targetText.getValueAsDecimal().toGroupedString());
			}
		}, InputMode.KEYPAD.code, true);
		// Caps the input at 15 characters.
		upperBaseAmountText.setMaxLength(15);
		upperBaseAmountText.setEnabled(false);

		useLowerAmountSwitch = scroll.findViewById(R.id.use_lower_amount_switch);
		useLowerAmountSwitch.setTextOff(getString(R.string.switcher_off));
		useLowerAmountSwitch.setTextOn(getString(R.string.switcher_on));
		useLowerAmountSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> lowerBaseAmountText.setEnabled(isChecked));

		lowerBaseAmountText = scroll.findViewById(R.id.lower_base_amount);
		// Set up exactly like the upper amount field: blank source text for zero and the same
		// display format after editing.
		lowerBaseAmountText.setup(new ImeSwitchableEditTextListener() {
            @Override
            public void onClick(View view) {

            }

            @Override
			public void setImeType(ImeSwitchableEditText targetText, InputMode mode) {
			}

			@Override
			public String getSourceText(ImeSwitchableEditText targetText) {
				return Long.signum(targetText.getValueAsDecimal().unscaled) != 0 ? targetText.getValueAsDecimal().toString() : "";
			}

			@Override
			public String completeEditText(ImeSwitchableEditText targetText, String editingValue) {
				return String.format("%s 円", targetText.getValueAsDecimal().toGroupedString());
			}
		}, InputMode.KEYPAD.code, true);
		lowerBaseAmountText.setMaxLength(15);
		lowerBaseAmountText.setEnabled(false);

		orderDeleteSwitch = scroll.findViewById(R.id.order_delete_switch);

		// --------------------------------------
		// 時間指定自動決済
		// --------------------------------------

		timeAutoSettlementSwitch = scroll.findViewById(R.id.time_auto_settlement_switch);
		// The date-time view and the interval chooser follow the switch. The end date also needs a
		// nonzero interval; the null check covers the chooser's initial state, where code -1
		// selected nothing.
		timeAutoSettlementSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
		    specifiedSettlementDateTime.setEnabled(isChecked);
		    timeOrderRepeatIntervalChooser.setEnabled(isChecked);
		    if (timeOrderRepeatIntervalChooser.getSelectedItem() != null) {
			    timeOrderRepeatEndDate.setEnabled(isChecked && timeOrderRepeatIntervalChooser.getSelectedItem().code != 0);
            }
        });

		// Taken from the app clock; both date pickers are bounded by today and today plus 100
		// days.
		DateField today = getMainActivity().raptor.getClock().getToday();
		DateField maxDay = today.plusDays(100);

		specifiedSettlementDateTime = scroll.findViewById(R.id.specified_settlement_date_time);
		specifiedSettlementDateTime.dateView.minDate = today;
		specifiedSettlementDateTime.dateView.maxDate = maxDay;
		specifiedSettlementDateTime.setEnabled(false);

		timeOrderRepeatIntervalChooser = scroll.findViewById(R.id.time_order_repeat_interval_chooser);
		timeOrderRepeatIntervalChooser.setDialogTitle("繰り返し設定");
		// Code 0 is the no-repeat entry; it keeps the end date disabled here, in setValue and in
		// the execute payload.
		timeOrderRepeatIntervalItems = new SortOrderItem[] {
			new SortOrderItem(0, "なし"),
			new SortOrderItem(1, "毎日（平日のみ）"),
			new SortOrderItem(2, "毎週")
		};
		timeOrderRepeatIntervalChooser.setItems(timeOrderRepeatIntervalItems);
        timeOrderRepeatIntervalChooser.itemSelectedListener = selectedItem -> {
            timeOrderRepeatEndDate.setEnabled(selectedItem.code != 0);
        };
		timeOrderRepeatIntervalChooser.setSelectedItemByCode(-1);
		timeOrderRepeatIntervalChooser.setEnabled(false);

		timeOrderRepeatEndDate = scroll.findViewById(R.id.time_order_repeat_end_date);
		timeOrderRepeatEndDate.minDate = today.plusDays(1);									// 明日以降
		timeOrderRepeatEndDate.maxDate = maxDay;
		timeOrderRepeatEndDate.setEnabled(false);

		timeOrderDeleteSwitch = scroll.findViewById(R.id.time_order_delete_switch);

		// --------------------------------------
		// ボタン
		// --------------------------------------

		doConfirmSwitch = scroll.findViewById(R.id.do_confirm_switch);
		// The label switches between the confirmation-screen text and the direct-send text. The
		// listener uses executeButton, so the initial setChecked(true) must stay after that button
		// is found.
		doConfirmSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
		    executeButton.setText(isChecked ? "条件指定全決済設定確認画面へ" : "条件指定全決済設定を送信");
        });

		executeButton = scroll.findViewById(R.id.update_button);
		getThemeManager().formatOrderExecutionButton(executeButton);
		executeButton.setOnClickListener(view -> {
		    // IMEの非表示
			lowerBaseAmountText.clearFocus();
			upperBaseAmountText.clearFocus();
			if (fireControlTimer.isBusy()) return;
			fireControlTimer.lastActionMillis = System.currentTimeMillis();

			// The end date is checked only while its picker is enabled. It must fall strictly
			// after the settlement date: with both on the 10th, compareDate returns 0 and the
			// error is shown.
			if (timeOrderRepeatEndDate.isEnabled()) {
				if (specifiedSettlementDateTime.dateView.getDate().compareDate(timeOrderRepeatEndDate.getDate()) >= 0) {
					showErrorDialog(null, "繰り返し終了日は時間指定の日付より後の日付を入力してください", getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
					return;
				}
			}
			JsonObjectBuilder jObj = new JsonObjectBuilder();

			jObj.putInt("autoSettlementCriterion", criterionChooser.getSelectedItem().code);

			// A threshold whose switch is off is sent as an empty string. autoSettlementFlg is 1
			// if either threshold is on and 2 otherwise; for example, upper on and lower off gives
			// 1, and only then is orderDeleteFlg included.
			DecimalField upperBaseAmount = useUpperAmountSwitch.isChecked() ? upperBaseAmountText.getValueAsDecimal() : null;
			jObj.putString("upperBaseAmount", upperBaseAmount != null ? upperBaseAmount.toString() : "");
			DecimalField lowerBaseAmount = useLowerAmountSwitch.isChecked() ? lowerBaseAmountText.getValueAsDecimal() : null;
			jObj.putString("lowerBaseAmount", lowerBaseAmount != null ? lowerBaseAmount.toString() : "");
			boolean autoSettlementEnabled = (upperBaseAmount != null) || (lowerBaseAmount != null);
			jObj.putInt("autoSettlementFlg", autoSettlementEnabled ? 1 : 2);

			if(autoSettlementEnabled) {
				jObj.putInt("orderDeleteFlg", orderDeleteSwitch.isChecked() ? 1 : 2);
			}

			jObj.putInt("timeAutoSettlementFlg", timeAutoSettlementSwitch.isChecked() ? 1 : 2);

			// With the time switch off, the date, time, interval and end date are all sent as
			// empty strings, and timeOrderDeleteFlg is omitted.
			DateField date = timeAutoSettlementSwitch.isChecked() ? specifiedSettlementDateTime.dateView.getDate() : null;
			jObj.putString("specifiedSettlementDate", date != null ? date.toDotString() : "");

			TimeField time = timeAutoSettlementSwitch.isChecked() ? specifiedSettlementDateTime.timeView.getTime() : null;
			// The time is sent as two-digit hour and minute separated by a dot, so 9:05 becomes
			// "09.05"; seconds are dropped.
			jObj.putString("specifiedSettlementTime", time != null ? String.format("%02d.%02d", time.hour, time.minute) : "");

			if(timeAutoSettlementSwitch.isChecked()) {
				jObj.putInt("timeOrderDeleteFlg", timeOrderDeleteSwitch.isChecked() ? 1 : 2);
			}

			IntField intervalType = timeAutoSettlementSwitch.isChecked() ? new IntField(timeOrderRepeatIntervalChooser.getSelectedItem().code) : null;
			jObj.putString("timeOrderRepeatInterval", intervalType != null ? intervalType.toString() : "");

			// The end date is sent only when the time switch is on and the interval code is not 0.
			DateField endDate = (timeAutoSettlementSwitch.isChecked() && timeOrderRepeatIntervalChooser.getSelectedItem().code != 0) ? timeOrderRepeatEndDate.getDate() : null;
			jObj.putString("timeOrderRepeatEndDate", endDate != null ? endDate.toDotString() : "");

			// The confirmation screen receives the same builder, and its execute callback calls
			// update on this layout, so the request is sent from here on both paths.
			if(doConfirmSwitch.isChecked()) {
				AutoSettlementConfirmContentLayout layout = new AutoSettlementConfirmContentLayout(getMainActivity(), jObj);
                layout.onExecuteListener = () -> this.update(jObj);
				openNextScreen(layout, null);
			} else {
				update(jObj);
			}
		});

		// 初期設定
		doConfirmSwitch.setChecked(true);

		// A cached, non-default setting fills the form at once and clears isFirstTask, so
		// onResumeScreen never subscribes; otherwise the form waits for a "connected" message.
		AutoSettlementSetting cached = getMainActivity().raptor.autoSettlement.setting;
		if(cached != null && !cached.isDefault()) {
			setValue(cached);
			isFirstTask = false;
		}

		return scroll;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses the progress dialog and disposes the subscriptions so that neither outlives
		// the screen.
		hideProgress();
		handlerList.disposeAll();
	}

	@Override
	public void onPauseScreen() {
		super.onPauseScreen();

		// The subscription is dropped on pause; the next resume subscribes again until a
		// "connected" message has filled the form.
		hideProgress();
		handlerList.disposeAll();
	}

	@Override
	public void onResumeScreen() {
		// Only a resume before the form is filled loads data; once setValue has run from the cache
		// in onCreateContentLayout or from a "connected" message, the screen never re-fetches.
		if (!isFirstTask) {
            return;
        }

		AppContext raptor = getMainActivity().raptor;
		// The button stays disabled until a "connected" message has filled the form; on the cache
		// path this method returns early and the button stays enabled.
		executeButton.setEnabled(false);

		// Only messages named "connected" are acted on; each one fills the form from the app
		// context's current setting and enables the button.
		Message.Disposable handler = raptor.subscribe(message -> {
			if(message.name.equals("connected")) {
				setValue(raptor.autoSettlement.setting);
				isFirstTask = false;
				executeButton.setEnabled(true);
			}
		});
		handlerList.add(handler);
	}
}
