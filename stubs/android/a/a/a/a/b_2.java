// Stand-in for the android-wheel library's AbstractWheelTextAdapter, under the name the app uses
// (a.a.a.a.b_2): makes each row of a wheel from an item layout whose text view shows the item's text.
// Subclasses give the item count, a(), and the text of each item, a(index).
package a.a.a.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class b_2 {

    protected final Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected b_2(Context context) {
        this.context = context;
    }

    /** Number of items (getItemsCount). */
    public abstract int a();

    /** Text of one item (getItemText). */
    public abstract CharSequence a(int index);

    /** Layout of a row (setItemResource); 0 makes a plain TextView. */
    public void b(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    /** Id of the TextView inside the row layout (setItemTextResource); 0 means the row itself. */
    public void c(int itemTextResourceId) {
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
            text.setText(a(index));
        }
        return view;
    }
}
