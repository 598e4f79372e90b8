/*
 * Acts as a base list adapter that reports an empty list and builds rows through the two-argument
 * getView hook, then tints each returned row with alternating theme colours. Subclasses override
 * the count, item and hook methods. The context must be a MainActivity, because the theme manager
 * is fetched by casting it.
 */
package jp.ralvovik.v2.ui.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class BaseListAdapter extends BaseAdapter {
	public Context mContext = null;
	protected View.OnTouchListener mOnTouchListener = null;

	public BaseListAdapter(Context context) {
		this.mContext = context;
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Subclass hook for building a row; returning null skips the tinting below.
	 */
	public View getView(int inPosition, View inConvertView) {
		return null;
	}

	@Override
	public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
		View v = getView(inPosition, inConvertView);
		if (v != null) {
			ThemeManager themeManager = ((MainActivity) mContext).getThemeManager();
			// Positions 0, 2, 4 use the EVEN colour and 1, 3, 5 use the ODD colour.
			if (inPosition % 2 == 0) {
				v.setBackgroundColor(themeManager.getColorFromKey("BASE_LIST_ROW_COLOR_EVEN"));
			} else {
				v.setBackgroundColor(themeManager.getColorFromKey("BASE_LIST_ROW_COLOR_ODD"));
			}
		}
		return v;
	}

	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		this.mOnTouchListener = onTouchListener;
	}
}
