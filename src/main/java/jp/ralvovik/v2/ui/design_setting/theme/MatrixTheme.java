/*
 * Builds the default design map for company ID 2. Unlike the other two themes, it uses the
 * BACKGROUND animation type for both sections and its own price-down colours for rate and order.
 * Every other value matches theirs.
 */
package jp.ralvovik.v2.ui.design_setting.theme;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import jp.ralvovik.model.Dates;

public class MatrixTheme {

    public static Map<String, Object> getDefault() {
        // A new map per call, so RDesign can lay caller values over it and the reset methods can
        // read untouched defaults.
        Map<String, Object> theme = new HashMap<>();

        // レート部分
        theme.put("rate_animation_type", Dates.AnimationType.BACKGROUND.code);
        // Color.parseColor gives a colour int with full alpha for these six-digit strings.
        theme.put("rate_price_up_background_color", Color.parseColor("#91141d"));
        theme.put("rate_price_up_text_color", Color.parseColor("#ffffff"));
        theme.put("rate_price_down_background_color", Color.parseColor("#007322"));
        theme.put("rate_price_down_text_color", Color.parseColor("#ffffff"));
        theme.put("rate_price_up_icon_color", Color.parseColor("#ee4d59"));
        theme.put("rate_price_down_icon_color", Color.parseColor("#4dcb7b"));

        // 注文部分
        theme.put("order_animation_type", Dates.AnimationType.BACKGROUND.code);
        // The rate_ and order_ prefixes must stay exact, since RDesign's reset methods filter
        // defaults by them.
        theme.put("order_buy_button_background_color", Color.parseColor("#111111"));
        theme.put("order_buy_button_text_color", Color.parseColor("#ffffff"));
        theme.put("order_sell_button_background_color", Color.parseColor("#111111"));
        theme.put("order_sell_button_text_color", Color.parseColor("#ffffff"));
        theme.put("order_price_up_background_color", Color.parseColor("#91141d"));
        theme.put("order_price_up_text_color", Color.parseColor("#ffffff"));
        theme.put("order_price_down_background_color", Color.parseColor("#007322"));
        theme.put("order_price_down_text_color", Color.parseColor("#ffffff"));
        theme.put("order_price_up_icon_color", Color.parseColor("#ee4d59"));
        theme.put("order_price_down_icon_color", Color.parseColor("#4dcb7b"));
        theme.put("order_orderable_segment_disallow_color", Color.parseColor("#1300e4"));
        theme.put("order_orderable_segment_allow_color", Color.parseColor("#da2f48"));

        return theme;
    }
}
