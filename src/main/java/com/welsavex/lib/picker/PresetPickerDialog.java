/*
 * Adds a row of quick-pick buttons under an unsigned numeric picker. Each button shows and tags
 * one preset number, and a click hands it to PresetButtonClickListener to roll the wheels there.
 * OK joins the wheel texts, dropping leading zeros, and sends the string to the shared static
 * callback.
 */
package com.welsavex.lib.picker;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.welsavex.lib.AppResources.IdResources;

import java.util.ArrayList;
import java.util.List;

public final class PresetPickerDialog extends NumericPickerDialog {

    /**
     * Uses the unsigned numeric constructor, so the wheels also snap back to maxValue after
     * scrolling past it.
     */
    private PresetPickerDialog(String title, Integer maxValue, Integer selectedNumber, PickerCallback delegate, Context context) {
        super(title, maxValue, selectedNumber, delegate, context);
    }

    public static PresetPickerDialog showPresetPicker(String title, Integer maxValue, Integer selectedNumber, List<Integer> presetButtonList, PickerCallback delegate, Context context) {
        // A start above maxValue becomes the maximum, so it fits on the wheels.
        maxValue = (selectedNumber < maxValue) ? maxValue : selectedNumber;
        PresetPickerDialog pickerDialog = new PresetPickerDialog(title, maxValue, selectedNumber, delegate, context);
        LinearLayout presetBtnGroup = (LinearLayout) pickerDialog.findViewById(IdResources.picker_qty_preset_buttons);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 60 units per button, converted to pixels with the font scaling density.
        int buttonSize = (int)(60 * metrics.scaledDensity);
        for (int i = 0; i < presetButtonList.size(); i++) {
            AppCompatButton button = new AppCompatButton(context);
            button.setText(Integer.toString(presetButtonList.get(i)));
            // The tag is what the click listener reads back as the target number.
            button.setTag(presetButtonList.get(i));
            button.setWidth(buttonSize);
            button.setOnClickListener(new PresetButtonClickListener(pickerDialog));
            presetBtnGroup.addView(button);
        }
        pickerDialog.resultListener = new PickerResultListener() {
            public void onRespondResultListener(ArrayList<WheelItemView> vals) {
                int length = vals.size();
                String strRt = "";
                PickerItem item = null;
                String selectedStr = "";
                for (int i = 0; i < length; i++) {
                    WheelItemView selectedView = vals.get(i);
                    item = selectedView.getSelectedItem();
                    selectedStr = item.selectedValue;
                    // E.g. the wheels 0 0 7 give "7"; all zeros leave the text empty, which
                    // becomes "0" below.
                    if (strRt.equals("")) {
                        if (selectedStr.equals("0")) {
                            continue;
                        }
                        strRt = strRt + item.selectedValue;
                    } else {
                        strRt = strRt + item.selectedValue;
                    }
                }
                if (strRt.length() == 0) {
                    strRt = "0";
                }
                callback.onRespondResultListener(strRt);
            }

            public void onCancelListener() {
                callback.onCancelListener();
            }

        };

        pickerDialog.show();

        return pickerDialog;
    }
}
