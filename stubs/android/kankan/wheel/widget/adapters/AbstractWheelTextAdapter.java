// Stand-in for the android-wheel library's AbstractWheelTextAdapter: makes each row of a wheel from
// an item layout whose text view shows the item's text. Subclasses give the item count,
// getItemsCount(), and the text of each item, getItemText(index).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    protected final Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** Number of items. */
    public abstract int getItemsCount();

    /** Text of one item. */
    public abstract CharSequence getItemText(int index);

    /** Layout of a row; 0 makes a plain TextView. */
    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    /** Id of the TextView inside the row layout; 0 means the row itself. */
    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** The row for an item, made anew or from a row no longer shown. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = itemResourceId != 0
                    ? LayoutInflater.from(context).inflate(itemResourceId, parent, false)
                    : new TextView(context);
        }
        TextView text = itemTextResourceId != 0 ? (TextView) view.findViewById(itemTextResourceId) : (TextView) view;
        if (text != null) {
            text.setText(getItemText(index));
        }
        return view;
    }
}
