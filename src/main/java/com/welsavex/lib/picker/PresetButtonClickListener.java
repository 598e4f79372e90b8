/*
 * Moves a preset dialog's wheels, with animation, to the Integer held in a clicked button's tag,
 * one digit per wheel from the highest place down.
 */
package com.welsavex.lib.picker;

import android.view.View;

import java.util.List;

final class PresetButtonClickListener implements View.OnClickListener {

    final PresetPickerDialog dialog;

    PresetButtonClickListener(PresetPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        PresetPickerDialog numericPicker = dialog;
        int value = (Integer)view.getTag();
        List<WheelItemView> itemList = numericPicker.pickerGroup.getPickerItemsLayout();

        // spread the preset value over the digit wheels
        int total = 0;
        for (int i = 0; i < itemList.size(); i++) {
            // E.g. three wheels and tag 42: balances 100, 10, 1 give indexes 0, 4, 2.
            int balance = (int) Math.pow(10.0D, itemList.size() - (i + 1));
            int index = (value - total) / balance;
            total += index * balance;
            WheelItemView itemObj = itemList.get(i);
            itemObj.getWheel().setCurrentItem(index,true);
        }
    }

}
