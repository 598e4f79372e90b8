/*
 * Builds a rounded-corner group of item rows inside a container inflated from rounded_table_view.
 * Callers queue RoundedTableItem objects with addTableItem and then call process. process empties
 * the container and inflates one rounded_table_item per queued item. Each row gets a
 * pressed/focused background whose corner radii depend on its position, and the item's own view is
 * placed inside it. Taps on clickable rows go to the registered ClickListener with the row's
 * position, and queued items stay in the list across process calls until clearTableItemList.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class RoundedTableView extends LinearLayout {
    private ThemeManager mThemeManager;

	private LinearLayout mTableViewContainer;

	private ClickListener mClickListener;

	private LayoutInflater mInflater;
	private List<RoundedTableItem> mTableItemList;
	/**
	 * Running position of the row that process is laying out; it picks the corner style and
	 * becomes the row's click tag, and process resets it to 0 on each call.
	 */
	private int mIndexController = 0;

	public RoundedTableView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// The context must be a MainActivity, since the theme manager is read from it; any other
		// context type makes this cast throw ClassCastException.
		final MainActivity activity = (MainActivity) context;
		mThemeManager = activity.getThemeManager();
		mTableItemList = new ArrayList<RoundedTableItem>();
		//initialize layout view for rounded table
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout container = (LinearLayout) mInflater.inflate(
				R.layout.rounded_table_view, null);
		addView(container, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Rows are added to this inner container rather than to the view itself, so process can
		// empty and refill them without removing the inflated frame.
		mTableViewContainer = (LinearLayout) container
				.findViewById(R.id.layout_table_container);

	}

	/**
	 * Returns corner radii in GradientDrawable order, as four x/y pairs for top-left, top-right,
	 * bottom-right and bottom-left. Position 0 rounds only the top two corners at radius 15 and 2
	 * rounds only the bottom two. Positions 1, 3 and any other value leave every radius at 0, the
	 * default for a new float array.
	 */
	private float[] getCornerArray(final int mIndexController) {
		final float[] array = new float[8];
		final float corner = 15;
		float a = 0;
		switch (mIndexController) {
		case 0:
			array[0] = corner;
			array[1] = corner;
			array[2] = corner;
			array[3] = corner;
			array[4] = a;
			array[5] = a;
			array[6] = a;
			array[7] = a;
			break;
		case 1:
			for (int i = 0; i <= 7; i++) {
				array[i] = a;
			}
			break;
		case 2:
			array[0] = a;
			array[1] = a;
			array[2] = a;
			array[3] = a;
			array[4] = corner;
			array[5] = corner;
			array[6] = corner;
			array[7] = corner;
			break;
		case 3:
			for (int i = 0; i <= 7; i++) {
				array[i] = a;
			}
			break;
		default:
			break;

		}
		return array;
	}

	/**
	 * setup item of rounded table view
	 * 
	 * @param mView
	 * @param item
	 */
	private void setupItem(final View mView, final RoundedTableItem item,
			int index) {
		if (item.getView() != null) {
			// fill data into item view
			final LinearLayout itemContainer = (LinearLayout) mView
					.findViewById(R.id.layout_item_container);
			// Clearing first keeps a reused row from holding the previous item's view alongside
			// the new one.
			itemContainer.removeAllViews();
			itemContainer.addView(item.getView());
			// add click listener event on item
			if (item.isClickable()) {
				// The position is stored as the container's tag so the shared listener can report
				// which row was tapped; mClickListener is read at click time, so setClickListener
				// may also be called after process.
				itemContainer.setTag(index);
				itemContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mClickListener != null) {
							mClickListener.onClick((Integer) v.getTag());
						}
					}
				});
			}
		}
	}

	/**
	 * Add a item into item list
	 * 
	 * @param item
	 */
	public void addTableItem(final RoundedTableItem item) {
		// Only queues the item; nothing is shown until process is called.
		mTableItemList.add(item);
	}

	/**
	 * Clear all table item
	 */
	public void clearTableItemList() {
		// Rows already rendered stay on screen until the next process call.
		mTableItemList.clear();
	}

	/**
	 * Builds a single-color shape with the corners getCornerArray gives for this position and a
	 * 1-pixel outline in stockColor.
	 */
	public GradientDrawable getGradientDrawable(final int state,
			final int bgColor, final int stockColor) {
		float[] array = getCornerArray(state);
		GradientDrawable gradientDrawable = new GradientDrawable();

        gradientDrawable.setColor(bgColor);

        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setCornerRadii(array);
        gradientDrawable.setGradientCenter(0, 0.5f);
        gradientDrawable.setStroke(1, stockColor);

        return gradientDrawable;
	}

	/**
	 * Config for state list style.
	 * State normal uses light gray, pressed and focused states use the active color
	 * @param state
	 * @param bgActiveColor
	 * @param strokeColor
	 * @return StateListDrawable
	 */
	public StateListDrawable getStateListDrawable(final int state,
			final int bgActiveColor, final int strokeColor) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable active = getGradientDrawable(state, bgActiveColor,
				strokeColor);
		GradientDrawable normal = getGradientDrawable(state,  ContextCompat.getColor(getContext(), R.color.light_gray_color), strokeColor);

		// StateListDrawable uses the first spec that matches, so the empty spec, which matches
		// every state, must be added last or it would hide the pressed and focused entries.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, active);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused }, active);
		stateListDrawable.addState(new int[] {}, normal);

		return stateListDrawable;
	}


	/**
	 * Render rounded table view when finished adding item
	 */
	public void process() {
		mTableViewContainer.removeAllViews();
		mIndexController = 0;
		// With several items, position decides the style: for three items, index 0 gets rounded
		// top corners, index 1 square corners and index 2 rounded bottom corners; with two items,
		// the second is also the last and gets the bottom style.
		if (mTableItemList.size() > 1) {
			for (final RoundedTableItem item : mTableItemList) {
				View mView = mInflater.inflate(R.layout.rounded_table_item,
						null);
				// calculate margin of Item
				final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				StateListDrawable stateListDrawable = null;

				if (mIndexController == 0) {
					itemParams.setMargins(0, 0, 0, 0);
					stateListDrawable = getStateListDrawable(0 , mThemeManager.getColorFromKey("NAVIGATION_TINT_COLOR"),
							Color.BLACK);
				} else if (mIndexController == (mTableItemList.size() - 1)) {
                    // A -1 top margin pulls each later row up one pixel so its 1-pixel outline
                    // overlaps the row above instead of doubling the border line.
                    itemParams.setMargins(0, -1, 0, 0);
					stateListDrawable = getStateListDrawable(2, mThemeManager.getColorFromKey("NAVIGATION_TINT_COLOR"),
							Color.BLACK);
				} else {
                    itemParams.setMargins(0, -1, 0, 0);
					stateListDrawable = getStateListDrawable(1, mThemeManager.getColorFromKey("NAVIGATION_TINT_COLOR"),
							Color.BLACK);
				}

				mView.setLayoutParams(itemParams);

				mView.setBackground(stateListDrawable);
				// setupItem runs before the index is advanced, so the click tag equals this row's
				// zero-based position.
				setupItem(mView, item, mIndexController);
				mView.setClickable(item.isClickable());
				mTableViewContainer.addView(mView);
				// increase corner index to next item
				mIndexController++;
			}
		} else if (mTableItemList.size() == 1) {
			// A lone item takes style 1, so all its corners are square; it gets a white outline,
			// no explicit layout parameters and click tag 0. An empty list leaves the container
			// empty.
			final View mView = mInflater.inflate(R.layout.rounded_table_item, null);
			StateListDrawable stateListDrawable = getStateListDrawable(1,
                    mThemeManager.getColorFromKey("NAVIGATION_TINT_COLOR"), Color.WHITE);
			mView.setBackground(stateListDrawable);
			final RoundedTableItem item = mTableItemList.get(0);
			setupItem(mView, item, mIndexController);
			mView.setClickable(item.isClickable());
			mTableViewContainer.addView(mView);
		}
	}

	public void setClickListener(final ClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Callback for taps on clickable rows; tagTable is the row's zero-based position in the list
	 * at the last process call.
	 */
	public interface ClickListener {
		public void onClick(int tagTable);
	}

}
