/*
 * Lays the wheels side by side inside the inflated picker_group container and keeps them in a list
 * in the same order, which the dialogs read as the left-to-right order of the number. Both add
 * methods give each wheel its own layout weight and center it. addItemAt inserts at the same
 * position in the list and in the container, so the two stay aligned as long as every child of the
 * container comes from these methods.
 */
package com.welsavex.lib.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welsavex.lib.AppResources.IdResources;
import com.welsavex.lib.AppResources.LayoutResources;

import java.util.ArrayList;

public final class PickerGroupLayout extends LinearLayout {
    private ArrayList<WheelItemView> items;

    public PickerGroupLayout(Context context) {
        super(context);
        this.items = new ArrayList<WheelItemView>();
        // A null context leaves the view without its inflated container.
        if (context == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutResources.picker_group_layout, this);
    }

    public void addItem(WheelItemView item) {
        this.items.add(item);
        LinearLayout linearlayout = (LinearLayout) this.findViewById(IdResources.picker_group);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = item.getLayoutWeight();
        item.setLayoutParams(params);
        item.setGravity(Gravity.CENTER);
        linearlayout.addView(item);
    }

    public void addItemAt(WheelItemView item, int pos) {
        this.items.add(pos, item);
        LinearLayout linearlayout = (LinearLayout) this.findViewById(IdResources.picker_group);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = item.getLayoutWeight();
        item.setLayoutParams(params);
        item.setGravity(Gravity.CENTER);
        linearlayout.addView(item, pos);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<WheelItemView> getPickerItemsLayout() {
        return this.items;
    }
}
