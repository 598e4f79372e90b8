/*
 * Callback for a grid button click, with position, id and checkbox state.
 */
package popover;

import android.view.View;
import android.widget.AdapterView;

public interface OnGridItemClickListener {
	public void onItemClick(AdapterView<?> paret, View v, int p, long id, boolean useAlways);
}
