/*
 * Holds the chart screen's shared display flags, order-feature switches and twenty-four color
 * fields, and converts them to and from a string-keyed map. The constructor first reads each flag
 * with its own fallback value. It then calls setChartColor(1) so every color field holds preset 1,
 * and reads each color from the map with that preset value as its fallback. getSaveParam writes
 * the same keys back, so feeding its output to the constructor restores the saved state.
 * setChartColor can also be called later to apply a preset, and it overwrites whatever colors the
 * object already holds.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import jp.ralvovik.util.JsonUtils;

/**
 * チャート画面の共通設定を保持・保存するためのクラス
 */
public class ChartCommonSettings {

    /**
     * Each cl_ field holds a packed ARGB int; Color.rgb gives opaque values, e.g. Color.rgb(200,
     * 26, 46) is 0xFFC81A2E, which is negative as a signed int, and values loaded from the map are
     * used as stored.
     */
    public int cl_positive_frame    ; // 陽線枠色
    public int cl_positive_fill     ; // 陽線塗りつぶし色
    public int cl_concurrent_line   ; //  同色線色
    public int cl_negative_frame    ; // 陰線枠色
    public int cl_negative_fill     ; // 陰線塗りつぶし色
    public int cl_cross_line        ; //  十字線色
    public int cl_cross_line_text   ; //  十字線の文字
    public int cl_background        ; //  背景色
    public int cl_rule_line         ; //  目盛線色

    public int cl_chart_order_buy_fill    ; //  チャート注文買い注文線塗りつぶし色
    public int cl_chart_order_buy_text    ; //  チャート注文買い注文線の文字色
    public int cl_chart_order_sell_fill   ; //  チャート注文売り注文線塗りつぶし色
    public int cl_chart_order_sell_text   ; //  チャート注文売り注文線の文字
    public int cl_average_buy_position_line    ; //  建値買い線色
    public int cl_average_buy_position_text    ; //  建値買い文字色
    public int cl_average_sell_position_line   ; //  建値売り線色
    public int cl_average_sell_position_text   ; //  建値売り文字色
    public int cl_current_price_line    ; //  時値線色
    public int cl_current_price_text    ; //  時値文字色

    public int cl_expanded_price_text   ; //  拡大文字：価格軸
    public int cl_expanded_date_text    ; //  拡大文字：日付軸
    public int cl_tenkan_ten_yama    ; //  転換点色：山
    public int cl_tenkan_ten_tani    ; //  転換点色：谷

    /**
     * Not written by getSaveParam and not set by setChartColor, so after construction it keeps its
     * gray until code outside this class changes it.
     */
    public int cl_frame    ; //  枠色

    public boolean is_show_chart_order_button        ; // チャート注文ボタン表示
    public boolean is_show_quick_order_button        ; // クイック注文ボタン表示
    public boolean is_show_technical_detail_button   ; // テクニカル詳細ボタン表示
    public boolean is_show_average_price             ; // 平均建単価表示
    public boolean is_show_technical_detail          ; // テクニカルの詳細を表示
    public boolean is_show_trend_line_magnifier      ; // トレンドラインの倍率を表示
    public boolean is_show_technical_olddmi          ; // OLD_DMIを表示
    public boolean is_show_tenkan_ten                ; // 転換点を表示

    /**
     * Holds a raw ChartEnums.AshiMatagiType code rather than the enum, and the loaded value is not
     * checked against the defined codes.
     */
    public int ashi_matagi_type                      ; // 複数足連結時足跨ぎのタイプ
    /**
     * Restored through SwitchPosition.getByCode, which returns null for a code it does not define.
     */
    public ChartEnums.SwitchPosition quick_panel_position ; // クイックパネル表示位置
    public int max_ashi_count                        ; // 上限足本数
    public boolean is_available_chart_order          ; // チャート注文の有効化
    public boolean is_available_quick_order          ; // クイック注文の有効化
    public boolean is_expand_chart                   ; // チャートの拡大表示の有効化
    public boolean autosettlement_confirmation       ; // 自動決済確認
    public boolean autosettlement                    ; // 自動決済許可

    /**
     * Each value is read under its own key, with the second argument passed as the fallback; key
     * names equal the field names except for is_available_quick_order.
     */
    public ChartCommonSettings(Map<String, Object> data) {
        JsonUtils.JsonMap json = new JsonUtils.JsonMap(data);

        this.is_show_chart_order_button         = json.getBoolean("is_show_chart_order_button", false);
        this.is_show_quick_order_button         = json.getBoolean("is_show_quick_order_button", true);
        this.is_show_technical_detail_button    = json.getBoolean("is_show_technical_detail_button", true);
        this.is_show_average_price              = json.getBoolean("is_show_average_price", true);
        this.is_show_technical_detail           = json.getBoolean("is_show_technical_detail", true);
        this.is_show_trend_line_magnifier       = json.getBoolean("is_show_trend_line_magnifier", true);
        this.is_show_technical_olddmi           = json.getBoolean("is_show_technical_olddmi", false);
        this.is_show_tenkan_ten                 = json.getBoolean("is_show_tenkan_ten", true);

        this.ashi_matagi_type           = json.getInt("ashi_matagi_type", ChartEnums.AshiMatagiType.NONE.code);
        this.quick_panel_position       = ChartEnums.SwitchPosition.getByCode(json.getInt("quick_panel_position", ChartEnums.SwitchPosition.LEFT_BOTTOM.code));
        // Falls back to a cap of 400 bars.
        this.max_ashi_count             = json.getInt("max_ashi_count", 400);

        this.is_available_chart_order           = json.getBoolean("is_available_chart_order", false);
        // Read from and saved under the key chart_order_setting rather than its field name;
        // getSaveParam uses the same key, so changing the key on one side only would stop this
        // flag from surviving a save and reload.
        this.is_available_quick_order           = json.getBoolean("chart_order_setting", false);
        this.is_expand_chart                    = json.getBoolean("is_expand_chart", true);
        this.autosettlement_confirmation        = json.getBoolean("autosettlement_confirmation", true);
        this.autosettlement                     = json.getBoolean("autosettlement", true);
        // Must run before the color reads below, since it fills every color field with preset 1
        // and those values become the fallbacks; without it a missing color would fall back to 0,
        // which as an ARGB int is fully transparent black.
        setChartColor(1);
        this.cl_positive_frame = json.getInt("cl_positive_frame", cl_positive_frame) ;
        this.cl_positive_fill = json.getInt("cl_positive_fill", cl_positive_fill) ;
        this.cl_concurrent_line = json.getInt("cl_concurrent_line", cl_concurrent_line) ;
        this.cl_negative_frame = json.getInt("cl_negative_frame", cl_negative_frame) ;
        this.cl_negative_fill = json.getInt("cl_negative_fill", cl_negative_fill) ;
        this.cl_cross_line = json.getInt("cl_cross_line", cl_cross_line) ;
        this.cl_cross_line_text = json.getInt("cl_cross_line_text", cl_cross_line_text) ;
        this.cl_background = json.getInt("cl_background", cl_background) ;
        this.cl_rule_line = json.getInt("cl_rule_line", cl_rule_line) ;
        this.cl_chart_order_buy_fill = json.getInt("cl_chart_order_buy_fill", cl_chart_order_buy_fill) ;
        this.cl_chart_order_buy_text = json.getInt("cl_chart_order_buy_text", cl_chart_order_buy_text) ;
        this.cl_chart_order_sell_fill = json.getInt("cl_chart_order_sell_fill", cl_chart_order_sell_fill) ;
        this.cl_chart_order_sell_text = json.getInt("cl_chart_order_sell_text", cl_chart_order_sell_text) ;
        this.cl_average_buy_position_line = json.getInt("cl_average_buy_position_line", cl_average_buy_position_line) ;
        this.cl_average_buy_position_text = json.getInt("cl_average_buy_position_text", cl_average_buy_position_text) ;
        this.cl_average_sell_position_line = json.getInt("cl_average_sell_position_line", cl_average_sell_position_line) ;
        this.cl_average_sell_position_text = json.getInt("cl_average_sell_position_text", cl_average_sell_position_text) ;
        this.cl_current_price_line = json.getInt("cl_current_price_line", cl_current_price_line) ;
        this.cl_current_price_text = json.getInt("cl_current_price_text", cl_current_price_text) ;
        this.cl_expanded_price_text = json.getInt("cl_expanded_price_text", cl_expanded_price_text) ;
        this.cl_expanded_date_text = json.getInt("cl_expanded_date_text", cl_expanded_date_text) ;
        this.cl_tenkan_ten_yama = json.getInt("cl_tenkan_ten_yama", cl_tenkan_ten_yama) ;
        this.cl_tenkan_ten_tani = json.getInt("cl_tenkan_ten_tani", cl_tenkan_ten_tani) ;
        // parseColor gives the opaque value 0xFFBBBBBB, and because this assignment runs
        // unconditionally, a cl_frame entry in the map has no effect.
        this.cl_frame=Color.parseColor("#BBBBBB") ;
    }

    /**
     * Builds a new HashMap on each call, boxing every flag, code and color under the keys the
     * constructor reads; cl_frame is left out, and quick_panel_position is stored as its int code.
     */
    public Map<String, Object> getSaveParam() {
        Map<String, Object> json = new HashMap<>();
        json.put("is_show_chart_order_button"       , this.is_show_chart_order_button);
        json.put("is_show_quick_order_button"       , this.is_show_quick_order_button);
        json.put("is_show_technical_detail_button"  , this.is_show_technical_detail_button);
        json.put("is_show_average_price"            , this.is_show_average_price);
        json.put("is_show_technical_detail"         , this.is_show_technical_detail);
        json.put("is_show_trend_line_magnifier"     , this.is_show_trend_line_magnifier);
        json.put("is_show_technical_olddmi"         , this.is_show_technical_olddmi);
        json.put("is_show_tenkan_ten"               , this.is_show_tenkan_ten);

        json.put("ashi_matagi_type"         , this.ashi_matagi_type);
        // Throws NullPointerException when quick_panel_position is null, as after loading a code
        // that SwitchPosition does not define.
        json.put("quick_panel_position"     , this.quick_panel_position.code);
        json.put("max_ashi_count"           , this.max_ashi_count);

        json.put("is_available_chart_order"        , this.is_available_chart_order);
        json.put("chart_order_setting"               , this.is_available_quick_order);
        json.put("is_expand_chart"                  , this.is_expand_chart);
        json.put("autosettlement_confirmation"      , this.autosettlement_confirmation);
        json.put("autosettlement"                   , this.autosettlement);
        json.put("cl_positive_frame"    , this.cl_positive_frame) ;
        json.put("cl_positive_fill"     , this.cl_positive_fill) ;
        json.put("cl_concurrent_line"   , this.cl_concurrent_line) ;
        json.put("cl_negative_frame"    , this.cl_negative_frame) ;
        json.put("cl_negative_fill"     , this.cl_negative_fill) ;
        json.put("cl_cross_line"        , this.cl_cross_line) ;
        json.put("cl_cross_line_text"   , this.cl_cross_line_text) ;
        json.put("cl_background"        , this.cl_background);
        json.put("cl_rule_line"         , this.cl_rule_line) ;
        json.put("cl_chart_order_buy_fill"    , this.cl_chart_order_buy_fill) ;
        json.put("cl_chart_order_buy_text"    , this.cl_chart_order_buy_text) ;
        json.put("cl_chart_order_sell_fill"   , this.cl_chart_order_sell_fill) ;
        json.put("cl_chart_order_sell_text"   , this.cl_chart_order_sell_text) ;
        json.put("cl_average_buy_position_line"    , this.cl_average_buy_position_line) ;
        json.put("cl_average_buy_position_text"    , this.cl_average_buy_position_text) ;
        json.put("cl_average_sell_position_line"   , this.cl_average_sell_position_line) ;
        json.put("cl_average_sell_position_text"   , this.cl_average_sell_position_text) ;
        json.put("cl_current_price_line"    , this.cl_current_price_line) ;
        json.put("cl_current_price_text"    , this.cl_current_price_text) ;
        json.put("cl_expanded_price_text"   , this.cl_expanded_price_text) ;
        json.put("cl_expanded_date_text"    , this.cl_expanded_date_text) ;
        json.put("cl_tenkan_ten_yama"    , this.cl_tenkan_ten_yama) ;
        json.put("cl_tenkan_ten_tani"    , this.cl_tenkan_ten_tani) ;


        return json;
    }

    /**
     * Applies one of five numbered palettes to seven fields (background, rule line, positive and
     * negative frame and fill, concurrent line), then sets sixteen order, price, cross-line,
     * expanded-text and turning-point colors to values shared by all presets. A colorSet outside 1
     * to 5 matches no case, so those seven fields keep their current values while the sixteen are
     * still reset; cl_frame is never touched.
     */
    public void setChartColor( int colorSet ){

        switch( colorSet ) {

            case 1: // 赤青暗黒
            {
                this.cl_background = Color.rgb(0  , 0, 0);
                this.cl_rule_line  = Color.rgb(136, 136, 136);
                this.cl_positive_frame = Color.rgb(200, 26, 46);
                this.cl_positive_fill= Color.rgb(200, 26, 46);
                this.cl_negative_frame = Color.rgb(35, 99, 204);
                this.cl_negative_fill= Color.rgb(35, 99, 204);
                this.cl_concurrent_line = Color.rgb(255, 255, 0);
            }
            break;

            // Unlike cases 1, 3 and 4, where each fill equals its frame, this palette gives the
            // positive candle a black fill and the negative candle a white fill, each different
            // from its frame.
            case 2: // 緑白暗黒
            {
                this.cl_background = Color.rgb(0  , 10, 30);
                this.cl_rule_line  = Color.rgb(20 , 50, 100);
                this.cl_positive_frame = Color.rgb(5 , 140, 0);
                this.cl_positive_fill= Color.rgb(0,0,0);
                this.cl_negative_frame = Color.rgb(110, 255, 110);
                this.cl_negative_fill= Color.rgb(255,255,255);
                this.cl_concurrent_line = Color.rgb(10, 245, 0);
            }
            break;

            case 3: // 橙青暗黒
            {
                this.cl_background = Color.rgb(0    , 0,0);
                this.cl_rule_line  = Color.rgb(30   ,70,65);
                this.cl_positive_frame = Color.rgb(255, 65,0 );
                this.cl_positive_fill= Color.rgb(255, 65,0);
                this.cl_negative_frame = Color.rgb(60   ,230, 215);
                this.cl_negative_fill= Color.rgb(60   ,230, 215);
                this.cl_concurrent_line = Color.rgb(240  ,225, 0);
            }
            break;

            case 4: // 赤青明白
            {
                this.cl_background = Color.rgb(255    , 255,255);
                this.cl_rule_line  = Color.rgb(180   ,180,180);
                this.cl_positive_frame = Color.rgb(255, 0  ,0 );
                this.cl_positive_fill= Color.rgb(255, 0  ,0 );
                this.cl_negative_frame = Color.rgb(0   ,35 , 170);
                this.cl_negative_fill= Color.rgb(0   ,35 , 170);
                this.cl_concurrent_line = Color.rgb(250  ,175, 40);
            }
            break;


            case 5: // 白黒暗黒
            {
                this.cl_background = Color.rgb(0    , 0  ,0);
                this.cl_rule_line  = Color.rgb(58   ,58,  58);
                this.cl_positive_frame = Color.rgb(104, 104, 104);
                this.cl_positive_fill= Color.rgb(7  , 7  ,  7);
                this.cl_negative_frame = Color.rgb(255, 255, 255);
                this.cl_negative_fill= Color.rgb(255, 255, 255);
                this.cl_concurrent_line = Color.rgb(255, 255, 255);
            }
            break;

        }

        // Runs for every colorSet, including undefined ones, so calling this on a loaded object
        // replaces any custom values of these sixteen colors.
        this.cl_chart_order_buy_fill    = Color.rgb(169, 37, 27  );
        this.cl_chart_order_buy_text    = Color.rgb(255, 255, 255);
        this.cl_chart_order_sell_fill   = Color.rgb(34 , 81, 174 );
        this.cl_chart_order_sell_text   = Color.rgb(255, 255, 255);
        this.cl_current_price_line      = Color.rgb(243, 91,  91 );
        this.cl_current_price_text      = Color.rgb(255, 255, 255);
        this.cl_cross_line              = Color.rgb(77,  166, 23);
        this.cl_cross_line_text         = Color.rgb(255, 255, 255);

        this.cl_average_buy_position_line   = Color.rgb(169, 37, 27 );
        this.cl_average_buy_position_text   = Color.rgb(255, 255, 255 );
        this.cl_average_sell_position_line  = Color.rgb(34, 81, 174 );
        this.cl_average_sell_position_text  = Color.rgb(255, 255, 255 );

        this.cl_expanded_price_text  = Color.rgb(0, 204, 0);
        this.cl_expanded_date_text   = Color.rgb(0, 204, 0);
        this.cl_tenkan_ten_yama  = Color.rgb(255, 102, 0);
        this.cl_tenkan_ten_tani   = Color.rgb(0, 204, 0);
    }

}
