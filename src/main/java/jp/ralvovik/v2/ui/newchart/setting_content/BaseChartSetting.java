/*
 * Gives technical-indicator settings screens a shared frame. Subclasses declare items through the
 * add methods, which grow parallel lists whose indices must stay aligned, and fill those lists in
 * loadSetting and loadDefaultSetting. Period values change in mSettingValues as soon as a choice
 * is picked, while switch, color and line-type edits stay in the row views until readLineRows
 * copies them back. After confirmation, the reset button reloads defaults and rebuilds every row
 * from the lists.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welsavex.lib.picker.PickerDialog;
import com.welsavex.lib.picker.PickerResultListener;
import com.welsavex.lib.picker.WheelItemView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;

/**
 * テクニカル設定画面の基底クラス
 *
 * サブクラスは initView で項目を宣言し、loadSetting で各リストに値を読み込む。
 * 期間の項目 (addSettingColumn) は mSettingValues の順に、線の項目 (スイッチ・色・線種) は
 * mSwitchStateValues / mSettingColorValues / mSettingLineTypeValues の同じ添字ごとに1行ずつ表示する。
 * 画面を閉じるときに画面の値をリストに戻して applySetting を呼び、AppSettings を保存する。
 */
@SuppressLint("ViewConstructor")
public abstract class BaseChartSetting extends BaseContentGroupLayout {

    /**
     * 選択肢の先頭に当たる値。値 v は選択肢 v - 2 を表す
     * (期間は 2 から、σ やパラボリックの値は「1 + 目盛り数」で保持される)
     */
    private static final int FIRST_ITEM_VALUE = 2;

    /**
     * One value per period item, in declaration order, holding the choice index plus
     * FIRST_ITEM_VALUE.
     */
    protected List<Integer> mSettingValues = new ArrayList<>();
    /**
     * Grows together with mShowSwitch, so every switch index has a state.
     */
    protected List<Boolean> mSwitchStateValues = new ArrayList<>();
    protected List<Integer> mSettingColorValues = new ArrayList<>();
    protected List<ChartEnums.LineType> mSettingLineTypeValues = new ArrayList<>();
    /**
     * Default colors per line item, handed to each row as row.defaultColor.
     */
    protected List<Integer> mDefaultColorValues = new ArrayList<>();
    protected List<String> mTitles = new ArrayList<>();
    /**
     * Titles of line rows by index; an index with no entry gets an empty title.
     */
    protected List<String> mTitlesColorPicker = new ArrayList<>();

    // 期間の項目ごとの選択肢
    private final List<String[]> mSettingItems = new ArrayList<>();
    // 線の項目ごとに、スイッチ・色・線種を表示するかどうか
    private final List<Boolean> mShowSwitch = new ArrayList<>();
    private final List<Boolean> mShowColor = new ArrayList<>();
    private final List<Boolean> mShowLineType = new ArrayList<>();
    // 線の項目の行 (表示するものがない項目は null)
    private final List<ChartSettingRowView> mLineRows = new ArrayList<>();

    public BaseChartSetting(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    protected View onCreateContentLayout(Bundle args) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chart_technical_setting_layout, null, false);
        // The second bar is hidden while the content is created.
        setShowSecondBar(false);

        Button resetButton = view.findViewById(R.id.button_setting_reset);
        getThemeManager().formatOrderExecutionButton(resetButton);
        resetButton.setText(R.string.CHART_SETTING_RESET);
        // After confirmation, defaults replace the lists and every row is rebuilt, which discards
        // switch, color and line-type edits not yet read back.
        resetButton.setOnClickListener(v -> getMainActivity().getHelper().showConfirmDialog(null,
                getString(R.string.SETTING_RESET_CONFIRM_MESSAGE),
                getString(R.string.YES),
                getString(R.string.NO),
                new ConfirmDialogListener() {
                    @Override
                    public void onConfirmAction() {
                        loadDefaultSetting();
                        showSetting();
                    }

                    @Override
                    public void onCancelAction() {
                    }
                }));
        return view;
    }

    /**
     * 設定項目を作成して画面を組み立てる。画面を開く前に一度だけ呼ぶ
     */
    public void setChartSettings() {
        // initView must run first to size the lists, loadSetting then overwrites their values, and
        // showSetting draws from both; calling this again would append every item a second time.
        initView();
        loadSetting();
        showSetting();
        setupViewForCustomize();
    }

    /**
     * Empty hooks: a subclass that overrides neither gets a screen with no rows.
     */
    protected void initView() {
    }

    protected void loadSetting() {
    }

    protected abstract void loadDefaultSetting();

    protected abstract void applySetting();

    /**
     * 項目以外の行を layout_setting_extra / layout_setting_footer に追加する
     */
    public void setupViewForCustomize() {
    }

    /**
     * 期間の項目を追加する
     * @param title 項目名
     * @param items 選択肢
     * @param switchEnabled スイッチを表示するかどうか
     */
    protected void addSettingColumn(String title, String[] items, boolean switchEnabled) {
        mTitles.add(title);
        mSettingItems.add(items);
        // A new period item starts on the first choice, value 2.
        mSettingValues.add(FIRST_ITEM_VALUE);
        // Each period item also adds a switch entry, so period indices and the first switch
        // indices coincide.
        addSettingColumnSwitchOnly(switchEnabled);
    }

    /**
     * 期間のないスイッチの項目を追加する
     */
    protected void addSettingColumnSwitchOnly(boolean switchEnabled) {
        mShowSwitch.add(switchEnabled);
        // Switches start off until loadSetting sets them.
        mSwitchStateValues.add(false);
    }

    /**
     * 色の項目を追加する。項目名は mTitlesColorPicker を使う
     */
    protected void addSettingColorColumn(String title, boolean colorEnabled) {
        mShowColor.add(colorEnabled);
        // Opaque black ARGB placeholders until loadSetting or loadDefaultSetting supplies real
        // colors.
        mSettingColorValues.add(0xFF000000);
        mDefaultColorValues.add(0xFF000000);
    }

    /**
     * 線種の項目を追加する
     */
    protected void addSettingLineType(String title, boolean lineTypeEnabled) {
        mShowLineType.add(lineTypeEnabled);
        mSettingLineTypeValues.add(ChartEnums.LineType.LINE);
    }

    /**
     * 各リストの値で項目の行を作り直す
     */
    private void showSetting() {
        // Recreates both row sections from the lists, so it can run again after reset.
        float scale = getContext().getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.setMargins((int) (10 * scale), 0, 0, (int) (10 * scale));

        LinearLayout columnsLayout = findViewById(R.id.layout_setting_columns);
        // Clearing the containers first keeps a rebuild from stacking rows on top of old ones.
        columnsLayout.removeAllViews();
        ChartSettingListView columnsView = new ChartSettingListView(getContext());
        for (int i = 0; i < mSettingItems.size(); i++) {
            columnsView.addView(createColumnRow(i));
        }
        columnsLayout.addView(columnsView, listParams);

        LinearLayout linesLayout = findViewById(R.id.layout_setting_lines);
        linesLayout.removeAllViews();
        mLineRows.clear();
        ChartSettingListView linesView = new ChartSettingListView(getContext());
        // Line items run to the longest of the three flag lists; an index past the end of a
        // shorter list means that part is not shown.
        int count = Math.max(mShowSwitch.size(), Math.max(mShowColor.size(), mShowLineType.size()));
        for (int i = 0; i < count; i++) {
            ChartSettingRowView row = createLineRow(i);
            mLineRows.add(row);
            // Null rows stay in mLineRows so its indices keep matching the value lists.
            if (row != null) {
                linesView.addView(row);
            }
        }
        linesLayout.addView(linesView, listParams);
    }

    private ChartSettingRowView createColumnRow(final int index) {
        final String title = mTitles.get(index);
        final String[] items = mSettingItems.get(index);
        final ChartSettingRowView row = new ChartSettingRowView(mMainActivity);
        row.build(new TechParam("", title, false, true, false, false, false,
                new Dates.DecimalField(mSettingValues.get(index), 0), null));

        // 値ではなく選択肢の文字列を表示し、選択肢から選ばせる
        int position = mSettingValues.get(index) - FIRST_ITEM_VALUE;
        row.valueText.setText(position >= 0 && position < items.length ? items[position] : String.valueOf(mSettingValues.get(index)));
        row.valueText.setOnClickListener(view -> PickerDialog.showPicker(getContext(), title,
                row.valueText.getText().toString(), items, new PickerResultListener() {
                    @Override
                    public void onRespondResultListener(ArrayList<WheelItemView> wheels) {
                        // Picking choice 0 stores 2, and choice 3 stores 5.
                        int selected = wheels.get(0).getSelectedIndex();
                        mSettingValues.set(index, selected + FIRST_ITEM_VALUE);
                        // The stored value changes immediately, so period items need no read-back.
                        row.valueText.setText(items[selected]);
                    }

                    @Override
                    public void onCancelListener() {
                    }
                }));
        return row;
    }

    private ChartSettingRowView createLineRow(int index) {
        boolean hasSwitch = index < mShowSwitch.size() && mShowSwitch.get(index);
        boolean hasColor = index < mShowColor.size() && mShowColor.get(index);
        boolean hasLineType = index < mShowLineType.size() && mShowLineType.get(index);
        // An item with nothing to show gets no row.
        if (!hasSwitch && !hasColor && !hasLineType) {
            return null;
        }

        String title = index < mTitlesColorPicker.size() ? mTitlesColorPicker.get(index) : "";
        TechParam param = new TechParam("", title, hasSwitch, false, hasColor, hasLineType, false);
        if (hasSwitch) {
            // Reading by index works because each state list is grown by the same add method as
            // its flag list.
            param.enabled = mSwitchStateValues.get(index);
        }
        if (hasColor) {
            param.lineColor = mSettingColorValues.get(index);
        }
        if (hasLineType) {
            param.lineType = mSettingLineTypeValues.get(index);
        }

        ChartSettingRowView row = new ChartSettingRowView(mMainActivity);
        row.build(param);
        // 既定色がない項目 (初期値に戻した後の DMI など) は今の色を既定色にする
        row.defaultColor = index < mDefaultColorValues.size() ? mDefaultColorValues.get(index) : param.lineColor;
        return row;
    }

    /**
     * 線の項目の行で変更された値をリストに戻す
     */
    private void readLineRows() {
        // Index i matches the value lists because null rows keep their slot; only parts that were
        // built write back, so hidden parts keep their list values.
        for (int i = 0; i < mLineRows.size(); i++) {
            ChartSettingRowView row = mLineRows.get(i);
            if (row == null) {
                continue;
            }
            if (row.switchBtn != null) {
                mSwitchStateValues.set(i, row.getParamEnabled());
            }
            if (row.colorBtn != null) {
                mSettingColorValues.set(i, row.getParamColor());
            }
            if (row.lineTypeBtn != null) {
                mSettingLineTypeValues.set(i, row.getParamLineType());
            }
        }
    }

    @Override
    protected void onPauseScreen() {
        super.onPauseScreen();
        // 保存は MainActivity.onPause で行われる
        readLineRows();
        // applySetting receives lists that already include the row edits.
        applySetting();
    }

    @Override
    protected void onBackToPreviousScreen() {
        super.onBackToPreviousScreen();
        readLineRows();
        applySetting();
        // Leaving by back saves the settings explicitly.
        getFXManager().getAppSettings().save(getContext());
    }

    @Override
    public boolean wasLogoutToRootScreen() {
        // ショートカットが消えているかどうかでログアウトを判定する (表示は ChartSettingContentLayout から引き継ぐ)
        return mShortcutPanel.getVisibility() == View.GONE;
    }
}
