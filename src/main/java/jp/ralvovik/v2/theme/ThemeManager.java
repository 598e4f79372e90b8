/*
 * Loads a visual theme from the app's assets and hands out colours, images, fonts and styled
 * backgrounds to views. initTheme must run first: it reads the theme's colour CSV into a
 * key-to-colour map and then, once per installed version code, copies the density-matching image
 * folder from assets into a private directory, halving PNGs on low-density screens. The theme id
 * that names both sources is read from the first string element of a plist in the constructor.
 * Image lookups go from an in-memory bitmap cache to the private files to a bundled fallback
 * drawable, and the format and setup methods combine looked-up colours with shape and state-list
 * drawables to style buttons, labels and popovers.
 */
package jp.ralvovik.v2.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.order.common.OrderUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance holds all theme state for its context; the colour map and both caches start empty
 * and are filled only through initTheme and the lookup methods.
 */
@SuppressLint("DefaultLocale")
public class ThemeManager
{
	/**
	 * @category Constants
	 */
	public static final String DEFAULT_NUMBER_FONT = "";
	public static final String DEFAULT_TEXT_FONT = "";
	/**
	 * Passed to setTextSize(float) in formatPopoverSmallButton, so it is read as sp.
	 */
	public static final float FONT_SIZE_SYSTEM = 14;
	
	private static final String TAG = ThemeManager.class.getSimpleName();
	/**
	 * Name of both the private directory and the assets folder; themes/<id>.csv,
	 * themes/themes.plist and themes/<id>-<bucket>/ all sit under the assets folder.
	 */
	public static final String THEME_DIR_NAME = "themes";
	/**
	 * Stores the version code of the install whose images were last extracted completely;
	 * extractAssets compares it with the running version to decide whether to copy again.
	 */
	private static final String VERSION_CODE_PREF_KEY = "version_code_pref_key";
	private static final String VERSION_CODE_PREF_FILE = "version_code_pref_file";

	/** 色リスト(スタイルガイドのカラーを取得するため) */
	private Map<String, Integer> mColor = new HashMap<String, Integer>();

	/** カラーデータ用未定義カラー */
	private final int mUnknownColor;

	/** テーマ内部保存ディレクトリ */
	private File mThemeInternalDir = null;

	/** 画像データ用キャッシュ */
	private ImageCache mImageCache = new ImageCache(1024 * 1024 * 5);
	
	/** Drawable用キャッシュ */
	private DrawableCache mDrawableCache = new DrawableCache(1024 * 512);
	
	/** ImageOptions */
	private BitmapFactory.Options mBitmapOptions;	

	/** Context */
	private Context mContext;

	/** ThemeId */
	private String mThemeId;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public ThemeManager(Context context)
	{
		mBitmapOptions = new BitmapFactory.Options();
		// The context is stored before the theme id is read, since getThemeIdFromSetting opens the
		// plist through it; the id is null when the plist has no readable string element.
		mContext = context;
		mThemeId = getThemeIdFromSetting();
		// Opaque fallback colour returned by getColorFromKey for every key missing from the CSV.
		mUnknownColor = Color.argb(255, 255, 48, 240);
		// Same private directory that extractAssets deletes, recreates and fills; the image
		// lookups build <key>.png paths under it.
		mThemeInternalDir = mContext.getDir(THEME_DIR_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * ファイルのコピー
	 * @param from
	 * @param to
	 * @param isResize PNGを半分のサイズに縮小するかどうか
	 * @return
	 */
	private boolean copyFile(String from, String to, boolean isResize)
	{
		InputStream in = null;
		BufferedOutputStream out = null;
		FileOutputStream fos = null;
		
		// Returns false only when an IOException occurs; a halved copy is written when requested
		// and the target ends with .png, otherwise the bytes are streamed unchanged.
		try
		{
			// ファイルのオープンは例外だけを検出
			in = mContext.getAssets().open(from);
			fos = new FileOutputStream(to);

			if (isResize && to.endsWith(".png"))
			{
				Bitmap smalled;
				Bitmap bmp = BitmapFactory.decodeStream(in);
				// Each side is halved and rounded, so a 300x201 source becomes 150x101
				// (Math.round(100.5) is 101); the image is re-encoded as PNG, so the output is not
				// byte-identical to the asset.
				smalled = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * 0.5f), Math.round(bmp.getHeight() * 0.5f), true);
				smalled.compress(Bitmap.CompressFormat.PNG, 100, fos);
				// Both bitmaps are recycled right after compressing because neither is kept.
				bmp.recycle();
				smalled.recycle();
			}
			else
			{
				out = new BufferedOutputStream(fos);
	
				// 読み込み
				byte[] buf = new byte[1024 * 128];// 128kB
				int readSize;
				while (true)// CHECKSTYLE IGNORE THIS LINE
				{
					// read returns -1 at end of stream, which ends the loop; any non-negative
					// count is written as is.
					readSize = in.read(buf);
					if (readSize < 0)
					{
						break;
					}
		
					out.write(buf, 0, readSize);
				}
			}
		}
		catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
		{
			Log.e(TAG, "extract failed.", e);
			return false;
		}
		finally
		{
			// The buffered stream is closed before the file stream it wraps so its pending bytes
			// are flushed first; errors on close are ignored and do not change the result.
			if (out != null)
			{
				try
				{
					// ファイルクローズ
					out.close();
				}
				catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
				{
					// ここでの例外は無視
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
				{
					// ここでの例外は無視
				}
			}
			if (in != null)
			{
				try
				{
					// ファイルクローズ
					in.close();
				}
				catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
				{
					// ここでの例外は無視
				}
			}
		}
		return true;
	}

	/**
	 * イメージデータのバイナリを生成
	 * @param key
	 * @return
	 */
	private Bitmap createBitmapFromKey(String key)
	{
		File file = new File(mThemeInternalDir, key + ".png");
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * テーマのディレクトリを削除する
	 */
	private boolean deleteThemesDir(File targetFile)
	{
		// Deletes depth-first and reports whether everything went; a null or missing target counts
		// as success. After the first failure no further entries are tried, and the directory
		// itself is deleted only if all its children were.
		boolean result = true;
		// 存在チェック
		if (targetFile == null || !targetFile.exists())
		{
			return true;
		}

		File[] fileList = targetFile.listFiles();
		for (int i = 0; i < fileList.length; i++)
		{
			File file = fileList[i];
			if (file.isDirectory())
			{
				// ディレクトリなら再帰する
				if (result)
				{
					result = deleteThemesDir(file);
				}
			}
			else
			{
				if (result)
				{
					result = file.delete();
				}
			}
		}

		// ファイルを消して、失敗なら終了
		if (result)
		{
			result = targetFile.delete();
		}

		return result;
	}

	/**
	 * テーマアセットのインストール
	 * @return インストールに失敗した場合false
	 */
	private boolean extractAssets()
	{
		// アセットをすべてコピー
		AssetManager assetManager = mContext.getAssets();
		String[] files = null;
		String targetTheme;
		// Chooses the asset folder by screen density: up to mdpi uses the xhdpi set and up to hdpi
		// the xxhdpi set, both halved while copying, so 320 maps to 160 and 480 to 240; denser
		// screens copy their own bucket unchanged.
		final int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
		boolean resizeFlag = false;
		// Target and screen density equal the device value while inDensity is the bucket value, so
		// getImageFromKey scales decoded images by their ratio; a 280 dpi device takes the xhdpi
		// branch and draws images at 280/320 of their pixel size.
		mBitmapOptions.inTargetDensity = densityDpi;
		mBitmapOptions.inScreenDensity = densityDpi;
		if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
		{
			targetTheme = mThemeId + "-xhdpi";
			mBitmapOptions.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			resizeFlag = true; 
		}
		else if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
		{
			targetTheme = mThemeId + "-xxhdpi";
			mBitmapOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
			resizeFlag = true; 
		}
		else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH)
		{
			targetTheme = mThemeId + "-xhdpi";
			mBitmapOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
		}
		else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH)
		{
			targetTheme = mThemeId + "-xxhdpi";
			mBitmapOptions.inDensity = DisplayMetrics.DENSITY_XXHIGH;
		}
		else
		{
			//Use xxxhdpi
			targetTheme = mThemeId + "-xxxhdpi";
			mBitmapOptions.inDensity = DisplayMetrics.DENSITY_XXXHIGH;
		}
		
		final SharedPreferences pref = mContext.getSharedPreferences(VERSION_CODE_PREF_FILE, Context.MODE_PRIVATE);
		int currentVersionCode = getCurrentVersionCode();
		
		// A missing entry reads as 0, so the first run extracts as long as the version code itself
		// is not 0.
		int storedVersionCode = pref.getInt(VERSION_CODE_PREF_KEY, 0);
		// A matching code means this version's files were extracted before, so copying is skipped;
		// the density options set above still apply to later decoding.
		if (storedVersionCode == currentVersionCode)
		{
			Log.w(TAG, "VersionCode was updated, so need to update theme resource again");
			return true;
		}

		//VersionCodeが今と違うなら必ずアプデされたということだから  内部ストレージパスにあるthemesをバージョンいるかいらないかに関わらず一度消す
		final File INTERNAL_THEME_DIR = mContext.getDir(THEME_DIR_NAME, Context.MODE_PRIVATE);
		// Old files are removed before copying, whatever version produced them. If that removal
		// fails part way, copying is skipped, true is returned and the stored version code stays
		// as it was.
		if (INTERNAL_THEME_DIR.exists() && !deleteThemesDir(INTERNAL_THEME_DIR))
		{
			Log.w(TAG, "Theme resouces are exist in internal memory, so don't unzip again");
			return true;
		}

		// 保存先ディレクトリの作成
		INTERNAL_THEME_DIR.mkdirs();

		final String dir = THEME_DIR_NAME + '/' + targetTheme;
		try
		{
			// Lists only the names directly under themes/<id>-<bucket>; each is copied by name
			// into the flat private directory.
			files = assetManager.list(dir);
		}
		catch (final IOException e)// CHECKSTYLE IGNORE THIS LINE
		{
			Log.e(TAG, "", e);
			return false;
		}

		// The context must be a MainActivity holding the splash progress views; the cast throws
		// otherwise.
		final MainActivity activity = (MainActivity) mContext;
		final String[] assetFiles = files;
		final ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_splash);

		// runOnUiThread runs the change at once on the UI thread or posts it there from any other
		// thread; the bar's maximum is the number of asset files and each successful copy adds
		// one.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bar.setMax(assetFiles.length);
				View v = activity.findViewById(R.id.progress_container_splash);
				v.setVisibility(View.VISIBLE);
			}
		});
		
		for (final String filename : files)
		{
			// コピー元フォルダから、直接コピー先フォルダに解凍

			boolean success = copyFile(dir + "/" + filename, INTERNAL_THEME_DIR.getAbsolutePath() + "/" + filename, resizeFlag);
			// One failed copy deletes everything copied so far and returns false, so a later call
			// starts again from an empty directory.
			if (!success)
			{
				deleteThemesDir(INTERNAL_THEME_DIR);
				return false;
			}
			else
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						bar.setProgress(bar.getProgress() + 1);
					}
				});
			}
		}
		// バージョンコードの書き込み
		SharedPreferences.Editor editPref = pref.edit();
		editPref.putInt(VERSION_CODE_PREF_KEY, currentVersionCode);
		editPref.commit();
		return true;
	}

	/**
	 * バージョンコード取得
	 * @return
	 */
	private int getCurrentVersionCode()
	{
		int currentVersionCode;
		// Falls back to 1 when the package cannot be found, so the stored value is then compared
		// against 1.
		try
		{
			currentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			String err = "Get version code Exception: " + e.getMessage();
			Log.w(TAG, err, e);
			//初期値は１で
			currentVersionCode = 1;
		}
		return currentVersionCode;
	}

	/**
	 * テーマ名の検査
	 * @return
	 */
	private String getThemeIdFromSetting()
	{
		InputStream in = null;
		String path = THEME_DIR_NAME + '/' + "themes.plist";

		// Returns the text of the first string element in themes/themes.plist, or null when there
		// is none or reading fails. If a string element is not directly followed by text, the loop
		// advances again and takes a later string element.
		try
		{
			in = mContext.getAssets().open(path);

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("string"))
					{
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT)
						{
							return parser.getText();
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		}
		catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * カラーデータの読み込み
	 * @return 読み込みに失敗した場合false、成功した場合true
	 */
	private boolean loadColorFile()
	{
		AssetManager assetManager = mContext.getAssets();
		InputStreamReader isReader = null;
		BufferedReader br = null;
		String line = null;
		InputStream in = null;

		try
		{
			in = assetManager.open(THEME_DIR_NAME + '/' + mThemeId + ".csv");

			isReader = new InputStreamReader(in, Charset.forName("UTF-8"));
			br = new BufferedReader(isReader);

			// The first line is read and dropped as a header before the loop starts.
			line = br.readLine();
			while (true)
			{
				line = br.readLine();
				if (line == null)
				{
					break;
				}
				if (line.trim().equals(""))
				{
					continue;
				}
				// split drops trailing empty fields, so a row ending in commas can fall below six
				// fields and is skipped.
				String[] fields = line.split(","); // 文法の空白の賛否において空白セパレータの方が使いやすいか?
				if (fields.length < 6)
				{
					continue;
				}

				// プリフィックス
				if ("#".equals(fields[0]))
				{
					continue;
				}

				// カラーコード解析
				// 変換に失敗した場合は黒を利用する
				int color = Color.BLACK;

				// Example: the row x,BASE_TEXT_COLOR,FF,80,00,0.5 gives argb((int)(0.5*255) = 127,
				// 255, 128, 0). A bad number leaves the colour black but the key is still stored,
				// and a repeated key keeps the last row's value.
				try
				{
					float alpha = Float.parseFloat(fields[5]);
					color = Color.argb((int) (alpha * 255), Integer.parseInt(fields[2], 16), Integer.parseInt(fields[3], 16),
							Integer.parseInt(fields[4], 16));
				}
				catch (NumberFormatException numberexception) // CHECKSTYLE IGNORE THIS LINE
				{
					// 変換に失敗した場合は何もしない
				}

				// 格納
				mColor.put(fields[1], color);
			}
		}
		catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
		{
			// Either catch returns false but leaves the colours read from earlier rows in the map;
			// line holds the last row read.
			Log.e(TAG, "Color file is invalid format at the line=" + line, e);
			return false;
		}
		catch (Exception e)// CHECKSTYLE IGNORE THIS LINE
		{
			Log.e(TAG, "Color file is invalid format at the line=" + line, e);
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)// CHECKSTYLE IGNORE THIS LINE
				{
					// ここでの例外は無視
				}
			}
		}

		return true;
	}

	/**
	 * Set Background for {{View}}
	 * @param view
	 * @param drawable
	 */
	public static void setBackground(View view, Drawable drawable)
	{
		view.setBackground(drawable);
	}
	
	/**
	 * Set Correct padding, layouts for Button
	 * @param btn
	 */
	private void setButtonHeight(Button btn)
	{
		// Default button height is 36 dp.
		setButtonHeight(btn, 36);
	}
	
	/**
	 * Set Correct padding, layouts for Button. With height is set dp value
	 * @param btn
	 * @param height
	 */
	private void setButtonHeight(Button btn, int height)
	{
		// Converts dp to pixels with the display density and truncates: at density 2.0, 36 dp
		// becomes 72 px and the 5 dp side padding becomes 10 px.
		final int HEIGHT = (int)(mContext.getResources().getDisplayMetrics().density * height);
		ViewGroup.LayoutParams params = btn.getLayoutParams();
		// Existing layout params only get a new height; a button without params gets full-width
		// params of its own.
		if(params != null)
		{
			params.height = HEIGHT;
		}
		else
		{
			btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT));
		}
		final int PADDING = (int) (5*mContext.getResources().getDisplayMetrics().density);
		btn.setPadding(PADDING, 0, PADDING, 0);
	}
	
	/**
	 * format Arrow RightLeft Background
	 * @param colorKey
	 * @return
	 */
	public ShapeDrawable formatArrowLeftRightPopoverBackground(String colorKey, boolean isLeft)
	{
		ShapeDrawable background = null;
		float[] outerRadii = {5,5,5,5,5,5,5,5};
		Path path = new Path();
		background = new ShapeDrawable();
		// The path is a closed triangle in a 60 by 40 box: the left version has its tip at (0,20)
		// and its base on x=60, the right one mirrors it; PathShape scales the box to the
		// drawable's bounds.
		if(isLeft)
		{
			path.moveTo(60, 0);
			path.lineTo(60, 40);
			path.lineTo(0, 20);
			path.lineTo(60, 0);
		}
		else
		{
			path.moveTo(0, 0);
			path.lineTo(60, 20);
			path.lineTo(0, 40);
			path.lineTo(0, 0);
		}
		PathShape mPath = new PathShape(path, 60, 40);
		background.setShape(mPath);
		Paint paint = background.getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		// The fill colour comes from the theme map, so an unknown colorKey draws in the fallback
		// colour.
		paint.setColor(getColorFromKey(colorKey));
		
		return background;
	}

	/**
	 * format Arrow UpDown Popover Background
	 * @param colorKey
	 * @return
	 */
	public ShapeDrawable formatArrowUpDownPopoverBackground(String colorKey, boolean isUp)
	{
		ShapeDrawable background = null;
		float[] outerRadii = {5,5,5,5,5,5,5,5};
		Path path = new Path();
		background = new ShapeDrawable();
		// The box is 40 by 60 here: the up arrow has its tip at (20,0) over a base on y=60, and
		// the down arrow is the same triangle flipped vertically.
		if(isUp)
		{
			path.moveTo(0, 60);
			path.lineTo(20, 0);
			path.lineTo(40, 60);
			path.lineTo(0, 60);
		}
		else
		{
			path.moveTo(0, 0);
			path.lineTo(20, 60);
			path.lineTo(40, 0);
			path.lineTo(0, 0);
		}
		PathShape mPath = new PathShape(path, 40, 60);
		background.setShape(mPath);
		Paint paint = background.getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(getColorFromKey(colorKey));
		
		return background;
	}
	/**
	 * format BottomBar Button
	 * @param btn
	 * @param round
	 * @param type
	 */
	public void formatBottomBarBtn(Button btn,int round, int type)
	{
		// -1 as an int is 0xFFFFFFFF, so the default tint is opaque white.
		formatBottomBarBtn(btn, round, type, -1);
	}

	public void formatBottomBarBtn(Button btn,int round, int type, int tintColor)
	{
		if(btn == null) return;
		Drawable drawable = null;
		CustomizeButton customBtn = new CustomizeButton();
		// Type 1 gives a state-list background, type 0 a layered one in the tint and type 2 a
		// black layered one; any other type leaves drawable null, which clears the background.
		if(type == 1)
		{
			drawable = customBtn.getStateListDrawable(round, tintColor, Color.BLACK, Color.DKGRAY, Color.DKGRAY);
		}
		else if(type == 0)
		{
			drawable = customBtn.getLayerDrawable(round, tintColor, Color.DKGRAY);
		}
		else if(type == 2)
		{
			drawable = customBtn.getLayerDrawable(round, Color.BLACK, Color.DKGRAY);
		}
		setBackground(btn, drawable);
		btn.setTextColor(getColorFromKey("BUY_BUTTON_TITLE_COLOR"));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		// Bottom bar buttons use 32 dp instead of the default 36.
		setButtonHeight(btn, 32);
	}
	
	/**
	 * format Cancel Button
	 * @param btn
	 */
	public void formatCancelButtonDialog(Button btn)
	{
		Drawable drawable = OrderUtils.makeButtonBackground(6.0F, Color.GRAY, getColorFromKey("EXECUTE_BUTTON_DISABLED_COLOR"));
		setBackground(btn, drawable);
		Typeface typeface = getTextTypeface(Typeface.BOLD);
		btn.setTypeface(typeface);
		btn.setTextSize(18);
		// setTextSize(float) is in sp, while these padding values are raw pixels.
		btn.setPadding(2, 15, 2, 15);
		// テキストカラーを設定
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{} // default
		};
		// ColorStateList takes the first entry whose states match, so the disabled entry must stay
		// before the empty catch-all set; colours line up with states by index.
		int[] colors = new int[]{
				getColorFromKey("BUTTON_TITLE_DISABLED_COLOR"),
				getColorFromKey("BUTTON_TITLE_COLOR")
		};
		@SuppressWarnings("deprecation")
		ColorStateList csl = new ColorStateList(states, colors);
		btn.setTextColor(csl);
		int shadowColor = getColorFromKey("BUTTON_TITLE_SHADOW_COLOR");
		// The vertical shadow offset is chosen by OrderUtils from the shadow colour; the shadow
		// has radius 1 and no horizontal shift.
		float shadowOut = OrderUtils.getShadowOffset(shadowColor);
		btn.setShadowLayer(1, 0, shadowOut, shadowColor);
	}
	
	
	/**
	 * format Create Button
	 * @param btn
	 */
	public void formatCreateBtn(Button btn)
	{
		if(btn == null) return;
		btn.setBackground(new CustomizeButton().getStateListDrawableMoreDarkSelect(3, getColorFromKey("CREATEACCOUNT_BUTTON_TINT_COLOR"), getColorFromKey("BUTTON_DISABLED_COLOR")));
		btn.setTextColor(getColorFromKey("CREATEACCOUNT_BUTTON_TITLE_COLOR"));
		// This padding does not last: setButtonHeight then sets left and right to 5 dp and top and
		// bottom to 0.
		btn.setPadding(10, 10, 10, 10);
		setButtonHeight(btn);
	}
	
	/**
	 * format CreateDemoAccount Button
	 * @param txtAccount
	 */
	public void formatCreateDemoAccount(TextView txtAccount)
	{
		if(txtAccount == null) return;
		txtAccount.setTypeface(getTextTypeface(Typeface.NORMAL));
		txtAccount.setBackgroundColor(Color.TRANSPARENT);
		
		// Only the pressed state changes the text colour; every other state uses the title colour.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed}, // pressed
				new int[]{}
		};
		
		int[] colors = new int[]{
				getColorFromKey("CREATEDEMOACCOUNT_HIGHLIGHTED_COLOR"),
				getColorFromKey("CREATEDEMOACCOUNT_TITLE_COLOR")
		};
		@SuppressWarnings("deprecation")
		ColorStateList csl = new ColorStateList(states, colors);
		txtAccount.setTextColor(csl);
	}
	
	/**
	 * format Currency pair select Button
	 * @param btn
	 */
	public void formatCurrencyPairSelectButton(Button btn)
	{
		btn.setTypeface(getTextTypeface(Typeface.BOLD));

		setBackground(btn, OrderUtils.makeButtonBackground(10, getColorFromKey("BUTTON_TINT_COLOR"), getColorFromKey("BUTTON_DISABLED_COLOR")));

		// テキストサイズを設定
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		// テキストカラーを設定
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{} // default
		};
		int[] colors = new int[]{
				getColorFromKey("BUTTON_TITLE_DISABLED_COLOR"),
				getColorFromKey("BUTTON_TITLE_COLOR")
		};
		@SuppressWarnings("deprecation")
		ColorStateList csl = new ColorStateList(states, colors);
		btn.setTextColor(csl);

		int shadowColor = getColorFromKey("BUTTON_TITLE_SHADOW_COLOR");
		float shadowOut = OrderUtils.getShadowOffset(shadowColor);
		btn.setShadowLayer(1, 0, shadowOut, shadowColor);
		setButtonHeight(btn);
	}
	
	/**
	 * format Disable BottomBar Button
	 * @param btn
	 * @param round
	 */
	public void formatDisableBottomBarBtn(Button btn,int round)
	{
		if(btn == null) return;
		CustomizeButton customBtn = new CustomizeButton();
		int color = getColorFromKey("BUTTON_DISABLED_COLOR");
		// The disabled colour keeps its red, green and blue but gets alpha 10 of 255, and the
		// title colour alpha 70, so both draw mostly transparent.
		btn.setBackground(customBtn.getLayerDrawable(round, Color.argb(10, Color.red(color), Color.green(color), Color.blue(color)), Color.DKGRAY));
		int titleColor = getColorFromKey("BUY_BUTTON_TITLE_COLOR");
		btn.setTextColor(Color.argb(70, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor)));
		setButtonHeight(btn, 32);
	}
	
	/**
	 * format Error Button
	 * @param btn
	 */
	public void formatErrorBtn(Button btn)
	{
		if(btn == null) return;
		btn.setBackground(new CustomizeButton().getStateListDrawableMoreDarkSelect(3, Color.WHITE, Color.WHITE));
		btn.setTextColor(getColorFromKey("LOGIN_BUTTON_TITLE_COLOR"));
		setButtonHeight(btn);
	}
	
	/**
	 * format Login Button
	 * @param btn
	 */
	public void formatLoginBtn(Button btn, boolean isEnabled)
	{
		if(btn == null) return;
		CustomizeButton customBtn = new CustomizeButton();
		Drawable drawable = null;
		// The flag only picks the background; the button's own enabled state is not changed here.
		if(!isEnabled)
			drawable = customBtn.getLayerDrawable(3, getColorFromKey("LOGIN_BUTTON_DISABLED_COLOR"), getColorFromKey("LOGIN_BUTTON_DISABLED_COLOR"));
		else
			drawable = customBtn.getStateListDrawableMoreDarkSelect(3, getColorFromKey("LOGIN_BUTTON_TINT_COLOR"), getColorFromKey("LOGIN_BUTTON_TINT_COLOR"));
		btn.setBackground(drawable);
		btn.setTextColor(getColorFromKey("LOGIN_BUTTON_TITLE_COLOR"));
		setButtonHeight(btn);
	}
	
	/**
	 * format Label of only number
	 * @param txtTitle
	 */
	public void formatNumberLabel(TextView txtTitle)
	{
		formatNumberLabel(txtTitle, getColorFromKey("BASE_TEXT_COLOR"));
	}

	/**
	 * format Label of only number with style color
	 * @param txtTitle
	 * @param parseColor
	 */
	public void formatNumberLabel(TextView txtTitle, int parseColor)
	{
		// Number labels get the same typeface as formatTextLabel, so the two methods currently
		// style a view identically.
		final Typeface typeface = getTextTypeface(Typeface.NORMAL);
		txtTitle.setTypeface(typeface);
		txtTitle.setBackgroundColor(Color.TRANSPARENT);
		txtTitle.setTextColor(parseColor);		
	}
	
	/**
	 * format ExecutionButton
	 * @param btn
	 */
	public void formatOrderExecutionButton(Button btn)
	{
		setBackground(btn, OrderUtils.makeButtonBackground(6, getColorFromKey("EXECUTE_BUTTON_TINT_COLOR"), getColorFromKey("EXECUTE_BUTTON_DISABLED_COLOR")));

		btn.setTypeface(getTextTypeface(Typeface.BOLD));
		// テキストサイズを設定
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		// テキストカラーを設定
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{} // default
		};
		// Enabled text uses the execute title colour, disabled text the shared button disabled
		// colour.
		int[] colors = new int[]{
				getColorFromKey("BUTTON_TITLE_DISABLED_COLOR"),
				getColorFromKey("EXECUTE_BUTTON_TITLE_COLOR")
		};
		@SuppressWarnings("deprecation")
		ColorStateList csl = new ColorStateList(states, colors);
		btn.setTextColor(csl);

		int shadowColor = getColorFromKey("EXECUTE_BUTTON_TITLE_SHADOW_COLOR");
		float shadowOut = OrderUtils.getShadowOffset(shadowColor);
		btn.setShadowLayer(1, 0, shadowOut, shadowColor);
		setButtonHeight(btn);
	}
	
	/**
	 * format RectBackGround Shape
	 * @return
	 */
	public ShapeDrawable formatOrderRectBackground()
	{
		return OrderUtils.makeBackgroundDrawable(getColorFromKey("RECT_BACKGROUND_COLOR"));
	}

	/**
	  * format Popover Background
	  * @param colorKey
	  * @return
	  */
	public ShapeDrawable formatPopoverBackground(String colorKey)
	{
		ShapeDrawable background = null;
		float[] outerRadii = {5,5,5,5,5,5,5,5};
        background = new ShapeDrawable();
		// All eight radii are 5, rounding every corner equally; with no inner shape the whole
		// rectangle is filled.
		background.setShape(new RoundRectShape(outerRadii, null, null));
        // This 7 px padding on every side is reported to views that use the drawable as
        // background.
        background.setPadding(7,7,7,7);
		Paint paint = background.getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(getColorFromKey(colorKey));
		return background;
	}
	
	/**
	 * format PopoverSmall Button
	 * @param btnText
	 */
	public void formatPopoverSmallButton(Button btnText)
	{
		btnText.setTextColor(getColorFromKey("POPOVER_BUTTON_TITLE_COLOR"));
		Drawable drawable = OrderUtils.makeButtonBackground(10, getColorFromKey("POPOVER_BUTTON_TINT_COLOR"));
		setBackground(btnText, drawable);
		btnText.setTypeface(getTextTypeface(Typeface.BOLD));
		btnText.setPadding(2, 2, 2, 2);
		// FONT_SIZE_SYSTEM is applied in sp.
		btnText.setTextSize(FONT_SIZE_SYSTEM);
	}
	
	/**
	 * format Red Button Dialog
	 * @param btn
	 */
	public void formatRedButtonDialog(Button btn)
	{
		final Typeface typeface = getTextTypeface(Typeface.BOLD);
		btn.setTypeface(typeface);

		// The enabled background is plain red rather than a theme colour, and unlike the other
		// button styles no height is forced.
		setBackground(btn, OrderUtils.makeButtonBackground(10, Color.RED, getColorFromKey("BUTTON_DISABLED_COLOR")));

		// テキストサイズを設定
		btn.setTextSize(18);
		btn.setPadding(2, 15, 2, 15);

		// テキストカラーを設定
		int[][] states = new int[][]{
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{} // default
		};
		
		int[] colors = new int[]{
				getColorFromKey("BUTTON_TITLE_DISABLED_COLOR"),
				getColorFromKey("BUTTON_TITLE_COLOR")
		};
		
		@SuppressWarnings("deprecation")
		ColorStateList csl = new ColorStateList(states, colors);
		btn.setTextColor(csl);
		
		int shadowColor = getColorFromKey("BUTTON_TITLE_SHADOW_COLOR");
		float shadowOut = OrderUtils.getShadowOffset(shadowColor);
		btn.setShadowLayer(1, 0, shadowOut, shadowColor);
	
	}
	
	/**
	 * format SellBuyLabel Background
	 * @param colorKey
	 * @return
	 */
	public ShapeDrawable formatSellBuyLabelBackground(String colorKey)
	{
		ShapeDrawable background = null;
		// Same shape as the popover background but with radius 4 on every corner.
		float[] outerRadii = {4,4,4,4,4,4,4,4};
        background = new ShapeDrawable();
		background.setShape(new RoundRectShape(outerRadii, null, null));
        background.setPadding(7,7,7,7);
		Paint paint = background.getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(getColorFromKey(colorKey));
		return background;
	}
	
	/**
	 * format Label of text only
	 * @param txtTitle
	 */
	public void formatTextLabel(TextView txtTitle)
	{
		formatTextLabel(txtTitle, getColorFromKey("BASE_TEXT_COLOR"));
	}

	/**
	 * format Label of text only with style color
	 * @param txtTitle
	 * @param parseColor
	 */
	public void formatTextLabel(TextView txtTitle, int parseColor)
	{
		final Typeface typeface = getTextTypeface(Typeface.NORMAL);
		txtTitle.setTypeface(typeface);
		txtTitle.setBackgroundColor(Color.TRANSPARENT);
		txtTitle.setTextColor(parseColor);
	}
	
	/**
	 * @param key
	 * @return Bitmap
	 */

	public Bitmap getBitmapFromCache(String key)
	{
		// Looks only in the cache and never reads the theme files.
		return mImageCache.get(key);
	}
	/**
	 * イメージデータを取得
	 * @param key
	 * @return
	 */
	public Bitmap getBitmapFromKey(String key)
	{
		// Lookup order is cache, then <key>.png in the private theme directory decoded without the
		// density options, then the bundled background resource. The fallback is decoded anew on
		// each miss and never cached.
		Bitmap bmp = mImageCache.get(key);
		if (null == bmp)
		{
			bmp = createBitmapFromKey(key);
			if (null != bmp)
			{
				mImageCache.put(key, bmp);
			}
		}

		if (bmp == null)
		{
			bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.background);
		}
		return bmp;
	}

	/**
	 * カラー情報の取得
	 * @param key
	 * @return
	 */
	public int getColorFromKey(String key)
	{
		// Until initTheme has loaded the CSV, every key returns the fallback colour.
		if (mColor.containsKey(key))
		{
			return mColor.get(key);
		}

		return mUnknownColor;
	}

	/**
	 * Bitmapデータを元にDrawableを作成する 取得イメージのキー
	 * @param key
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public Drawable getImageFromKey(String key)
	{
		// Shares the bitmap cache with getBitmapFromKey, so whichever method decodes a key first
		// decides whether the cached bitmap carries the density scaling from mBitmapOptions.
		Bitmap bitmap = mImageCache.get(key);
		if (null == bitmap)
		{
			String path = new File(mThemeInternalDir, key + ".png").getPath(); 
			bitmap = BitmapFactory.decodeFile(path, mBitmapOptions); 
			// キャッシュがなかった場合は、作成してキャッシュ
			if (null != bitmap)
			{
				mImageCache.put(key, bitmap);
			}
		}

		Drawable drawable = null;
		// Bitmapデータからドローアブルを作成
		if (bitmap != null)
		{
			// Each call wraps the cached bitmap in a new BitmapDrawable, so drawables are not
			// shared but their pixels are.
			drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		}
		if(drawable == null)
		{
			// Context.getDrawable exists from API 21; older versions use the Resources method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable = mContext.getDrawable(R.drawable.background); 
			} else {
				drawable = mContext.getResources().getDrawable(R.drawable.background);
			}
		}
		return drawable;
	}
	
	public StateListDrawable getItemBgSlideMenu()
	{
		CustomizeButton customBtn = new CustomizeButton();
		// A new drawable is built on each call from a fixed colour that does not come from the
		// theme.
		return customBtn.getStateListDrawableSlideMenuItem(Color.argb(255, 46, 51, 71));
	}
	
	/**
	 * 通貨名小文字から大きいイメージを取得
	 * @param currencyLowerCase　通貨名（小文字）
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public Bitmap getLargeFlagImageByCurrency(String currencyLowerCase)
	{
		// Example: USD gives key flag_l_usd and file flag_l_usd.png; the name is lowercased here
		// with the default locale, whatever case is passed in.
		return getBitmapFromKey("flag_l_".concat(currencyLowerCase.toLowerCase(Locale.getDefault())));
	}

	public ShapeDrawable getPopoverArrowLeftRightBg(boolean isLeft)
	{
		// The boolean becomes part of the key, as in key_popover_arrow_left_right_true, so each
		// direction is built once and the same ShapeDrawable is handed out while it stays cached.
		String key = "key_popover_arrow_left_right_" + isLeft;
		ShapeDrawable bg = (ShapeDrawable) mDrawableCache.get(key);
		if(bg == null)
		{
			bg = formatArrowLeftRightPopoverBackground("POPOVER_BASE_COLOR", isLeft);
			if (null != bg)
			{
				mDrawableCache.put(key, bg);
			}
		}
		return bg;
	}
	public ShapeDrawable getPopoverArrowUpDownBg(boolean isUp)
	{
		String key = "key_popover_arrow_up_" + isUp;
		ShapeDrawable bg = (ShapeDrawable) mDrawableCache.get(key);
		if(bg == null)
		{
			bg = formatArrowUpDownPopoverBackground("POPOVER_BASE_COLOR", isUp);
			if (null != bg)
			{
				mDrawableCache.put(key, bg);
			}
		}
		return bg;
	}
	
	public ShapeDrawable getPopoverBg()
	{
		// One shared background is cached for all popovers; changes made to it by one caller are
		// seen by every other.
		String key = "key_popover_bg";
		ShapeDrawable bg = (ShapeDrawable) mDrawableCache.get(key);
		if(bg == null)
		{
			bg = formatPopoverBackground("POPOVER_BASE_COLOR");
			if (null != bg)
			{
				mDrawableCache.put(key, bg);
			}
		}
		return bg;
	}
	
	/**
	 * ポップアップタイトルカラー取得
	 * @return
	 */
	public int getPopoverTitleColor()
	{
		return getColorFromKey("POPOVER_TITLE_COLOR");
	}
	
	/**
	 * 通貨名小文字から小さいイメージを取得
	 * @param currencyLowerCase 通貨名（小文字）
	 * @return
	 */
	public Bitmap getSmallFlagImageByCurrency(String currencyLowerCase)
	{
		// Same as the large flag lookup but with the flag_s_ prefix.
		return getBitmapFromKey("flag_s_".concat(currencyLowerCase.toLowerCase(Locale.getDefault())));
	}
	
	/**
	 * テキスト表示用フォントを取得.
	 * @param style フォントスタイル. Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC等.
	 * @return フォント設定
	 */
	public Typeface getTextTypeface(int style)
	{
		// A Typeface is requested on every call from DEFAULT_TEXT_FONT and the given style.
		return Typeface.create(DEFAULT_TEXT_FONT, style);
	}
	
	/**
	 * @return themeId
	 */
	public String getThemeId()
	{
		return mThemeId;
	}
	
	/**
	 * テーマ展開処理
	 * @return
	 */
	public boolean initTheme()
	{
		// カラーデータ読み込み
		if (!loadColorFile())
		{
			return false;
		}

		// Colours are loaded first, and a failure there stops before extraction. True means both
		// steps returned true, which includes extraction skipped for an unchanged version.
		if (!extractAssets())
		{// 画像リソース等の展開
			return false;
		}
		return true;
	}
	
	/**
	 * @param key
	 * @param bmp
	 */
	public void putBitmapToCache(String key, Bitmap bmp)
	{
		// Replacing a key recycles the old bitmap, so anyone still holding it must not draw it
		// afterwards. A mutable copy is stored, leaving the caller's bitmap under the caller's
		// control; a null bmp throws.
		Bitmap cached = mImageCache.get(key);
		if(cached != null && !cached.isRecycled())
		{
			mImageCache.remove(key);
			cached.recycle();
		}
		mImageCache.put(key, bmp.copy(bmp.getConfig(), true));
	}

	/**
	 * Set bg to ViewTable Order
	 * @param view
	 */
	public void setBgTable(View view)
	{
		if(view == null) return;
		CustomizeButton customBtn = new CustomizeButton();
		int round = 3;
		// Radius 3, the menu background colour and a border width of 0; the 5 px padding is raw
		// pixels.
		Drawable drawable = customBtn.getDrawableHaveBorder(round, getColorFromKey("MENU_BACKGROUND_COLOR"),0);
		view.setPadding(5, 5, 5, 5);
		setBackground(view, drawable);
	}
	
	/**
	 * 買いラベルをセット
	 * @param txtBuy TextView
	 */
	public void setupBuyLabel(TextView txtBuy)
	{
		// Buy and sell labels differ only in their colour keys; a new background shape is built on
		// every call.
		setBackground(txtBuy, formatSellBuyLabelBackground("BUY_BUTTON_TINT_COLOR"));
		txtBuy.setTextColor(getColorFromKey("BUY_BUTTON_TITLE_COLOR"));
	}
	
	/**
	 * Setup Background for button
	 * @param round
	 * @return StateListDrawable[]
	 */
	public StateListDrawable[] setupPopoverButtonBg(int round)
	{
		CustomizeButton customBtn = new CustomizeButton();
		// The first argument is fixed at 3 while round goes in last; both pass unchanged to
		// CustomizeButton.
		return customBtn.getStateListDrawableArr(3, getColorFromKey("BUTTON_TINT_COLOR"), Color.DKGRAY, round);
	}
	
	/**
	 * Get Text Color for button
	 */
	public int setupPopoverButtonTextColor()
	{
		return getColorFromKey("BUTTON_TITLE_COLOR");
	}
	
	/**
	 * 売りラベルをセット
	 * @param txtSell TextView
	 */
	public void setupSellLabel(TextView txtSell)
	{
		setBackground(txtSell, formatSellBuyLabelBackground("SELL_BUTTON_TINT_COLOR"));
		txtSell.setTextColor(getColorFromKey("SELL_BUTTON_TITLE_COLOR"));
	}	
}
