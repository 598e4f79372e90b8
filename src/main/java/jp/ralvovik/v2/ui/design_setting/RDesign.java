/*
 * Holds one set of design settings for the rate and order screens as a map from string keys to
 * Integer values, with colours as colour ints and animation types as their codes. The constructor
 * starts from the default theme chosen by AppConfig.getCompanyId() and lays the caller's map over
 * it, so every key a getter reads has a value unless the caller maps it to something else. Getters
 * and setters read and write that one map. resetForOrder and resetForRate copy back only the
 * defaults whose keys carry their prefix.
 */
package jp.ralvovik.v2.ui.design_setting;

import java.util.Map;

import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.ui.design_setting.theme.ActiveFxTheme;
import jp.ralvovik.v2.ui.design_setting.theme.LionFxTheme;
import jp.ralvovik.v2.ui.design_setting.theme.MatrixTheme;

public class RDesign {
    /**
     * The live settings map, and getData hands out this same instance, so a caller's changes show
     * up in every getter.
     */
    private Map<String, Object> data;

    public RDesign(Map<String, Object> data) {
        // Defaults go in first and putAll second, so a key present in both takes the caller's
        // value, and keys the caller leaves out keep the theme's value.
        this.data = getDefaultDesign();
        this.data.putAll(data);
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    /**
     * Picks the theme by company ID: 4 gives ActiveFxTheme, 2 gives MatrixTheme and any other ID
     * gives LionFxTheme. Each call builds a fresh map, so the reset methods can read it without
     * touching data.
     */
    protected Map<String, Object> getDefaultDesign() {
        switch (AppConfig.getCompanyId()) {
            case 4:
                return ActiveFxTheme.getDefault();
            case 2:
                return MatrixTheme.getDefault();
            default:
                return LionFxTheme.getDefault();
        }
    }

    public Dates.AnimationType getOrderAnimationType() {
        // The stored code is cast to Integer and turned back into an AnimationType by fromCode;
        // setOrderAnimationType stores value.code under the same key.
        return Dates.AnimationType.fromCode((Integer) this.data.get("order_animation_type"));
    }

    public int getOrderBuyButtonBackgroundColor() {
        // The stored value must be an Integer, which the cast unboxes; every theme supplies one
        // for each colour key these getters read.
        return (int) this.data.get("order_buy_button_background_color");
    }

    public int getOrderBuyButtonTextColor() {
        return (int) this.data.get("order_buy_button_text_color");
    }

    public int getOrderOrderableSegmentAllowColor() {
        return (int) this.data.get("order_orderable_segment_allow_color");
    }

    public int getOrderOrderableSegmentDisallowColor() {
        return (int) this.data.get("order_orderable_segment_disallow_color");
    }

    public int getOrderPriceDownBackgroundColor() {
        return (int) this.data.get("order_price_down_background_color");
    }

    public int getOrderPriceDownIconColor() {
        return (int) this.data.get("order_price_down_icon_color");
    }

    public int getOrderPriceDownTextColor() {
        return (int) this.data.get("order_price_down_text_color");
    }

    public int getOrderPriceUpBackgroundColor() {
        return (int) this.data.get("order_price_up_background_color");
    }

    public int getOrderPriceUpIconColor() {
        return (int) this.data.get("order_price_up_icon_color");
    }

    public int getOrderPriceUpTextColor() {
        return (int) this.data.get("order_price_up_text_color");
    }

    public int getOrderSellButtonBackgroundColor() {
        return (int) this.data.get("order_sell_button_background_color");
    }

    public int getOrderSellButtonTextColor() {
        return (int) this.data.get("order_sell_button_text_color");
    }

    public Dates.AnimationType getRateAnimationType() {
        return Dates.AnimationType.fromCode((Integer) this.data.get("rate_animation_type"));
    }

    public int getRatePriceDownBackgroundColor() {
        return (int) this.data.get("rate_price_down_background_color");
    }

    public int getRatePriceDownIconColor() {
        return (int) this.data.get("rate_price_down_icon_color");
    }

    public int getRatePriceDownTextColor() {
        return (int) this.data.get("rate_price_down_text_color");
    }

    public int getRatePriceUpBackgroundColor() {
        return (int) this.data.get("rate_price_up_background_color");
    }

    public int getRatePriceUpIconColor() {
        return (int) this.data.get("rate_price_up_icon_color");
    }

    public int getRatePriceUpTextColor() {
        return (int) this.data.get("rate_price_up_text_color");
    }

    public void resetForOrder() {
        // Example: after setOrderBuyButtonTextColor and setRatePriceUpTextColor, this restores the
        // order key from a fresh default map while the rate key keeps the value that was set.
        for (Map.Entry<String, Object> theme: this.getDefaultDesign().entrySet()) {
            // The prefix test takes a six-character substring, which fits every key the themes
            // define because each is longer than six characters.
            if (theme.getKey().substring(0, 6).equals("order_")) {
                this.data.put(theme.getKey(), theme.getValue());
            }
        }
    }

    public void resetForRate() {
        for (Map.Entry<String, Object> theme: this.getDefaultDesign().entrySet()) {
            // Five characters match "rate_". Keys that are not in the default map, such as extra
            // caller keys, are left alone by both resets.
            if (theme.getKey().substring(0, 5).equals("rate_")) {
                this.data.put(theme.getKey(), theme.getValue());
            }
        }
    }

    public void setOrderAnimationType(Dates.AnimationType value) {
        // Stores the enum's code rather than the enum, so every value in the map stays an Integer,
        // as the getters expect.
        this.data.put("order_animation_type", value.code);
    }

    public void setOrderBuyButtonBackgroundColor(int value) {
        // Each colour setter overwrites one key in the live map, and the int is kept exactly as
        // given.
        this.data.put("order_buy_button_background_color", value);
    }

    public void setOrderBuyButtonTextColor(int value) {
        this.data.put("order_buy_button_text_color", value);
    }

    public void setOrderOrderableSegmentAllowColor(int value) {
        this.data.put("order_orderable_segment_allow_color", value);
    }

    public void setOrderOrderableSegmentDisallowColor(int value) {
        this.data.put("order_orderable_segment_disallow_color", value);
    }

    public void setOrderPriceDownBackgroundColor(int value) {
        this.data.put("order_price_down_background_color", value);
    }

    public void setOrderPriceDownIconColor(int value) {
        this.data.put("order_price_down_icon_color", value);
    }

    public void setOrderPriceDownTextColor(int value) {
        this.data.put("order_price_down_text_color", value);
    }

    public void setOrderPriceUpBackgroundColor(int value) {
        this.data.put("order_price_up_background_color", value);
    }

    public void setOrderPriceUpIconColor(int value) {
        this.data.put("order_price_up_icon_color", value);
    }

    public void setOrderPriceUpTextColor(int value) {
        this.data.put("order_price_up_text_color", value);
    }

    public void setOrderSellButtonBackgroundColor(int value) {
        this.data.put("order_sell_button_background_color", value);
    }

    public void setOrderSellButtonTextColor(int value) {
        this.data.put("order_sell_button_text_color", value);
    }

    public void setRateAnimationType(Dates.AnimationType value) {
        // Paired with getRateAnimationType, which converts this code back through fromCode.
        this.data.put("rate_animation_type", value.code);
    }

    public void setRatePriceDownBackgroundColor(int value) {
        this.data.put("rate_price_down_background_color", value);
    }

    public void setRatePriceDownIconColor(int value) {
        this.data.put("rate_price_down_icon_color", value);
    }

    public void setRatePriceDownTextColor(int value) {
        this.data.put("rate_price_down_text_color", value);
    }

    public void setRatePriceUpBackgroundColor(int value) {
        this.data.put("rate_price_up_background_color", value);
    }

    public void setRatePriceUpIconColor(int value) {
        this.data.put("rate_price_up_icon_color", value);
    }

    public void setRatePriceUpTextColor(int value) {
        this.data.put("rate_price_up_text_color", value);
    }
}
