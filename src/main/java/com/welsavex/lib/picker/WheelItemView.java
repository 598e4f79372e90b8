/*
 * Shows one scrollable column of text choices, taken from a PickerItem, with an optional label
 * above it. The constructor inflates the wheel layout and binds an adapter that reads the item's
 * values array. It also registers listeners, so that a tap scrolls to the tapped row and every
 * change writes the new index and text back into the same PickerItem. The dialogs then read the
 * result from that item rather than from the wheel.
 */
package com.welsavex.lib.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavex.lib.AppResources.IdResources;
import com.welsavex.lib.AppResources.LayoutResources;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

@SuppressLint("ViewConstructor")
public final class WheelItemView extends LinearLayout {
    /**
     * Found by id in the inflated layout, which must declare a CustomWheelView there, or the cast
     * fails.
     */
    private CustomWheelView wheel;
    private TextView titleView;
    private Context context;
    private PickerItem item;
    private float layoutWeight;
    private int visibleItems;
    private WheelTextAdapter adapter;

    public WheelItemView(Context context, PickerItem item, float layoutWeight, int visibleItems) {
        super(context);
        this.wheel = null;
        this.titleView = null;
        this.context = null;
        this.item = null;
        this.layoutWeight = 1.0F;
        this.visibleItems = 5;
        this.context = context;
        this.item = item;
        this.layoutWeight = layoutWeight;
        this.visibleItems = visibleItems;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        inflater.inflate(LayoutResources.wheel_item_view, this);
        this.titleView = (TextView) this.findViewById(IdResources.name);
        // A null or empty label hides the title row entirely.
        if ((item.label == null) || (item.label.equalsIgnoreCase(""))) {
            this.titleView.setVisibility(View.GONE);
        } else {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(item.label);
        }

        this.wheel = ((CustomWheelView) this.findViewById(IdResources.spinner_item));

        this.adapter = new WheelTextAdapter(this.context);

        this.wheel.setViewAdapter(this.adapter);
        this.wheel.setVisibleItems(this.visibleItems);
        // Field initializers run before this constructor body, so both listeners already exist
        // when they are added here.
        this.wheel.changingListeners.add(this.valueListener);

        OnWheelClickedListener clickListener = this.clickListener;
        this.wheel.clickingListeners.add(clickListener);

        this.wheel.setCyclic(false);
        this.wheel.setInterpolator(new AnticipateOvershootInterpolator());

        // selectedValue is set right after this call, so the item's text matches the start whether
        // or not the wheel reports this move; an index outside the values leaves the text
        // unchanged.
        this.wheel.setCurrentItem(item.selectedIndex);
        String[] values = item.values;
        if ((values != null) && (item.selectedIndex >= 0) && (item.selectedIndex < values.length)) {
            item.selectedValue = values[item.selectedIndex];
        }
    }

    /**
     * Tapping a visible row scrolls the wheel there with animation.
     */
    OnWheelClickedListener clickListener = new OnWheelClickedListener() {
        @Override
        public final void onItemClicked(WheelView wheel, int index) {
                wheel.setCurrentItem(index, true);
            }
    };

    private OnWheelChangedListener valueListener = new OnWheelChangedListener() {
        @Override
        public final void onChanged(int newIndex) {
                // Keeps the item in step with scrolling; the index matches the adapter's rows
                // because both read item.values.
                WheelItemView.this.item.selectedIndex = newIndex;
                WheelItemView.this.item.selectedValue = WheelItemView.this.item.values[newIndex];
        }
    };

    public void setAlign(int alignment) {
    }

    public float getLayoutWeight() {
        return this.layoutWeight;
    }

    public void setLayoutWeight(float weight) {
        this.layoutWeight = weight;
    }

    /**
     * Reads the wheel's own position rather than the item's stored index.
     */
    public int getSelectedIndex() {
        if (this.wheel == null) {
            return -1;
        }
        return this.wheel.getCurrentItem();
    }

    public PickerItem getSelectedItem() {
        return this.item;
    }

    public void setEnableCyclic(boolean value) {
        this.wheel.setCyclic(value);
    }

    public CustomWheelView getWheel() {
        return this.wheel;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Adapter over the item's current values array; each row uses the wheel_text_item layout and
     * its text view.
     */
    final class WheelTextAdapter extends AbstractWheelTextAdapter {
        protected WheelTextAdapter(Context context) {
            super(context);
            setItemResource(LayoutResources.wheel_text_item);
            setItemTextResource(IdResources.text);
        }

        @Override
        public final CharSequence getItemText(int index) {
            return WheelItemView.this.item.values[index];
        }

        @Override
        public final int getItemsCount() {
            return WheelItemView.this.item.values.length;
        }
    }
}
