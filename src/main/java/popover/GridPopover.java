/*
 * A LinearLayout inflated from a layout resource that holds an optional title, a GridView with one
 * button per label, and an optional "use always" checkbox. Each button click reports its position
 * and the checkbox state to the registered OnGridItemClickListener, then dismisses the Popover
 * linked through setPopover. getView reads backgrounds and textColor by position, so callers must
 * fill them, with one drawable per item, before the grid draws. setWidth and setHeight rebuild the
 * main layout's params from the latest width and height pair.
 */
package popover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.List;

import jp.co.okasan_online.activefx.demo.R;

public final class GridPopover extends LinearLayout {

	private Context context = null;
	private GridView gridView = null;

	private GridAdapter adapter = null;
	private String[] items = {};
	private int columns = 1;
	private String title = null;
	private Popover popover = null;
	
    private int width = LayoutParams.MATCH_PARENT;
    private int height = LayoutParams.WRAP_CONTENT;
    private LinearLayout mainLayout; 
	/**
	 * -1 means no limit; this class only stores the value and returns it.
	 */
	private int heightLimit = -1;
	public int textColor;
	/**
	 * Indexed by item position in getView, so it needs at least as many entries as there are
	 * labels.
	 */
	public StateListDrawable[] backgrounds;
	public OnGridItemClickListener itemClickListener = null;
	
	public final void setOnGridItemClickListener(OnGridItemClickListener listener) {
		itemClickListener = listener;
	}
	public final GridView getGridView() {
		return gridView;
	}
	

	public final int getHeightLimit() {
		return heightLimit;
	}
	/**
	 * A null or empty value hides the checkbox.
	 */
	String checkboxText = null;
	AppCompatCheckBox alwaysCheckBox;
	/**
	 * Uses setBackground on API 16 and above and setBackgroundDrawable below that.
	 */
	@SuppressLint("NewApi")
	public static void setBackgroundCompat(final View v, final Drawable drawable)
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    {
	        v.setBackground(drawable);
	    }
	    else
	    {
	        v.setBackgroundDrawable(drawable);
	    }
	}
	/**
	 * Copies the list into a new array; a null list leaves the empty default array, so the grid
	 * shows no buttons.
	 */
	public GridPopover(Context context, String title, List<String> list,
			int columns, String checkboxText) {
		super(context);
		this.context = context;
		if (list != null) {
			items = new String[list.size()];
			list.toArray(items);
		}

		this.columns = columns;
		this.title = title;
		this.checkboxText = checkboxText;
		init();
	}

	/**
	 * Keeps the caller's array itself, and the checkbox is always hidden.
	 */
	public GridPopover(Context context, String title, String[] list, int columns) {
		super(context);
		this.context = context;

		this.items = list;
		this.columns = columns;
		this.title = title;
		this.checkboxText = null;
		init();
	}

	/**
	 * Each setter calls this, so the layout always carries both current values.
	 */
	private void updateLayoutParams() {
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Reads items, columns, title and checkboxText, which is why both constructors assign those
	 * fields before calling it.
	 */
	private void init() {
		LayoutInflater.from(context).inflate(R.layout.grid_popover_layout, this);

		mainLayout = (LinearLayout) findViewById(R.id.grid_popover_main_layout);
		gridView = (GridView) findViewById(R.id.grid_view);
		adapter = new GridAdapter(items);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(columns);
		TextView titleTextView = (TextView) findViewById(R.id.title);
		// Same test as getTitleRowCount, so the row count matches what is shown.
		if (title != null && !title.equalsIgnoreCase("")) {
			titleTextView.setVisibility(View.VISIBLE);
			titleTextView.setText(title);
		} else {
			titleTextView.setVisibility(View.GONE);
		}
		alwaysCheckBox = (AppCompatCheckBox)findViewById(R.id.popover_use_always_checkbox);
		// The checkbox starts unchecked on every construction.
		alwaysCheckBox.setChecked(false);
		if(checkboxText != null && checkboxText.length() > 0){
			alwaysCheckBox.setText(this.checkboxText);
			alwaysCheckBox.setVisibility(View.VISIBLE);
		}else{
			alwaysCheckBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns each label into a Button, reusing convertView when one is given; getItem returns null,
	 * so consumers work from positions only.
	 */
	final class GridAdapter extends BaseAdapter {

		String[] labels = null;

		public GridAdapter(String[] labels) {
			this.labels = labels;
		}

		public final int getCount() {
			return this.labels.length;
		}

		public final Object getItem(int position) {
			return null;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = new Button(context);
			}
			
			// Position 0 gets its drawable only when its current background differs and the parent
			// has no child at index 0 yet; every other position is reassigned its drawable on each
			// call.
			if (position == 0) {
				if(view.getBackground() != (backgrounds[position])){
					if(parent.getChildAt(position) == null)
					{
						Drawable bg = backgrounds[position];
						setBackgroundCompat(view, bg);
					}
				}
			} else {
				Drawable bg =  backgrounds[position];
				setBackgroundCompat(view, bg);
			}

			final Button btn = (Button) view;

			btn.setText(labels[position]);
			btn.setTextColor(textColor);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			btn.setPadding(0, 0, 0, 0);

			// A new listener is set on every bind, so a recycled button reports the position it
			// now shows, not its earlier one.
			btn.setOnClickListener(new OnClickListener() {

				public final void onClick(View v) {
					if (itemClickListener != null) {
						// The AdapterView argument is null and the id equals the position; the
						// checkbox is read at click time.
						itemClickListener.onItemClick(null, v, position,
								position, alwaysCheckBox.isChecked());
					}

					if (popover != null) {
						popover.dismiss();
					}
				}
			});

			// default button height
			if (view.getLayoutParams() == null) {
				// Only for views with no params yet, so recycled buttons keep theirs: 40 dp at
				// density 2.0 gives 80 px.
				final float scale = context.getResources().getDisplayMetrics().density;
				int pixels = (int) (40 * scale);
				view.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, pixels));
			}

			return view;
		}

	}

	public final void setHeightLimit(int heightLimit) {
		this.heightLimit = heightLimit;
	}

	public final void setPopover(Popover popover) {
		this.popover = popover;
	}

	public final void setWidth(int width) {
		this.width = width;

		updateLayoutParams();
	}

	public final void setHeight(int height) {
		this.height = height;

		updateLayoutParams();
	}

	public final void setTitleColor(int titleColor) {
		((TextView) findViewById(R.id.title)).setTextColor(titleColor);
	}

	/**
	 * Popover.showAt adds one 48 dp row to its height estimate for each row returned here.
	 */
	public final int getTitleRowCount() {
		if (title != null && !title.equalsIgnoreCase("")) {
			return 1;
		}
		return 0;
	}
}
