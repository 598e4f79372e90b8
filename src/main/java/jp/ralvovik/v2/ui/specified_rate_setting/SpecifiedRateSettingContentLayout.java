/*
 * Shows the logged-in user's registered specified-rate notification entries in a single-select
 * list and lets the user add or cancel entries. On each resume while logged in, it requests the
 * entry list from the server and turns each JSON object into a SpecifiedRateSettingData. It then
 * hands the list to SpecifiedRateSettingAdapter and recomputes which top-bar buttons are enabled.
 * Tapping a row toggles the adapter's selection, and the delete button sends a cancel request for
 * the selected entry's setting ID, then reloads the list on success. Both requests share one
 * progress dialog reference, which is dismissed before each new request and when the screen pauses
 * or is destroyed.
 */
package jp.ralvovik.v2.ui.specified_rate_setting;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.specified_rate_setting.adapter.SpecifiedRateSettingAdapter;
import jp.ralvovik.v2.ui.specified_rate_setting.data.SpecifiedRateSettingData;
import jp.ralvovik.v2.ui.specified_rate_setting.layout.SpecifiedRateSettingDetailContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting.layout.SpecifiedRateSettingTopBarLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指定レート登録件数確認画面
 *
 */
public class SpecifiedRateSettingContentLayout extends BaseContentGroupLayout {

    /**
     * Entry limit for adding: with 19 rows the edit button stays enabled, and at 20 or more
     * setButtonCondition disables it, so no further entry can be added from this screen.
     */
    private final int MAX = 20;                  // 最大モバイルメールレート通知登録件数
    private View mView;
    private Button mBtnEdit;                                    // 編集ボタン
    private Button mBtnDelete;                                  // 削除ボタン
    private SpecifiedRateSettingAdapter mSpecifiedRateSettingAdapter;
    private ListView mListView;
    /**
     * The progress dialog currently shown by a request, or null when none is shown, so
     * hideProgress can be called any number of times.
     */
    private AlertDialog progressDlg = null;

    /**
     * Builds the header, list and top-bar buttons at once through setupView and marks the screen
     * as requiring login; entries are not loaded here but in onResumeScreen.
     */
    public SpecifiedRateSettingContentLayout(MainActivity activity) {
        super(activity);
        mMainActivity = activity;
        setRootScreenId(39);
        setupView();
        setTitle(R.string.MENUITEM_SPECIFIED_RATE_SETTING);
        setRootScreenId(39);
        setRequireLogin(true);
        setEnabledFXService(false);
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // メインレイアウト生成
        mView = ((LayoutInflater) getContext().getSystemService(
                android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.specified_rate_list_layout, null);
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // The list is fetched again on every resume, so changes made elsewhere appear here;
        // without a login no request is sent and the list keeps its previous rows.
        if (mMainActivity.raptor.userInfo.loggedIn) {
            getSpecifiedRateSetting();
        }
    }

    /**
     * Sends the entry's setting ID inside a specifiedRateSettingDto object; on success it reloads
     * the list, and on failure it shows the error dialog.
     */
    private void cancelSetting(String settingId) {
        // Any earlier dialog is dismissed first so the field never loses track of one that is
        // still on screen.
        hideProgress();
        progressDlg = mMainActivity.showProgress();
        WebClient.WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/specifiedRateSettingService/cancelSetting");
        final JsonBuilders.JsonObjectBuilder specifiedRateSettingDto = new JsonBuilders.JsonObjectBuilder();                    // 指定レート設定情報DTO
        specifiedRateSettingDto.putString("settingId", settingId);          // 設定ID
        request.body.putObject("specifiedRateSettingDto", specifiedRateSettingDto);
        mMainActivity.raptor.request(request).thenApply(
                response -> {
                    // Work in both callbacks is passed to post, so the list and dialogs are
                    // updated as a queued task of this layout rather than directly inside the
                    // request callback.
                    post(() -> {
                        getSpecifiedRateSetting();
                        hideProgress();
                    });
                    return null;
                }).consumer = error -> post(() -> {
            showErrorDialog(error);
            hideProgress();
        });
    }

    /**
     * Loads all entries. Each element of specifiedRateSettingDtos must carry every key read below,
     * and symbolCode must parse as an integer known to the market data so its display text can be
     * looked up.
     */
    private void getSpecifiedRateSetting() {
        hideProgress();
        progressDlg = mMainActivity.showProgress();
        WebClient.WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/specifiedRateSettingService/getSpecifiedRateSetting");
        mMainActivity.raptor.request(request).thenApply(
                response -> {
                    post(() -> {
                        List<SpecifiedRateSettingData> list = new ArrayList<>();
                        try {
                            // If a key is missing, the JSONException stops the loop and the rows
                            // parsed before that element are still shown; an empty array gives an
                            // empty list.
                            JSONArray jsonArray = ((WebClient.HttpResponse) response).parseJson().getJSONArray("specifiedRateSettingDtos");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject itemJsonObj = jsonArray.getJSONObject(i);
                                SpecifiedRateSettingData data = new SpecifiedRateSettingData();
                                data.setMailAddress(itemJsonObj.getString("mailAddress"));
                                data.setRegistDateTime(itemJsonObj.getString("registDateTime"));
                                data.setExpireDate(itemJsonObj.getString("expireDate"));
                                data.setSettingPrice(itemJsonObj.getString("settingPrice"));
                                data.setSettingId(itemJsonObj.getString("settingId"));
                                data.setSymbolCode(itemJsonObj.getString("symbolCode"));
                                // Example: a symbolCode of "1" is parsed to 1 and passed to
                                // getPairByCode, and that pair's symbolText becomes the row's
                                // display text while the raw code is kept as well.
                                data.setSymbolText(mMainActivity.raptor.marketData.getPairByCode(Integer.parseInt(itemJsonObj.getString("symbolCode"))).symbolText);
                                data.setTriggerCondition(itemJsonObj.getString("triggerCondition"));
                                list.add(data);
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }

                        // setItems replaces the rows and clears the selection, so
                        // setButtonCondition then disables the delete button until a row is picked
                        // again.
                        mSpecifiedRateSettingAdapter.setItems(list);
                        mSpecifiedRateSettingAdapter.notifyDataSetChanged();
                        setButtonCondition();
                        hideProgress();
                    });
                    return null;
                }).consumer = error -> post(() -> {
            showErrorDialog(error);
            hideProgress();
        });
    }

    private void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    /**
     * Must run after every change to the rows or the selection; a disabled button is also dimmed
     * to dark grey.
     */
    private void setButtonCondition() {
        if (mSpecifiedRateSettingAdapter.getCount() < MAX) {
            mBtnEdit.setEnabled(true);
            mBtnEdit.setTextColor(Color.WHITE);
        } else {
            mBtnEdit.setEnabled(false);
            mBtnEdit.setTextColor(Color.DKGRAY);
        }
        // The adapter reports INVALID_POSITION (-1) when nothing is selected, so delete is enabled
        // only while a real row is selected.
        if (mSpecifiedRateSettingAdapter.getSelectedPosition() >= 0) {
            mBtnDelete.setEnabled(true);
            mBtnDelete.setTextColor(Color.WHITE);
        } else {
            mBtnDelete.setEnabled(false);
            mBtnDelete.setTextColor(Color.DKGRAY);
        }
    }

    private void setupView() {
        // ListViewヘッダー作成
        final View headerView = LayoutInflater.from(getContext()).inflate(R.layout.specified_rate_setting_header, null);
        final int TEXT_VIEW_COLOR = getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR");
        ((TextView) headerView.findViewById(R.id.mailaddress)).setTextColor(TEXT_VIEW_COLOR);
        ((TextView) headerView.findViewById(R.id.registDateTime)).setTextColor(TEXT_VIEW_COLOR);
        ((TextView) headerView.findViewById(R.id.expireDate)).setTextColor(TEXT_VIEW_COLOR);
        ((TextView) headerView.findViewById(R.id.symbolCode)).setTextColor(TEXT_VIEW_COLOR);
        ((TextView) headerView.findViewById(R.id.settingPrice)).setTextColor(TEXT_VIEW_COLOR);
        ((TextView) headerView.findViewById(R.id.triggerCondition)).setTextColor(TEXT_VIEW_COLOR);
        // The header goes into a separate container above the list rather than into the ListView,
        // so click positions match adapter indexes directly.
        final LinearLayout listHeaderLayout = (LinearLayout) findViewById(R.id.layout_list_header);
        listHeaderLayout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        SpecifiedRateSettingTopBarLayout topBarLayout = new SpecifiedRateSettingTopBarLayout(getContext());
        addLayoutToRightSecondBar(topBarLayout);
        mBtnEdit = topBarLayout.getEditBtn();
        mBtnEdit.setOnClickListener(v -> {
            // The current row count is passed to the detail screen.
            openNextScreen(new SpecifiedRateSettingDetailContentLayout(
                    SpecifiedRateSettingContentLayout.this.getMainActivity(),
                    mSpecifiedRateSettingAdapter.getCount()), null);
        });
        mBtnDelete = topBarLayout.getCancelBtn();
        mBtnDelete.setOnClickListener(v -> {
            // getItem returns null for an invalid selection, so the instanceof check makes a click
            // with nothing selected do nothing.
            Object item = mSpecifiedRateSettingAdapter.getItem(mSpecifiedRateSettingAdapter.getSelectedPosition());
            if (item instanceof SpecifiedRateSettingData) {
                cancelSetting(((SpecifiedRateSettingData) item).getSettingId());
            }
        });
        mSpecifiedRateSettingAdapter = new SpecifiedRateSettingAdapter(getContext());
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setClickable(true);
        mListView.setFocusable(true);
        mListView.setFocusableInTouchMode(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping the selected row again clears the selection (see setSelectedPosition); the
        // redraw repaints the highlight, and the buttons follow the new selection.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            mSpecifiedRateSettingAdapter.setSelectedPosition(position);
            mSpecifiedRateSettingAdapter.notifyDataSetChanged();
            setButtonCondition();
        });
        mListView.setAdapter(mSpecifiedRateSettingAdapter);

    }

    /**
     * Turns the error into text with AppContext.describeError and shows it in a dialog with an
     * error title and an OK button.
     */
    private void showErrorDialog(Object error) {
        mMainActivity.getHelper().showErrorDialog(
                getString(R.string.dialog_title_error),
                AppContext.describeError(error),
                getString(R.string.label_ok),
                null);   // エラーダイアログ表示
    }


}
