/*
 * Hosts the two-column menu: a close button plus a RecyclerView that is wired up once a
 * MenuAdapter is supplied. setMenuAdapter wraps the menu adapter in a TwoColumnMenuAdapter and
 * installs a two-span grid layout. It also forwards item taps to this view's own listener, which
 * is read at tap time. The activity is read from the field at each use, so rows receive only an
 * activity set before setMenuAdapter runs.
 */
package jp.ralvovik.v2.ui.two_column_menu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.menu.MenuAdapter;

import net.simonvt.menudrawer.MenuDrawer;

public final class TwoColumnMenuView extends LinearLayout {
  private OnItemClickListener itemClickListener;

  private MainActivity mainActivity;

  public final OnItemClickListener getItemClickListener() {
    return this.itemClickListener;
  }

  public final void setItemClickListener(OnItemClickListener onItemClickListener) {
    this.itemClickListener = onItemClickListener;
  }

  public final MainActivity getMainActivity() {
    return this.mainActivity;
  }

  public final void setMainActivity(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  public interface OnItemClickListener {
    void onItemClick(TwoColumnMenuAdapter.ItemViewHolder itemViewHolder);
  }

  public TwoColumnMenuView(Context context) {
    // Mask 6 sets bits 2 and 4, so attrs becomes null and defStyleAttr becomes 0.
    this(context, null, 0, 6, null);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  public TwoColumnMenuView(Context context, AttributeSet attrs) {
    // Mask 4 defaults only defStyleAttr to 0 and keeps the given attrs.
    this(context, attrs, 0, 4, null);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  public TwoColumnMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Intrinsics.checkNotNullParameter(context, "context");
    LayoutInflater.from(context).inflate(R.layout.two_column_menu, this);
    ((ImageButton) findViewById(R.id.close_button)).setOnClickListener(v -> onCloseClicked(this, v));
    // The background colour is set here only if the field already holds an activity when the
    // constructor runs.
    MainActivity mainActivity = this.mainActivity;
    if (mainActivity != null) {
      setBackgroundColor(mainActivity.getThemeManager().getColorFromKey("NEW_DESIGN_MENU_BACKGROUND_COLOR"));
    }
  }

  public TwoColumnMenuView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
    this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
  }

  /**
   * Closes the sliding menu through the activity; does nothing when there is no activity or it
   * returns no sliding menu manager.
   */
  private static final void onCloseClicked(TwoColumnMenuView this$0, View it) {
    MenuDrawer v2SlidingMenuManager;
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    MainActivity mainActivity = this$0.mainActivity;

    if (mainActivity != null && (v2SlidingMenuManager = mainActivity.getSlidingMenuManager()) != null) {
      v2SlidingMenuManager.closeMenu();
    }
  }

  public final void setMenuAdapter(MenuAdapter menuAdapter) {
    Intrinsics.checkNotNullParameter(menuAdapter, "menuAdapter");

    // The adapter keeps the activity held at this moment; a later setMainActivity does not reach
    // it.
    TwoColumnMenuAdapter adapter = new TwoColumnMenuAdapter(this.mainActivity, menuAdapter);
    adapter.setOnItemClickListener(new TwoColumnMenuAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(TwoColumnMenuAdapter.ItemViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // The listener is looked up on every tap, so setItemClickListener can replace it after the
        // adapter is built.
        TwoColumnMenuView.OnItemClickListener onItemClickListener = TwoColumnMenuView.this.getItemClickListener();
        if (onItemClickListener != null) {
          onItemClickListener.onItemClick(holder);
        }
      }
    });
    RecyclerView recycler = findViewById(R.id.recycler);
    if (recycler != null) {
      // Two spans: section rows fill both columns and each item takes one.
      recycler.setLayoutManager(new TwoColumnMenuGridLayoutManager(getContext(), 2, adapter));
    }
    if (recycler != null) {
      recycler.setAdapter(adapter);
    }
    if (recycler != null) {
      recycler.invalidate();
    }
    // Each call registers another observer on the menu adapter. On each reported change the
    // RecyclerView rebinds its rows, which re-runs each item view's login check and colouring.
    menuAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        adapter.notifyDataSetChanged();
      }
    });

  }

  /**
   * Writes the same field as setItemClickListener, but rejects null.
   */
  public final void setOnItemClickListener(OnItemClickListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.itemClickListener = listener;
  }
}
