/*
 * Builds the shared chart settings screen, binding each widget to one field of the live chart
 * settings object taken from the app settings. onCreateContentLayout inflates the layout and reads
 * every stored value once to set each radio group, switch, chooser and color picker. It then
 * attaches listeners that write each user change straight back into that object, except the
 * default screen type, which goes to the app settings. The theme buttons call applyTheme, which
 * has the settings object recolor itself and then pushes every color back into the stored picker
 * fields. That flow needs onCreateContentLayout to have run first.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.HashMap;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.ColorPickerView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.ui.SwitchButton;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.dialogs.ColorPickerDialogFragment;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;

/**
 * Holds the widgets only so listeners and applyTheme can reach them. No save step appears here:
 * each change is written into the shared settings object as it happens.
 */
public class ChartCommonSettingContentLayout extends BaseContentGroupLayout {

    /**
     * Assigned at the start of onCreateContentLayout from getContext() and used only there, to
     * obtain the layout inflater.
     */
    private Context mContext;
    /**
     * The live ChartCommonSettings owned by AppSettings, not a copy made for this screen. Every
     * listener mutates its public fields directly. It stays null until onCreateContentLayout runs,
     * so applyTheme depends on that order.
     */
    private ChartCommonSettings mapHandle;

    private RadioGroup radioChartDefaultScreenType;
    private RadioGroup radioQuickPanelPosition;

    /**
     * All 23 picker fields are kept as fields rather than locals because applyTheme must refresh
     * each of them after a theme replaces the colors.
     */
    private ColorPickerView btnColorBackground;
    private ColorPickerView btnColorRuleLine;

    private ColorPickerView btnColorPositiveFrame;
    private ColorPickerView btnColorPositiveFill;
    private ColorPickerView btnColorNegativeFrame;
    private ColorPickerView btnColorNegativeFill;

    private ColorPickerView btnColorConcurrentLine;

    private ColorPickerView btnColorChartOrderBuyFill;
    private ColorPickerView btnColorChartOrderSellFill;
    private ColorPickerView btnColorChartOrderBuyText;
    private ColorPickerView btnColorChartOrderSellText;

    private ColorPickerView btnColorCurrentPriceLine;
    private ColorPickerView btnColorCurrentPriceText;

    private ColorPickerView btnColorCrossLine;
    private ColorPickerView btnColorCrossLineText;

    private ColorPickerView btnColorAverageBuyPositionLine;
    private ColorPickerView btnColorAverageBuyPositionText;
    private ColorPickerView btnColorAverageSellPositionLine;
    private ColorPickerView btnColorAverageSellPositionText;

    private ColorPickerView btnColorTenkanTenYama;
    private ColorPickerView btnColorTenkanTenTani;

    private ColorPickerView btnColorExpandedPriceText;
    private ColorPickerView btnColorExpandedDateText;

    /**
     * Most switches are stored but only read inside their own listeners. The average-price switch
     * is the one whose listener refers back to its field.
     */
    private SwitchButton switchShowChartOrderButton;
    private SwitchButton switchShowQuickOrderButton;
    private SwitchButton switchShowTechnicalDetailButton;
    private SwitchButton switchShowTechnicalDetail;
    private SwitchButton switchShowAveragePrice;
    private SwitchButton switchExpandChart;
    private SwitchButton switchShowTrendLineMagnifier;

    private ChooserView chooserAshiMatagi;
    private ChooserView chooserMaxAshiCount;

    /**
     * Only hands the activity and params to the base layout. No widget is bound here; binding
     * happens in onCreateContentLayout.
     */
    public ChartCommonSettingContentLayout(MainActivity activity, Bundle params) {
        super(activity, params);
    }

    /**
     * Inflates with a null root and attachToRoot false, so the returned view is detached until the
     * caller adds it. Every view.findViewById below therefore searches only this inflated tree.
     */
    @Override
    public View onCreateContentLayout(Bundle params) {

        mContext = this.getContext();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chart_common_setting_layout, null, false);

        // タイトルテキスト
        setTitle(R.string.CHART_SHARED_SETTINGS);
        setShowSecondBar(false);

        // appSettings is captured by the screen-type listener, which writes to AppSettings itself
        // rather than to mapHandle.
        AppSettings appSettings = this.getMainActivity().getFXManager().getAppSettings();
        mapHandle = appSettings.getChartCommonSettings();

        // Uses this layout's own findViewById, not view.findViewById, so panel1 is resolved in the
        // container's hierarchy, not in the newly inflated content.
        LinearLayout layout = (LinearLayout) findViewById(R.id.panel1);
        getThemeManager().setBgTable(layout);

        // -------------------------------------------------------------
        // 設定表示のラジオボタン
        // -------------------------------------------------------------
        radioChartDefaultScreenType = (RadioGroup) view.findViewById(R.id.radio_chart_default_screen_type);

        // Stored value 2 selects the two-pane button and 4 the four-pane button. Any other value,
        // for example 1 or 3, falls to the default and checks the one-pane button.
        int default_screen_type = appSettings.getChartDefaultScreenType();
        int checkedId;
        switch(default_screen_type) {
            case 2:
                checkedId = R.id.rb_two_disp;
                break;
            case 4:
                checkedId = R.id.rb_four_disp;
                break;
            default:
                checkedId = R.id.rb_one_disp;
        }
        // The initial check is applied before the listener is attached, so restoring the stored
        // value does not write it back.
        radioChartDefaultScreenType.check(checkedId);
        // Maps the checked button back to 1, 2 or 4. An unrecognised id returns early, leaving the
        // stored screen type untouched.
        radioChartDefaultScreenType.setOnCheckedChangeListener((group, cid) -> {
            int screenType;
            switch(cid){
                case R.id.rb_one_disp:
                    screenType = 1;
                    break;
                case R.id.rb_two_disp:
                    screenType = 2;
                    break;
                case R.id.rb_four_disp:
                    screenType = 4;
                    break;
                default:
                    return;
            }
            appSettings.setChartDefaultScreenType(screenType);
        });

        radioQuickPanelPosition = (RadioGroup) view.findViewById(R.id.radio_quick_panel_position);
        // LEFT_TOP, RIGHT_TOP and RIGHT_BOTTOM each have their own button. LEFT_BOTTOM, and any
        // other value, falls through to button 2.
        int cid;
        if(mapHandle.quick_panel_position == ChartEnums.SwitchPosition.LEFT_TOP) {
            cid = R.id.rb_quick_button1;
        }
        else if(mapHandle.quick_panel_position == ChartEnums.SwitchPosition.RIGHT_TOP){
            cid = R.id.rb_quick_button3;
        }
        else if(mapHandle.quick_panel_position == ChartEnums.SwitchPosition.RIGHT_BOTTOM){
            cid = R.id.rb_quick_button4;
        }
        else{
            // デフォルト R.id.rb_quick_button2
            cid = R.id.rb_quick_button2;
        }
        // As with the screen type, checking before attaching the listener keeps the restore from
        // writing back.
        radioQuickPanelPosition.check(cid);
        // Button 2 writes LEFT_BOTTOM, the value its default branch stands for. An id outside the
        // four cases matches no case and leaves the position unchanged.
        radioQuickPanelPosition.setOnCheckedChangeListener((group, checkedId12) -> {
            switch(checkedId12){
                case R.id.rb_quick_button1:
                    mapHandle.quick_panel_position = ChartEnums.SwitchPosition.LEFT_TOP;
                    break;
                case R.id.rb_quick_button2:
                    mapHandle.quick_panel_position = ChartEnums.SwitchPosition.LEFT_BOTTOM;
                    break;
                case R.id.rb_quick_button3:
                    mapHandle.quick_panel_position = ChartEnums.SwitchPosition.RIGHT_TOP;
                    break;
                case R.id.rb_quick_button4:
                    mapHandle.quick_panel_position = ChartEnums.SwitchPosition.RIGHT_BOTTOM;
                    break;
            }
        });

        // -------------------------------------------------------------
        // 画面のテーマ（色）
        // -------------------------------------------------------------
        // 注文ボタン表示
        switchShowChartOrderButton = (SwitchButton) view.findViewById(R.id.switch_show_chart_order_button);
        // Each switch gets its stored state before its listener is attached. After that, every
        // toggle copies the new boolean into the matching mapHandle field.
        switchShowChartOrderButton.setChecked(mapHandle.is_show_chart_order_button);
        switchShowChartOrderButton.setOnCheckedChangeListener((c, is_show_chart_order_button) -> {
            mapHandle.is_show_chart_order_button = is_show_chart_order_button;
        });

        // クイック注文ボタン表示
        switchShowQuickOrderButton = view.findViewById(R.id.switch_show_quick_order_button);
        switchShowQuickOrderButton.setChecked(mapHandle.is_show_quick_order_button);
        switchShowQuickOrderButton.setOnCheckedChangeListener((c, is_show_quick_order_button) -> {
            mapHandle.is_show_quick_order_button = is_show_quick_order_button;
        });

        // テクニカル詳細ボタン表示
        switchShowTechnicalDetailButton = view.findViewById(R.id.switch_show_technical_detail_button);
        switchShowTechnicalDetailButton.setChecked(mapHandle.is_show_technical_detail_button);
        switchShowTechnicalDetailButton.setOnCheckedChangeListener((c, is_show_technical_detail_button) -> {
            mapHandle.is_show_technical_detail_button = is_show_technical_detail_button;
        });

        // テーマ
        view.findViewById(R.id.imgbtn_color_t_1).setOnClickListener(v -> applyTheme(1));
        view.findViewById(R.id.imgbtn_color_t_2).setOnClickListener(v -> applyTheme(2));
        view.findViewById(R.id.imgbtn_color_t_3).setOnClickListener(v -> applyTheme(3));
        view.findViewById(R.id.imgbtn_color_t_4).setOnClickListener(v -> applyTheme(4));
        view.findViewById(R.id.imgbtn_color_t_5).setOnClickListener(v -> applyTheme(5));

        // 設定色テーブル
        ChartCommonSettings table = new ChartCommonSettings(new HashMap<>());

        // 背景
        btnColorBackground = createColorButton(view, R.id.btn_color_background,
                ()-> mapHandle.cl_background,
                (int val) -> this.mapHandle.cl_background = val,
                "背景色",
                table.cl_background
        );
        // 罫線
        btnColorRuleLine = createColorButton(view, R.id.btn_color_rule_line,
                ()-> mapHandle.cl_rule_line,
                (int val) -> this.mapHandle.cl_rule_line = val,
                "罫線",
                table.cl_rule_line
        );
        // ローソク陽線（枠）
        btnColorPositiveFrame = createColorButton(view, R.id.btn_color_positive_frame,
                ()-> mapHandle.cl_positive_frame,
                (int val) -> this.mapHandle.cl_positive_frame = val,
                "ローソク陽線（枠）",
                table.cl_positive_frame
        );
        // ローソク陽線（塗）
        btnColorPositiveFill = createColorButton(view, R.id.btn_color_positive_fill,
                ()-> mapHandle.cl_positive_fill,
                (int val) -> this.mapHandle.cl_positive_fill = val,
                "ローソク陽線（塗）",
                table.cl_positive_fill
        );
        // ローソク陰線（枠）
        btnColorNegativeFrame = createColorButton(view, R.id.btn_color_negative_frame,
                ()-> mapHandle.cl_negative_frame,
                (int val) -> this.mapHandle.cl_negative_frame = val,
                "ローソク陰線（枠）",
                table.cl_negative_frame
        );
        // ローソク陰線（塗）
        btnColorNegativeFill = createColorButton(view, R.id.btn_color_negative_fill,
                ()-> mapHandle.cl_negative_fill,
                (int val) -> this.mapHandle.cl_negative_fill = val,
                "ローソク陰線（塗）",
                table.cl_negative_fill
        );

        // ローソク同時線
        btnColorConcurrentLine = createColorButton(view, R.id.btn_color_concurrent_line,
                ()-> mapHandle.cl_concurrent_line,
                (int val) -> this.mapHandle.cl_concurrent_line = val,
                "ローソク同時線",
                table.cl_concurrent_line
        );

        // チャート注文
        btnColorChartOrderBuyFill = createColorButton(view, R.id.btn_color_chart_order_buy_fill,
                ()-> mapHandle.cl_chart_order_buy_fill,
                (int val) -> this.mapHandle.cl_chart_order_buy_fill = val,
                "チャート注文：買",
                table.cl_chart_order_buy_fill
        );
        // Buy and sell chart-order colors each come as a fill and a text pair, bound in the same
        // way as the candle colors.
        btnColorChartOrderBuyText = createColorButton(view, R.id.btn_color_chart_order_buy_text,
                ()-> mapHandle.cl_chart_order_buy_text,
                (int val) -> this.mapHandle.cl_chart_order_buy_text = val,
                "チャート注文：買（文字色）",
                table.cl_chart_order_buy_text
        );
        btnColorChartOrderSellFill = createColorButton(view, R.id.btn_color_chart_order_sell_fill,
                ()-> mapHandle.cl_chart_order_sell_fill,
                (int val) -> this.mapHandle.cl_chart_order_sell_fill = val,
                "チャート注文：売",
                table.cl_chart_order_sell_fill
        );
        btnColorChartOrderSellText = createColorButton(view, R.id.btn_color_chart_order_sell_text,
                ()-> mapHandle.cl_chart_order_sell_text,
                (int val) -> this.mapHandle.cl_chart_order_sell_text = val,
                "チャート注文：売（文字色）",
                table.cl_chart_order_sell_text
        );

        // 現在レート
        btnColorCurrentPriceLine = createColorButton(view, R.id.btn_color_current_price_line,
                ()-> mapHandle.cl_current_price_line,
                (int val) -> this.mapHandle.cl_current_price_line = val,
                "現在レート",
                table.cl_current_price_line
        );
        btnColorCurrentPriceText = createColorButton(view, R.id.btn_color_current_price_text,
                ()-> mapHandle.cl_current_price_text,
                (int val) -> this.mapHandle.cl_current_price_text = val,
                "現在レート（文字色）",
                table.cl_current_price_text
        );

        // クロスライン＆ダイアログ文字色
        btnColorCrossLine = createColorButton(view, R.id.btn_color_cross_line,
                ()-> mapHandle.cl_cross_line,
                (int val) -> this.mapHandle.cl_cross_line = val,
                "クロスライン",
                table.cl_cross_line
        );
        btnColorCrossLineText = createColorButton(view, R.id.btn_color_cross_line_text,
                ()-> mapHandle.cl_cross_line_text,
                (int val) -> this.mapHandle.cl_cross_line_text = val,
                "クロスライン（文字色）",
                table.cl_cross_line_text
        );

        // 平均レートマーク
        btnColorAverageBuyPositionLine = createColorButton(view, R.id.btn_color_average_buy_position_line,
                ()-> mapHandle.cl_average_buy_position_line,
                (int val) -> this.mapHandle.cl_average_buy_position_line = val,
                "買ポジション",
                table.cl_average_buy_position_line
        );
        btnColorAverageBuyPositionText = createColorButton(view, R.id.btn_color_average_buy_position_text,
                ()-> mapHandle.cl_average_buy_position_text,
                (int val) -> this.mapHandle.cl_average_buy_position_text = val,
                "買ポジション（文字色）",
                table.cl_average_buy_position_text
        );
        btnColorAverageSellPositionLine = createColorButton(view, R.id.btn_color_average_sell_position_line,
                ()-> mapHandle.cl_average_sell_position_line,
                (int val) -> this.mapHandle.cl_average_sell_position_line = val,
                "売ポジション",
                table.cl_average_sell_position_line
        );
        btnColorAverageSellPositionText = createColorButton(view, R.id.btn_color_average_sell_position_text,
                ()-> mapHandle.cl_average_sell_position_text,
                (int val) -> this.mapHandle.cl_average_sell_position_text = val,
                "売ポジション（文字色）",
                table.cl_average_sell_position_text
        );


        // -------------------------------------------------------------
        // テクニカル
        // -------------------------------------------------------------

        // テクニカル詳細の表示
        switchShowTechnicalDetail = view.findViewById(R.id.switch_show_technical_detail);
        // Restores the stored state first; the listener then mirrors each toggle into
        // is_show_technical_detail.
        switchShowTechnicalDetail.setChecked(mapHandle.is_show_technical_detail);
        switchShowTechnicalDetail.setOnCheckedChangeListener((c, is_show_technical_detail) -> {
            mapHandle.is_show_technical_detail = is_show_technical_detail;
        });

        // 平均レートの表示
        switchShowAveragePrice = view.findViewById(R.id.switch_show_average_price);
        switchShowAveragePrice.setChecked(mapHandle.is_show_average_price);
        switchShowAveragePrice.setOnCheckedChangeListener((c, is_show_average_price) -> {
            // Acts only when the new state differs from the stored one, so a repeated notification
            // with the same value does nothing and shows no toast.
            if(mapHandle.is_show_average_price != is_show_average_price) {
                switchShowAveragePrice.setChecked(is_show_average_price);
                mapHandle.is_show_average_price = is_show_average_price;
                // The toast appears only when the average-rate display is turned on. Turning it
                // off just stores false.
                if(is_show_average_price){
                    CustomToast.showToastShort(getContext(), "売買別で保有ポジションの平均レートを表示します。");
                }
            }
        });

        // 拡張表示
        switchExpandChart = view.findViewById(R.id.switch_expand_chart);
        // Only the expanded flag is bound here. The two expanded-text colors below are separate
        // fields and stay editable whatever this switch shows.
        switchExpandChart.setChecked(mapHandle.is_expand_chart);
        switchExpandChart.setOnCheckedChangeListener((c, is_expand_chart) -> {
            mapHandle.is_expand_chart = is_expand_chart;
        });

        // Price and time text colors used while expanded display is on, each bound like the other
        // pickers.
        btnColorExpandedPriceText = createColorButton(view, R.id.btn_color_expanded_price_text,
                ()-> mapHandle.cl_expanded_price_text,
                (int val) -> this.mapHandle.cl_expanded_price_text = val,
                "拡張表示オンの価格文字色",
                table.cl_expanded_price_text
        );
        btnColorExpandedDateText = createColorButton(view, R.id.btn_color_expanded_date_text,
                ()-> mapHandle.cl_expanded_date_text,
                (int val) -> this.mapHandle.cl_expanded_date_text = val,
                "拡張表示オンの時刻文字色",
                table.cl_expanded_date_text
        );

        // トレンドライン拡大表示
        switchShowTrendLineMagnifier = view.findViewById(R.id.switch_show_trend_line_magnifier);
        // Mirrors the trend-line magnifier toggle into its mapHandle field.
        switchShowTrendLineMagnifier.setChecked(mapHandle.is_show_trend_line_magnifier);
        switchShowTrendLineMagnifier.setOnCheckedChangeListener((c, is_show_trend_line_magnifier) -> {
            mapHandle.is_show_trend_line_magnifier = is_show_trend_line_magnifier;
        });

        // 足種またぎ
        chooserAshiMatagi = (ChooserView) view.findViewById(R.id.chooser_ashi_matagi);
        chooserAshiMatagi.setSelectedItemByCode(mapHandle.ashi_matagi_type);
        // Offers the three AshiMatagiType values (NONE, ALL, SHORT_ONLY), each shown with its own
        // text and identified by its code.
        chooserAshiMatagi.setItems(new SortOrderItem[] {
            new SortOrderItem(ChartEnums.AshiMatagiType.NONE.code,       ChartEnums.AshiMatagiType.NONE.text),
            new SortOrderItem(ChartEnums.AshiMatagiType.ALL.code,        ChartEnums.AshiMatagiType.ALL.text),
            new SortOrderItem(ChartEnums.AshiMatagiType.SHORT_ONLY.code, ChartEnums.AshiMatagiType.SHORT_ONLY.text),
        });
        chooserAshiMatagi.setDialogTitle("足種またぎ");
        // Stores only the chosen item's code in ashi_matagi_type, the same code used above to
        // preselect the item.
        chooserAshiMatagi.itemSelectedListener = (item) ->  {
            mapHandle.ashi_matagi_type = item.code;
        };

        // チャート表示足の本数
        chooserMaxAshiCount = (ChooserView) view.findViewById(R.id.chooser_max_ashi_count);
        chooserMaxAshiCount.setSelectedItemByCode(mapHandle.max_ashi_count);
        // The displayed bar count is limited to 400, 600, 800 or 1000. The item code is the number
        // itself, so picking "800本" stores 800 in max_ashi_count.
        chooserMaxAshiCount.setItems(new SortOrderItem[] {
            new SortOrderItem(400,  "400本"),
            new SortOrderItem(600,  "600本"),
            new SortOrderItem(800,  "800本"),
            new SortOrderItem(1000, "1000本"),
        });
        chooserMaxAshiCount.setDialogTitle("チャート表示本数");
        chooserMaxAshiCount.itemSelectedListener = (item) ->  {
            mapHandle.max_ashi_count = item.code;
        };

        // 転換点の表示
        SwitchButton switchShowTenkanTen = (SwitchButton) view.findViewById(R.id.switch_show_tenkan_ten);
        switchShowTenkanTen.setChecked(mapHandle.is_show_tenkan_ten);
        switchShowTenkanTen.setOnCheckedChangeListener((c, is_show_tenkan_ten) -> {
            mapHandle.is_show_tenkan_ten = is_show_tenkan_ten;
        });

        // 色
        btnColorTenkanTenYama = createColorButton(view, R.id.btn_color_tenkan_ten_yama,
                ()-> mapHandle.cl_tenkan_ten_yama,
                (int val) -> this.mapHandle.cl_tenkan_ten_yama = val,
                "転換点山",
                table.cl_tenkan_ten_yama
        );
        btnColorTenkanTenTani = createColorButton(view, R.id.btn_color_tenkan_ten_tani,
                ()-> mapHandle.cl_tenkan_ten_tani,
                (int val) -> this.mapHandle.cl_tenkan_ten_tani = val,
                "転換点谷",
                table.cl_tenkan_ten_tani
        );

        // The caller receives the detached inflated tree with every listener already attached.
        return view;
    }

    /**
     * setChartColor rewrites mapHandle's colors for the given theme index. Each of the 23 pickers
     * is then refreshed from the updated fields. A new color setting needs its own line here, or
     * its picker keeps showing the old color after a theme is applied. Switches, radio groups and
     * choosers are not refreshed.
     */
    private void applyTheme(int colorType){
        mapHandle.setChartColor(colorType);
        changeTheme(btnColorBackground,             mapHandle.cl_background);
        changeTheme(btnColorRuleLine,               mapHandle.cl_rule_line);
        changeTheme(btnColorPositiveFrame,          mapHandle.cl_positive_frame);
        changeTheme(btnColorPositiveFill,           mapHandle.cl_positive_fill);
        changeTheme(btnColorNegativeFrame,          mapHandle.cl_negative_frame);
        changeTheme(btnColorNegativeFill,           mapHandle.cl_negative_fill);
        changeTheme(btnColorConcurrentLine,         mapHandle.cl_concurrent_line);
        changeTheme(btnColorChartOrderBuyFill,      mapHandle.cl_chart_order_buy_fill);
        changeTheme(btnColorChartOrderBuyText,      mapHandle.cl_chart_order_buy_text);
        changeTheme(btnColorChartOrderSellFill,     mapHandle.cl_chart_order_sell_fill);
        changeTheme(btnColorChartOrderSellText,     mapHandle.cl_chart_order_sell_text);
        changeTheme(btnColorCurrentPriceLine,       mapHandle.cl_current_price_line);
        changeTheme(btnColorCurrentPriceText,       mapHandle.cl_current_price_text);
        changeTheme(btnColorCrossLine,              mapHandle.cl_cross_line);
        changeTheme(btnColorCrossLineText,          mapHandle.cl_cross_line_text);
        changeTheme(btnColorAverageBuyPositionLine, mapHandle.cl_average_buy_position_line);
        changeTheme(btnColorAverageBuyPositionText, mapHandle.cl_average_buy_position_text);
        changeTheme(btnColorAverageSellPositionLine,mapHandle.cl_average_sell_position_line);
        changeTheme(btnColorAverageSellPositionText,mapHandle.cl_average_sell_position_text);
        changeTheme(btnColorTenkanTenYama,          mapHandle.cl_tenkan_ten_yama);
        changeTheme(btnColorTenkanTenTani,          mapHandle.cl_tenkan_ten_tani);
        changeTheme(btnColorExpandedPriceText,      mapHandle.cl_expanded_price_text);
        changeTheme(btnColorExpandedDateText,       mapHandle.cl_expanded_date_text);
    }

    /**
     * Only pushes the value into the picker's displayed color. The stored value was already
     * changed by setChartColor.
     */
    private void changeTheme(ColorPickerView colorPickerView, int val) {
        colorPickerView.setSelectedColor(val);
    }

    /**
     * Shows the color from the getter, then sets the title and default color, and wraps the
     * listener so a picked color is written back to mapHandle. The getter is called once, here, so
     * later refreshes must go through changeTheme.
     */
    private ColorPickerView createColorButton(View view, int id, ColorGetter getter, ColorPickerDialogFragment.OnColorChangedListener listener, String title, int defaultColor){
        ColorPickerView button = (ColorPickerView)view.findViewById(id);
        button.setSelectedColor(getter.getColor());
        button.setTitle(title);
        button.setDefaultColor(defaultColor);
        button.setOnSelectedColorListener(color -> listener.onColorChanged(color));
        return button;
    }

    /**
     * Supplies a picker's current color at creation time, matching the listener that writes it
     * back.
     */
    interface ColorGetter {
        int getColor();
    }

    /**
     * Treats a GONE shortcut panel (mShortcutPanel) as the sign that a logout returned to the root
     * screen. Any other visibility returns false.
     */
    @Override
    public boolean wasLogoutToRootScreen() {
        // ショートカットが消えているかどうかでログアウトを判定する
        return mShortcutPanel.getVisibility() == View.GONE;
    }

}
