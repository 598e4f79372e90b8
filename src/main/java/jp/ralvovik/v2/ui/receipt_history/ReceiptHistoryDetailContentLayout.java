/*
 * Shows one deposit or withdrawal record as a label and value list, and lets the user step to
 * neighbouring records and cancel an eligible withdrawal. The constructor builds the top bar with
 * the cancel button, wires page up and down to move the model's cursor, and then loads the
 * records. Records arrive in the Bundle as JSON strings, are converted into a
 * CashFlowHistoryModel, and the cursor is set to the requested id. After each cursor move,
 * refreshView rebuilds the rows, the paging arrows and the cancel button state. A cancel sends one
 * server request and returns to the previous screen once the result dialog is closed.
 */
package jp.ralvovik.v2.ui.receipt_history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;
import jp.ralvovik.v2.ui.common.adapter.ConfirmContentAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ReceiptHistoryDetailContentLayout extends BaseContentGroupLayout {
	private CustomListView listView;
	private ConfirmContentAdapter adapter;
	private Button buttonCancel;
	/**
	 * Holds the parsed records and the cursor that decides which record is shown and which id a
	 * cancel sends.
	 */
	private CashFlowHistoryModel cashFlowHistoryModel;
	/**
	 * The spinner for the running cancel request; null while none is shown.
	 */
	private AlertDialog progressDialog;

	public ReceiptHistoryDetailContentLayout(MainActivity mMainActivity, Object arg) {
		super(mMainActivity, arg);

		this.mMainActivity = mMainActivity;

		this.setEnabledFXService(false);
		this.setRequireLogin(true);
		this.setRootScreenId(22);
		this.setEnabledTopRightBtn(true);
		this.setTitle(R.string.SCREENNAME_DEPOSITS_N_WITHDRAWALS_DETAIL);

		this.addLayoutToRightSecondBar(this.createTopBar());

		// Each handler returns without moving the cursor while isChangingScreen reports true;
		// otherwise it moves the cursor one step and redraws from the model's getCache result.
		this.setEnabledPageUpDownFeature(true, new OnPageMoveListener() {
			@Override
			public void onPageUp() {
				if (isChangingScreen()) {
					return;
				}
				cashFlowHistoryModel.cursor.backward();
				refreshView(cashFlowHistoryModel.getCache());
			}

			@Override
			public void onPageDown() {
				if (isChangingScreen()) {
					return;
				}
				cashFlowHistoryModel.cursor.forward();
				refreshView(cashFlowHistoryModel.getCache());
			}
		});

		this.setupView();
		// Must run after createTopBar and setupView, because setupModel ends in refreshView, which
		// fills the adapter and restyles buttonCancel.
		this.setupModel((Bundle) arg);
	}

	/**
	 * Scales by screen density and truncates toward zero; at density 1.5, 5 dp gives 7.5 and
	 * becomes 7 px.
	 */
	private int dp2px(float dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (density * dp);
	}

	@Override
	public View onCreateContentLayout(Object arg) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		return inflater.inflate(R.layout.rate_base, null);
	}

	private View createTopBar() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		this.buttonCancel = new Button(getContext(), null, R.style.btn_bottom_bar);
		this.buttonCancel.setText("出金取消");

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, dp2px(5), 0);

		buttonCancel.setLayoutParams(param);
		buttonCancel.setGravity(Gravity.CENTER);
		buttonCancel.setTextSize(14f);
		getThemeManager().formatBottomBarBtn(buttonCancel, 3, 1);
		buttonCancel.setMinWidth(dp2px(70));
		buttonCancel.setMinHeight(dp2px(30));

		// Opens an action sheet with a single confirm entry; only choosing that entry sends the
		// cancel.
		buttonCancel.setOnClickListener((view) -> {
			ReceiptHistoryDetailContentLayout.this.displayActionSheet(new String[] {
					ReceiptHistoryDetailContentLayout.this.getString(R.string.WITHDRAWAL_REQUEST_CANCEL_CONFIRM_BUTTON)
					}, (DialogInterface dialog, int which) -> {
						// Reads the id from the cursor when the entry is chosen, so the cancel
						// targets the record on screen at that moment.
						this.cancel(this.cashFlowHistoryModel.cursor.getSelectedId());
					}, getThemeManager());
		});

		layout.addView(buttonCancel);

		return layout;
	}

	/**
	 * Safe to call when nothing is showing; clearing the field keeps a later call from dismissing
	 * the same dialog twice.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void cancel(final String cashFlowId) {
		// Dismisses any earlier spinner first, since the field would otherwise be overwritten and
		// the older dialog would stay on screen.
		this.hideProgress();
		this.progressDialog = this.getMainActivity().showProgress();

		WebClient.WebRequest request = this.getMainActivity().raptor
				.createRequest("/condor-server-ws/services/cancelPaymentRequestService/request");
		request.body.putString("cashFlowId", cashFlowId);

		// Success and failure both dismiss the spinner on the UI thread via post, show a dialog,
		// and go back with the same id once it is closed; only the message differs.
		this.getMainActivity().raptor.request(request).thenApply(response -> {
			this.post(() -> {
				this.hideProgress();
				this.showErrorDialog(null, getString(R.string.WITHDRAWAL_REQUEST_DONE_MESSAGE),
						getString(R.string.ALERTVIEW_BUTTON_CLOSE), (View view) -> {
							backToPreviousScreen(cashFlowId);
						});
			});
			return null;
		}).consumer = error -> {
			this.post(() -> {
				this.hideProgress();
				this.showErrorDialog(null, AppContext.describeError(error),
						getString(R.string.ALERTVIEW_BUTTON_CLOSE), (View view) -> {
							backToPreviousScreen(cashFlowId);
						});
			});
		};
	}

	/**
	 * Clears the adapter and adds the rows in a fixed order. The value date, type, status and the
	 * three amounts show an empty cell when null.
	 */
	private void refreshView(ReceiptHistoryListContentLayout.CashFlowHistory cashFlowHistory) {
		this.adapter.clearItem();

		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_ID_LABEL), cashFlowHistory.getCashFlowId()));
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem().setLeftItem(
				getString(R.string.CASHFLOW_ACCEPT_DATETIME_LABEL), cashFlowHistory.getCashFlowAcceptDateTime().format()));
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_VALUE_DATETIME_LABEL),
						cashFlowHistory.getValueDate() != null ? cashFlowHistory.getValueDate().format() : ""));
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_TYPE_LABEL), cashFlowHistory.getCashFlowType() != null ? cashFlowHistory.getCashFlowType().label : ""));

		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem().setLeftItem(
				getString(R.string.CASHFLOW_DIVISION_LABEL_SHORT), cashFlowHistory.getCashFlowDivision().label));

		// A present amount is printed with the currency suffix appended; a null amount leaves the
		// cell empty instead of printing a bare suffix.
		String foundAmount = (cashFlowHistory.getFoundAmount() != null)
				? String.format("%s 円", cashFlowHistory.getFoundAmount().format())
				: "";
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_FOUND_AMOUNT_LABEL), foundAmount));

		String bookDepositAmount = (cashFlowHistory.getBookDepositAmount() != null)
				? String.format("%s 円", cashFlowHistory.getBookDepositAmount().format())
				: "";
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_BOOK_DEPOSIT_AMOUNT_LABEL), bookDepositAmount));

		String depositAmount = (cashFlowHistory.getDepositAmount() != null)
				? String.format("%s 円", cashFlowHistory.getDepositAmount().format())
				: "";
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_DEPOSIT_AMOUNT_LABEL), depositAmount));

		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
				.setLeftItem(getString(R.string.CASHFLOW_STATUS_LABEL), cashFlowHistory.getCashFlowStatus() != null ? cashFlowHistory.getCashFlowStatus().label : ""));

		this.adapter.notifyDataSetChanged();

		// Page up is enabled unless the cursor is at the head, and page down only while another
		// record follows.
		this.setEnabledPageUpDown(!cashFlowHistoryModel.cursor.isHead(), cashFlowHistoryModel.cursor.hasNext());

		// Only accepted withdrawals can still be cancelled
		final boolean isEnabled = cashFlowHistory.getCashFlowStatus() == Dates.OrderProgress.ACCEPT && (cashFlowHistory
				.getCashFlowType() == Dates.HistoryType.WITHDRAW
				|| cashFlowHistory.getCashFlowType() == Dates.HistoryType.TRANSFER_WITHDRAW
				|| cashFlowHistory.getCashFlowType() == Dates.HistoryType.REALTIME_WITHDRAW);

		// The style and the enabled flag change together so the button's look matches whether it
		// responds. Both are set again on every redraw, because the record changes with each page
		// move.
		if (isEnabled) {
			getThemeManager().formatBottomBarBtn(this.buttonCancel, 3, 1);
			buttonCancel.setEnabled(true);
		} else {
			getThemeManager().formatDisableBottomBarBtn(buttonCancel, 3);
			buttonCancel.setEnabled(false);
		}
	}

	private void setupView() {
		listView = (CustomListView) this.findViewById(R.id.list_rate);
		this.adapter = new ConfirmContentAdapter(getContext());
		this.listView.setAdapter(this.adapter);
	}

	private void setupModel(Bundle arg) {
		List<ReceiptHistoryListContentLayout.CashFlowHistory> list = new ArrayList<>();
		try {
			// Parses each JSON string in order. A JSONException ends the loop, and the records
			// parsed before it are kept.
			for (String payload : arg.getStringArrayList("cash_flow_history_list")) {
				list.add(ReceiptHistoryListContentLayout.convertJsonToCashFlowHistory(getMainActivity().raptor,
						new JSONObject(payload)));
			}
		} catch (JSONException e) {
			// nop
		}
		this.cashFlowHistoryModel = new CashFlowHistoryModel(list);

		// Passes null when the Bundle has no selected id, and leaves it to the cursor to decide
		// which record that selects.
		String currentCashFlowId = arg.getString("cash_flow_id", null);
		this.cashFlowHistoryModel.cursor.initSelectedId(currentCashFlowId);

		this.refreshView(this.cashFlowHistoryModel.getCache());
	}
}
