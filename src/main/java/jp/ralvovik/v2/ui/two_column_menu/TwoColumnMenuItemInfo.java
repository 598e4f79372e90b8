/*
 * Describes one row of the two-column menu: whether it is a section header or an item, the menu
 * entry it shows, and which separators an item row draws. ViewType converts between the enum and
 * the int view type the RecyclerView adapter uses, and getBy turns an int back into a constant by
 * a linear search over values().
 */
package jp.ralvovik.v2.ui.two_column_menu;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import jp.ralvovik.v2.menu.MenuItemInfo;

public final class TwoColumnMenuItemInfo {
  public enum ViewType {
    SECTION(0),
    ITEM(1);

    public static final Companion Companion = new Companion(null);

    private final int value;

    ViewType(int value) {
      this.value = value;
    }
    public final int getValue() {
      return this.value;
    }
    public static final class Companion {

      /**
       * Ignores its marker argument and delegates to the private constructor; the static Companion
       * field is created through it with null.
       */
      public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        this();
      }
      private Companion() {
      }
      // Unknown values fall back to ITEM.
      public final ViewType getBy(int value) {
        ViewType[] values = ViewType.values();
        int length = values.length;
        ViewType found;
        int i = 0;
        while (true) {
          // Example: getBy(0) stops at i = 0 with SECTION. getBy(5) runs off the end with found
          // left null, and the return turns that into ITEM.
          if (i >= length) {
            found = null;
            break;
          }
          found = values[i];
          if (found.getValue() == value) {
            break;
          }

          i++;

        }
        ViewType viewType = found;
        return viewType == null ? ViewType.ITEM : viewType;
      }
    }
  }

  public enum SeparatorPosition {
    RIGHT,
    BOTTOM
  }

  private final ViewType viewType;

  private final MenuItemInfo menu;

  private final List<SeparatorPosition> separators;

  @SuppressWarnings("unchecked")
  public TwoColumnMenuItemInfo(ViewType viewType, MenuItemInfo menu, List<? extends SeparatorPosition> separators) {
    Intrinsics.checkNotNullParameter(viewType, "viewType");
    Intrinsics.checkNotNullParameter(menu, "menu");
    Intrinsics.checkNotNullParameter(separators, "separators");
    this.viewType = viewType;
    this.menu = menu;
    // The list is kept as passed. The adapter gives each item row its own new list and each
    // section row an empty list.
    this.separators = (List<SeparatorPosition>) separators;
  }

  public final MenuItemInfo getMenu() {
    return this.menu;
  }

  public final List<SeparatorPosition> getSeparators() {
    return this.separators;
  }

  public final ViewType getViewType() {
    return this.viewType;
  }
}
