/*
 * Lays out a horizontal strip of image buttons for the shortcuts chosen in app settings, rebuilt
 * on each setup call. setupShortcutItems maps each stored shortcut name to the first MenuAdapter
 * item with a matching activity name, in the settings' order. setup then adds one button per item,
 * with its bitmap taken from the activity's shortcutIconCache for the current orientation, so the
 * cache must be set up beforehand. Tapping a button passes the item's screen ID to
 * changeScreenAtTapShortcut. The constructor casts the context to MainActivity, so the view has to
 * be created by that activity.
 */
package jp.ralvovik.v2.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;

public class ShortcutPaneLayout extends LinearLayout {

    private static final String TAG = "ShortcutPaneLayout";

    private static final float PADDING_LEFT_PORTRAIT = 0;

    private static final float PADDING_RIGHT_PORTRAIT = 0;

    private static final float PADDING_LEFT_LANDSCAPE = 0;

    private static final float PADDING_RIGHT_LANDSCAPE = 5;

    private MainActivity mainActivity = null;

    public ShortcutPaneLayout(Context context) {
        this(context, null);
    }

    public ShortcutPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortcutPaneLayout(Context context, AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);

        mainActivity = (MainActivity) context;
    }


    /**
     * Any orientation other than portrait, including undefined, uses the landscape icon; a
     * shortcut ID missing from the cache yields a null image.
     */
    private ImageButton createImageButton(MenuItemInfo info) {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setPadding(0, 0, 0, 0);
        final String shortcutId = info.getShortcutId();

        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                imageButton.setImageBitmap(
                        mainActivity.shortcutIconCache.getPortraitIcon(shortcutId)
                );
                break;
            default:
                imageButton.setImageBitmap(mainActivity.shortcutIconCache.getLandscapeIcon(shortcutId));
                break;
        }
        return imageButton;
    }

    /**
     * Multiplies by display density and truncates, as in ShortcutIconCache.
     */
    private int px2dp(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue * scale);
    }

    /**
     * Names with no matching item are skipped, and repeated names add the same item again. For
     * example, names [A, X] where only A matches give one item.
     */
    private List<MenuItemInfo> setupShortcutItems(MainActivity m) {
        List<MenuItemInfo> infos = new ArrayList<MenuItemInfo>();
        AppSettings appSettings = m.getFXManager().getAppSettings();
        MenuAdapter mno = new MenuAdapter(m);

        CollectionUtils.forEach(appSettings.getShortcutNames(), shortcutName -> {
            for (int i = 0; i < mno.getCount(); i++) {
                MenuItemInfo info = mno.getItemInfo(i);
                if (info.getActivityName().equals(shortcutName)) {
                    infos.add(info);
                    // This return only ends the search for the current name; the forEach moves on
                    // to the next one.
                    return;
                }
            }
        });
        return infos;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 端末の向きが変わったらビューを再生成する。
        ShortcutPaneLayout shortcutPane = this;
        // Uses the activity saved by the constructor, not one passed to an earlier setup call.
        shortcutPane.setup(mainActivity);
    }

    public void setup(MainActivity m) {
        // A zero width with weight 1 makes LinearLayout split the free width evenly among views
        // using these params.
        LayoutParams params = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        // ボタンを作成
        List<MenuItemInfo> infos = setupShortcutItems(m);
        // Clears the old children so repeated setup calls do not stack buttons.
        removeAllViews();
        if (!infos.isEmpty()) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    for (MenuItemInfo info : infos) {
                        ImageButton imageButton = createImageButton(info);
                        imageButton.setOnClickListener(view -> m.changeScreenAtTapShortcut(info.getScreenId()));
                        addView(imageButton, params);
                    }
                    setPadding(px2dp(PADDING_LEFT_PORTRAIT), getPaddingTop(),
                            px2dp(PADDING_RIGHT_PORTRAIT), getPaddingBottom());
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    for (MenuItemInfo info : infos) {
                        TextView space = new TextView(getContext());
                        // A weighted spacer goes before each natural-width button, plus one
                        // trailing spacer, so n buttons get n + 1 equal gaps.
                        addView(space, params);
                        ImageButton imageButton = createImageButton(info);
                        imageButton.setOnClickListener(view -> m.changeScreenAtTapShortcut(info.getScreenId()));
                        addView(imageButton);
                    }
                    TextView space = new TextView(getContext());
                    addView(space, params);
                    setPadding(px2dp(PADDING_LEFT_LANDSCAPE), getPaddingTop(),
                            px2dp(PADDING_RIGHT_LANDSCAPE), getPaddingBottom());
                    break;
                // Other orientation values leave the pane empty.
                default:
                    break;
            }
        } else {
            // ショートカットが一つもない場合、非表示のImageButtonを配置する。
            MenuAdapter mno = new MenuAdapter(m);
            // Needs at least one menu item. INVISIBLE, unlike GONE, still occupies layout space,
            // so the pane keeps a button's size.
            MenuItemInfo menu = mno.getItemInfo(0);
            ImageButton imageButton = createImageButton(menu);
            imageButton.setVisibility(INVISIBLE);
            addView(imageButton);
        }
    }

}
