/*
 * Binds a chart toolbar's buttons to popover menus and keeps their labels in step with the first
 * individual setting of chart screen 01. The constructor looks up each view by id and skips any
 * the layout lacks. Each listener writes the chosen currency pair, bar period or price type into
 * screenSetting01.individuals[0], calls applySingleSetting to redraw the flags and button text,
 * and then fires an empty hook that subclasses override. setMode shows these single-chart controls
 * or hides them for the multi-chart layout, and it also sets which menu the settings button opens.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import popover.Popover;

import com.welsavex.lib.view.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.orderform.CPSelector;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartRootView;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartIndividualSetting;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;

public class ChartToolBarHelper {
    MainActivity mMainActivity;

    ImageButton quickOrderButton;
    ImageView mFlag1Img, mFlag2Img;
    Button mBtnCurrencyPair, mBtnAshi, mBtnBidAsk;
    public View toolbar;
    /**
     * Starts as SINGLE_CHART and is read each time the settings button is clicked, so a later
     * setMode changes that menu without rebinding the listener.
     */
    MODE mode;
    final CPSelector cpSelector;
    ChartScreenSetting screenSetting01;
    ChartToolkit chartToolkit;

    public ChartToolBarHelper(ChartToolkit chartToolkit, View toolbar) {
        this.chartToolkit = chartToolkit;
        mMainActivity = chartToolkit.getMainActivity();
        this.toolbar = toolbar;
        mode = MODE.SINGLE_CHART;
        // Fetched once; every listener and applySingleSetting read and write individuals[0] of
        // this same object.
        screenSetting01 = mMainActivity.getFXManager().getAppSettings().getChartScreen01();

        // 画面分割ボタン
        ImageButton screen_divide_button = (ImageButton) toolbar.findViewById(R.id.btn_screen_devide);
        if (screen_divide_button != null) {
            screen_divide_button.setVisibility(View.VISIBLE);
            // Popover positions match DivNumItem ordinals because getAllTexts lists values() in
            // declaration order. CROSS_LINE moves the cross line on every chart view instead of
            // changing the screen count; any other item passes its num (1, 2 or 4) to
            // changeChartScreen.
            screen_divide_button.setOnClickListener(v -> displayPopover(null, DivNumItem.getAllTexts(), 1, v)
                    .setOnGridItemClickListener((v1, v2, position, f, onBottom) -> {
                        DivNumItem i = DivNumItem.getAtPosition(position);
                        if (i == DivNumItem.CROSS_LINE) {
                            for (ChartView chartView1 : chartToolkit.getContentLayout().mainView.views) {
                                chartView1.setCrossLineToNowAndLatestPosition();
                            }
                        } else {
                            chartToolkit.changeChartScreen(i.num);
                        }
                    }));
        }

        // 注文ボタン
        quickOrderButton = (ImageButton) toolbar.findViewById(R.id.quick_order_button);
        if (quickOrderButton != null) {
            quickOrderButton.setOnClickListener(v -> {
                ChartRootView chartRootView = chartToolkit.getContentLayout().mainView;
                // The quick order setting panel is hidden and its parameters are saved before the
                // landscape quick order screen opens on top, with an empty Bundle as its
                // arguments.
                chartRootView.hideQuickOrderSettingView();
                chartRootView.saveQuickOrderSettingParams();

                Bundle args = new Bundle();
                ChartLandscapeQuickOrderContentLayout contentLayout =
                        new ChartLandscapeQuickOrderContentLayout(mMainActivity, args);
                chartToolkit.getContentLayout().openNextScreen(contentLayout, args);
            });
        }

        // 通貨ペア名の横の国旗
        displayFlags();
        mFlag1Img = (ImageView) toolbar.findViewById(R.id.img_rate_panel_large_currency_icon1);
        mFlag2Img = (ImageView) toolbar.findViewById(R.id.img_rate_panel_large_currency_icon2);

        // 通貨ペア
        cpSelector = new CPSelector();
        mBtnCurrencyPair = (Button) toolbar.findViewById(R.id.btn_currency_pair);
        // formatButton accepts null, so it runs before the null check.
        formatButton(mBtnCurrencyPair);
        if (mBtnCurrencyPair != null) {
            cpSelector.setView(mMainActivity, mBtnCurrencyPair);
            mBtnCurrencyPair.setPadding(2, 2, 2, 2);
            // Only the pair code is stored. applySingleSetting then looks the pair up again by
            // that code to refresh the flags and labels.
            cpSelector.setCPChangeListener((selector, cp_) -> {
                CurrencyPair cp = selector.getCP();
                screenSetting01.individuals[0].cpCode = cp.symbolCode;
                applySingleSetting();
                onCPChanged(cp);
            });
        }

        // 足
        mBtnAshi = (Button) toolbar.findViewById(R.id.btn_ashi);
        formatButton(mBtnAshi);
        if (mBtnAshi != null) {
            mBtnAshi.setOnClickListener(v -> displayPopover(null, AshiItem.getAllTexts(), 3, v)
                    .setOnGridItemClickListener((v1, v2, position, f, onBottom) -> {
                        AshiItem i = AshiItem.getAtPosition(position);
                        // Adjusts the price type before storing it. For example, choosing Tick
                        // while BID_AVERAGE is set stores BID; any other period keeps the current
                        // type.
                        ChartEnums.RMakingType mType = adjustMakingType(i, screenSetting01.individuals[0].makingType);
                        screenSetting01.individuals[0].ashiType = i.origin;
                        screenSetting01.individuals[0].makingType = mType;
                        applySingleSetting();

                        onAshiBidAskChanged(i.origin, mType);
                    }));
        }

        // BID/ASK
        mBtnBidAsk = (Button) toolbar.findViewById(R.id.btn_bid_ask);
        formatButton(mBtnBidAsk);
        if (mBtnBidAsk != null) {
            mBtnBidAsk.setOnClickListener(v -> {
                // The period is read when the button is clicked. The selectable types depend on
                // it, and the same array supplies both the shown texts and the type picked by
                // position.
                ChartStreamManager.ChartType ashiType = screenSetting01.individuals[0].ashiType;
                ChartEnums.RMakingType[] selectableItems = ChartEnums.RMakingType.getSelectableItems(ashiType);
                displayPopover(null, CollectionUtils.mapToStrings(Arrays.asList(selectableItems), p -> p.text), 1, v)
                        .setOnGridItemClickListener((v1, v2, position, f, onBottom) -> {
                            ChartEnums.RMakingType mType = selectableItems[position];
                            screenSetting01.individuals[0].makingType = mType;
                            applySingleSetting();

                            // Passes the period captured when the popover opened, which is the
                            // period the list was built for.
                            onAshiBidAskChanged(ashiType, mType);
                        });
            });
        }

        // 各種設定ボタン
        View btn_chart_setting = toolbar.findViewById(R.id.btn_chart_setting);
        if (btn_chart_setting != null) {
            btn_chart_setting.setOnClickListener(v -> displayPopover(null, mode.items, 1, v)
                    .setOnGridItemClickListener((v1, v2, position, f, onBottom) -> {
                        // Dispatches on the label string itself. "チャート設定" (multi-chart) and
                        // "テクニカル" (single-chart) both open technical settings; a label with no
                        // case does nothing.
                        String item = mode.items[position];
                        switch (item) {
                            case "チャート設定":
                            case "テクニカル":
                                onTechnicalSetting();
                                break;
                            case "共通設定":
                                onCommonSetting();
                                break;
                            case "注文画面のデザイン設定":
                                onDesignOrderSetting();
                                break;
                        }
                    }));
        }

        View btn_chart_close = toolbar.findViewById(R.id.chart_close_button);
        if (btn_chart_close != null) {
            btn_chart_close.setOnClickListener(v -> onClose());
        }
    }

    /**
     * Returns mType unchanged unless the item is TICK. In that case BID_AVERAGE becomes BID and
     * ASK_AVERAGE becomes ASK.
     */
    private ChartEnums.RMakingType adjustMakingType(AshiItem ashiItem, ChartEnums.RMakingType mType) {
        if (ashiItem.equals(AshiItem.TICK)) {
            if (mType.equals(ChartEnums.RMakingType.BID_AVERAGE)) {
                mType = ChartEnums.RMakingType.BID;
            } else if (mType.equals(ChartEnums.RMakingType.ASK_AVERAGE)) {
                mType = ChartEnums.RMakingType.ASK;
            }
        }
        return mType;
    }

    @SuppressWarnings("deprecation")
    private void displayFlags() {
        WindowManager wnd = (WindowManager) mMainActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metricsB = new DisplayMetrics();
        wnd.getDefaultDisplay().getMetrics(metricsB);
        LinearLayout flags_layout = (LinearLayout) toolbar.findViewById(R.id.flags_layout);
        if (flags_layout != null) {
            float width = (metricsB.widthPixels/mMainActivity.getResources().getDisplayMetrics().density);
            flags_layout.setVisibility(width < 415 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Null-safe. getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
     * scaling it a second time.
     */
    private void formatButton(Button button) {
        if (button != null) {
            mMainActivity.getThemeManager().formatBottomBarBtn(button, 3, 1);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mMainActivity.getResources().getDimension(R.dimen.chart_bottom_button_text_size));
        }
    }

    /**
     * Rebuilds the flag images and the three button labels from the stored pair code, period and
     * price type. Each label is the value, a newline, then "▼". The arrow alone is styled red at
     * half size: the span starts at text length + 1 to skip the newline, so "USD/JPY" (7 chars)
     * gives a span from 8 to 9.
     */
    public void applySingleSetting() {
        ChartIndividualSetting setting01 = screenSetting01.individuals[0];

        CurrencyPair cp = mMainActivity.raptor.marketData.getPairByCode(setting01.cpCode);

        // 国旗アイコン
        if (mFlag1Img != null) {
            Bitmap bmp = cp.currencyFlags.baseFlag.getSmallFlag(mMainActivity.getThemeManager());
            // A null bitmap leaves the previous image in place.
            if (bmp != null) mFlag1Img.setImageBitmap(bmp);
        }
        if (mFlag2Img != null) {
            Bitmap bmp = cp.currencyFlags.quoteFlag.getSmallFlag(mMainActivity.getThemeManager());
            if (bmp != null) mFlag2Img.setImageBitmap(bmp);
        }

        // 通貨ペア名
        if (cpSelector != null) {
            cpSelector.setCP(cp);
        }

        // 通貨ペアボタン
        if (mBtnCurrencyPair != null) {
            SpannableString sstext = new SpannableString(cp.symbolText + "\n▼");
            sstext.setSpan(new ForegroundColorSpan(Color.RED),
                    cp.symbolText.length() + 1, sstext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sstext.setSpan(new RelativeSizeSpan(0.5f),
                    cp.symbolText.length() + 1, sstext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mBtnCurrencyPair.setText(sstext);
        }

        // 足
        if (mBtnAshi != null) {
            // Maps the stored ChartType back to its label.
            AshiItem ashiItem = AshiItem.getByOrigin(setting01.ashiType);
            SpannableString sstext = new SpannableString(ashiItem.text + "\n▼");
            sstext.setSpan(new ForegroundColorSpan(Color.RED),
                    ashiItem.text.length() + 1, sstext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sstext.setSpan(new RelativeSizeSpan(0.5f),
                    ashiItem.text.length() + 1, sstext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mBtnAshi.setText(sstext);
        }

        // BID/ASK
        if (mBtnBidAsk != null) {
            SpannableString sstext = new SpannableString(setting01.makingType.sstext + "\n▼");
            sstext.setSpan(new ForegroundColorSpan(Color.RED),
                    setting01.makingType.sstext.length() + 1, sstext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sstext.setSpan(new RelativeSizeSpan(0.5f),
                    setting01.makingType.sstext.length() + 1, sstext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mBtnBidAsk.setText(sstext);
        }
    }

    /**
     * Only the flags container depends on the configuration here, so only its visibility is
     * recomputed.
     */
    public void configurationChanged(Configuration newConfig) {
        displayFlags();
    }

    /**
     * Returns the popover so callers can attach a grid item listener to it. The layoutId is passed
     * through unchanged.
     */
    public Popover displayPopover(String title, String[] items, int layoutId, View parent) {
        return mMainActivity.getHelper().displayPopover(title, items, layoutId, parent);
    }

    // Override and Event
    protected void onCPChanged(CurrencyPair cp) {}
    /**
     * Empty hooks, called after the new setting has been stored and applied; subclasses override
     * them to react to the choice.
     */
    protected void onAshiBidAskChanged(ChartStreamManager.ChartType ashiType, ChartEnums.RMakingType mType) {}
    protected void onDesignOrderSetting() {}
    protected void onCommonSetting() {}
    protected void onTechnicalSetting() {}
    protected void onClose() {}

    /**
     * SINGLE_CHART shows the quick order button only when the short side of the screen is at least
     * 360 dp. Portrait uses the screen width and landscape uses the height; at density 2.0 the
     * threshold is 720 px. It then shows the other controls and refreshes their labels.
     * MULTI_CHART hides the same controls and leaves the labels as they are.
     */
    public void setMode(MODE mode) {
        this.mode = mode;
        switch (this.mode) {
            case SINGLE_CHART:
                if (quickOrderButton != null) {
                    Resources resources = mMainActivity.getResources();
                    int minScreenSize = (int) (360 * resources.getDisplayMetrics().density);
                    int screenWidth = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                            ScreenUtils.getScreenWidth(mMainActivity) :
                            ScreenUtils.getScreenHeight(mMainActivity);
                    quickOrderButton.setVisibility(screenWidth >= minScreenSize ? View.VISIBLE : View.GONE);
                }

                if (mFlag1Img != null) mFlag1Img.setVisibility(View.VISIBLE);
                if (mFlag2Img != null) mFlag2Img.setVisibility(View.VISIBLE);
                if (cpSelector != null) cpSelector.setVisibility(View.VISIBLE);
                if (mBtnAshi != null) mBtnAshi.setVisibility(View.VISIBLE);
                if (mBtnBidAsk != null) mBtnBidAsk.setVisibility(View.VISIBLE);
                applySingleSetting();
                break;

            case MULTI_CHART:
                if (quickOrderButton != null) quickOrderButton.setVisibility(View.GONE);
                if (mFlag1Img != null) mFlag1Img.setVisibility(View.GONE);
                if (mFlag2Img != null) mFlag2Img.setVisibility(View.GONE);
                if (cpSelector != null) cpSelector.setVisibility(View.GONE);
                if (mBtnAshi != null) mBtnAshi.setVisibility(View.GONE);
                if (mBtnBidAsk != null) mBtnBidAsk.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Declaration order sets the popover positions. getAtPosition indexes values() directly, and
     * getByOrigin returns null when no item has the given ChartType.
     */
    static enum AshiItem {
        TICK("Tick", ChartStreamManager.ChartType.TICK),
        SEC10("10秒足", ChartStreamManager.ChartType.SEC10),
        N1("1分足", ChartStreamManager.ChartType.N1),
        N5("5分足", ChartStreamManager.ChartType.N5),
        N10("10分足", ChartStreamManager.ChartType.N10),
        N15("15分足", ChartStreamManager.ChartType.N15),
        N30("30分足", ChartStreamManager.ChartType.N30),
        N60("60分足", ChartStreamManager.ChartType.N60),
        N120("2時間足", ChartStreamManager.ChartType.N120),
        N240("4時間足", ChartStreamManager.ChartType.N240),
        N480("8時間足", ChartStreamManager.ChartType.N480),
        N720("12時間足", ChartStreamManager.ChartType.N720),
        DAY("日足", ChartStreamManager.ChartType.DAY),
        WEEK("週足", ChartStreamManager.ChartType.WEEK),
        MONTH("月足", ChartStreamManager.ChartType.MONTH)
        ;

        public final String text;
        public final ChartStreamManager.ChartType origin;

        AshiItem(String text, ChartStreamManager.ChartType origin) {
            this.text = text;
            this.origin = origin;
        }

        public static AshiItem getAtPosition(int position) {
            return values()[position];
        }

        public static String[] getAllTexts() {
            ArrayList<String> texts = new ArrayList<>();
            for (AshiItem item : values()) {
                texts.add(item.text);
            }
            return texts.toArray(new String[0]);
        }

        public static AshiItem getByOrigin(ChartStreamManager.ChartType origin) {
            for (AshiItem item : values()) {
                if (item.origin.equals(origin)) return item;
            }
            return null;
        }
    }

    /**
     * num is the screen count passed to changeChartScreen. The constructor handles CROSS_LINE
     * separately, so its 0 is never passed as a count.
     */
    static enum DivNumItem {
        DIV1("1画面", 1),
        DIV2("2画面", 2),
        DIV4("4画面", 4),
        CROSS_LINE("クロスラインを表示する", 0);

        public final String text;
        public final int  num;

        DivNumItem(String text, int num) {
            this.text = text;
            this.num  = num;
        }

        public static DivNumItem getAtPosition(int position) {
            return DivNumItem.values()[position];
        }

        public static String[] getAllTexts() {
            ArrayList<String> texts = new ArrayList<>();
            for (DivNumItem item : values()) {
                texts.add(item.text);
            }
            return texts.toArray(new String[0]);
        }


    }
    /**
     * Each mode's items serve as both the popover labels and the strings the settings listener
     * switches on.
     */
    static enum MODE {
        SINGLE_CHART(new String[]{
                "テクニカル", "共通設定", "注文画面のデザイン設定"
        }),
        MULTI_CHART(new String[]{
                "チャート設定", "共通設定", "注文画面のデザイン設定"
        });

        public final String[] items;

        MODE(String[] items) {
            this.items = items;
        }
    }
}
