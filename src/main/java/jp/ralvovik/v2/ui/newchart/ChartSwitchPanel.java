/*
 * Horizontal strip of up to three toggle buttons (chart order, quick order, technical detail) that
 * report check changes to one ChartSwitchPanelListener. The constructor sets each button's initial
 * checked state from login status and the common chart settings before attaching its change
 * listener. onMeasure later decides visibility from settings, orientation, the hosting content
 * layout and the trend-technical count, and sizes the panel to the visible buttons. Each
 * ChartSwitchButton draws its own title and ON/OFF label as bitmaps built on every draw and
 * recycles them when detached.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;

public final class ChartSwitchPanel extends LinearLayout {
   /**
    * The technical detail button can only appear when this is greater than zero.
    */
   private final int trendTechCount;
   private final ChartToolkit chartToolkit;
   public final ChartSwitchButton chartOrderBtn;
   public final ChartSwitchButton quickOrderBtn;
   public final ChartSwitchButton techDetailBtn;
   /**
    * Stays null until setChartSwitchPanelListener is called; check changes made before that reach
    * no one.
    */
   private ChartSwitchPanelListener listener;

   @Override
   protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      Resources resources = this.getResources();
      float density = resources.getDisplayMetrics().density;
      // 1073741824 is MeasureSpec.EXACTLY, so every button is forced to 46dp by 50dp (92 by 100 px
      // at density 2) whether or not it ends up visible.
      int buttonWidthSpec = MeasureSpec.makeMeasureSpec((int)(46.0F * density), 1073741824);
      int buttonHeightSpec = MeasureSpec.makeMeasureSpec((int)(50.0F * density), 1073741824);
      this.measureChild((View)this.chartOrderBtn, buttonWidthSpec, buttonHeightSpec);
      this.measureChild((View)this.quickOrderBtn, buttonWidthSpec, buttonHeightSpec);
      this.measureChild((View)this.techDetailBtn, buttonWidthSpec, buttonHeightSpec);
      ChartCommonSettings settings = this.chartToolkit.getChartCommonSetting();
      boolean showChartOrderButton = settings.is_show_chart_order_button;
      int totalWidth;
      // The chart order button is never shown inside the chart order screen itself (0 is
      // View.VISIBLE, 8 is View.GONE).
      if(showChartOrderButton && !(this.chartToolkit.getContentLayout() instanceof ChartOrderContentLayout)) {
         this.chartOrderBtn.setVisibility(0);
         totalWidth = 0 + this.chartOrderBtn.getMeasuredWidth();
      } else {
         this.chartOrderBtn.setVisibility(8);
         totalWidth = 0;
      }

      // Quick order additionally disappears in landscape.
      if(settings.is_show_quick_order_button && !ChartUtil.isLandScape((Context)this.chartToolkit.getMainActivity()) && !(this.chartToolkit.getContentLayout() instanceof ChartOrderContentLayout)) {
         this.quickOrderBtn.setVisibility(0);
         totalWidth += this.quickOrderBtn.getMeasuredWidth();
      } else {
         this.quickOrderBtn.setVisibility(8);
      }

      if(settings.is_show_technical_detail_button && this.trendTechCount > 0) {
         this.techDetailBtn.setVisibility(0);
         totalWidth += this.techDetailBtn.getMeasuredWidth();
      } else {
         this.techDetailBtn.setVisibility(8);
      }

      // Width is the sum of the visible buttons and height comes from the chart order button,
      // which is measured even when hidden; at density 2 with two buttons shown this gives 184 by
      // 100, and with none shown 0 by 0.
      this.setMeasuredDimension(totalWidth, totalWidth > 0 ? this.chartOrderBtn.getMeasuredHeight() : 0);
   }

   public final void setChartSwitchPanelListener(ChartSwitchPanelListener listener) {
      this.listener = listener;
   }

   public ChartSwitchPanel(ChartToolkit chartToolkit, int trendTechCount) {
      super((Context)chartToolkit.getMainActivity());
      this.chartToolkit = chartToolkit;
      this.trendTechCount = trendTechCount;
      this.setOrientation(0);
      ChartCommonSettings settings = this.chartToolkit.getChartCommonSetting();
      this.chartOrderBtn = new ChartSwitchButton(this.getContext(), R.id.chart_order_button, "チャート注文");
      AppContext.UserInfo userInfo = this.chartToolkit.getRaptor().userInfo;
      boolean loggedIn = userInfo.isLoggedIn();
      boolean available = true;
      boolean checked;
      // Chart order starts checked only for a logged-in user whose settings make chart order
      // available.
      if(loggedIn && settings.is_available_chart_order) {
         checked = true;
      } else {
         checked = false;
      }

      // The initial state is set before the listener is attached, so it fires no callback.
      this.chartOrderBtn.setChecked(checked);
      ToggleButton toggle = (ToggleButton)this.chartOrderBtn;
      CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            ChartSwitchPanelListener panelListener = ChartSwitchPanel.this.listener;
            if(panelListener != null) {
               panelListener.onCheckChangedChartOrder(isChecked);
            }

         }
      };
      toggle.setOnCheckedChangeListener(checkedListener);
      this.addView((View)this.chartOrderBtn);
      this.quickOrderBtn = new ChartSwitchButton(this.getContext(), R.id.quick_order_button, "クイック注文");
      userInfo = this.chartToolkit.getRaptor().userInfo;
      // Quick order follows the same rule, using its own availability setting.
      if(userInfo.isLoggedIn() && settings.is_available_quick_order) {
         checked = available;
      } else {
         checked = false;
      }

      this.quickOrderBtn.setChecked(checked);
      toggle = (ToggleButton)this.quickOrderBtn;
      checkedListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            ChartSwitchPanelListener panelListener = ChartSwitchPanel.this.listener;
            if(panelListener != null) {
               panelListener.onCheckChangedQuickOrder(isChecked);
            }

         }
      };
      toggle.setOnCheckedChangeListener(checkedListener);
      this.addView((View)this.quickOrderBtn);
      this.techDetailBtn = new ChartSwitchButton(this.getContext(), R.id.tech_detail_button, "テクニカル");
      // The technical detail state comes straight from the setting, with no login check.
      this.techDetailBtn.setChecked(settings.is_show_technical_detail);
      toggle = (ToggleButton)this.techDetailBtn;
      checkedListener = new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            ChartSwitchPanelListener panelListener = ChartSwitchPanel.this.listener;
            if(panelListener != null) {
               panelListener.onCheckChangedTechDetail(isChecked);
            }

         }
      };
      toggle.setOnCheckedChangeListener(checkedListener);
      this.addView((View)this.techDetailBtn);
   }

   public final class ChartSwitchButton extends ToggleButton {
      private final String title;
      private final Paint paint;
      private Bitmap bitmapText;
      private Bitmap bitmapOnOff;

      /**
       * The title is drawn white (-1), squeezed into the width less 6dp and centred in the top
       * half. The ON/OFF label is 22-size black (-16777216) at alpha 204, starting 10dp from the
       * left in the bottom half. Both are lowered 1dp. For a 100 px high button, a 30 px bitmap
       * and density 2, the title top is (50 - 30) / 2 + 2 = 12.
       */
      @Override
      protected final void onDraw(Canvas canvas) {
         super.onDraw(canvas);
         Resources resources = this.getResources();
         float density = resources.getDisplayMetrics().density;
         String titleText = this.title;
         float textSize = 12.0F;
         int color = -1;
         int alpha = 255;
         float width = (float)this.getWidth();
         float padding = 6.0F * density;
         this.bitmapText = this.createTextBitmap(titleText, color, alpha, textSize, width - padding);
         Bitmap bitmap = this.bitmapText;
         float left;
         if(bitmap != null) {
            canvas.drawBitmap(bitmap, (float)((this.getWidth() - bitmap.getWidth()) / 2), (float)((this.getHeight() / 2 - bitmap.getHeight()) / 2) + 1.0F * density, this.paint);
         }

         String onOffText;
         if(this.isChecked()) {
            onOffText = "ON";
         } else {
            onOffText = "OFF";
         }

         this.bitmapOnOff = this.createTextBitmap(onOffText, -16777216, 204, 22.0F, (float)this.getWidth());
         bitmap = this.bitmapOnOff;
         if(bitmap != null) {
            left = 10.0F * density;
            int halfHeight = this.getHeight() / 2;
            int offset = (this.getHeight() / 2 - bitmap.getHeight()) / 2;
            canvas.drawBitmap(bitmap, left, (float)(halfHeight + offset) + 1.0F * density, this.paint);
         }

      }

      /**
       * Releases the last text and ON/OFF bitmaps built by onDraw.
       */
      @Override
      protected final void onDetachedFromWindow() {
         super.onDetachedFromWindow();
         Bitmap bitmap = this.bitmapText;
         if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
         }

         bitmap = this.bitmapOnOff;
         if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
         }

      }

      // Draws the text into a bitmap and squeezes it horizontally to fit maxWidth (at most 0.8x).
      private final Bitmap createTextBitmap(String text, int color, int alpha, float textSize, float maxWidth) {
         // One Paint serves both bitmaps, so colour, alpha, size and bold typeface are reset on
         // every call.
         this.paint.setColor(color);
         this.paint.setAlpha(alpha);
         Paint textPaint = this.paint;
         Resources resources = this.getResources();
         textPaint.setTextSize(textSize * resources.getDisplayMetrics().density);
         this.paint.setTypeface(Typeface.DEFAULT_BOLD);
         Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
         float textWidth = this.paint.measureText(text);
         int bitmapWidth = (int)textWidth;
         float descent = fontMetrics.descent;
         float ascent = fontMetrics.ascent;
         // Ascent is negative, so the height spans the full glyph range: descent 6 and ascent -24
         // give 30 px.
         int bitmapHeight = (int)(descent - ascent);
         Bitmap.Config config = Bitmap.Config.ARGB_8888;
         Bitmap originBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);
         Canvas originCanvas = new Canvas(originBitmap);
         PorterDuff.Mode clearMode = PorterDuff.Mode.CLEAR;
         originCanvas.drawColor(0, clearMode);
         float x = 0.0F;
         // Centres the text vertically: with height 30, ascent -24 and descent 6, the baseline is
         // 15 - (-18 / 2) = 24.
         float baseline = (float)(originBitmap.getHeight() / 2) - (fontMetrics.ascent + fontMetrics.descent) / 2.0F;
         Paint drawPaint = this.paint;
         originCanvas.drawText(text, x, baseline, drawPaint);
         Matrix matrix = new Matrix();
         // With maxWidth 80 and textWidth 120 the scale is 0.667; with textWidth 60 it would be
         // 1.33 and is clamped to 0.8.
         float scale = maxWidth / textWidth;
         float maxScale = 0.8F;
         float scaleX;
         if(scale > 0.8F) {
            scaleX = maxScale;
         } else {
            scaleX = scale;
         }

         matrix.postScale(scaleX, 1.0F);
         int originWidth = originBitmap.getWidth();
         int originHeight = originBitmap.getHeight();
         Bitmap scaledBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originWidth, originHeight, matrix, true);
         // Only the squeezed copy is returned, so the unscaled source is released here.
         originBitmap.recycle();
         return scaledBitmap;
      }

      public ChartSwitchButton(Context context, int id, String title) {
         super(context);
         this.title = title;
         this.setId(id);
         // All ToggleButton texts are emptied so that only the bitmaps from onDraw appear on the
         // button.
         this.setBackgroundResource(R.drawable.chart_switch_button);
         CharSequence emptyText = (CharSequence)"";
         this.setTextOn(emptyText);
         this.setTextOff(emptyText);
         this.setText(emptyText);
         this.paint = new Paint();
         this.paint.setAntiAlias(true);
         this.paint.setDither(true);
      }
   }

   /**
    * Receives the new checked state of each of the three buttons.
    */
   public interface ChartSwitchPanelListener {
      void onCheckChangedChartOrder(boolean isChecked);

      void onCheckChangedTechDetail(boolean isChecked);

      void onCheckChangedQuickOrder(boolean isChecked);
   }
}
