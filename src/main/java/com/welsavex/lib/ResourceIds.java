/*
 * Gathers the styleable attribute arrays and view ids that the custom views need from the app
 * package into two nested holders. Styleable entries are the int arrays a view passes when reading
 * its XML attributes; ViewIds are the ids it looks up in inflated layouts, such as the secure edit
 * text's field and eye button and the economic-calendar condition panel's switches, labels and
 * rows.
 */
package com.welsavex.lib;

import jp.co.okasan_online.activefx.demo.R;

/**
 * Styleable attribute arrays and view ids of the app that the custom views read.
 */
public final class ResourceIds {

    /**
     * Never instantiated; only the nested holders are used.
     */
    private ResourceIds() {
    }

    public static final class Styleable {
        /**
         * These fields share the array objects they are assigned from, so writing into one would
         * change it for every reader.
         */
        public static final int[] AnimateArrowView = R.styleable.AnimateArrowView;
        public static final int[] ColorPickerView = R.styleable.ColorPickerView;
        public static final int[] RateButtonView = R.styleable.RateButtonView;
        public static final int[] RateView = R.styleable.RateView;
        public static final int[] SecureEditTextView = R.styleable.SecureEditTextView;
        public static final int[] RatePanelSubItemLayout = R.styleable.RatePanelSubItemLayout;
    }

    public static final class ViewIds {
        public static final int edit_text = R.id.edit_text;
        public static final int eye_button = R.id.eye_button;
        public static final int country_selector = R.id.country_selector;
        public static final int economic_cal_condition_ll = R.id.economic_cal_condition_ll;
        public static final int importance_high_switchBtn = R.id.importance_high_switchBtn;
        public static final int importance_mid_switchBtn = R.id.importance_mid_switchBtn;
        public static final int importance_low_switchBtn = R.id.importance_low_switchBtn;
        public static final int importance_high_text = R.id.importance_high_text;
        public static final int importance_mid_text = R.id.importance_mid_text;
        public static final int importance_low_text = R.id.importance_low_text;
        public static final int layout_table_country = R.id.layout_table_country;
        public static final int layout_table_importance_level = R.id.layout_table_importance_level;
        public static final int layout_table_save = R.id.layout_table_save;
        public static final int linkagecp_switchBtn = R.id.linkagecp_switchBtn;
        public static final int save_switchBtn = R.id.save_switchBtn;
    }
}
