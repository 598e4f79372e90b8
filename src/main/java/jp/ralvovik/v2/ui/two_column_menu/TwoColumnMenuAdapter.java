/*
 * Flattens the entries of a MenuAdapter into a list of section rows and item rows, and serves that
 * list to a RecyclerView laid out in two columns. The constructor builds the list once.
 * getItemViewType, onCreateViewHolder and onBindViewHolder then read it by adapter position. Each
 * item row carries separator flags that depend on its place in its section. A tap reaches the
 * listener through the holder's bound row, and only when that row's menu is enabled.
 */
package jp.ralvovik.v2.ui.two_column_menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.menu.MenuAdapter;
import jp.ralvovik.v2.menu.MenuItemInfo;

public final class TwoColumnMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives item holders whose menu was enabled at tap time. setItemClickListener and
     * setOnItemClickListener both write the same field.
     */
    public interface OnItemClickListener {
        void onItemClick(TwoColumnMenuAdapter.ItemViewHolder holder);
    }

    public static final class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TwoColumnMenuSectionView view;

        public SectionViewHolder(TwoColumnMenuSectionView view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
        }

        public final void update(TwoColumnMenuItemInfo item) {
            Intrinsics.checkNotNullParameter(item, "item");
            this.view.update(item);
        }
    }

    /**
     * Keeps the bound row in item so that the click handler created in onCreateViewHolder can read
     * what the holder shows after it has been recycled.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TwoColumnMenuItemView view;

        /**
         * Null until the first bind; onItemClicked treats a null row like a disabled one.
         */
        private TwoColumnMenuItemInfo item;

        public final TwoColumnMenuItemInfo getItem() {
            return this.item;
        }

        public final void setItem(TwoColumnMenuItemInfo twoColumnMenuItemInfo) {
            this.item = twoColumnMenuItemInfo;
        }

        public ItemViewHolder(TwoColumnMenuItemView view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
        }

        public final void update(TwoColumnMenuItemInfo item) {
            Intrinsics.checkNotNullParameter(item, "item");
            this.item = item;
            this.view.update(item);
        }
    }

    /**
     * Null means taps on enabled items are dropped.
     */
    private OnItemClickListener itemClickListener;
    /**
     * May be null. It is passed unchanged to each row view, and those views then skip theming and
     * the login check.
     */
    private final MainActivity mainActivity;
    private final MenuAdapter menuAdapter;
    /**
     * Row model indexed by adapter position, with section rows and item rows mixed in display
     * order.
     */
    private final List<TwoColumnMenuItemInfo> items;

    public final OnItemClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    public final void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public TwoColumnMenuAdapter(MainActivity mainActivity, MenuAdapter menuAdapter) {
        Intrinsics.checkNotNullParameter(menuAdapter, "menuAdapter");
        this.mainActivity = mainActivity;
        this.menuAdapter = menuAdapter;

        this.items = new ArrayList<>();
        // This is the only place the rows are built, so they reflect the menu adapter's contents
        // at construction time.
        buildItems();
    }

    // Inserts a section row whenever the header label changes and decides the separators of each item row.
    private final void buildItems() {
        this.items.clear();
        // Zero-based index of the current item within its section; it decides the item's column.
        int lastSectionItemIndex = 0;
        // Starting at -1 makes the first item open a section unless its header label is itself -1.
        int lastHeaderLabel = -1;
        int count = this.menuAdapter.getCount();
        for (int position = 0; position < count; position++) {
            MenuItemInfo itemInfo = this.menuAdapter.getItemInfo(position);
            int headerLabel = itemInfo.getHeaderLabel();
            // Example: labels A, A, B give the rows SECTION(A), ITEM, ITEM, SECTION(B), ITEM. The
            // section row reuses the first item's menu info and has no separators.
            if (headerLabel != lastHeaderLabel) {
                this.items.add(new TwoColumnMenuItemInfo(TwoColumnMenuItemInfo.ViewType.SECTION, itemInfo, Collections.emptyList()));
                lastHeaderLabel = itemInfo.getHeaderLabel();
                lastSectionItemIndex = 0;
            } else {
                lastSectionItemIndex++;
            }
            List<TwoColumnMenuItemInfo.SeparatorPosition> separators = new ArrayList<>();
            // Items in the left column get a separator on their right side.
            if (lastSectionItemIndex % 2 == 0) {
                separators.add(TwoColumnMenuItemInfo.SeparatorPosition.RIGHT);
            }
            // Looks one and two entries ahead in the menu adapter, not in the rows built here, so
            // inserted section rows are not counted. A null result counts as a missing neighbor.
            MenuItemInfo rightNeighborItemInfo = this.menuAdapter.getItemInfo(position + 1);
            MenuItemInfo bottomNeighborItemInfo = this.menuAdapter.getItemInfo(position + 2);
            // Example: with entries A0, A1, B0, B1, A0 gets BOTTOM because A1 shares its label. A1
            // has only B neighbors and gets none. B0 gets BOTTOM because B1 shares its label, and
            // B1 gets BOTTOM because its right neighbor is null.
            if (rightNeighborItemInfo == null || bottomNeighborItemInfo == null
                    || rightNeighborItemInfo.getHeaderLabel() == lastHeaderLabel
                    || bottomNeighborItemInfo.getHeaderLabel() == lastHeaderLabel) {
                separators.add(TwoColumnMenuItemInfo.SeparatorPosition.BOTTOM);
            }
            this.items.add(new TwoColumnMenuItemInfo(TwoColumnMenuItemInfo.ViewType.ITEM, itemInfo, separators));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Returns the enum's int value. onCreateViewHolder maps it back with getBy, and the grid
        // layout manager compares it with SECTION.
        return this.items.get(position).getViewType().getValue();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        RecyclerView.ViewHolder viewHolder;
        switch (TwoColumnMenuItemInfo.ViewType.Companion.getBy(viewType)) {
            case SECTION: {
                MainActivity mainActivity = this.mainActivity;
                Context context = parent.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "parent.context");
                // Mask 12 sets bits 4 and 8, so the view gets null attributes and a zero default
                // style.
                TwoColumnMenuSectionView view = new TwoColumnMenuSectionView(mainActivity, context, null, 0, 12, null);
                viewHolder = new SectionViewHolder(view);
                break;
            }
            case ITEM: {
                MainActivity mainActivity = this.mainActivity;
                Context context = parent.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "parent.context");
                TwoColumnMenuItemView view = new TwoColumnMenuItemView(mainActivity, context, null, 0, 12, null);
                TwoColumnMenuAdapter.ItemViewHolder itemViewHolder = new TwoColumnMenuAdapter.ItemViewHolder(view);
                // The lambda captures this holder, so a later tap reports whichever row the holder
                // is bound to at that moment.
                view.setOnClickListener(v -> onItemClicked(itemViewHolder, TwoColumnMenuAdapter.this, v));
                viewHolder = itemViewHolder;
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }

        return viewHolder;
    }

    /**
     * Forwards a tap only when the holder has a bound row whose menu isEnabled.
     * TwoColumnMenuItemView.update writes that flag while binding, so it reflects the last bind.
     */
    private static final void onItemClicked(ItemViewHolder holder, TwoColumnMenuAdapter adapter, View it) {
        Intrinsics.checkNotNullParameter(holder, "$holder");
        Intrinsics.checkNotNullParameter(adapter, "this$0");

        MenuItemInfo menu;
        boolean enabled = false;
        TwoColumnMenuItemInfo item = holder.getItem();
        if (item != null && (menu = item.getMenu()) != null && menu.isEnabled()) {
            enabled = true;
        }
        if (enabled) {
            OnItemClickListener listener = adapter.itemClickListener;
            if (listener != null) {
                listener.onItemClick(holder);
            }
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");

        // SectionViewHolder only redraws; ItemViewHolder also remembers the row for taps.
        if (viewHolder instanceof SectionViewHolder) {
            ((SectionViewHolder) viewHolder).update(this.items.get(position));
            return;
        }
        if (viewHolder instanceof ItemViewHolder) {
            ((ItemViewHolder) viewHolder).update(this.items.get(position));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Writes the same field as setItemClickListener, but rejects null.
     */
    public final void setOnItemClickListener(OnItemClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.itemClickListener = listener;
    }
}
