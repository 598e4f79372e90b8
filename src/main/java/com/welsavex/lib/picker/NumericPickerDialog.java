/*
 * Builds a dialog of digit wheels for picking a whole number up to a maximum, optionally with a
 * decimal point wheel or a leading sign wheel, and turns the chosen wheels back into text. The
 * private constructors size the wheels from the maximum's digit count and preselect the starting
 * number by splitting it place by place. The static show methods attach a result listener that
 * joins the selected texts, drops leading zeros and hands the string to the shared static
 * callback. On the signed path, each digit wheel snaps back to the maximum's digits when a scroll
 * ends above the maximum.
 */
package com.welsavex.lib.picker;

import android.content.Context;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelScrollListener;

public class NumericPickerDialog extends PickerDialog {
    /**
     * Number of digit wheels; the sign and point wheels are not counted.
     */
    public Integer    digitCount;
    PickerGroupLayout pickerGroup;
    /**
     * Static, so every open dialog's result listener reports to the delegate passed to the most
     * recent constructor.
     */
    static PickerCallback callback;

    /**
     * Creates the base dialog around the given group and keeps a typed reference to it for adding
     * wheels.
     */
    private NumericPickerDialog(Context context, PickerGroupLayout layout) {
        super(context, layout);
        pickerGroup = layout;
    }

    /**
     * Unsigned picker: delegates to the digit-parsing constructor with the sign wheel off, so the
     * snap-back to maxValue still applies.
     */
    public NumericPickerDialog(String title, Integer maxValue, Integer selectedNumber, PickerCallback delegate, Context context) {
        this(title, maxValue, /*signAllowed:*/false, selectedNumber, delegate, context);
    }

    // one wheel per digit, with a decimal point wheel when decimalCount > 0
    private NumericPickerDialog(String title, Integer decimalCount, Integer maxValue, Integer selectedNumber, PickerCallback delegate, Context context) {
        this(context, new PickerGroupLayout(context));
        this.setTitle(title);
        callback = delegate;

        this.digitCount = String.valueOf(maxValue).length();
        new StringBuilder("length + ").append(this.digitCount);
        // A maximum with no more digits than decimals still needs one whole digit, e.g. maxValue 5
        // with 2 decimals gives 3 wheels.
        if (this.digitCount <= decimalCount) {
            this.digitCount = decimalCount + 1;
        }
        // The top wheel only offers 0 up to the maximum's leading digit; in the case above, 5 /
        // 100 gives 0, so that wheel shows only 0.
        int firstDigit = maxValue / (int) Math.pow(10.0D, this.digitCount - 1);

        Integer total = 0;

        for (int i = 0; i < this.digitCount; i++) {
            String[] values = null;
            if (i == 0) {
                values = new String[firstDigit + 1];
                for (int k = 0; k < firstDigit + 1; k++) {
                    values[k] = String.valueOf(k);
                }
            } else {
                values = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
            }

            // Peels off one place per wheel, e.g. maxValue 250 and selectedNumber 137 give
            // balances 100, 10, 1 and indexes 1, 3, 7, with total growing to 100 and then 130.
            int balance = (int) Math.pow(10.0D, this.digitCount - (i + 1));
            int index = (selectedNumber - total) / balance;
            total += index * balance;

            PickerItem itemObj = new PickerItem();
            itemObj.values = values;
            itemObj.selectedIndex = index;

            WheelItemView layout = new WheelItemView(context, itemObj, 1.0F, 5);
            this.pickerGroup.addItem(layout);
        }
        if (decimalCount > 0) {
            PickerItem itemObj = new PickerItem();
            itemObj.values = new String[]{"."};
            itemObj.selectedIndex = 0;
            WheelItemView layout = new WheelItemView(context, itemObj, 1.0F, 5);
            // The point goes before the last decimalCount digits, e.g. 3 digits with 2 decimals
            // puts it at position 1, so a selection of 5 shows 0 . 0 5.
            this.pickerGroup.addItemAt(layout, this.digitCount - decimalCount);
        }
    }

    // parse number
    private NumericPickerDialog(String title, Integer maxValue, boolean singedNumber, Integer selectedNumber, PickerCallback delegate, Context context) {
        this(context, new PickerGroupLayout(context));
        this.setTitle(title);
        callback = delegate;

        // parse digit count
        this.digitCount = String.valueOf(maxValue).length();
        int length = this.digitCount;
        int digibal = maxValue / (int) Math.pow(10.0D, length - 1); // first digit of maxValue

        Integer total = 0;
        Integer value = 0;

        // Digits of maxValue as text, read one per wheel to tag that wheel with its maximum digit.
        String digiCstr = String.valueOf(maxValue);

        for (int i = 0; i < this.digitCount; i++) {
            value = 0;
            value = Integer.valueOf(String.valueOf(digiCstr.charAt(i)));
            String[] values = null;
            if (i == 0) {
                values = new String[digibal + 1];
                for (int k = 0; k < digibal + 1; k++) {
                    values[k] = String.valueOf(k);
                }
            } else {
                values = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
            }

            int balance = (int) Math.pow(10.0D, this.digitCount - (i + 1));
            // Uses the magnitude, so a negative start lands on the same digits; the sign wheel
            // added below carries the minus.
            int index = (Math.abs(selectedNumber) - total) / balance;
            total += index * balance;

            PickerItem itemObj = new PickerItem();
            itemObj.values = values;
            itemObj.selectedIndex = index;

            WheelItemView layout = new WheelItemView(context, itemObj, 1.0F, 5);

            // the tag keeps this wheel's digit of maxValue
            layout.getWheel().setTag(value);

            OnWheelScrollListener listener = new OnWheelScrollListener()
            {
                @Override
                public final void onScrollingFinished()
                {
                    // go back to maxValue once the selection exceeds it
                    if (getValue() > maxValue) {
                        // Every tagged wheel is reset without animation, so the digits read
                        // exactly maxValue; the sign wheel has no tag and is left alone.
                        for (WheelItemView itemView : NumericPickerDialog.this.pickerGroup.getPickerItemsLayout()) {
                            Integer bit = (Integer) itemView.getWheel().getTag();
                            if (bit != null) {
                                itemView.getWheel().setCurrentItem(bit, false);
                            }
                        }
                    }
                }
            };

            layout.getWheel().scrollingListeners.add(listener);
            this.pickerGroup.addItem(layout);
        }
        // The sign wheel is inserted at position 0 after the digits were added, so the list order
        // is sign then digits; its "" entry means no sign, and a null start counts as positive.
        if (singedNumber) {
            String[] values = {"", "-"};
            int selectedIndex = (selectedNumber != null) && (selectedNumber < 0) ? 1 : 0;
            PickerItem itemObj = new PickerItem();
            itemObj.values = values;
            itemObj.selectedIndex = selectedIndex;
            WheelItemView layout = new WheelItemView(context, itemObj, 1.0F, 5);
            this.pickerGroup.addItemAt(layout, 0);
        }
    }

    /**
     * Reads the current selection as an int for the snap-back check. Leading "0" entries are
     * skipped, the empty sign adds nothing, and "-" keeps the digits that follow, so -, 0, 4, 2
     * gives -042, which parses to -42. A reading with nothing left, such as all zeros, fails to
     * parse and returns 0.
     */
    private int getValue() {
        ArrayList<WheelItemView> itemList = this.pickerGroup.getPickerItemsLayout();
        String strRt = "";
        for (int i = 0; i < itemList.size(); i++) {
            WheelItemView itemObj = itemList.get(i);
            PickerItem item = itemObj.getSelectedItem();
            String selectedStr = item.selectedValue;
            // check processing for 01, 02, 03
            if (strRt.equals("")) {
                if (selectedStr.equals("0")) {
                    continue;
                }
                strRt = strRt + item.selectedValue;
            } else {
                strRt = strRt + item.selectedValue;
            }
        }
        int intValue = 0;
        try {
            intValue = Integer.parseInt(strRt);
        } catch (Exception localException) {
        }
        return  intValue;
    }

    /**
     * Raises max to selectedNumber so the start fits the wheels, e.g. max 50 and start 73 give two
     * wheels with a top wheel of 0 to 7.
     */
    public static NumericPickerDialog showNumberPicker(String title, Integer decimalCount, Integer max, Integer selectedNumber, PickerCallback delegate, Context context) {
        max = (max < selectedNumber) ? selectedNumber : max;
        NumericPickerDialog pickerDlg = new NumericPickerDialog(title, decimalCount, max, selectedNumber, delegate, context);
        pickerDlg.resultListener = new PickerResultListener() {
            public void onRespondResultListener(ArrayList<WheelItemView> vals) {
                int length = vals.size();
                String strRt = "";
                PickerItem item = null;
                String selectedStr = "";
                for (int i = 0; i < length; i++) {
                    WheelItemView selectedView = vals.get(i);
                    item = selectedView.getSelectedItem();
                    selectedStr = item.selectedValue;
                    // Leading zeros are dropped while nothing, or only a sign, has been built; a
                    // point reached first becomes "0.", so the wheels 0 . 5 0 give 0.50.
                    if ((strRt.equals("")) || (strRt.equals("-"))) { // Not set sign "-"
                        if (selectedStr.equals("0")) {
                            continue;
                        } else if (selectedStr.equals(".")) {
                            strRt = strRt + "0.";
                        } else {
                            strRt = strRt + item.selectedValue;
                        }
                    } else {
                        strRt = strRt + item.selectedValue;
                    }
                }
                // All zeros, or a bare sign, reports "0" instead of an empty string.
                if ((strRt.length() == 0) || (strRt.equals("-"))) {
                    strRt = "0";
                }
                callback.onRespondResultListener(strRt);
            }

            public void onCancelListener() {
                callback.onCancelListener();
            }

        };
        pickerDlg.show();
        return pickerDlg;
    }


    /**
     * Raises maxValue to the start's magnitude, so a start of -120 with maxValue 99 gives three
     * wheels.
     */
    public static NumericPickerDialog showSignedNumberPicker(String title, Integer maxValue, boolean allowSigned, Integer selectedNumber, PickerCallback delegate, Context context) {
        maxValue = (maxValue < Math.abs(selectedNumber)) ? Math.abs(selectedNumber) : maxValue;
        NumericPickerDialog pickerDlg = new NumericPickerDialog(title, maxValue, allowSigned, selectedNumber, delegate, context);
        pickerDlg.resultListener = new PickerResultListener() {
            public void onRespondResultListener(ArrayList<WheelItemView> vals) {
                int length = vals.size();
                String strRt = "";
                PickerItem item = null;
                String selectedStr = "";
                for (int i = 0; i < length; i++) {
                    WheelItemView selectedView = vals.get(i);
                    item = selectedView.getSelectedItem();
                    selectedStr = item.selectedValue;
                    // Same joining as above, without the point case. The sign wheel's "" adds
                    // nothing, so 0 4 2 gives 42, and here "-" still counts as empty, so -, 0, 4,
                    // 2 gives -42.
                    if ((strRt.equals("")) || (strRt.equals("-"))) { // Not set sign "-"
                        if (selectedStr.equals("0")) {
                            continue;
                        } else {
                            strRt = strRt + item.selectedValue;
                        }
                    } else {
                        strRt = strRt + item.selectedValue;
                    }
                }
                if ((strRt.length() == 0) || (strRt.equals("-"))) {
                    strRt = "0";
                }
                callback.onRespondResultListener(strRt);
            }

            public void onCancelListener() {
                callback.onCancelListener();
            }

        };
        pickerDlg.show();
        return pickerDlg;
    }

}
