/*
 * Wraps a PopupWindow: the content view, background and width are held in fields and copied onto
 * the window by preparePopup, which subclasses call just before showing. The constructor installs
 * a touch interceptor that closes the window on an outside touch, and it caches the window manager
 * for screen sizes. setContentView must run before preparePopup, or preparePopup throws
 * IllegalStateException.
 */
package popover;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopover {

	protected Drawable background = null;
	protected View contentView;
	protected int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	protected Context context;
	public BasePopover(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		// ACTION_OUTSIDE arrives because preparePopup makes the window outside-touchable.
		// Returning true consumes that touch; returning false lets every other touch reach the
		// content.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			    	popupWindow.dismiss();
			      return true;
			    }
			    return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public final View getContentView() {
		return contentView;
	}
	
	public final void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {

		popupWindow.setOnDismissListener(onDismissListener);
	}
	protected final void preparePopup() {
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		// With no background assigned, an empty BitmapDrawable is used, so the window always has
		// some background drawable.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		// Width defaults to WRAP_CONTENT unless a subclass assigns it before this runs; height is
		// always WRAP_CONTENT.
		popupWindow.setWidth(width);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}
	protected void onDismiss() {
		
	}
	public final void setContentView(View v) {
		this.contentView = v;
		popupWindow.setContentView(v);
	}
	public final void dismiss() {
		popupWindow.dismiss();
	}
}
