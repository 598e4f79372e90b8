/*
 * Displays one side of a rate panel: the price split into three text pieces with a direction
 * arrow, and one secondary price with a high or low icon. The two-argument constructor reads the
 * panel size from an XML attribute, inflates the sub layout, and adjusts text sizes and padding
 * for SMALL or LARGE. RatePanelItemLayout drives it through setPrice, setHighPrice or setLowPrice,
 * and its animators call the two colour setters on every frame.
 */
package jp.ralvovik.v2.ui.rate.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavex.lib.ResourceIds;
import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.ui.AnimateArrowView;
import jp.ralvovik.v2.MainActivity;

/**
 * Customized Rate Panel Item Sub Layout Class
 */
public class RatePanelSubItemLayout extends LinearLayout {

	private TextView mValue1Text1;
	private TextView mValue1Text2;
	private TextView mValue1Text3;
	private TextView mValueText;
	private AnimateArrowView mIconImg;
	private ImageView mPriceImg;
	/**
	 * Comes from the layout attribute and is separate from the parent panel's own type; NONE
	 * leaves the inflated sizes and padding untouched.
	 */
	private RatePanelItemLayout.PanelType panelType;

    private MainActivity mainActivity;


	////////////////////////////////////////////////////////////////
	//
	// constructor
	//
	////////////////////////////////////////////////////////////////
	public RatePanelSubItemLayout(Context context) {
		this(context, null);
	}
	public RatePanelSubItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Index 0 of the styleable array holds the panel-type integer: 1 gives SMALL, 2 gives
		// LARGE, and a missing or other value gives NONE.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.RatePanelSubItemLayout, 0, 0);
		try {
			switch (a.getInteger(0, 0)) {
				case 1: panelType = RatePanelItemLayout.PanelType.SMALL; break;
				case 2: panelType = RatePanelItemLayout.PanelType.LARGE; break;
				default: panelType = RatePanelItemLayout.PanelType.NONE; break;
			}
		} finally {
			// Recycled in finally, so the TypedArray is released even if reading it throws.
			a.recycle();
		}

        // The context must be a MainActivity; setHighPrice and setLowPrice fetch their icons
        // through its theme manager.
        mainActivity = (MainActivity) context;
		LayoutInflater.from(context).inflate(R.layout.rate_panel_sub_item, this, true);

		// Fetch Views
		mValue1Text1 = (TextView)findViewById(R.id.text_rate_panel_subitem_value1);
		mValue1Text2 = (TextView)findViewById(R.id.text_rate_panel_subitem_value2);
		mValue1Text3 = (TextView)findViewById(R.id.text_rate_panel_subitem_value3);
		mValueText = (TextView)findViewById(R.id.text_rate_panel_subitem_value4);
		mIconImg = (AnimateArrowView)findViewById(R.id.img_rate_panel_subitem_icon);
		mPriceImg = (ImageView)findViewById(R.id.img_rate_panel_subitem_price_icon);

        float scaleDensity = getResources().getDisplayMetrics().density;

        switch (panelType) {
            case SMALL: {
                // Text sizes use dip units, so they scale with screen density but not with the
                // user's font scale.
                mValue1Text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 54);

                // Padding is given in dp and converted to pixels by density; at density 2.0,
                // normal is 10 px, top is -8 px and right is 6 px.
                int normal = (int)(scaleDensity * 5.0f);
                int top = (int)(scaleDensity * -4.0f);
                int right = (int)(scaleDensity * 3.0f);
                mValue1Text1.setPadding(0, 0, 0, normal);
                mValue1Text2.setPadding(0, 0, 0, top);
                mValue1Text3.setPadding(0, normal, right, 0);
            }

			break;
            case LARGE: {
                mValue1Text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 88);
                mValue1Text3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                int normal = (int)(scaleDensity * 8.0f);
                int top = (int)(scaleDensity * -10.0f);
                int right = (int)(scaleDensity * 3.0f);
                mValue1Text1.setPadding(0, 0, 0, normal);
                mValue1Text2.setPadding(0, 0, 0, top);
                mValue1Text3.setPadding(0, (int)(scaleDensity * 12), right, 0);

            }
			break;
		}
	}


	////////////////////////////////////////////////////////////////
	//
	// RatePanelSubItemLayout
	//
	////////////////////////////////////////////////////////////////
	public void setHighPrice(Dates.DecimalField price) {

		// This shares the icon and text view with setLowPrice, so each sub item shows only
		// whichever of the two was called last. A null price keeps the icon and empties the text.
		mPriceImg.setImageBitmap(mainActivity.getThemeManager().getBitmapFromKey("high"));
		mValueText.setText((price != null) ? price.toString() : "");
	}

	public void setLowPrice(Dates.DecimalField price) {

		mPriceImg.setImageBitmap(mainActivity.getThemeManager().getBitmapFromKey("low"));
		mValueText.setText((price != null) ? price.toString() : "");
	}

	public void setPrice(Dates.DecimalField price, AnimateArrowView.PriceDirection priceDirection) {

		// 値
		if (price != null) {
			String priceText = price.toString();
			// The text needs at least three characters. The last character goes to the third view,
			// the two before it to the enlarged middle view, and the rest to the first; for
			// example, 110.123 becomes 110., 12 and 3.
			mValue1Text1.setText(priceText.substring(0, priceText.length() - 3));
			mValue1Text2.setText(priceText.substring(priceText.length() - 3, priceText.length() - 1));
			mValue1Text3.setText(priceText.substring(priceText.length() - 1));
			mIconImg.setDirection(priceDirection); // アイコン
		} else {
			// A null price blanks all three pieces but leaves the arrow as it was.
			mValue1Text1.setText("");
			mValue1Text2.setText("");
			mValue1Text3.setText("");
		}
	}

	/**
	 * All three pieces take the same colour, so the price changes as one block on each animator
	 * frame.
	 */
	public void setPriceBackgroundColor(int color) {
		mValue1Text1.setBackgroundColor(color);
		mValue1Text2.setBackgroundColor(color);
		mValue1Text3.setBackgroundColor(color);
	}

	public void setPriceTextColor(int color) {
		mValue1Text1.setTextColor(color);
		mValue1Text2.setTextColor(color);
		mValue1Text3.setTextColor(color);
	}
}
