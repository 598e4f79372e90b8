/*
 * Holds layout, view-id and dimension resource ids of the app package as static constants, grouped
 * by resource kind in nested holder classes, so the library's wheel, picker and progress-dialog
 * views refer to them through these names. Nothing is computed; each constant is read from the
 * app's resource class when its holder class initializes.
 */
package com.welsavex.lib;

import jp.co.okasan_online.activefx.demo.R;

/**
 * Resource ids of the app that the library views use.
 */
public final class AppResources {

    /**
     * Private constructor: the class only namespaces its nested holders and is never instantiated.
     */
    private AppResources() {
    }

    public static final class LayoutResources {
        public static final int wheel_item_view = R.layout.wheel_item_view;
        public static final int wheel_text_item = R.layout.wheel_text_item;
        public static final int picker_group_layout = R.layout.picker_group_layout;
        public static final int picker_main_layout = R.layout.picker_main_layout;
        public static final int progress_dlg_main = R.layout.progress_dlg_main;
    }

    public static final class IdResources {
        public static final int name = R.id.name;
        public static final int spinner_item = R.id.spinner_item;
        public static final int text = R.id.text;
        public static final int picker_group = R.id.picker_group;
        public static final int picker_main_contain = R.id.picker_main_contain;
        public static final int ok_btn = R.id.ok_btn;
        public static final int cancel_btn = R.id.cancel_btn;
        public static final int title = R.id.title;
        public static final int picker_qty_preset_buttons = R.id.picker_qty_preset_buttons;
    }

    public static final class DimenResources {
        public static final int resize_tv_high = R.dimen.resize_tv_high;
        public static final int resize_tv_low = R.dimen.resize_tv_low;
    }
}
