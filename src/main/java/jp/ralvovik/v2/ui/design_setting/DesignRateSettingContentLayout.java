/*
 * Builds the rate-list design settings page: a chooser for the rate update display method and six
 * color pickers for price up/down background, text and icon colors. setupView takes the shared
 * design object from the app settings, styles three tables, and builds a top-bar popup whose only
 * entry asks before resetting. It then calls reflectDesign, which loads the current values and the
 * "rate_"-prefixed defaults into the widgets and wires each widget to write its selection back
 * into design. After a confirmed reset, design.resetForRate runs and reflectDesign is called again
 * so the widgets match the restored values.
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
public class DesignRateSettingContentLayout extends BaseContentGroupLayout {

    /**
     * Taken from the app settings in setupView; reflectDesign and every listener go through this
     * reference.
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
     * Unlike the order page, this constructor takes no login flag; fallbackScreen becomes the root
     * screen id.
     */
    public DesignRateSettingContentLayout(MainActivity mainActivity, int fallbackScreen) {
        super(mainActivity);
        setShowSecondBar(false);
        setRootScreenId(fallbackScreen);
        setTitle("レート一覧");
        setEnabledTopRightBtn(false);
        setupView();
    }

    private void setupView() {
        design = getMainActivity().getFXManager().getAppSettings().design;
        final float density = getResources().getDisplayMetrics().density;
        // Three tables on this page; each id must resolve in design_rate_setting, or setBgTable
        // receives null.
        final int[] tableLayouts = {
                R.id.layout_table_1st,
                R.id.layout_table_2nd,
                R.id.layout_table_3rd,
        };
        for (int table : tableLayouts) {
            TableLayout tableLayout = findViewById(table);
            getThemeManager().setBgTable(tableLayout);
        }

        popupWindow = new PopupWindow(getMainActivity());
        LinearLayout linearLayout = new LinearLayout(getMainActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // dp to pixels: at density 2.0 this gives 40 pixels of side padding and 20 of vertical
        // padding.
        int paddingSide = (int) (density * 20);
        int paddingVertical = (int) (density * 10);
        linearLayout.setPadding(paddingSide, paddingVertical, paddingSide, paddingVertical);
        TextView btn = new TextView(getMainActivity());
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn.setText("既定値に戻す");
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        // The popup is dismissed right after the dialog opens; the reset itself waits for
        // onConfirmAction.
        btn.setOnClickListener(view -> {
            getMainActivity().getHelper().showResetDialog(new ConfirmDialogListener() {
                @Override
                public void onConfirmAction() {
                    // Only the rate settings are reset, then reflectDesign reloads every widget
                    // from design.
                    design.resetForRate();
                    reflectDesign();
                }

                @Override
                public void onCancelAction() {

                }
            });
            // Guards the dismiss so it runs only while the popup is showing.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        });
        linearLayout.addView(btn);
        popupWindow.setContentView(linearLayout);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView iv = new ImageView(getContext());
        iv.setImageResource(R.drawable.baseline_more_vert_white_24);
        // 32dp minimum size for the icon's tap area.
        int minWidth = (int) (density * 32);
        int minHeight = (int) (density * 32);
        iv.setMinimumWidth(minWidth);
        iv.setMinimumHeight(minHeight);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setOnClickListener(v -> {
            popupWindow.showAsDropDown(iv);
        });
        addLayoutToRightTopBar(iv);

        // Initial fill; design is already assigned at this point.
        reflectDesign();
    }

    @Override
    public View onCreateContentLayout(Bundle bundle) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.design_rate_setting, null);
    }

    /**
     * Runs once at setup and after each reset. The chooser's listener field is replaced on each
     * run, and each picker gets the stored color, its title, its default and a write-back
     * listener.
     */
    final void reflectDesign() {

        // アニメーションタイプ
        ChooserView chooserViewAnimationType = findViewById(R.id.chooser_animation_type);
        chooserViewAnimationType.setItems(animationTypeItems);
        chooserViewAnimationType.setDialogTitle("レート更新表示方法");
        chooserViewAnimationType.itemSelectedListener = (item) -> {
            // Maps the picked item's code back to the enum; the items use the same enum's codes.
            design.setRateAnimationType(Dates.AnimationType.fromCode(item.code));
        };
        // Shows the stored rate animation type; its code must match one of the two items.
        chooserViewAnimationType.setSelectedItemByCode(design.getRateAnimationType().code);

        // One defaults lookup per run, shared by the six pickers with keys prefixed "rate_".
        Map<String, Object> defaultDesign = design.getDefaultDesign();

        // 値上がり時背景色
        ColorPickerView cpvPriceUpBackgroundColor = findViewById(R.id.cpv_price_up_background_color);
        cpvPriceUpBackgroundColor.setSelectedColor(design.getRatePriceUpBackgroundColor());
        cpvPriceUpBackgroundColor.setTitle("値上がり時背景色");
        // A missing key passes null through the cast; a value that is not an Integer throws
        // ClassCastException.
        cpvPriceUpBackgroundColor.setDefaultColor((Integer) defaultDesign.get("rate_price_up_background_color"));
        cpvPriceUpBackgroundColor.setOnSelectedColorListener(c -> {
            design.setRatePriceUpBackgroundColor(c);
        });

        // 値上がり時文字色
        ColorPickerView cpvPriceUpTextColor = findViewById(R.id.cpv_price_up_text_color);
        cpvPriceUpTextColor.setSelectedColor(design.getRatePriceUpTextColor());
        cpvPriceUpTextColor.setTitle("値上がり時文字色");
        cpvPriceUpTextColor.setDefaultColor((Integer) defaultDesign.get("rate_price_up_text_color"));
        cpvPriceUpTextColor.setOnSelectedColorListener(c -> {
            design.setRatePriceUpTextColor(c);
        });

        // 値下がり時背景色
        ColorPickerView cpvPriceDownBackgroundColor = findViewById(R.id.cpv_price_down_background_color);
        cpvPriceDownBackgroundColor.setSelectedColor(design.getRatePriceDownBackgroundColor());
        cpvPriceDownBackgroundColor.setTitle("値下がり時背景色");
        cpvPriceDownBackgroundColor.setDefaultColor((Integer) defaultDesign.get("rate_price_down_background_color"));
        cpvPriceDownBackgroundColor.setOnSelectedColorListener(c -> {
            design.setRatePriceDownBackgroundColor(c);
        });

        // 値下がり時文字色
        ColorPickerView cpvPriceDownTextColor = findViewById(R.id.cpv_price_down_text_color);
        cpvPriceDownTextColor.setSelectedColor(design.getRatePriceDownTextColor());
        cpvPriceDownTextColor.setTitle("値下がり時文字色");
        cpvPriceDownTextColor.setDefaultColor((Integer) defaultDesign.get("rate_price_down_text_color"));
        cpvPriceDownTextColor.setOnSelectedColorListener(c -> {
            design.setRatePriceDownTextColor(c);
        });

        // 値上がり色
        ColorPickerView cpvPriceUpIconColor = findViewById(R.id.cpv_price_up_icon_color);
        // Icon colors for up and down moves, set apart from the background and text pairs above.
        cpvPriceUpIconColor.setSelectedColor(design.getRatePriceUpIconColor());
        cpvPriceUpIconColor.setTitle("値上がり色");
        cpvPriceUpIconColor.setDefaultColor((Integer) defaultDesign.get("rate_price_up_icon_color"));
        cpvPriceUpIconColor.setOnSelectedColorListener(c -> {
            design.setRatePriceUpIconColor(c);
        });

        // 値下がり色
        ColorPickerView cpvPriceDownIconColor = findViewById(R.id.cpv_price_down_icon_color);
        cpvPriceDownIconColor.setSelectedColor(design.getRatePriceDownIconColor());
        cpvPriceDownIconColor.setTitle("値下がり色");
        cpvPriceDownIconColor.setDefaultColor((Integer) defaultDesign.get("rate_price_down_icon_color"));
        cpvPriceDownIconColor.setOnSelectedColorListener(c -> {
            design.setRatePriceDownIconColor(c);
        });
    }

}
