/*
 * Shows a GridPopover inside an inflated frame holding four arrow images. show and showWithOffset
 * measure the frame, pick an x position from the anchor and the cached content width, place the
 * popup on whichever side of the anchor has more room, point the up or down arrow at the anchor,
 * pick an animation, and call showAtLocation. When show finds no room above or below, it hands off
 * to showAt, which places the frame beside the anchor with a left or right arrow and estimates its
 * height from the grid's row count. Every constructor sizes the grid to 75% of screen width in
 * portrait and 45% otherwise.
 */
package popover;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;

public final class Popover extends BasePopover implements PopupWindow.OnDismissListener {

	public interface PopoverDismissListener {

		public void onDismiss(Popover popover);
	}

	public GridPopover content;
	public ImageView arrowUp;
	public ImageView arrowDown;
	public ImageView arrowLeft;
	public ImageView arrowRight;
	public LinearLayout scroller;
	private ViewGroup contentWrapper;

	/**
	 * All constructors set 5, which picks the animation from where the anchor sits across the
	 * screen.
	 */
	private int animationMode;
	/**
	 * When a caller sets it, showAt takes the arrow side and height from its raw coordinates.
	 */
	public MotionEvent lastTouch;
	public View anchor;

	public PopoverDismissListener dismissListener;

	/**
	 * Reset to false by each show; onDismiss notifies the listener only while it is false.
	 */
	private boolean suppressDismiss;
	private View popoverView;
	private List<Object> items = new ArrayList<Object>();
	private ViewGroup contentGroup;
	private LayoutInflater inflater;
	/**
	 * Zero means not yet measured; the first show caches the content's measured width and later
	 * shows reuse it.
	 */
	private int contentWidth = 0;

	private int popoverWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private int popoverHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int heightLimit = -1;
	private Context context2;
	private int columns = 1;

	/**
	 * Set by showWithOffset and kept for later calls to show; while nonzero, show stays below the
	 * anchor and offsets the arrow instead of calling showAt.
	 */
	private int yOffset = 0;

	/**
	 * Width example: a 1080 px wide screen in portrait gives 810; in landscape 0.45 applies.
	 */
	public Popover(Context context, String title, String[] items, int columnz) {
		super(context);
		context2 = context;

		content = new GridPopover(context, title, items, columnz);
		columns = columnz;
		content.setPopover(this);
		initContent(content);

		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();

		setWidth((int) (w * (context2.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75
				: 0.45)));

		animationMode = 5;
	}

	public Popover(Context context, String title, List<String> items,
			int columnz, String checkboxText) {
		super(context);
		context2 = context;

		content = new GridPopover(context, title, items, columnz, checkboxText);
		columns = columnz;
		content.setPopover(this);
		initContent(content);

		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();

		setWidth((int) (w * (context2.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75
				: 0.45)));

		animationMode = 5;
	}

	public Popover(Context context, String title, List<String> items,
			int columnz) {
		super(context);
		context2 = context;

		content = new GridPopover(context, title, items, columnz, null);
		columns = columnz;
		content.setPopover(this);
		initContent(content);

		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();

		setWidth((int) (w * (context2.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75
				: 0.45)));

		animationMode = 5;
	}

	/**
	 * Adds the grid into the frame's scroller and makes the frame the content view, so
	 * preparePopup finds a non-null content view.
	 */
	private final void initContent(ViewGroup v) {
		contentGroup = v;
		inflater = (LayoutInflater) context2
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popoverView = (ViewGroup) inflater.inflate(
				R.layout.popover_custom_layout, null);
		arrowDown = (ImageView) popoverView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) popoverView.findViewById(R.id.arrow_up);
		arrowLeft = (ImageView) popoverView.findViewById(R.id.arrow_left);
		arrowRight = (ImageView) popoverView.findViewById(R.id.arrow_right);
		scroller = (LinearLayout) popoverView.findViewById(R.id.scroller);

		// An inflate with a null root leaves the frame without layout params, so they are set
		// here.
		popoverView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		scroller.addView(v);

		setContentView(popoverView);
	}

	public final void setOnGridItemClickListener(
			OnGridItemClickListener itemListener) {
		if (content != null) {
			content.setOnGridItemClickListener(itemListener);
		}
	}

	/**
	 * Forwards to the grid, which rebuilds its layout params.
	 */
	public final void setHeight(int height) {
		popoverHeight = height;
		if (content != null) {
			content.setHeight(height);
		}
		if (contentWrapper != null) {
			updateContentLayout();
		}
	}

	public final void setWidth(int width) {
		popoverWidth = width;
		if (content != null) {
			content.setWidth(width);
		}
		if (contentWrapper != null) {
			updateContentLayout();
		}
	}

	private void updateContentLayout() {
		if (contentWrapper != null) {
			contentWrapper.setLayoutParams(new LinearLayout.LayoutParams(
					popoverWidth, popoverHeight));
		}
	}

	public final void setHeightLimit(int heightLimit) {
		this.heightLimit = heightLimit;
		if (content != null) {
			content.setHeightLimit(heightLimit);
		}
	}

	/**
	 * centerX is first shifted left by half an arrow width. Mode 5 splits the width into quarters:
	 * with windowWidth 1080 the threshold is 270, so centerX 500 falls between 270 and 810 and
	 * takes the Center style. up selects the PopUp styles over the PopDown ones.
	 */
	private void applyAnimation(int windowWidth, int centerX, boolean up) {
		centerX = centerX - (arrowUp.getMeasuredWidth() / 2);

		switch (animationMode) {
		case 1:
			popupWindow
					.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Left
							: R.style.Animations_PopDownMenu_Left);
			break;
		case 2:
			popupWindow
					.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
			break;
		case 3:
			popupWindow
					.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
			break;
		case 4:
			popupWindow
					.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Reflect
							: R.style.Animations_PopDownMenu_Reflect);
			break;
		case 5:
			int rightThreshold = windowWidth / 4;

			if (centerX <= rightThreshold) {
				popupWindow
						.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Left
								: R.style.Animations_PopDownMenu_Left);
			} else if (centerX > rightThreshold
					&& centerX < rightThreshold * 3) {
				popupWindow
						.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Center
								: R.style.Animations_PopDownMenu_Center);
			} else {
				popupWindow
						.setAnimationStyle(up ? R.style.Animations_PopUpMenu_Right
								: R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}

	public final void show(View anchor) {
		this.anchor = anchor;

		preparePopup();

		suppressDismiss = false;
		int xPos, yPos, arrowPos;

		int[] location = new int[2];

		// Screen coordinates, which match the NO_GRAVITY offsets given to showAtLocation.
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		popoverView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = popoverView.getMeasuredHeight();

		if (contentWidth == 0) {
			contentWidth = contentGroup.getMeasuredWidth();
		}

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + contentWidth) > screenWidth) {
			// Right-aligns the popup with the anchor: left 900, width 100, contentWidth 400 on a
			// 1080 screen gives 600, so both right edges sit at 1000.
			xPos = anchorRect.left - (contentWidth - anchor.getWidth());

			if (xPos < 0) {
				xPos = 0;
			}
		} else {
			if (anchor.getWidth() > contentWidth) {
				xPos = (anchorRect.centerX() - (contentWidth / 2));
			} else {
				xPos = anchorRect.left;
			}
		}
		// The arrow's x relative to the popup's left edge, aimed at the anchor's center.
		arrowPos = anchorRect.centerX() - xPos;
		int dyTop = anchorRect.top;
		// Room below is counted from the anchor's vertical center, and the popup goes above only
		// when there is strictly more room above.
		int dyBottom = screenHeight - (anchorRect.bottom - anchor.getHeight()/2);

		boolean onTop = (dyTop > dyBottom) ? true : false;
		int arrowOffset = 0;

		if (onTop) {
			// Too tall even for the space above: the popup is placed beside the anchor instead.
			if (rootHeight > dyTop + anchor.getHeight() / 2) {
				showAt(anchor, anchorRect, xPos, screenWidth);
				return;
			} else {
				// The popup's bottom edge lands on the anchor's vertical center.
				yPos = anchorRect.top - rootHeight + anchor.getHeight() / 2;
			}
		} else {
			// The popup's top edge starts at the anchor's vertical center.
			yPos = anchorRect.bottom - anchor.getHeight() / 2;

			if (rootHeight > dyBottom) {
				if (yOffset != 0) {
					arrowOffset = yOffset;
				} else {
					// not enough room below: show beside the anchor instead
					anchorRect.top /= 2;
					showAt(anchor, anchorRect, xPos, screenWidth);
					return;
				}
			}
		}

		// Above the anchor the down arrow is shown, and below it the up arrow.
		showUpDownArrow(onTop ? R.id.arrow_down : R.id.arrow_up, arrowPos,
				arrowOffset);
		applyAnimation(screenWidth, anchorRect.centerX(), onTop);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	private void showAt(View anchor, Rect rect, int xPos, int windowWidth) {
		this.anchor = anchor;
		// The window starts at the anchor's vertical center; the branches below may move it.
		int windowY = rect.bottom - anchor.getHeight() / 2;

		// Estimated as 48 dp per row plus 48 for a title, then scaled. For
		// example, 5 rows plus a title at density 2 gives 576 px.
		int cols = Math.max(1, columns);
		int gridViewHeight = ((content.getGridView().getCount() + cols - 1) / cols) * 48;
		int popoverHeight = gridViewHeight + content.getTitleRowCount() * 48;
		Display screenDisplay = ((WindowManager) context2
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		screenDisplay.getMetrics(dm);
        int winHeight = dm.heightPixels;
		// Converts the dp estimate to pixels with the application's density.
		popoverHeight*= this.context2.getApplicationContext().getResources().getDisplayMetrics().density;
		// The screen height left over once the popover is placed.
		int border = winHeight - popoverHeight;
		boolean onLeft = true;
		int yPos =  60;
		if (lastTouch != null) 
		{
			// A touch in the right half sets onLeft, which shows the right arrow; a touch in the
			// left half shows the left arrow.
			onLeft = (Math.round(lastTouch.getRawX()) < windowWidth/2) ? false : true;
			int y = Math.round(lastTouch.getRawY()) - border ;
			yPos = y + 20;
			// Too close to the top: the window is centered by border / 2 and the arrow is
			// recomputed, then capped at popoverHeight - 120 once it passes popoverHeight - 60.
			if(yPos < 120)
			{
				yPos = Math.abs(border/2 - windowY)+60-25;
				if(yPos > popoverHeight - 60)
				{
					yPos = popoverHeight - 120;
				}
				windowY = border / 2;
			}
	    } 
		else if (winHeight - rect.top > popoverHeight) {
			yPos = popoverHeight / 2 + 30;
			windowY -= 100;
		} 
		else {
			// Otherwise the arrow sits one 48 dp row above the estimated bottom, and never below
			// 60.
			yPos = popoverHeight - (int) (context2.getApplicationContext().getResources().getDisplayMetrics().density * 48.0F);
			if (yPos < 60) {
				yPos = 60;
			}
		}
		
		showLeftRightArrow(onLeft ? R.id.arrow_right
				: R.id.arrow_left, yPos);
		applyAnimation(windowWidth, rect.centerX(), true);
		// xPos is the value show computed for the above-or-below layout.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, windowY);
	}
	/**
	 * The width is stored before preparePopup so it applies to the window. Coordinates are taken
	 * in the window rather than on screen, and the rect's bottom is the anchor's vertical center.
	 */
	public final void showWithOffset(View anchor, int width, int offset) {
		
		this.width = width;
		this.yOffset = offset;
		
		this.anchor = anchor;

		preparePopup();

		suppressDismiss = false;
		int xPos, yPos, arrowPos;

		// determine x/y coords for the popup, basing it of the anchor view

		int[] location = new int[2];

		anchor.getLocationInWindow(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight() / 2);

		popoverView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = popoverView.getMeasuredHeight();

		if (contentWidth == 0) {
			contentWidth = contentGroup.getMeasuredWidth();
		}

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		if ((anchorRect.left + contentWidth) > screenWidth) {
			xPos = anchorRect.left - (contentWidth - anchor.getWidth());

			if (xPos < 0) {
				xPos = 0;
			}

		} else {
			if (anchor.getWidth() > contentWidth) {
				xPos = anchorRect.centerX() - (contentWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}

		arrowPos = anchorRect.centerX() - xPos;

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		boolean onTop = (dyTop > dyBottom) ? true : false;
		int arrowOffset = 0;

		if (onTop) {
			// Not enough room above: the window is pinned at y 15 and the scroller's existing
			// params are given a height that leaves 50 px spare above the anchor.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = dyTop - yPos - 50;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				if (yOffset != 0) {
					arrowOffset = yOffset;
				} else {
					// The shrunken scroller height stays in its params for later shows.
					ViewGroup.LayoutParams l = scroller.getLayoutParams();
					l.height = dyBottom - 120;
				}
			}
		}

		showUpDownArrow(onTop ? R.id.arrow_down : R.id.arrow_up,
				arrowPos, arrowOffset);
		applyAnimation(screenWidth, anchorRect.centerX(), onTop);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * requestedX is applied as a top margin, offset by arrowUp's measured height: 300 with a 20 px
	 * arrow gives 280. The up and down arrows are removed from layout.
	 */
	private void showLeftRightArrow(int whichArrow, int requestedX) {
		View showArrow = (whichArrow == R.id.arrow_left) ? arrowLeft
				: arrowRight;
		View hideArrow = (whichArrow == R.id.arrow_left) ? arrowRight
				: arrowLeft;

		int arrowHeight = arrowUp.getMeasuredHeight();

		showArrow.setVisibility(View.VISIBLE);
		hideArrow.setVisibility(View.GONE);
		arrowUp.setVisibility(View.GONE);
		arrowDown.setVisibility(View.GONE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();
		param.topMargin = requestedX - arrowHeight;
	}

	/**
	 * The unused vertical arrow is INVISIBLE, so it keeps its space in the frame; the side arrows
	 * are GONE. leftMargin centers the arrow: requestedX 200 with a 30 px arrow gives 185.
	 */
	private void showUpDownArrow(int whichArrow, int requestedX, int yOffset) {
		View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
		View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;

		final int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);
		hideArrow.setVisibility(View.INVISIBLE);
		arrowLeft.setVisibility(View.GONE);
		arrowRight.setVisibility(View.GONE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();
		param.leftMargin = requestedX - arrowWidth / 2;
		// The top margin is set to the offset on each show.
		param.topMargin = yOffset;
	}

	/**
	 * Overrides both BasePopover.onDismiss and the PopupWindow dismiss callback, and passes this
	 * popover to dismissListener.
	 */
	@Override
	public final void onDismiss() {
		if (!suppressDismiss) {
			if (dismissListener != null) {
				dismissListener.onDismiss(this);
			}
		}
	}

}
