/*
 * Draws one menu item row: an icon, a label, and optional right and bottom separator lines taken
 * from an inflated layout. update first writes the menu entry's enabled flag from the login state.
 * It then tints the icon, colours the label according to that flag, and shows or hides each
 * separator from the row's list. The adapter's click handler later reads the same enabled flag, so
 * the drawn state and the tap behavior come from the same bind.
 */
package jp.ralvovik.v2.ui.two_column_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.menu.MenuItemInfo;

public final class TwoColumnMenuItemView extends LinearLayout {
  private final ImageView imageView;

  private final TextView textView;

  private final View rightSeparator;

  private final View bottomSeparator;

  /**
   * May be null; update then leaves the enabled flag, icon, label and colours untouched and only
   * sets the separators.
   */
  private final MainActivity mainActivity;

  public TwoColumnMenuItemView(MainActivity mainActivity, Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Intrinsics.checkNotNullParameter(context, "context");
    this.mainActivity = mainActivity;
    LayoutInflater.from(context).inflate(R.layout.two_column_menu_item, this);
    View findViewById = findViewById(R.id.imageView);
    Intrinsics.checkNotNullExpressionValue(findViewById, "rootView.findViewById(R.id.imageView)");
    this.imageView = (ImageView)findViewById;
    View findViewById2 = findViewById(R.id.textView);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "rootView.findViewById(R.id.textView)");
    this.textView = (TextView)findViewById2;
    View findViewById3 = findViewById(R.id.rightSeparator);
    Intrinsics.checkNotNullExpressionValue(findViewById3, "rootView.findViewById(R.id.rightSeparator)");
    this.rightSeparator = findViewById3;
    View findViewById4 = findViewById(R.id.bottomSeparator);
    Intrinsics.checkNotNullExpressionValue(findViewById4, "rootView.findViewById(R.id.bottomSeparator)");
    this.bottomSeparator = findViewById4;
  }

  public TwoColumnMenuItemView(MainActivity mainActivity, Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
    // Bit 4 of mask replaces attrs with null and bit 8 replaces defStyleAttr with 0; the adapter
    // passes 12 to apply both.
    this(mainActivity, context, (mask & 4) != 0 ? null : attrs, (mask & 8) != 0 ? 0 : defStyleAttr);
  }

  public final void update(TwoColumnMenuItemInfo item) {
    Intrinsics.checkNotNullParameter(item, "item");

    MainActivity activity = this.mainActivity;
    if (activity != null) {
      MenuItemInfo menu = item.getMenu();
      // Items that need a login stay disabled while logged out.
      boolean disabled = (item.getMenu().getIsRequireLoginForEnable()) && !(activity.raptor.userInfo.loggedIn);
      // Writes into the MenuItemInfo object itself, so the flag stays on that entry after this
      // view is recycled.
      menu.setEnabled(!disabled);
    }

    MainActivity iconActivity = this.mainActivity;
    if (iconActivity != null) {
      Bitmap iconImage = iconActivity.shortcutIconCache.createIconBitmap(item.getMenu().getShortcutId());

      Canvas canvas = new Canvas(iconImage);
      // SRC_ATOP paints the theme colour only where the bitmap already has pixels. The icon shape
      // is recoloured and its transparent background stays transparent.
      canvas.drawColor(iconActivity.getThemeManager().getColorFromKey("NEW_DESIGN_MENU_ITEM_ICON_COLOR"), PorterDuff.Mode.SRC_ATOP);

      this.imageView.setImageBitmap(iconImage);
    }

    MainActivity textActivity = this.mainActivity;
    if (textActivity != null) {
      this.textView.setText(item.getMenu().getLabel());
      // Reads the flag set just above, so the label colour matches the current login state.
      if (item.getMenu().isEnabled()) {
        this.textView.setTextColor(textActivity.getThemeManager().getColorFromKey("NEW_DESIGN_MENU_ITEM_TEXT_COLOR"));
      } else {
        this.textView.setTextColor(textActivity.getThemeManager().getColorFromKey("NEW_DESIGN_MENU_ITEM_DISABLE_TEXT_COLOR"));
      }
    }

    // Each bind sets both separators in both branches, so a recycled view does not keep its
    // previous state. GONE also removes the line from the layout.
    if (item.getSeparators().contains(TwoColumnMenuItemInfo.SeparatorPosition.RIGHT)) {
      rightSeparator.setVisibility(View.VISIBLE);
    } else {
      rightSeparator.setVisibility(View.GONE);
    }

    if (item.getSeparators().contains(TwoColumnMenuItemInfo.SeparatorPosition.BOTTOM)) {
      bottomSeparator.setVisibility(View.VISIBLE);
    } else {
      bottomSeparator.setVisibility(View.GONE);
    }

  }
}
