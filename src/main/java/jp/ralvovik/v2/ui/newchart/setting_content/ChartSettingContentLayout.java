/*
 * Shows and edits the technical indicators on the first chart screen's first individual setting:
 * up to three trend overlays and up to two oscillators. setChartSettings reads that setting's
 * technicalList into a list of three trend slots and the oscillator items' check states, then
 * builds both tables. Taps change only these in-memory selections. applySetting writes them back
 * into the same technicalList when the screen pauses, is destroyed or goes back. Rows with a
 * button open the settings screen for that indicator, and returning from one rebuilds the tables
 * if the old-DMI display option changed.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.RoundedTableItem;
import jp.ralvovik.v2.ui.common.RoundedTableView;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartIndividualSetting;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

/**
 * Screen layout built in code from the main activity and a bundle rather than from XML attributes;
 * setChartSettings can run only after onCreateContentLayout, because it reads mContext.
 */
@SuppressLint("ViewConstructor")
public class ChartSettingContentLayout extends BaseContentGroupLayout {
    /**
     * Trend slots, each holding a row index in the trend table, where 0 means the slot is empty;
     * setChartSettings fills them from the stored list and pads them with zeros up to MAX_TREND
     * entries.
     */
    private ArrayList<Integer> mActiveindex = new ArrayList<Integer>();
    /**
     * Oscillator rows in table order; index 0 is the "none" row, whose kind is null, and the click
     * handler relies on that position.
     */
    private ArrayList<OscillatorSettingItem> mItemOscillator;
    /**
     * Trend rows in table order: index 0 is "none", and indices 1 to 9 must match both the switch
     * in applySetting and the mapping in setChartSettings.
     */
    private ArrayList<ChartSettingItem> mListItemChart;
    private Context mContext;
    /**
     * Root view inflated in onCreateContentLayout; the trend click handler invalidates it after
     * changes.
     */
    private View chartSettingLayout;
    /**
     * Snapshot of the common old-DMI display flag, compared in onBackFromNextScreen to detect
     * whether the oscillator table must be rebuilt.
     */
    private boolean showOldDmi;


    /**
     * Upper bound on selected trend overlays, equal to the number of slots in mActiveindex and
     * used as the argument of the over-limit message.
     */
    public final static int MAX_TREND = 3;
    /**
     * Upper bound on selected oscillators, counted over checked items whose kind is not null.
     */
    public final static int MAX_OSCILLATOR = 2;

    /**
     * Records the old-DMI flag at construction so a later change made on a child settings screen
     * can be detected.
     */
    public ChartSettingContentLayout(MainActivity mainActivity, Bundle bundle) {
        super(mainActivity, bundle);
        setEnabledFXService(false);

        AppSettings settings = getMainActivity().getFXManager().getAppSettings();
        showOldDmi = settings.getChartCommonSettings().is_show_technical_olddmi;
    }

    /**
     * Rebuilds a table from scratch: it clears existing rows, then inflates one row per item in
     * array order, so table positions equal the item list indices used by the click listeners.
     */
    private void createSettingTable(RoundedTableView tableView, ChartSettingItem[] datas) {
        tableView.clearTableItemList();
        // The checked-accessory image is looked up once and set on every row's check image.
        Drawable bm = getThemeManager().getImageFromKey("tableviewcell_accessory_checked");
        for (ChartSettingItem data:datas) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.chart_setting_item_layout, null);
            Button btnSetting = (Button) layout.findViewById(R.id.btn_setting);
            btnSetting.setBackground(getMainActivity().getThemeManager().getImageFromKey("detail_disclosure_button"));
            TextView tv = layout.findViewById(R.id.text_type_setting);
            getMainActivity().getThemeManager().formatTextLabel(tv);
            // Rows created without a settings button, such as "none" and HEIKIN, have the button
            // removed from the row layout entirely.
            if (data.isShowButton() == false) {
                layout.removeView(btnSetting);
            }
            else {
                // The row title becomes the button tag, so the handler identifies the indicator by
                // comparing the tag with the localized title resources.
                btnSetting.setTag(data.getTitle());
                btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Resources res = mContext.getResources();
                        String strType = v.getTag().toString();
                        BaseChartSetting chartSetting;
                        // Each title given a button in setChartSettings has a matching branch
                        // here, which picks the concrete settings screen for that indicator.
                        if (strType.equals(res.getString(R.string.CHART_SETTING_SMA))) {
                            chartSetting = new ChartSmaSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_ESMA))) {
                            chartSetting = new ChartEsmaSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_BOLL))) {
                            chartSetting = new ChartBollingerSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_ICHI))) {
                            chartSetting = new ChartIchimokuSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_PARABOLIC))) {
                            chartSetting = new ChartParabolicSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_SPANMODEL))) {
                            chartSetting = new ChartSpanModelSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_SUPERBOLL))) {
                            chartSetting = new ChartSuperBollingerSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_GMMA))) {
                            chartSetting = new ChartGmmaSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_HLBAND))) {
                            chartSetting = new ChartHlbandSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_STO))) {
                            chartSetting = new ChartStochasticsSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_RSI))) {
                            chartSetting = new ChartRsiSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_MACD))) {
                            chartSetting = new ChartMacdSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_DMI))) {
                            chartSetting = new ChartDmiSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_OLDDMI))) {
                            chartSetting = new ChartOldDmiSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_RCI))) {
                            chartSetting = new ChartRciSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_ROC))) {
                            chartSetting = new ChartRocSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_WILLIAMS))) {
                            chartSetting = new ChartWilliamsSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_ULTIMATEOSC))) {
                            chartSetting = new ChartUltimateOscSetting(getMainActivity());
                        } else if (strType.equals(res.getString(R.string.CHART_SETTING_RVI))) {
                            chartSetting = new ChartRviSetting(getMainActivity());
                        } else {
                            chartSetting = null;
                        }

                        // The child screen loads its current values before it is shown, and it
                        // takes on this screen's shortcut panel visibility.
                        chartSetting.setChartSettings();
                        chartSetting.mShortcutPanel.setVisibility(mShortcutPanel.getVisibility());
                        openNextScreen(chartSetting, null);
                    }
                });
            }

            tv.setText(data.getTitle());
            RoundedTableItem rowItem = new RoundedTableItem(layout);
            // Each row gets the check image; the item keeps its row through setTableItem so its
            // check state can be applied to that row later.
            ImageView imageView = (ImageView) rowItem.getView().findViewById(R.id.img_check);
            imageView.setImageDrawable(bm);
            tableView.addTableItem(rowItem);
            data.setTableItem(rowItem);
        }
    }

    /**
     * Handles taps on the trend table, keeping mActiveindex and the rows' check marks in step.
     */
    class ChartTableClickListener implements RoundedTableView.ClickListener {
        private ChartTableClickListener() {
        }

        @Override
        public void onClick(int position) {
            // Tapping "none" empties all three slots and leaves only row 0 checked.
            if (position == 0) {
                mActiveindex.set(0, 0);
                mActiveindex.set(1, 0);
                mActiveindex.set(2, 0);

                for (int i = 0; i < mListItemChart.size(); i++) {
                    if (mListItemChart.get(i).isChecked()) {
                        mListItemChart.get(i).setCheck(false);
                    }
                }
                mListItemChart.get(0).setCheck(true);
                return;
            } else {
                // A row not yet selected takes the first empty slot. For example, slots [1,4,0]
                // and a tap on row 3 give [1,4,3], and "none" is unchecked.
                if (!mActiveindex.contains(position)) {
                    for (int i = 0; i < mActiveindex.size(); i++) {
                        if (mActiveindex.get(i) == 0) {
                            mActiveindex.set(i, position);
                            mListItemChart.get(position).setCheck(true);
                            mListItemChart.get(0).setCheck(false);
                            return;
                        }
                    }
                    // All slots are taken, so the selection is refused and a caution dialog quotes
                    // MAX_TREND.
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_caution),
                                                              getString(R.string.message_select_over_technical_chart, MAX_TREND),
                                                              getString(R.string.label_ok), null);
                } else {
                    // Deselecting removes the slot holding that row and appends a 0 so the list
                    // keeps its slot count; for example, tapping row 4 turns [1,4,3] into [1,3,0].
                    mListItemChart.get(position).setCheck(false);
                    mActiveindex.remove(mActiveindex.indexOf(position));
                    mActiveindex.add(0);

                    // Counts empty slots; when all MAX_TREND slots are empty, as when [1,0,0]
                    // becomes [0,0,0], "none" is checked again.
                    int q = 0;
                    for (int i = 0; i < mActiveindex.size(); i++) {
                        if (mActiveindex.get(i) == 0) {
                            ++q;
                        }
                        if (q == MAX_TREND) {
                            mListItemChart.get(0).setCheck(true);
                        }
                    }
                }
            }

            // Reached after a deselection or the over-limit dialog; the branches that check a row
            // return before this point.
            chartSettingLayout.invalidate();


        }
    }

    /**
     * Finds the two titled tables inside this layout, attaches their click listeners and fills
     * them from mListItemChart and mItemOscillator, so both lists must be built before this call.
     */
    private void setupView(final LinearLayout layout) {
        TextView textView = layout.findViewById(R.id.lb_title_chart);
        getMainActivity().getThemeManager().formatTextLabel(textView);
        final RoundedTableView tableViewChart = layout.findViewById(R.id.rounded_table_chart);
        tableViewChart.setClickListener(new ChartTableClickListener());
        createSettingTable(tableViewChart, mListItemChart.toArray(new ChartSettingItem[0]));
        tableViewChart.process();

        TextView textViewTech = layout.findViewById(R.id.lb_title_technical);
        getMainActivity().getThemeManager().formatTextLabel(textViewTech);
        final RoundedTableView tableViewTech = layout.findViewById(R.id.rounded_table_tech);
        // Oscillator taps work on the item check states directly, with no separate slot list as
        // the trend table has.
        tableViewTech.setClickListener(idx -> {
            // Tapping "none" checks only the null-kind item and unchecks every real oscillator.
            if (idx == 0) {
                for (OscillatorSettingItem item : mItemOscillator) {
                    item.setCheck((item.kind == null));
                }
            }else{
                // Unchecking the last real oscillator checks "none" again, so one row in the table
                // is always marked after a tap.
                if(mItemOscillator.get(idx).isChecked()){
                    mItemOscillator.get(idx).setCheck(false);
                    int q = 0;
                    for (OscillatorSettingItem item : mItemOscillator) {
                        if(item.kind != null) {
                            q += item.isChecked() ? 1 : 0;
                        }
                    }
                    if(q == 0){
                        mItemOscillator.get(0).setCheck(true);
                    }
                }else{
                    // Counts the checked real oscillators before adding one; at MAX_OSCILLATOR,
                    // for example STOCHASTICS and RSI already checked, a third tap shows the
                    // caution dialog and changes nothing.
                    int q = 0;
                    for (OscillatorSettingItem item : mItemOscillator) {
                        if(item.kind != null) {
                            q += item.isChecked() ? 1 : 0;
                        }
                    }
                    if(q >= MAX_OSCILLATOR){
                        mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_caution),
                                                                  getString(R.string.message_select_over_oscillator, MAX_OSCILLATOR),
                                                                  getString(R.string.label_ok), null);
                        return;
                    }
                    mItemOscillator.get(idx).setCheck(true);
                    mItemOscillator.get(0).setCheck(false);
                }
            }
        });
        createSettingTable(tableViewTech, mItemOscillator.toArray(new ChartSettingItem[0]));
        tableViewTech.process();
    }

    /**
     * Inflates the screen's root view, and stores the context that createSettingTable and
     * setChartSettings later use for inflation and resources.
     */
    @Override
    public View onCreateContentLayout(Bundle bundle) {
        this.mContext = getContext();
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chartSettingLayout = inflater.inflate(R.layout.chart_setting_layout, null, false);
        setTitle(R.string.CHART_SETTING_HEADER);
        setShowSecondBar(false);
        return this.chartSettingLayout;
    }

    /**
     * Rebuilds the stored technicalList from the current selections, so anything not reachable
     * from these tables is dropped from it.
     */
    private void applySetting() {
        AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();
        ChartIndividualSetting indivSetting = appSettings.getChartScreen01().individuals[0];
        List<TechnicalKind> applyTechnicals = indivSetting.technicalList;

        // The list object held by the setting is cleared and refilled in place, so other holders
        // of the same list see the new contents.
        applyTechnicals.clear();
        // Trend kinds are added in table row order, not slot order. For example, slots [4,1,0]
        // produce SMA then ICHIMOKU.
        for (int i = 0; i < mListItemChart.size(); i++) {
            if (mActiveindex.contains(i)) {
                TechnicalKind kind;
                // Row 0 ("none") and any row without a case fall to default and add nothing.
                switch (i) {
                case 1:
                    kind = TechnicalKind.SMA;
                    break;
                case 2:
                    kind = TechnicalKind.ESMA;
                    break;
                case 3:
                    kind = TechnicalKind.BOLLINGERBANDS;
                    break;
                case 4:
                    kind = TechnicalKind.ICHIMOKU;
                    break;
                case 5:
                    kind = TechnicalKind.GMMA;
                    break;
                case 6:
                    kind = TechnicalKind.PARABOLIC;
                    break;
                case 7:
                    kind = TechnicalKind.SPANMODEL;
                    break;
                case 8:
                    kind = TechnicalKind.SBOLLINGER;
                    break;
                case 9:
                    kind = TechnicalKind.HLBAND;
                    break;
                default:
                    continue;
                }
                applyTechnicals.add(kind);
            }
        }

        // Oscillators follow the trend kinds, again in table order. Each checked item with a
        // listed kind is added unchanged, and any other kind is skipped.
        for (OscillatorSettingItem item : mItemOscillator) {
            if (item.kind != null && item.isChecked()) {
                TechnicalKind kind;
                if (item.kind == TechnicalKind.STOCHASTICS) {
                    kind = TechnicalKind.STOCHASTICS;
                } else if (item.kind == TechnicalKind.RSI) {
                    kind = TechnicalKind.RSI;
                } else if (item.kind == TechnicalKind.MACD) {
                    kind = TechnicalKind.MACD;
                } else if (item.kind == TechnicalKind.DMI) {
                    kind = TechnicalKind.DMI;
                } else if (item.kind == TechnicalKind.OLDDMI) {
                    kind = TechnicalKind.OLDDMI;
                } else if (item.kind == TechnicalKind.HEIKIN) {
                    kind = TechnicalKind.HEIKIN;
                } else if (item.kind == TechnicalKind.RCI) {
                    kind = TechnicalKind.RCI;
                } else if (item.kind == TechnicalKind.ROC) {
                    kind = TechnicalKind.ROC;
                } else if (item.kind == TechnicalKind.WILLIAMS) {
                    kind = TechnicalKind.WILLIAMS;
                } else if (item.kind == TechnicalKind.ULTIMATEOSC) {
                    kind = TechnicalKind.ULTIMATEOSC;
                } else if (item.kind == TechnicalKind.RVI) {
                    kind = TechnicalKind.RVI;
                } else {
                    continue;
                }
                applyTechnicals.add(kind);
            }
        }
    }

    /**
     * Selections are written back whenever the screen pauses, after the base class has handled the
     * pause.
     */
    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        applySetting();
    }

    /**
     * Writes the selections again on teardown, after the base class cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        applySetting();
    }

    /**
     * Going back saves the selections before leaving.
     */
    @Override
    public void onBackToPreviousScreen() {
        applySetting();
    }

    /**
     * A child settings screen may have switched the old-DMI option, which changes which rows the
     * oscillator table contains.
     */
    @Override
    public void onBackFromNextScreen(Object o) {
        super.onBackFromNextScreen(o);

        AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();
        ChartCommonSettings commonSetting = appSettings.getChartCommonSettings();
        // Comparing with the snapshot avoids rebuilding the tables when nothing relevant changed.
        if (commonSetting.is_show_technical_olddmi != showOldDmi) {
            // 旧DMIの表示設定が変更された場合
            if (showOldDmi && !commonSetting.is_show_technical_olddmi) {
                // テクニカル設定で[旧DMI]設定を有効にしていた場合、ここで無効にしておく
                ChartIndividualSetting indivSetting = appSettings.getChartScreen01().individuals[0];
                if (indivSetting.technicalList.contains(TechnicalKind.OLDDMI)) {
                    indivSetting.technicalList.remove(TechnicalKind.OLDDMI);
                }
            }

            // The rebuild runs after any OLDDMI removal, so the restored check states match the
            // updated list. The snapshot is then refreshed for the next return.
            setChartSettings();
            showOldDmi = commonSetting.is_show_technical_olddmi;
        }
    }

    /**
     * Reports the first individual setting's cpCode as text.
     */
    @Override
    public String getCurrentCPCode() {
        return String.valueOf(getMainActivity().getFXManager().getAppSettings().getChartScreen01().individuals[0].cpCode);
    }

    /**
     * Reports true when this screen's shortcut panel is hidden.
     */
    @Override
    public boolean wasLogoutToRootScreen() {
        return (mShortcutPanel.getVisibility() == View.GONE);
    }

    /**
     * Loads the stored selection into memory and rebuilds both tables. Call it again after any
     * outside change to technicalList or to the old-DMI flag.
     */
    public void setChartSettings() {
        AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();
        ChartIndividualSetting indivSetting = appSettings.getChartScreen01().individuals[0];
        ChartCommonSettings commonSetting = appSettings.getChartCommonSettings();

        // Trend slots are rebuilt from the stored list order: SMA maps to row 1 through HLBAND to
        // row 9, and other kinds take no slot.
        mActiveindex.clear();

        for (TechnicalKind kind:indivSetting.technicalList) {
            if (kind == TechnicalKind.SMA) {
                mActiveindex.add(1);
            } else if (kind == TechnicalKind.ESMA) {
                mActiveindex.add(2);
            } else if (kind == TechnicalKind.BOLLINGERBANDS) {
                mActiveindex.add(3);
            } else if (kind == TechnicalKind.ICHIMOKU) {
                mActiveindex.add(4);
            } else if (kind == TechnicalKind.GMMA) {
                mActiveindex.add(5);
            } else if (kind == TechnicalKind.PARABOLIC) {
                mActiveindex.add(6);
            } else if (kind == TechnicalKind.SPANMODEL) {
                mActiveindex.add(7);
            } else if (kind == TechnicalKind.SBOLLINGER) {
                mActiveindex.add(8);
            } else if (kind == TechnicalKind.HLBAND) {
                mActiveindex.add(9);
            }
        }

        // Pads with empty slots up to MAX_TREND. For example, a stored list holding only ESMA
        // gives [2,0,0], and an empty list gives [0,0,0].
        int remain = MAX_TREND - mActiveindex.size();
        for (int i=0; i<remain; ++i) {
            mActiveindex.add(0);
        }

        // Fresh item lists are built each time, so items and rows from an earlier build are no
        // longer used by this screen.
        mListItemChart = new ArrayList<ChartSettingItem>();
        mItemOscillator = new ArrayList<OscillatorSettingItem>();

        Resources res = mContext.getResources();
        // The "none" trend row has no settings button; each indicator row after it gets one.
        ChartSettingItem chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_NONE), false, "");
        mListItemChart.add(chartSettingItem);

        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_SMA), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_ESMA), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_BOLL), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_ICHI), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_GMMA), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_PARABOLIC), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_SPANMODEL), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_SUPERBOLL), true, "");
        mListItemChart.add(chartSettingItem);
        chartSettingItem = new ChartSettingItem(false, res.getString(R.string.CHART_SETTING_HLBAND), true, "");
        mListItemChart.add(chartSettingItem);

        //オシレータ
        mItemOscillator.add(new OscillatorSettingItem(null, res.getString(R.string.CHART_SETTING_NONE), false));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.STOCHASTICS, res.getString(R.string.CHART_SETTING_STO), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.RSI, res.getString(R.string.CHART_SETTING_RSI), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.MACD, res.getString(R.string.CHART_SETTING_MACD), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.DMI, res.getString(R.string.CHART_SETTING_DMI), true));
        // Because the old-DMI row is optional, oscillator positions after DMI shift by one, which
        // is why the oscillator code matches rows by kind rather than by index.
        if (commonSetting.is_show_technical_olddmi) {
            // 設定により有効である場合のみ、旧DMIを表示する
            mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.OLDDMI, res.getString(R.string.CHART_SETTING_OLDDMI), true));
        }
        // HEIKIN is selectable as an oscillator but gets no settings button.
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.HEIKIN, res.getString(R.string.CHART_SETTING_HEIKIN), false));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.RCI, res.getString(R.string.CHART_SETTING_RCI), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.ROC, res.getString(R.string.CHART_SETTING_ROC), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.WILLIAMS, res.getString(R.string.CHART_SETTING_WILLIAMS), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.ULTIMATEOSC, res.getString(R.string.CHART_SETTING_ULTIMATEOSC), true));
        mItemOscillator.add(new OscillatorSettingItem(TechnicalKind.RVI, res.getString(R.string.CHART_SETTING_RVI), true));


        ChartSettingContentLayout chartSettingContentLayout = this;
        // Builds the tables before any check marks are applied, so every item already has its row
        // attached when it is marked.
        setupView(chartSettingContentLayout);

        // Marks the trend rows from the slots. Slot 0 is 0 only when no trend kind was stored, and
        // then only "none" is checked; a non-zero slot checks its row and unchecks "none".
        for (int i = 0; i < mListItemChart.size(); i++) {
            if (i == mActiveindex.get(0)) {
                mListItemChart.get(i).setCheck(true);
            }
            if (i == mActiveindex.get(1) && i != 0) {
                mListItemChart.get(i).setCheck(true);
                mListItemChart.get(0).setCheck(false);
            }
            if (i == mActiveindex.get(2) && i != 0) {
                mListItemChart.get(i).setCheck(true);
                mListItemChart.get(0).setCheck(false);
            }
        }

        //オシレータ
        for (OscillatorSettingItem item:mItemOscillator) {
            // Clears every oscillator check first, because items are created without the check
            // states for this screen.
            item.setCheck(false);
        }
        for (TechnicalKind kind : indivSetting.technicalList) {
            // Only oscillator kinds are matched by identity against the items. A stored OLDDMI
            // finds no row when the old-DMI row is hidden.
            if(kind instanceof TechnicalKind.OscillatorKind) {
                for (OscillatorSettingItem item : mItemOscillator) {
                    if(item.kind == kind){
                        item.setCheck(true);
                    }
                }
            }
        }
        // If no oscillator matched, "none", the null-kind item, is checked so the table always
        // shows a selection.
        int q = 0;
        for (OscillatorSettingItem item : mItemOscillator) {
            q += item.isChecked() ? 1 : 0;
        }
        if(q == 0){
            for (OscillatorSettingItem item : mItemOscillator) {
                if(item.kind == null){
                    item.setCheck(true);
                    break;
                }
            }
        }
    }

    /**
     * Oscillator row that carries its TechnicalKind, so selections map to kinds directly rather
     * than by table position; a null kind marks the "none" row.
     */
    class OscillatorSettingItem extends ChartSettingItem{
        public final TechnicalKind kind;

        public OscillatorSettingItem(TechnicalKind technicalKind, String str, boolean showButton){
            super(false, str, showButton, "");
            kind = technicalKind;
        }
    }
}
