/*
 * Provides a ListView with a transparent background and a 1px divider coloured by the theme, plus
 * an optional footer that can be tapped to load more. The context must be a MainActivity, because
 * the theme manager is fetched by casting it.
 */
package jp.ralvovik.v2.ui.common.layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.order_list.layout.ListHistoryFooterItemLayout;

public class CustomListView extends ListView {

	private ListHistoryFooterItemLayout footer;
	protected Context mContext = null;

	public CustomListView(Context context) {
		super(context);
		this.mContext = context;
		setupView();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		setupView();
	}

	private void setupView() {
		ThemeManager theme = ((MainActivity) mContext).getThemeManager();
		setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		setDivider(new ColorDrawable(theme.getColorFromKey("TABLEVIEW_SEPARATOR_COLOR")));
		setDividerHeight(1);
	}

	/**
	 * Each call builds a new footer and overwrites the field, so removeFooter removes only the
	 * most recent footer. Only taps on the footer's text view reach the listener.
	 */
	public void addFooter(final OnClickListener listener) {
		footer = new ListHistoryFooterItemLayout(getContext());
		ThemeManager theme = ((MainActivity) mContext).getThemeManager();
		footer.setBackgroundColor(theme.getColorFromKey("BASE_LIST_ROW_COLOR_MORE"));
		footer.getTexView().setTextSize(16);
		footer.getTexView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
		addFooterView(footer);
	}

	public void removeFooter() {
		// Any exception thrown during removal is logged as a warning and not rethrown.
		try {
			removeFooterView(footer);
		} catch (Exception e) {
			Log.w("", e);
		}
	}
}
