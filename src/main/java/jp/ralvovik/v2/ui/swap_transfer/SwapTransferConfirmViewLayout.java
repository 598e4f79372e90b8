/*
 * Shows the confirmation screen for a swap transfer. The constructor copies the selected
 * position-to-amount map, then setupView fills the vertical root from onCreateContentLayout with a
 * two-row summary table and an execute button. Pressing the button sends one request that lists
 * every copied entry. The request is guarded against repeat presses and covered by a progress
 * dialog. On success or failure a dialog reports the result and the screen goes back to the
 * previous one.
 */
package jp.ralvovik.v2.ui.swap_transfer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;

@SuppressLint("ViewConstructor")
public class SwapTransferConfirmViewLayout extends BaseContentGroupLayout {

    /**
     * Copy of the selected entries, keyed by position ID, with the amount to transfer for each. It
     * feeds both the summary rows and the request body.
     */
    private final Map<String, Dates.IntField> checkedMap = new HashMap<>();
    private LinearLayout rootView;
    /**
     * Progress dialog shown while the request is pending. It is null when none is showing, and
     * hideProgress relies on that.
     */
    private AlertDialog progressDialog;

    /**
     * Consulted at the start of executeSwapTransfer, so a press while it reports busy sends
     * nothing.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();

    public SwapTransferConfirmViewLayout(MainActivity mainActivity, Map<String, Dates.IntField> checkedMap) {
        super(mainActivity);

        setRequireLogin(true);
        setEnabledFXService(false);

        setShowTopBar(true);
        setShowSecondBar(false);

        setEnabledTopRightBtn(false);
        setTitle("スワップ振替確認");
        setRootScreenId(55);

        // A null map is accepted and gives zero positions and a zero total. Entries are copied, so
        // later changes to the caller's map do not alter what is shown or sent.
        if (checkedMap != null) {
            this.checkedMap.putAll(checkedMap);
        }

        // Must follow the copy, because the summary is computed from this.checkedMap. It also
        // needs rootView to exist already, since it adds views to it.
        setupView();
    }

    /**
     * Appends a label/value row and then a separator row. The value cell has width 0 and weight 1,
     * so it takes the remaining width, and right gravity puts its text at the row's right edge.
     */
    private void addTableRow(TableLayout table, String label, String value) {
        ThemeManager tm = ((MainActivity) getContext()).getThemeManager();
        // Converts dp to pixels. At density 2.0, 5 dp of padding becomes 10 px and 8 dp becomes 16
        // px.
        final float dp = getResources().getDisplayMetrics().density;

        TableRow row = new TableRow(getContext());
        row.setBackground(tm.formatOrderRectBackground());
        row.setPadding((int) (5 * dp), (int) (8 * dp), (int) (5 * dp), (int) (8 * dp));
        table.addView(row, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TableLayout.LayoutParams params = (TableLayout.LayoutParams) row.getLayoutParams();
        params.setMargins((int) (3 * dp), (int) (3 * dp), (int) (3 * dp), (int) (3 * dp));

        TextView labelText = new TextView(getContext());
        tm.formatTextLabel(labelText);
        labelText.setText(label);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        labelText.setGravity(Gravity.LEFT);
        row.addView(labelText, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView valueText = new TextView(getContext());
        tm.formatTextLabel(valueText);
        valueText.setText(value);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        valueText.setGravity(Gravity.RIGHT);
        row.addView(valueText, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TableRow separator = new TableRow(getContext());
        separator.setBackground(tm.formatOrderRectBackground());
        // The separator has no content, so its visible height comes only from this 1 dp bottom
        // padding.
        separator.setPadding(0, 0, 0, (int) (1 * dp));
        table.addView(separator, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        params = (TableLayout.LayoutParams) row.getLayoutParams();
        params.setMargins((int) (3 * dp), (int) (3 * dp), (int) (3 * dp), (int) (3 * dp));
    }

    private void executeSwapTransfer(Map<String, Dates.IntField> checkedMap) {
        // 実行抑制のチェック
        if (fireControlTimer.isBusy()) {
            return;
        }
        // The time of this attempt is recorded in the guard before anything is built or sent.
        fireControlTimer.lastActionMillis = System.currentTimeMillis();

        // Any earlier dialog is dismissed first, so it is not left on screen once progressDialog
        // is replaced.
        hideProgress();
        progressDialog = mMainActivity.showProgress();

        // パラメータの作成
        WebClient.WebRequest req = mMainActivity.raptor.createRequest("/condor-server-ws/services/swapTransferService/executeSwapTransfer");

        // 振替ポジションリストの登録
        JsonBuilders.JsonArrayBuilder swapTransferPositionDtos = new JsonBuilders.JsonArrayBuilder();
        // One JSON object per selected position. For example {"P1"→1500, "P2"→-200} gives two
        // elements, each with positionId and swapTransferAmount. HashMap iteration order is not
        // fixed, so element order can vary.
        for (Map.Entry<String, Dates.IntField> entry : checkedMap.entrySet()) {
            JsonBuilders.JsonObjectBuilder item = new JsonBuilders.JsonObjectBuilder();
            item.putString("positionId", entry.getKey());
            item.putInt("swapTransferAmount", (int) entry.getValue().value);
            swapTransferPositionDtos.addObject(item);
        }
        // パラメータの登録
        req.body.putArray("swapTransferPositionDtos", swapTransferPositionDtos);

        // サーバにリクエストの送信
        mMainActivity.raptor.request(req)
                .thenApply(ret -> {
                    // post runs the UI work on this view's thread. It hides the progress dialog,
                    // shows a completion message with no title, and leaves the screen.
                    post(() -> {
                        hideProgress();
                        mMainActivity.getHelper().showErrorDialog(null, "スワップ振替の送信が完了しました", getResources().getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                        backToPreviousScreen(true);
                    });
                    return null;
                })
                .consumer = err -> post(() -> {
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(err), getString(R.string.label_ok), null);
                    backToPreviousScreen(true);
                });
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setupView() {

        final float dp = getResources().getDisplayMetrics().density;

        TableLayout table = new TableLayout(getContext());
        // Height 0 with weight 1 makes the table take the leftover space, which keeps the button
        // below it at the bottom.
        rootView.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        int count = 0;
        long totalAmount = 0;
        for (Dates.IntField amount : checkedMap.values()) {
            count++;
            // For example, amounts 1500 and -200 give count 2 and total 1300.
            totalAmount += (int) amount.value;
        }

        addTableRow(table, "振替ポジション数", String.format("%s件", new Dates.IntField(count).toGroupedString()));
        addTableRow(table, "振替金額合計", String.format("%s円", new Dates.IntField(totalAmount).toGroupedString()));

        Button resetBtn = new Button(getContext());
        getThemeManager().formatOrderExecutionButton(resetBtn);
        resetBtn.setText("振替実行");
        // Sends this screen's copied map, not the caller's.
        resetBtn.setOnClickListener(v -> {
            executeSwapTransfer(checkedMap);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) (5 * dp);
        params.setMargins(margin, margin, margin, margin);
        rootView.addView(resetBtn, params);
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // Vertical container that setupView fills with the table and the button.
        rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);

        return rootView;
    }

}
