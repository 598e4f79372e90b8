/*
 * Shows a section header row with a themed background and a label read from the menu entry's
 * header string resource. Colours are applied once, at construction, and only when an activity is
 * given. update changes only the text.
 */
package jp.ralvovik.v2.ui.two_column_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.ralvovik.model.AppConfig;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

public final class TwoColumnMenuSectionView extends LinearLayout {
  private final LinearLayout backgroundView;

  private final TextView textView;

  public TwoColumnMenuSectionView(MainActivity mainActivity, Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Intrinsics.checkNotNullParameter(context, "context");
    // Inflating into this view attaches the layout's children here, which is why the later
    // findViewById on this finds the text view.
    View findViewById = LayoutInflater.from(context).inflate(R.layout.two_column_menu_section, this).findViewById(R.id.backgroundView);
    Intrinsics.checkNotNullExpressionValue(findViewById, "rootView.findViewById(R.id.backgroundView)");
    this.backgroundView = (LinearLayout)findViewById;
    View findViewById2 = findViewById(R.id.textView);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "rootView.findViewById(R.id.textView)");
    this.textView = (TextView)findViewById2;
    if (mainActivity != null) {
      this.backgroundView.setBackgroundColor(mainActivity.getThemeManager().getColorFromKey("NEW_DESIGN_MENU_SECTION_BACKGROUND_COLOR"));
      this.textView.setTextColor(mainActivity.getThemeManager().getColorFromKey("NEW_DESIGN_MENU_SECTION_TEXT_COLOR"));
    }
  }

  public TwoColumnMenuSectionView(MainActivity mainActivity, Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
    // Same mask rule as the item view: bit 4 makes attrs null and bit 8 makes defStyleAttr 0.
    this(mainActivity, context, (mask & 4) != 0 ? null : attrs, (mask & 8) != 0 ? 0 : defStyleAttr);
  }

  public final void update(TwoColumnMenuItemInfo item) {
    Intrinsics.checkNotNullParameter(item, "item");
    // getHeaderLabel is used as a string resource id, both in this comparison and in the lookups
    // below.
    if (item.getMenu().getHeaderLabel() == R.string.MENUSECTION_ABOUT) {
      // The "about" header is formatted with the application name.
      String brand = AppConfig.getString("applicationName", "");

      // The application name read from AppConfig fills the header string's format argument.
      String formatted = getResources().getString(item.getMenu().getHeaderLabel(), brand);
      this.textView.setText(formatted);
    } else {
      this.textView.setText(getResources().getString(item.getMenu().getHeaderLabel()));
    }
  }
}
