/*
 * Pre-renders white shortcut icons with text labels for each menu item, in a portrait shape and a
 * landscape shape, keeping them in two maps keyed by shortcut ID. setup must run first: it stores
 * the activity, locates the private "themes" folder, and for every MenuAdapter item builds both
 * bitmaps via createIconBitmap, createTextBitmap and the two layout-specific combiners. The
 * getters only look up the maps and return null for IDs never built; dispose recycles and clears
 * both maps. Intermediate bitmaps are recycled as soon as they have been composed.
 */
package jp.ralvovik.v2.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Display;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;

public class ShortcutIconCache {

    private static final float FONT_SIZE_PORTRAIT = 12;

    private static final float FONT_SIZE_LANDSCAPE = 14;

    private static final float PADDING_LEFT_LANDSCAPE = 0;

    private static final float PADDING_RIGHT_LANDSCAPE = 5;

    /**
     * Opaque white in ARGB, used both to tint icons and to draw label text.
     */
    private static final int SHORTCUT_ICON_COLOR = 0xFFFFFFFF;

    private MainActivity mainActivity = null;

    private File themesDir = null;

    private final Map<String, Bitmap> portraitIconMap = new HashMap<String, Bitmap>();

    private final Map<String, Bitmap> landscapeIconMap = new HashMap<String, Bitmap>();

    /**
     * Loads "<shortcutId>.png" from the themes folder if that file exists, otherwise the bundled
     * background drawable, then fills with SRC_ATOP so only already-opaque pixels turn white and
     * the icon keeps its outline.
     */
    public Bitmap createIconBitmap(String shortcutId) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A Canvas can only wrap a mutable bitmap, so the decoded bitmap must be mutable for the
        // tint step below.
        options.inMutable = true;

        final File iconFile = new File(themesDir, shortcutId + ".png");
        Bitmap bitmap;
        if (iconFile.exists()) {
            bitmap = BitmapFactory.decodeFile(iconFile.getPath(), options);
        } else {
            bitmap = BitmapFactory.decodeResource(mainActivity.getResources(),
                    R.drawable.background, options);
        }
        final Canvas canvas = new Canvas(bitmap);

        // アイコンの描画部分を白で着色する
        canvas.drawColor(SHORTCUT_ICON_COLOR, PorterDuff.Mode.SRC_ATOP);

        return bitmap;
    }

    /**
     * Keeps the middle 85% of the icon's width, scales it to 70%, and places a label to its right
     * sized to fill one sixth of the longer display side. For a 100-pixel-wide icon, cropWidth is
     * 85, cropLeft is 7.5 (cast to 7), and the trimmed icon ends up about 60 pixels wide.
     */
    private Bitmap createLandscapeIcon(String shortcutId, String label) {

        // アイコン画像を生成
        Bitmap baseBitmap = createIconBitmap(shortcutId);

        // アイコン部分を切り出し
        final float cropWidth = baseBitmap.getWidth() * 0.85f;
        final float cropLeft = (baseBitmap.getWidth() - cropWidth) / 2;
        final Matrix trimMatrix = new Matrix();

        final float lowRatio = 0.7f;
        trimMatrix.postScale(lowRatio, lowRatio);
        final Bitmap trimmedBitmap = Bitmap.createBitmap(baseBitmap, (int)cropLeft, 0,
                (int)cropWidth, baseBitmap.getHeight(), trimMatrix, true);

        //アイコン表示幅を計算
        final Point displaySize = getDisplaySize();
        // Takes the longer side because landscape width is the larger dimension, whatever the
        // orientation is when setup runs.
        final int maxWidth = displaySize.x > displaySize.y ? displaySize.x : displaySize.y;
        final int numButtons = 6;
        // Example at density 2 on a 1920-pixel side: right padding becomes 10, so (1920 - 0 - 10)
        // / 6 is about 318.3; with a 60-pixel icon, labelWidth is 318.3 - 60 - 10, about 248.3.
        final float widthPerButton = (maxWidth - px2dp(PADDING_LEFT_LANDSCAPE)
                - px2dp(PADDING_RIGHT_LANDSCAPE)) / (float) numButtons;
        final float labelWidth = widthPerButton - trimmedBitmap.getWidth() - px2dp(5);

        // アイコンラベル画像を生成
        final Bitmap labelBitmap = createTextBitmap(label, FONT_SIZE_LANDSCAPE, labelWidth);

        // アイコンとラベルを結合
        final Bitmap shortcutBitmap = Bitmap.createBitmap(
                trimmedBitmap.getWidth() + labelBitmap.getWidth(),
                trimmedBitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(shortcutBitmap);
        // 背景を透明色で塗りつぶす
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(trimmedBitmap, 0, 0, new Paint());
        // Integer division centres the label vertically against the icon, rounding toward zero.
        canvas.drawBitmap(labelBitmap, trimmedBitmap.getWidth(),
                (trimmedBitmap.getHeight() - labelBitmap.getHeight()) / 2, new Paint());

        // 使用済みのビットマップを解放
        baseBitmap.recycle();
        trimmedBitmap.recycle();
        labelBitmap.recycle();

        return shortcutBitmap;
    }

    /**
     * Scales the icon to 90% and stacks the label under it. The result keeps the unscaled icon
     * width, so the shrunk icon is centred horizontally, and the label overlaps the icon's bottom
     * edge by margin pixels.
     */
    private Bitmap createPortraitIcon(String shortcutId, String label) {

        // アイコン画像を縮小
        final Bitmap baseBitmap = createIconBitmap(shortcutId);
        final Matrix lowMatrix = new Matrix();
        final float ratio = 0.9f;
        lowMatrix.postScale(ratio, ratio);
        final Bitmap shrinkBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(),
                baseBitmap.getHeight(), lowMatrix, true);

        // アイコンラベル画像を生成
        final Bitmap labelBitmap = createTextBitmap(label, FONT_SIZE_PORTRAIT, shrinkBitmap.getWidth());

        // アイコンとラベルを結合
        final int offset = 3;
        // Scales by display density, so 3 becomes 6 pixels at density 2.
        final int margin = px2dp(offset);
        Bitmap shortcutBitmap = Bitmap.createBitmap(
                baseBitmap.getWidth(),
                shrinkBitmap.getHeight() + labelBitmap.getHeight() - margin,
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(shortcutBitmap);
        // 背景を透明色で塗りつぶす
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Example: a 100-pixel base and a 90-pixel shrunk icon give a left offset of (100 - 90) /
        // 2 = 5.
        canvas.drawBitmap(shrinkBitmap,
                (shortcutBitmap.getWidth() - shrinkBitmap.getWidth()) / 2,
                0, new Paint()
        );
        canvas.drawBitmap(labelBitmap,
                (shortcutBitmap.getWidth() - labelBitmap.getWidth()) / 2,
                shrinkBitmap.getHeight() - margin,
                new Paint()
        );

        // 使用済みのビットマップを解放
        baseBitmap.recycle();
        shrinkBitmap.recycle();
        labelBitmap.recycle();

        return shortcutBitmap;
    }

    /**
     * Draws bold white text at textSize times density into a bitmap exactly the measured text
     * width and font height, then scales it horizontally by width / textWidth, capped at 0.8,
     * leaving the height unchanged. The label must measure wider than zero pixels, since
     * Bitmap.createBitmap rejects a zero width.
     */
    private Bitmap createTextBitmap(String label, float textSize, float width) {

        Paint textPaint = new Paint();
        textPaint.setColor(SHORTCUT_ICON_COLOR);
        textPaint.setTextSize(px2dp(textSize));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(label);

        Bitmap labelBitmap = Bitmap.createBitmap(
                (int) textWidth,
                (int) (fontMetrics.bottom - fontMetrics.top),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(labelBitmap);
        // 背景を透明色で塗りつぶす
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The baseline reduces to height / 2 - ascent / 2, and ascent is negative. With top -20,
        // bottom 5 and ascent -18, the height is 25, height / 2 is 12, and the baseline is 12 + 9
        // = 21.
        canvas.drawText(label, 0,
                labelBitmap.getHeight() / 2
                        + (fontMetrics.descent - fontMetrics.ascent / 2) - fontMetrics.descent,
                textPaint);

        // 左右に拡大しないように調整
        final Bitmap shortcutBitmap;
        Matrix scaleMatrix = new Matrix();
        // Because of the cap, every label ends up at most 80% of its measured width. For example,
        // text 200 wide with a width of 248 gives a ratio of 1.24, capped to 0.8, for 160 pixels.
        float ratio = width / textWidth;
        float maxRatio = 0.8f;
        if (ratio > maxRatio) {
            ratio = maxRatio;
        }
        scaleMatrix.postScale(ratio, 1f);
        shortcutBitmap = Bitmap.createBitmap(labelBitmap, 0, 0, labelBitmap.getWidth(),
                labelBitmap.getHeight(), scaleMatrix, true);
        labelBitmap.recycle();

        return shortcutBitmap;
    }

    private Point getDisplaySize() {
        // getSize reports the usable display size in the current orientation, so x and y swap when
        // the device rotates.
        final Display display = mainActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Converts a dp value to pixels by multiplying by the density and truncating.
     */
    private int px2dp(float dpValue) {
        final float scale = mainActivity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    /**
     * The isRecycled check keeps bitmaps from being recycled twice; after clearing, both getters
     * return null until setup runs again.
     */
    public void dispose() {

        // アイコンのキャッシュを解放
        CollectionUtils.forEach(portraitIconMap.values(), bitmap -> {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        });
        portraitIconMap.clear();

        // アイコンのキャッシュを解放
        CollectionUtils.forEach(landscapeIconMap.values(), bitmap -> {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        });
        landscapeIconMap.clear();
    }

    public Bitmap getLandscapeIcon(String shortcutId) {
        return landscapeIconMap.get(shortcutId);
    }

    public Bitmap getPortraitIcon(String shortcutId) {
        return portraitIconMap.get(shortcutId);
    }

    public void setup(MainActivity mainActivity) {

        this.mainActivity = mainActivity;

        // テーマフォルダの場所を取得する
        themesDir = mainActivity.getDir("themes", Context.MODE_PRIVATE);

        final File themesDir = this.themesDir;

        if (themesDir == null && !themesDir.exists()) {
            return;
        }

        // Builds both icons for every item the adapter reports; with HashMap.put, a later item
        // with the same shortcut ID replaces the earlier entry.
        MenuAdapter mno = new MenuAdapter(mainActivity);
        for (int i = 0; i < mno.getCount(); i++) {

            MenuItemInfo info = mno.getItemInfo(i);

            final String shortcutId = info.getShortcutId();

            // ショートカットのラベルが指定されている場合はそれを使う
            final String shortcutLabel;
            // A dedicated shortcut label takes priority; otherwise the menu label is drawn.
            if (info.getShortcutLabel() != null) {
                shortcutLabel = info.getShortcutLabel();
            } else {
                shortcutLabel = info.getLabel();
            }

            portraitIconMap.put(shortcutId, createPortraitIcon(shortcutId, shortcutLabel));
            landscapeIconMap.put(shortcutId, createLandscapeIcon(shortcutId, shortcutLabel));
        }
    }
}
