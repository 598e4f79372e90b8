/*
 * Builds the settings screen for two charts and writes each choice straight into the
 * ChartScreenSetting read from the app settings; this code has no separate save step. For each
 * chart it offers a currency pair, a chart type, a bid/ask making type and one technical
 * indicator. Four switches each enable a shared button in place of the matching two per-chart
 * buttons, and two more switches set data keeping and cross-line sync. onCreateContentLayout must
 * run first, because it binds every view field and both setting fields that the click and switch
 * handlers use. Changing a chart type or a sharing switch calls updateBidAskButton, which folds
 * the averaged making types back to BID or ASK where a TICK chart is involved.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.ChartStreamManager.ChartType;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums.RMakingType;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * The constructor takes a MainActivity and a Bundle instead of the standard View constructor
 * signatures, which is why the lint check for view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class ChartDualSettingContentLayout extends BaseContentGroupLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Context mContext;
    private Button mBtnCurrencyPair1;
    private Button mBtnCurrencyPair2;
    /**
     * Filled from getChartScreen02 in onCreateContentLayout, as screenSetting is;
     * updateBidAskButton and the technical pickers use this field, and the other handlers use
     * screenSetting.
     */
    private ChartScreenSetting setting;
    private Button mBtnAshi1;
    private Button mBtnAshi2;
    private Button mBtnBidAsk1;
    private Button mBtnBidAsk2;
    private ToggleSwitch mSwitchSharedPair;
    private ToggleSwitch mSwitchSharedAshiType;
    private ToggleSwitch mSwitchSharedMakingType;
    private Button mBtnSharedCurrencyPair;
    private Button mBtnSharedAshiType;
    private Button mBtnSharedMakingType;
    private ToggleSwitch mSwitchShareTechType;
    private Button mBtnShareTechType;
    private Button mBtnTechType1st;
    private Button mBtnTechType2nd;
    private ToggleSwitch mSwitchDataSaveSwitch;
    private ToggleSwitch switchSyncCrossLine;

    /**
     * Null until onCreateContentLayout runs, and every handler below dereferences it without a
     * check.
     */
    private ChartScreenSetting screenSetting;

    public ChartDualSettingContentLayout(MainActivity mainActivity, Bundle savedInstanceState) {
        super(mainActivity, savedInstanceState);
        this.setEnabledFXService(false);
    }

    /**
     * Shows the chart type's label and, on click, opens a popover listing every ChartType label in
     * enum order. The tapped position indexes the same values() array, so label and value stay
     * aligned. The button's view id decides whether chart 1, chart 2 or the shared chart type is
     * written; any other id only changes the text. The ashi_type argument only sets the initial
     * text.
     */
    private void setAshiTypeButton(Button button, ChartStreamManager.ChartType ashi_type) {
        button.setText(ashi_type.label);
        button.setOnClickListener((v) -> {
            ChartType[] types = ChartType.values();
            displayPopover(null, CollectionUtils.mapToStrings(Arrays.asList(types), t -> t.label), 3, button).setOnGridItemClickListener((parent, itemView, position, id, isChecked) -> {
                ChartType chartType = types[position];
                button.setText(chartType.label);
                switch (button.getId()) {
                    case R.id.button_Chart1_ashitype:
                        screenSetting.individuals[0].ashiType = chartType;
                        break;
                    case R.id.button_Chart2_ashitype:
                        screenSetting.individuals[1].ashiType = chartType;
                        break;
                    case R.id.button_share_ashi_type:
                        screenSetting.setSharedAshiType(chartType);
                        break;
                }
                // Runs after every pick because switching a chart to TICK can leave a BID_AVERAGE
                // or ASK_AVERAGE making type, which updateBidAskButton folds back to BID or ASK.
                updateBidAskButton();
            });
        });
    }

    /**
     * Wires a currency-pair popover to the button and shows the pair for cp_code as its initial
     * text, or "/" when marketData has no pair with that code. As with chart types, the button id
     * selects which setting field receives the picked symbol code.
     */
    private void setCurrentPairButton(Button button, int cp_code) {
        CurrencyPairPopoverHelper.setupCPPopoverInstance(getMainActivity(), button, (cp) -> {
            // A null pick leaves both the button text and the setting unchanged.
            if (cp == null)
                return;
            button.setText(cp.symbolText);

            switch (button.getId()) {
                case R.id.button_chart1_currency_pair:
                    screenSetting.individuals[0].cpCode = cp.symbolCode;
                    break;
                case R.id.button_chart2_currency_pair:
                    screenSetting.individuals[1].cpCode = cp.symbolCode;
                    break;
                case R.id.button_share_currency_pair:
                    screenSetting.setSharedCP(cp.symbolCode);
                    break;
            }
        });
        CurrencyPair currentPairSymbol = mMainActivity.raptor.marketData.getPairByCode(cp_code);
        if (currentPairSymbol != null)
            button.setText(currentPairSymbol.symbolText);
        else
            button.setText("/");
    }

    /**
     * Each sharing switch first syncs switch state and button enablement and then stores the flag.
     * The chart-type and making-type switches also rerun updateBidAskButton, so the TICK clamp is
     * reapplied under the new sharing state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.share_currency_pair_switch:
                updateSharedCurrencyPairSwitch(isChecked);
                screenSetting.setEnabledSharedCP(isChecked);
                break;
            case R.id.share_ashi_type_switch:
                updateSharedAshiTypeSwitch(isChecked);
                screenSetting.setEnabledSharedAshiType(isChecked);
                updateBidAskButton();
                break;
            case R.id.share_making_type_switch:
                updateSharedMakingTypeSwitch(isChecked);
                screenSetting.setEnabledSharedMakingType(isChecked);
                updateBidAskButton();
                break;
            case R.id.share_tech_type_switch:
                updateShareTrendTypeSwitch(isChecked);
                screenSetting.setEnabledSharedTechnical(isChecked);
                break;
            case R.id.share_data_save_switch:
                // The toast appears only on an off-to-on change: the stored flag is read before
                // the next line overwrites it, so switching on when it is already on stays silent.
                if (!screenSetting.getKeepTechnicalSetting() && isChecked)
                    CustomToast.showToastShort(getContext(), getString(R.string.message_share_data_save, 2));
                screenSetting.setKeepTechnicalSetting(isChecked);
                break;
        }
    }

    /**
     * The options depend on the chart type at click time, not at setup. A TICK chart gets BID, ASK
     * and BIDASK only, and any other type also gets BID_AVERAGE and ASK_AVERAGE. The tapped
     * position indexes the array built for that click, so the choice matches the list shown.
     */
    private void setupBitAskButton(Button button, final int pos) {
        button.setText(screenSetting.individuals[pos].makingType.text);
        button.setOnClickListener((v) -> {
            RMakingType[] types;
            if (screenSetting.getAshiType(pos) == ChartType.TICK) {
                types = new RMakingType[]{RMakingType.BID, RMakingType.ASK, RMakingType.BIDASK};
            } else {
                types = new RMakingType[]{RMakingType.BID, RMakingType.ASK, RMakingType.BIDASK, RMakingType.BID_AVERAGE, RMakingType.ASK_AVERAGE};
            }

            RMakingType[] finalTypes = types;
            displayPopover(null, CollectionUtils.mapToStrings(Arrays.asList(types), t -> t.text), 1, button).setOnGridItemClickListener((parent, itemView, position, id, isChecked) -> {
                RMakingType type = finalTypes[position];
                button.setText(type.text);
                screenSetting.individuals[pos].makingType = type;
            });
        });
    }

    /**
     * Counts how many of the two charts are TICK to pick the option list. Example: chart 1 TICK
     * and chart 2 not gives count 1, which falls to the default branch and offers the three
     * non-average types; only a count of 0 offers all five. The type argument only sets the
     * initial text.
     */
    private void setupSharedBitAskButton(Button button, ChartEnums.RMakingType type) {
        button.setText(type.text);
        button.setOnClickListener((v) -> {
            int count = CollectionUtils.count(Arrays.asList(screenSetting.getAshiType(0), screenSetting.getAshiType(1)), (t) -> t == ChartType.TICK);

            RMakingType[] types;
            switch (count) {
                case 0:
                    types = new RMakingType[]{RMakingType.BID, RMakingType.ASK, RMakingType.BIDASK, RMakingType.BID_AVERAGE, RMakingType.ASK_AVERAGE};
                    break;
                case 2:
                    types = new RMakingType[]{RMakingType.BID, RMakingType.ASK, RMakingType.BIDASK};
                    break;
                default:
                    types = new RMakingType[]{RMakingType.BID, RMakingType.ASK, RMakingType.BIDASK};
                    break;
            }

            RMakingType[] finalTypes = types;
            displayPopover(null, CollectionUtils.mapToStrings(Arrays.asList(types), t -> t.text), 1, button).setOnGridItemClickListener((parent, itemView, position, id, isChecked) -> {
                RMakingType selectedType = finalTypes[position];
                button.setText(selectedType.text);
                screenSetting.setSharedMakingType(selectedType);
            });
        });
    }

    /**
     * Brings making types in line with TICK charts, then refreshes all three making-type buttons
     * from the setting. With sharing on, the shared type is folded if at least one chart is TICK
     * (BID_AVERAGE to BID, ASK_AVERAGE to ASK), and per-chart types are left alone. With sharing
     * off, each chart is checked on its own, and only a TICK chart's type is folded.
     */
    private void updateBidAskButton() {
        if (setting.getEnabledSharedMakingType()) {
            int count = CollectionUtils.count(Arrays.asList(screenSetting.getAshiType(0), screenSetting.getAshiType(1)), (t) -> t == ChartType.TICK);
            if (count > 0) {
                if (setting.getSharedMakingType() == ChartEnums.RMakingType.BID_AVERAGE) {
                    setting.setSharedMakingType(ChartEnums.RMakingType.BID);
                } else if (setting.getSharedMakingType() == ChartEnums.RMakingType.ASK_AVERAGE) {
                    setting.setSharedMakingType(ChartEnums.RMakingType.ASK);
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                switch (setting.getAshiType(i)) {
                    case TICK:
                        if (setting.individuals[i].makingType == ChartEnums.RMakingType.BID_AVERAGE) {
                            setting.individuals[i].makingType = ChartEnums.RMakingType.BID;
                        } else if (setting.individuals[i].makingType == ChartEnums.RMakingType.ASK_AVERAGE) {
                            setting.individuals[i].makingType = ChartEnums.RMakingType.ASK;
                        }
                        break;
                }
            }
        }

        // The null checks let this run before the buttons are bound.
        if (mBtnBidAsk1 != null)
            mBtnBidAsk1.setText(setting.individuals[0].makingType.text);
        if (mBtnBidAsk2 != null)
            mBtnBidAsk2.setText(setting.individuals[1].makingType.text);
        if (mBtnSharedMakingType != null)
            mBtnSharedMakingType.setText(setting.getSharedMakingType().text);
    }

    /**
     * Sharing on disables both per-chart buttons and enables the shared one; off does the reverse,
     * so only one side is usable at a time. The three helpers below follow the same pattern for
     * their own switch and buttons.
     */
    private void updateSharedCurrencyPairSwitch(boolean isShare) {
        mSwitchSharedPair.setChecked(isShare);
        mBtnCurrencyPair1.setEnabled(!isShare);
        mBtnCurrencyPair2.setEnabled(!isShare);
        mBtnSharedCurrencyPair.setEnabled(isShare);
    }

    private void updateSharedAshiTypeSwitch(boolean isShare) {
        mSwitchSharedAshiType.setChecked(isShare);
        mBtnAshi1.setEnabled(!isShare);
        mBtnAshi2.setEnabled(!isShare);
        mBtnSharedAshiType.setEnabled(isShare);
    }

    private void updateSharedMakingTypeSwitch(boolean isShare) {
        mSwitchSharedMakingType.setChecked(isShare);
        mBtnBidAsk1.setEnabled(!isShare);
        mBtnBidAsk2.setEnabled(!isShare);
        mBtnSharedMakingType.setEnabled(isShare);
    }

    private void updateShareTrendTypeSwitch(boolean isShare) {
        mSwitchShareTechType.setChecked(isShare);
        mBtnTechType1st.setEnabled(!isShare);
        mBtnTechType2nd.setEnabled(!isShare);
        mBtnShareTechType.setEnabled(isShare);
    }

    /**
     * Binds every view, loads the stored state into it and returns the inflated layout; nothing
     * else in the class works until this has run.
     */
    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // the null entry stands for "no technical indicator"
        TechnicalKind sma_kind = null;
        // Popover rows are built from this array in order, so position 0 is the empty choice and
        // position n selects kinds[n].
        final TechnicalKind[] kinds = new TechnicalKind[]{sma_kind, TechnicalKind.SMA, TechnicalKind.ESMA, TechnicalKind.BOLLINGERBANDS, TechnicalKind.ICHIMOKU, TechnicalKind.GMMA, TechnicalKind.PARABOLIC, TechnicalKind.SPANMODEL, TechnicalKind.SBOLLINGER, TechnicalKind.HLBAND};

        AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();
        screenSetting = appSettings.getChartScreen02();
        this.mContext = getContext();
        this.setting = appSettings.getChartScreen02();
        View layout = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chart_dual_setting_layout, null, false);
        this.setTitle("チャート設定");
        this.setShowSecondBar(false);
        this.mBtnCurrencyPair1 = layout.findViewById(R.id.button_chart1_currency_pair);
        this.mBtnCurrencyPair2 = layout.findViewById(R.id.button_chart2_currency_pair);
        this.mBtnAshi1 = layout.findViewById(R.id.button_Chart1_ashitype);
        this.mBtnAshi2 = layout.findViewById(R.id.button_Chart2_ashitype);
        this.mBtnBidAsk1 = layout.findViewById(R.id.button_Chart1_makingtype);
        this.mBtnBidAsk2 = layout.findViewById(R.id.button_Chart2_makingtype);

        this.mSwitchSharedPair = layout.findViewById(R.id.share_currency_pair_switch);
        this.mSwitchSharedPair.setOnCheckedChangeListener(this);
        this.mBtnSharedCurrencyPair = layout.findViewById(R.id.button_share_currency_pair);
        this.mSwitchSharedAshiType = layout.findViewById(R.id.share_ashi_type_switch);
        this.mSwitchSharedAshiType.setOnCheckedChangeListener(this);
        this.mBtnSharedAshiType = layout.findViewById(R.id.button_share_ashi_type);
        this.mSwitchSharedMakingType = layout.findViewById(R.id.share_making_type_switch);
        this.mSwitchSharedMakingType.setOnCheckedChangeListener(this);
        this.mBtnSharedMakingType = layout.findViewById(R.id.button_share_making_type);
        this.mSwitchShareTechType = layout.findViewById(R.id.share_tech_type_switch);
        this.mSwitchShareTechType.setOnCheckedChangeListener(this);
        this.mBtnShareTechType = layout.findViewById(R.id.button_share_tech_type);
        this.mBtnTechType1st = layout.findViewById(R.id.button_tech_type_1st);
        this.mBtnTechType2nd = layout.findViewById(R.id.button_tech_type_2nd);
        this.mSwitchDataSaveSwitch = layout.findViewById(R.id.share_data_save_switch);
        this.mSwitchDataSaveSwitch.setOnCheckedChangeListener(this);

        this.switchSyncCrossLine = layout.findViewById(R.id.sync_cross_line_switch);
        this.switchSyncCrossLine.setOnCheckedChangeListener((buttonView, isChecked) -> {
            screenSetting.setSyncCrossLine(isChecked);
        });

        // The per-chart buttons are wired before the sharing state is applied further down, and
        // that step then enables or disables them.
        setCurrentPairButton(this.mBtnCurrencyPair1, screenSetting.individuals[0].cpCode);
        setCurrentPairButton(this.mBtnCurrencyPair2, screenSetting.individuals[1].cpCode);
        setAshiTypeButton(this.mBtnAshi1, screenSetting.individuals[0].ashiType);
        setAshiTypeButton(this.mBtnAshi2, screenSetting.individuals[1].ashiType);

        setupBitAskButton(this.mBtnBidAsk1, 0);
        setupBitAskButton(this.mBtnBidAsk2, 1);

        // Titles follow kinds index for index, so a tapped position selects both the label and the
        // kind.
        String[] titles = CollectionUtils.mapToStrings(Arrays.asList(kinds), t -> t == null ? "なし" : t.text);

        List<String> shareTechList = CollectionUtils.map2(setting.getSharedTechnical(), t -> t.text);
        // Only the first stored indicator is shown, and an empty list shows "なし".
        mBtnShareTechType.setText(CollectionUtils.firstOrDefault(shareTechList, "なし"));
        mBtnShareTechType.setOnClickListener((v) -> {
            this.displayPopover(null, titles, 1, v).setOnGridItemClickListener((view, item, position, id, isChecked) -> {
                this.mBtnShareTechType.setText(titles[position]);

                // Arrays.asList on one element gives a one-item list. Filtering out null turns the
                // no-indicator row into an empty list and any other row into a single-kind list,
                // which replaces whatever list was stored.
                List<TechnicalKind> list = CollectionUtils.filter(Arrays.asList(kinds[position]), (t) -> t != null);
                setting.setSharedTechnical(list);
            });
        });

        List<String> list1 = CollectionUtils.map2(setting.individuals[0].technicalList, t -> t.text);
        mBtnTechType1st.setText(CollectionUtils.firstOrDefault(list1, "なし"));
        mBtnTechType1st.setOnClickListener((v) -> {
            this.displayPopover(null, titles, 1, v).setOnGridItemClickListener((view, item, position, id, isChecked) -> {
                this.mBtnTechType1st.setText(titles[position]);

                List<TechnicalKind> list = CollectionUtils.filter(Arrays.asList(kinds[position]), (t) -> t != null);
                // Same rule as the shared picker, applied to chart 1's own list.
                this.setting.individuals[0].technicalList = list;
            });
        });

        List<String> list2 = CollectionUtils.map2(setting.individuals[1].technicalList, t -> t.text);
        mBtnTechType2nd.setText(CollectionUtils.firstOrDefault(list2, "なし"));
        mBtnTechType2nd.setOnClickListener((v) -> {
            this.displayPopover(null, titles, 1, v).setOnGridItemClickListener((view, item, position, id, isChecked) -> {
                this.mBtnTechType2nd.setText(titles[position]);

                List<TechnicalKind> list = CollectionUtils.filter(Arrays.asList(kinds[position]), (t) -> t != null);
                this.setting.individuals[1].technicalList = list;
            });
        });

        // These setChecked calls run with onCheckedChanged already attached. If it fires, it
        // writes back the value just read from screenSetting and reruns the enablement and the
        // making-type clamp.
        updateSharedCurrencyPairSwitch(screenSetting.getEnabledSharedCP());
        setCurrentPairButton(mBtnSharedCurrencyPair, screenSetting.getSharedCP());

        updateSharedAshiTypeSwitch(screenSetting.getEnabledSharedAshiType());
        setAshiTypeButton(mBtnSharedAshiType, screenSetting.getSharedAshiType());

        updateSharedMakingTypeSwitch(screenSetting.getEnabledSharedMakingType());
        // Only the shared making-type button gets setupSharedBitAskButton; the per-chart ones were
        // set up earlier with their chart index.
        setupSharedBitAskButton(mBtnSharedMakingType, screenSetting.getSharedMakingType());

        updateShareTrendTypeSwitch(screenSetting.getEnabledSharedTechnical());

        // Here isChecked equals the stored flag, so the toast condition in onCheckedChanged cannot
        // be met.
        mSwitchDataSaveSwitch.setChecked(screenSetting.getKeepTechnicalSetting());

        // The sync switch's lambda writes straight to screenSetting and affects no other view.
        this.switchSyncCrossLine.setChecked(screenSetting.isSyncCrossLine());

        return layout;
    }

}
