/*
 * Builds the order-screen design settings page: a chooser for how rate updates are shown, plus ten
 * color pickers covering buy/sell buttons, price up/down backgrounds and text, and up/down icons.
 * The constructor sets the screen flags and then calls setupView. setupView takes the shared
 * design object from the app settings, styles four tables, builds a popup with a reset entry
 * behind a top-bar icon, and ends by calling reflectDesign. reflectDesign copies the current and
 * default values from design into every widget and wires each widget to write the user's choice
 * straight back into that same object. Confirming the reset calls design.resetForOrder and then
 * reflectDesign again, so the widgets show the restored values.
 */
package jp.ralvovik.v2.ui.design_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.ColorPickerView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

@SuppressLint("ViewConstructor")
public class DesignOrderSettingContentLayout extends BaseContentGroupLayout {

    /**
     * Assigned in setupView before reflectDesign first runs; every widget listener reads and
     * writes through this one reference.
     */
    RDesign design = null;

    // アニメーションタイプの選択肢
    private SortOrderItem[] animationTypeItems = {
            new SortOrderItem(Dates.AnimationType.BACKGROUND.code, Dates.AnimationType.BACKGROUND.label),
            new SortOrderItem(Dates.AnimationType.ICON.code, Dates.AnimationType.ICON.label)
    };

    // ポップアップウィンドウ
    private PopupWindow popupWindow;

    /**
     * Screen flags are set on the base layout before setupView builds the widgets. fallbackScreen
     * becomes the root screen id and isRequiredLogin the login requirement.
     */
    public DesignOrderSettingContentLayout(MainActivity mainActivity, int fallbackScreen, boolean isRequiredLogin) {
        super(mainActivity);
        setShowSecondBar(false);
        setRootScreenId(fallbackScreen);
        setRequireLogin(isRequiredLogin);
        setTitle("注文画面");
        setEnabledTopRightBtn(false);
        setupView();
    }

    private void setupView() {
        // This must come first, because reflectDesign at the end of setupView and every listener
        // dereference design.
        design = getMainActivity().getFXManager().getAppSettings().design;
        // Multiplier from dp to pixels, used for the popup padding and the icon size below.
        final float density = getResources().getDisplayMetrics().density;
        final int[] tableLayouts = {
                R.id.layout_table_1st,
                R.id.layout_table_2nd,
                R.id.layout_table_3rd,
                R.id.layout_table_4th,
        };
        // Each id must exist in design_order_setting. A missing id makes findViewById return null,
        // and that null is what setBgTable would receive.
        for (int table : tableLayouts) {
            TableLayout tableLayout = findViewById(table);
            getThemeManager().setBgTable(tableLayout);
        }

        // A single popup is built here and reused on every tap of the top-bar icon.
        popupWindow = new PopupWindow(getMainActivity());
        LinearLayout linearLayout = new LinearLayout(getMainActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp and 10dp to pixels. At density 2.625 the side padding is 52.5, which the
        // int cast truncates to 52, and the vertical padding is 26.
        int paddingSide = (int) (density * 20);
        int paddingVertical = (int) (density * 10);
        linearLayout.setPadding(paddingSide, paddingVertical, paddingSide, paddingVertical);
        TextView btn = new TextView(getMainActivity());
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn.setText("既定値に戻す");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        // The tap opens the confirm dialog and then dismisses the popup at once, without waiting
        // for the user's answer.
        btn.setOnClickListener(view -> {
            getMainActivity().getHelper().showResetDialog(new ConfirmDialogListener() {
                @Override
                public void onConfirmAction() {
                    // The pickers still show the old colors after the reset, so reflectDesign is
                    // needed to reload them from design.
                    design.resetForOrder();
                    reflectDesign();
                }

                // Cancelling leaves design unchanged, so there is nothing to refresh.
                @Override
                public void onCancelAction() {

                }
            });
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });
        linearLayout.addView(btn);
        popupWindow.setContentView(linearLayout);
        // Outside-touchable plus focusable lets a touch outside the popup close it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView iv = new ImageView(getContext());
        iv.setImageResource(R.drawable.baseline_more_vert_white_24);
        // 32dp minimum tap target; at density 3.0 this is 96 pixels each way.
        int minWidth = (int) (density * 32);
        int minHeight = (int) (density * 32);
        iv.setMinimumWidth(minWidth);
        iv.setMinimumHeight(minHeight);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setOnClickListener(v -> {
            // Drops the reset popup down below the overflow icon.
            popupWindow.showAsDropDown(iv);
        });
        addLayoutToRightTopBar(iv);

        // First fill of the widgets, run after design has been assigned above.
        reflectDesign();
    }

    @Override
    public View onCreateContentLayout(Bundle bundle) {
        // Inflated with no parent, so the root view gets no layout params from a container here.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.design_order_setting, null);
    }

    @Override
    public boolean wasLogoutToRootScreen() {
        // Reports true only while the shortcut panel is GONE; any other visibility gives false.
        return mShortcutPanel.getVisibility() == View.GONE;
    }

    /**
     * Runs once from setupView and again after each confirmed reset. The chooser's listener field
     * is overwritten on each run rather than added to. Every picker follows the same steps: show
     * the stored color, set the title, set the default from the defaults map, and write any
     * selection back into design.
     */
    final void reflectDesign() {

        // アニメーションタイプ
        ChooserView chooserViewAnimationType = findViewById(R.id.chooser_animation_type);
        chooserViewAnimationType.setItems(animationTypeItems);
        chooserViewAnimationType.setDialogTitle("レート更新表示方法");
        // The two items carry the enum's own codes, so fromCode maps a picked item back to
        // BACKGROUND or ICON.
        chooserViewAnimationType.itemSelectedListener = (item) -> design.setOrderAnimationType(Dates.AnimationType.fromCode(item.code));
        // The stored type's code must match one of the two items built from the same enum.
        chooserViewAnimationType.setSelectedItemByCode(design.getOrderAnimationType().code);

        // Defaults are looked up by snake_case keys prefixed with "order_". The map is fetched
        // once per run and shared by all ten pickers.
        Map<String, Object> defaultDesign = design.getDefaultDesign();

        // 買ボタン背景色
        ColorPickerView colorPickerViewBuyButtonBackgroundColor = findViewById(R.id.cpv_buy_button_background_color);
        colorPickerViewBuyButtonBackgroundColor.setSelectedColor(design.getOrderBuyButtonBackgroundColor());
        colorPickerViewBuyButtonBackgroundColor.setTitle("買ボタン背景色");
        // The cast lets a missing key through as null, while a value that is not an Integer throws
        // ClassCastException.
        colorPickerViewBuyButtonBackgroundColor.setDefaultColor((Integer) defaultDesign.get("order_buy_button_background_color"));
        colorPickerViewBuyButtonBackgroundColor.setOnSelectedColorListener(c -> {
            design.setOrderBuyButtonBackgroundColor(c);
        });

        // 買ボタン文字色
        ColorPickerView cpvBuyButtonTextColor = findViewById(R.id.cpv_buy_button_text_color);
        cpvBuyButtonTextColor.setSelectedColor(design.getOrderBuyButtonTextColor());
        cpvBuyButtonTextColor.setTitle("買ボタン文字色");
        cpvBuyButtonTextColor.setDefaultColor((Integer) defaultDesign.get("order_buy_button_text_color"));
        cpvBuyButtonTextColor.setOnSelectedColorListener(c -> {
            design.setOrderBuyButtonTextColor(c);
        });

        // 売ボタン背景色
        ColorPickerView cpvSellButtonBackgroundColor = findViewById(R.id.cpv_sell_button_background_color);
        cpvSellButtonBackgroundColor.setSelectedColor(design.getOrderSellButtonBackgroundColor());
        cpvSellButtonBackgroundColor.setTitle("売ボタン背景色");
        cpvSellButtonBackgroundColor.setDefaultColor((Integer) defaultDesign.get("order_sell_button_background_color"));
        cpvSellButtonBackgroundColor.setOnSelectedColorListener(c -> {
            design.setOrderSellButtonBackgroundColor(c);
        });

        // 売ボタン文字色
        ColorPickerView cpvSellButtonTextColor = findViewById(R.id.cpv_sell_button_text_color);
        cpvSellButtonTextColor.setSelectedColor(design.getOrderSellButtonTextColor());
        cpvSellButtonTextColor.setTitle("売ボタン文字色");
        cpvSellButtonTextColor.setDefaultColor((Integer) defaultDesign.get("order_sell_button_text_color"));
        cpvSellButtonTextColor.setOnSelectedColorListener(c -> {
            design.setOrderSellButtonTextColor(c);
        });

        // 値上がり時背景色
        ColorPickerView cpvPriceUpBackgroundColor = findViewById(R.id.cpv_price_up_background_color);
        // The four price-change pickers below pair a background color and a text color for each
        // direction.
        cpvPriceUpBackgroundColor.setSelectedColor(design.getOrderPriceUpBackgroundColor());
        cpvPriceUpBackgroundColor.setTitle("値上がり時背景色");
        cpvPriceUpBackgroundColor.setDefaultColor((Integer) defaultDesign.get("order_price_up_background_color"));
        cpvPriceUpBackgroundColor.setOnSelectedColorListener(c -> {
            design.setOrderPriceUpBackgroundColor(c);
        });

        // 値上がり時文字色
        ColorPickerView cpvPriceUpTextColor = findViewById(R.id.cpv_price_up_text_color);
        cpvPriceUpTextColor.setSelectedColor(design.getOrderPriceUpTextColor());
        cpvPriceUpTextColor.setTitle("値上がり時文字色");
        cpvPriceUpTextColor.setDefaultColor((Integer) defaultDesign.get("order_price_up_text_color"));
        cpvPriceUpTextColor.setOnSelectedColorListener(c -> {
            design.setOrderPriceUpTextColor(c);
        });

        // 値下がり時背景色
        ColorPickerView cpvPriceDownBackgroundColor = findViewById(R.id.cpv_price_down_background_color);
        cpvPriceDownBackgroundColor.setSelectedColor(design.getOrderPriceDownBackgroundColor());
        cpvPriceDownBackgroundColor.setTitle("値下がり時背景色");
        cpvPriceDownBackgroundColor.setDefaultColor((Integer) defaultDesign.get("order_price_down_background_color"));
        cpvPriceDownBackgroundColor.setOnSelectedColorListener(c -> {
            design.setOrderPriceDownBackgroundColor(c);
        });

        // 値下がり時文字色
        ColorPickerView cpvPriceDownTextColor = findViewById(R.id.cpv_price_down_text_color);
        cpvPriceDownTextColor.setSelectedColor(design.getOrderPriceDownTextColor());
        cpvPriceDownTextColor.setTitle("値下がり時文字色");
        cpvPriceDownTextColor.setDefaultColor((Integer) defaultDesign.get("order_price_down_text_color"));
        cpvPriceDownTextColor.setOnSelectedColorListener(c -> {
            design.setOrderPriceDownTextColor(c);
        });

        // 値上がり色
        ColorPickerView cpvPriceUpIconColor = findViewById(R.id.cpv_price_up_icon_color);
        // Icon colors for up and down moves, separate from the background and text pairs above.
        cpvPriceUpIconColor.setSelectedColor(design.getOrderPriceUpIconColor());
        cpvPriceUpIconColor.setTitle("値上がり色");
        cpvPriceUpIconColor.setDefaultColor((Integer) defaultDesign.get("order_price_up_icon_color"));
        cpvPriceUpIconColor.setOnSelectedColorListener(c -> {
            design.setOrderPriceUpIconColor(c);
        });

        // 値下がり色
        ColorPickerView cpvPriceDownIconColor = findViewById(R.id.cpv_price_down_icon_color);
        cpvPriceDownIconColor.setSelectedColor(design.getOrderPriceDownIconColor());
        cpvPriceDownIconColor.setTitle("値下がり色");
        cpvPriceDownIconColor.setDefaultColor((Integer) defaultDesign.get("order_price_down_icon_color"));
        cpvPriceDownIconColor.setOnSelectedColorListener(c -> {
            design.setOrderPriceDownIconColor(c);
        });

    }

}
