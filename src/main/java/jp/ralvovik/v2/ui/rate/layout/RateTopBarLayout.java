/*
 * Top bar of the rate screen: a segmented radio group switches between the rate list and small or
 * large rate panels, and an image opens the currency-pair settings. mSelectedRateMode is the
 * shared state: onCheckedChanged updates it from user taps, setSelectedMode updates it from
 * outside, and setSelectedButtonStyle mirrors it back into the radio group. Each user change tags
 * the tapped view with its ERateType and hands that view to the listener set by
 * setOnBottomBarItemClick.
 */
package jp.ralvovik.v2.ui.rate.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.rate.data.ERateType;

/**
 * Top bar Layout for the rate screen
 */
public class RateTopBarLayout extends LinearLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Starts as the rate list, which setupView checks in the radio group during construction.
	 */
	private ERateType mSelectedRateMode = ERateType.E_RATELIST;
	private View.OnClickListener mOnBottomBarItemClick = null;

	private CustomSegmentedGroup rateModeSeg;
	private ImageView imgRateSetting;


	////////////////////////////////////////////////////////////////
	//
	// constructor
	//
	////////////////////////////////////////////////////////////////
	public RateTopBarLayout(Context context) {
		super(context);
		setupView();
	}


	////////////////////////////////////////////////////////////////
	//
	// OnCheckedChangeListener / OnClickListener
	//
	////////////////////////////////////////////////////////////////
	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {

        View checkedButton = group.findViewById(checkId);

		switch (checkId) {
			case R.id.btn_rate_list:
				// Returning when the mode already matches means that setSelectedMode and
				// setSelectedButtonStyle, which set the mode before checking a button, produce no
				// callback; only real user changes reach the listener.
				if (mSelectedRateMode == ERateType.E_RATELIST) {
					return;
				}
				mSelectedRateMode = ERateType.E_RATELIST;
                // The listener reads the new mode from this tag, so the tag is set before the
                // listener is called.
                checkedButton.setTag(mSelectedRateMode);
				break;

			case R.id.btn_rate_mode_panel_s:
				if (mSelectedRateMode == ERateType.E_RATEPANEL_SMALL) {
					return;
				}
                mSelectedRateMode = ERateType.E_RATEPANEL_SMALL;
                checkedButton.setTag(mSelectedRateMode);
				break;

			case R.id.btn_rate_mode_panel_l:
				if (mSelectedRateMode == ERateType.E_RATEPANEL_LARGE) {
					return;
				}
                mSelectedRateMode = ERateType.E_RATEPANEL_LARGE;
                checkedButton.setTag(mSelectedRateMode);
				break;
		}

		setSelectedButtonStyle();
        if (mOnBottomBarItemClick != null) {
            // The listener receives the checked radio button, not this layout.
            mOnBottomBarItemClick.onClick(checkedButton);
        }
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.img_rate_setting) {
			// A tap on settings while already in E_CP_SETTING is ignored. This method does not
			// change the mode; it becomes E_CP_SETTING only through setSelectedMode.
			if(mSelectedRateMode != ERateType.E_CP_SETTING){
				v.setTag(ERateType.E_CP_SETTING);
			} else {
				return;
			}
		}
	    mOnBottomBarItemClick.onClick(v);
	}


	////////////////////////////////////////////////////////////////
	//
	// RateTopBarLayout
	//
	////////////////////////////////////////////////////////////////
	private void setSelectedButtonStyle() {

		// While in the settings mode, the segment keeps showing the last checked rate mode.
		if (mSelectedRateMode == ERateType.E_CP_SETTING) {
			return;
		}

		int checkId = 0;
		switch (mSelectedRateMode) {
			case E_RATELIST:
                checkId = R.id.btn_rate_list;
                break;
			case E_RATEPANEL_SMALL:
                checkId = R.id.btn_rate_mode_panel_s;
                break;
			case E_RATEPANEL_LARGE:
                checkId = R.id.btn_rate_mode_panel_l;
                break;
			default:
				return;
		}

        // If check fires onCheckedChanged, that method returns early because the mode already
        // matches.
        rateModeSeg.check(checkId);
	}

	public void setOnBottomBarItemClick(View.OnClickListener onClickEType) {
		mOnBottomBarItemClick = onClickEType;
	}

	public void setSelectedMode(ERateType mode) {
		mSelectedRateMode = mode;
		setSelectedButtonStyle();
	}

	public void setupView() {

		LayoutInflater.from(getContext()).inflate(R.layout.rate_bottom_bar, this, true);

		rateModeSeg = (CustomSegmentedGroup) findViewById(R.id.seg_rate_mode);
        rateModeSeg.doTheming();
        rateModeSeg.setOnCheckedChangeListener(this);

		imgRateSetting = (ImageView)findViewById(R.id.img_rate_setting);
		imgRateSetting.setOnClickListener(this);

		// Runs after the listeners are attached; because the mode is already E_RATELIST, the
		// resulting check reaches no listener during construction.
		setSelectedButtonStyle();
	}
}
