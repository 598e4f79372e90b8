/*
 * Lets the user choose which menu screens appear as shortcuts, at most six, and reorder them by
 * dragging a handle on each row. The inner adapter holds one list of items built from the menu
 * entries that allow shortcuts. That list is ordered by a saved screen-id order when one exists,
 * otherwise with checked items on top. Switch and drag events edit the list in place. On back and
 * on destroy the whole order and the checked activity names are written to AppSettings. An
 * overflow popup in the top bar resets the list to defaults, and onCreateContentLayout must run
 * before the back, pause or destroy hooks, since they dereference the adapter and popup it
 * creates.
 */
package jp.ralvovik.v2.ui.shortcut_setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.menu.MenuAdapter;
import jp.ralvovik.v2.menu.MenuItemInfo;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.common.CustomToast;

import org.backport.android.widget.switchview.ToggleSwitch;
import org.json.JSONArray;

public class ShortcutSettingContentLayout extends BaseContentGroupLayout {
    /**
     * Created in onCreateContentLayout and dismissed from the back, pause and destroy hooks so it
     * never outlives the screen.
     */
    private PopupWindow popupWindow;
    private ShortcutSettingAdapter shortcutSettingAdapter;
    /**
     * Kept as a field so the drag handle listener inside the adapter can start drags; that
     * listener null-checks it.
     */
    private ItemTouchHelper itemTouchHelper;

    public ShortcutSettingContentLayout(MainActivity mainActivity) {
        super(mainActivity);
        setEnabledFXService(false);
        setRootScreenId(12);
        setTitle(R.string.SCREENNAME_SHORTCUT_SETTING);
        setEnabledTopRightBtn(false);
        setShowSecondBar(false);
    }

    /**
     * Builds a popup whose only entry resets the adapter to the default shortcut selection and
     * then closes the popup; the lambda captures the local popup, which is the same instance the
     * caller stores in the field.
     */
    private PopupWindow createPopupWindow() {
        final PopupWindow popupWindow = new PopupWindow(getMainActivity());

        LinearLayout linearLayout = new LinearLayout(getMainActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));

        TextView textView = new TextView(getMainActivity());
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText("既定値に戻す");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setOnClickListener(view -> {
            shortcutSettingAdapter.reset();
            if (popupWindow.isShowing()) popupWindow.dismiss();
        });
        linearLayout.addView(textView);

        popupWindow.setContentView(linearLayout);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return popupWindow;
    }

    private int dp2px(int dp) {
        // Truncates toward zero, e.g. density 2.625 with 10 dp gives 26.25, returned as 26 px.
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    @Override
    public void onBackToPreviousScreen() {
        // Persists the current order and checks before leaving; the adapter must already exist.
        shortcutSettingAdapter.saveSettings();
        if (popupWindow.isShowing()) popupWindow.dismiss();
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_setting_shortcut, null);

        RecyclerView recyclerView = view.findViewById(R.id.list_setting_shortcut);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity()));

        getThemeManager().setBgTable(recyclerView);

        DividerItemDecoration divider = new DividerItemDecoration(getMainActivity(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
        // ResourcesCompat.getDrawable can return null, so a missing divider fails here instead of
        // later inside the decoration.
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        divider.setDrawable(drawable);
        recyclerView.addItemDecoration(divider);

        // Only vertical drags are allowed and the swipe flags are 0, so rows can be reordered but
        // never swiped away and onSwiped stays empty.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Adapter positions reflect earlier moves in the same drag, so successive onMove
                // calls keep the list and the views in step.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                shortcutSettingAdapter.moveItem(fromPosition, toPosition);
                // Returning true tells ItemTouchHelper the move was applied to the data.
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    ShortcutSettingAdapter.ViewHolder holder = (ShortcutSettingAdapter.ViewHolder) viewHolder;
                    // While a row is dragged its background becomes black at alpha (int) 86.7 =
                    // 86; clearView restores it when the drag ends.
                    holder.setBackgroundAlpha((int) (255 * 0.34));
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                ShortcutSettingAdapter.ViewHolder holder = (ShortcutSettingAdapter.ViewHolder) viewHolder;
                // Alpha 0 makes the row background fully transparent again.
                holder.setBackgroundAlpha(0);
            }

            // Dragging is started only from the drag handle
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        };
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The adapter loads the saved state on construction; stable ids come from screenId, so
        // each listed screen needs a distinct screenId.
        shortcutSettingAdapter = new ShortcutSettingAdapter();
        shortcutSettingAdapter.setHasStableIds(true);
        recyclerView.setAdapter(shortcutSettingAdapter);

        popupWindow = createPopupWindow();

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.baseline_more_vert_white_24);
        imageView.setMinimumWidth(dp2px(32));
        imageView.setMinimumHeight(dp2px(32));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The overflow icon anchors the reset popup directly below itself.
        imageView.setOnClickListener(v -> popupWindow.showAsDropDown(imageView));

        addLayoutToRightTopBar(imageView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving here also covers leaving the screen without the back path.
        shortcutSettingAdapter.saveSettings();

        if (popupWindow.isShowing()) popupWindow.dismiss();
    }

    @Override
    public void onPauseScreen() {
        // Pausing only hides the popup; nothing is saved at this point.
        if (popupWindow.isShowing()) popupWindow.dismiss();
    }

    class ShortcutSettingAdapter extends RecyclerView.Adapter<ShortcutSettingAdapter.ViewHolder> {
        /**
         * Single source of both display order and checked state; saveSettings and the bind
         * listeners read and write it directly.
         */
        private final List<ShortcutItem> shortcutItemList = new ArrayList<>();

        public ShortcutSettingAdapter() {
            shortcutItemList.addAll(buildShortcutItemList(false));
        }

        @Override
        public ShortcutSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_setting_shortcut_item, parent, false);
            ShortcutSettingAdapter.ViewHolder vh = new ShortcutSettingAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ShortcutSettingAdapter.ViewHolder holder, int position) {
            ShortcutItem shortcutItem = shortcutItemList.get(position);
            holder.screenName.setText(shortcutItem.label);

            // The old listener is cleared first so setChecked on a recycled holder does not write
            // into the item it showed before.
            holder.switchSelector.setOnCheckedChangeListener(null);

            holder.switchSelector.setChecked(shortcutItem.isChecked);

            // Refuse turning on a further shortcut once six are checked
            holder.switchSelector.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The switch is cast to ToggleSwitch only to read its checked state before the toggle
                    // happens; consuming ACTION_DOWN keeps the switch from turning on.
                    ToggleSwitch toggleSwitch = (ToggleSwitch) view;
                    if (!toggleSwitch.isChecked()) {
                        // The count covers every checked item in the list, not only visible rows;
                        // with six checked, touching an unchecked switch shows the toast and the
                        // touch is consumed.
                        if (getCheckedItems().size() >= 6) {
                            CustomToast.showToastShort(getMainActivity(), getMainActivity().getString(R.string.SETTING_MESSAGE_SHORTCUT_OVER_CAPACITY, 6));
                            return true;
                        }
                    }
                }

                return false;
            });
            holder.switchSelector.setOnCheckedChangeListener((compoundButton, checked) -> {
                // Writes back into the item captured for this bind, so the list stays the record
                // of what is checked.
                shortcutItem.isChecked = checked;
            });

            holder.dragHandle.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (itemTouchHelper != null) {
                        // The drag starts on the first touch of the handle; returning false lets
                        // the event continue to the handle view.
                        itemTouchHelper.startDrag(holder);
                    }
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return shortcutItemList.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the screen id as the stable id, or -1 when the list is empty.
            if (!shortcutItemList.isEmpty())
                return shortcutItemList.get(position).screenId;

            return -1;
        }

        public void moveItem(int fromPosition, int toPosition) {
            // A move onto the same position changes nothing and sends no notification.
            if (fromPosition == toPosition) return;

            ShortcutItem item = shortcutItemList.get(fromPosition);
            // Remove then insert matches notifyItemMoved: for [A,B,C] moving 0 to 2, removing A
            // gives [B,C] and inserting at 2 gives [B,C,A].
            shortcutItemList.remove(fromPosition);
            shortcutItemList.add(toPosition, item);

            notifyItemMoved(fromPosition, toPosition);
        }

        public void saveSettings() {
            final AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();
            // The ids of all items, checked or not, are taken in their current display order.
            List<Integer> ints = CollectionUtils.mapInts(CollectionUtils.mapToInts(shortcutItemList, shortcutItem -> shortcutItem.screenId), index -> index);
            JSONArray shortcut_orders = new JSONArray();
            for (int screenId : ints) {
                shortcut_orders.put(screenId);
            }
            // Saving the full order means the next load takes the saved-order branch of
            // buildShortcutItemList.
            appSettings.putObject("shortcut_orders", shortcut_orders);

            List<ShortcutItem> checkedItemList = getCheckedItems();
            // Only checked items supply activity names, in display order, so a later default-style
            // build ranks them in this order.
            String[] activityNames = CollectionUtils.mapToStrings(checkedItemList, s -> s.activityName);
            appSettings.setShortcutNames(Arrays.asList(activityNames));
        }

        public void reset() {
            // Rebuilds from the default names with no saved order, so checked defaults move to the
            // top; nothing is persisted until saveSettings runs.
            shortcutItemList.clear();
            shortcutItemList.addAll(buildShortcutItemList(true));
            notifyDataSetChanged();
        }

        private List<ShortcutItem> buildShortcutItemList(boolean isDefault) {
            List<ShortcutItem> shortcutItemList = new ArrayList<>();

            MenuAdapter menuAdapter = new MenuAdapter(getMainActivity());

            List<MenuItemInfo> menuItemInfos = new ArrayList<>();
            for (int i = 0; i < menuAdapter.getCount(); i++) {
                MenuItemInfo item = (MenuItemInfo) menuAdapter.getItem(i);
                // Menu entries flagged as not allowed for shortcuts never appear in the list.
                if (!item.isDisableShortcut()) {
                    menuItemInfos.add(item);
                }
            }

            AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();

            // The default build ignores any saved order and always uses the checked-first layout.
            List<Integer> shortcut_orders = isDefault ? null : appSettings.getShortcutOrders();
            List<String> shortcut_array = isDefault ? AppSettings.getDefaultShortcutNames() : appSettings.getShortcutNames();

            if (shortcut_orders != null) {
                // Saved order first, then the menu items missing from it
                for (int screenId : shortcut_orders) {
                    // Saved ids with no matching menu entry are skipped, and matched entries are
                    // removed so a repeated id appears once; e.g. saved [5,3] with menu 3,5,7
                    // yields 5,3,7.
                    MenuItemInfo item = CollectionUtils.findFirst(menuItemInfos, i -> {
                        return i.getScreenId() == screenId;
                    });

                    if (item != null) {
                        shortcutItemList.add(new ShortcutItem(item.getLabel(), item.getActivityName(), item.getScreenId(), shortcut_array.contains(item.getActivityName())));
                        menuItemInfos.remove(item);
                    }
                }

                // Menu entries missing from the saved order, such as newly added screens, follow
                // in menu order.
                for (MenuItemInfo item : menuItemInfos) {
                    shortcutItemList.add(new ShortcutItem(item.getLabel(), item.getActivityName(), item.getScreenId(), shortcut_array.contains(item.getActivityName())));
                }
            } else {
                // Checked items go on top, ordered as in the shortcut list
                List<ShortcutItem> checkedList = new ArrayList<>();

                for (MenuItemInfo menuItemInfo : menuItemInfos) {
                    ShortcutItem shortcutItem = new ShortcutItem(menuItemInfo.getLabel(), menuItemInfo.getActivityName(), menuItemInfo.getScreenId(), shortcut_array.contains(menuItemInfo.getActivityName()));

                    if (shortcutItem.isChecked) {
                        checkedList.add(shortcutItem);
                    } else {
                        shortcutItemList.add(shortcutItem);
                    }
                }

                // Checked items are ranked by their position in the shortcut names, e.g. names
                // [X,Y] with menu order Y,X gives X,Y; unchecked items keep menu order.
                Collections.sort(checkedList, (item1, item2) -> shortcut_array.indexOf(item1.activityName) - shortcut_array.indexOf(item2.activityName));
                // Checked items are inserted at index 0 so they precede every unchecked item.
                shortcutItemList.addAll(0, checkedList);
            }

            return shortcutItemList;
        }

        private List<ShortcutItem> getCheckedItems() {
            // Produces a new list on each call, so callers see the checked state at that moment.
            return CollectionUtils.filter(shortcutItemList, item -> item.isChecked);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private View view;
            private TextView screenName;
            private CustomSwitchButton switchSelector;
            private ImageView dragHandle;

            ViewHolder(View view) {
                super(view);
                this.view = view;
                screenName = view.findViewById(R.id.text_screen_name);
                switchSelector = view.findViewById(R.id.switch_selector);
                dragHandle = view.findViewById(R.id.drag_handle);
            }

            public void setBackgroundAlpha(int alpha) {
                // Tints the row black with the given alpha, from 0 (transparent) to 255 (opaque).
                view.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }
        }

        class ShortcutItem {
            private final String label;
            private final String activityName;
            private final int screenId;
            /**
             * The only mutable field; the switch listener updates it, and saveSettings and the
             * six-item check read it.
             */
            private boolean isChecked;

            public ShortcutItem(String label, String activityName, int screenId, boolean isChecked) {
                this.label = label;
                this.activityName = activityName;
                this.screenId = screenId;
                this.isChecked = isChecked;
            }
        }
    }
}
