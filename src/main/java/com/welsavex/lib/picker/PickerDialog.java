/*
 * Hosts picker wheels in a full-width dialog pinned to the bottom of the screen, with OK and
 * Cancel buttons. The constructor inflates the shared picker layout, wires both buttons and adds
 * the given wheel group. On OK, the group's wheel views go to resultListener, which callers set
 * after construction, and then the dialog closes. The static helpers build a single text wheel or
 * a numeric picker and show it.
 */
package com.welsavex.lib.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.welsavex.lib.AppResources.IdResources;
import com.welsavex.lib.AppResources.LayoutResources;

import java.util.ArrayList;

public class PickerDialog extends Dialog {

    private PickerGroupLayout group = null;
    /**
     * Package-private and set by the show helpers; either button still dismisses the dialog when
     * it is null.
     */
    PickerResultListener resultListener = null;

    /**
     * Works only once the content view is set, which the constructor does.
     */
    public void setOkText(String text) {
        ((AppCompatButton) this.findViewById(IdResources.ok_btn)).setText(text);
    }

    public void setCancelText(String text) {
        ((AppCompatButton) this.findViewById(IdResources.cancel_btn)).setText(text);
    }

    public PickerDialog(Context context, PickerGroupLayout group) {
        super(context);
        this.group = group;

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);

        // Must come before setContentView, as Android requires for window features; the title is
        // shown by the layout's own view instead, see setTitle.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutResources.picker_main_layout);
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ((AppCompatButton) this.findViewById(IdResources.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the live views, so listeners read each wheel's PickerItem as it stands at
                // the moment of the click.
                ArrayList<WheelItemView> itemList = PickerDialog.this.group.getPickerItemsLayout();
                if (PickerDialog.this.resultListener != null) {
                    PickerDialog.this.resultListener.onRespondResultListener(itemList);
                }
                PickerDialog.this.dismiss();
            }

        });

        ((AppCompatButton) this.findViewById(IdResources.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PickerDialog.this.resultListener != null) {
                    PickerDialog.this.resultListener.onCancelListener();
                }
                PickerDialog.this.dismiss();
            }

        });

        // A null group leaves the content area empty.
        if (group != null) {
            this.group = group;
            LinearLayout mainContain = (LinearLayout) this.findViewById(IdResources.picker_main_contain);
            this.group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mainContain.addView(this.group);
        }
    }

    public static PickerDialog showPicker(Context context, String title, String selectedVal, String[] values, PickerResultListener delegate) {
        if ((values == null) || (values.length == 0)) {
            return null;
        }
        // There is no break, so the last match wins when values repeat; no match returns null and
        // shows nothing.
        int selectedIndex = -1;
        for (int index = 0; index < values.length; index++) {
            if (selectedVal.equals(values[index])) {
                selectedIndex = index;
            }
        }
        if (selectedIndex == -1) {
            return null;
        }
        PickerGroupLayout layout = new PickerGroupLayout(context);
        PickerItem item = new PickerItem();
        item.selectedIndex = selectedIndex;
        item.values = values;
        // One wheel with 4 visible rows, reading the caller's array through the item.
        WheelItemView itemLayout = new WheelItemView(context, item, 1.0F, 4);
        layout.addItem(itemLayout);

        PickerDialog pickerDlg = new PickerDialog(context, layout);
        pickerDlg.setTitle(title);
        pickerDlg.resultListener = delegate;
        pickerDlg.show();
        return pickerDlg;
    }

    /**
     * Number picker for whole values from min to max, starting at current; the picked value,
     * kept within min..max, goes to the listener.
     */
    public static PickerDialog show(Context context, String title, long current, long min, long max, final PickerRespondResultListener listener) {
        // Whole numbers only, with no decimal wheel; the reply text is parsed and clamped, e.g.
        // min 5, max 40 and a pick of 3 reports 5.
        return NumericPickerDialog.showNumberPicker(title, 0, (int) max, (int) current, new PickerCallback() {
            @Override
            public void onRespondResultListener(String vals) {
                long value = Long.parseLong(vals);
                listener.onChange(Math.max(min, Math.min(max, value)));
            }

            @Override
            public void onCancelListener() {
                listener.onCancel();
            }
        }, context);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleTxt = (TextView)this.findViewById(IdResources.title);
        if (titleTxt != null) {
            titleTxt.setText(title);
        }
    }

}
