/*
 * Shows a centred box containing a bold message and an indeterminate spinner. The view starts
 * GONE. showInfo stores the text, puts it in the TextView and shows the view, and stop hides it
 * again. onLayout positions the box itself, sizing it from the text width measured with a separate
 * TextPaint rather than from the child's own measurement.
 */
package jp.ralvovik.v2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;

//VIEW－市況情報取得中
public class PushInfoView extends LinearLayout {
    private LinearLayout baseLayout; //フレーム
    private TextView textView; //テクスト
    private ProgressBar progressBar; //プログレスバー

    /**
     * Used only in onLayout to measure text for the box size and never for drawing; its size is
     * 16dp in pixels.
     */
    private TextPaint tp = null;

    /**
     * Read by onLayout; showInfo keeps it equal to the text of textView.
     */
    public String text = "";

    //---Constructor---------------------------------------------------------------------------------
    public PushInfoView(Context context) {
        super(context);
        init();
    }

    public PushInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //VIEW初期化
    private void init() {
        final float d = getContext().getResources().getDisplayMetrics().density;

        baseLayout = new LinearLayout(this.getContext());
        baseLayout.setBackground(getResources().getDrawable(R.drawable.push_info_view));
        baseLayout.setGravity(Gravity.CENTER);
        addView(baseLayout);

        textView = new TextView(this.getContext());
        textView.setTextColor(getResources().getColor(R.color.push_info_text_color));
        textView.setTextSize(16.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        baseLayout.addView(textView);

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);//プログレスバーのアニメーションを有効、無効にする
        baseLayout.addView(progressBar);

        tp = new TextPaint();
        tp.setTextSize(16.0f * d);

        setVisibility(View.GONE);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Paint.FontMetrics fm = tp.getFontMetrics();
        final float tw = tp.measureText(text);

        final float part = fm.descent - fm.ascent;
        float baseWidth = tw + part;
        float baseHeight = part;
        // The box is 1.8 times the text width plus one line height wide and 1.8 line heights tall;
        // for example, a 200px text and a 40px line give a box of 432 by 72.
        baseWidth *= 1.8f;
        baseHeight *= 1.8f;
        // Centres the box. In a 1080 by 1920 view the example above lands at 324, 924. A box wider
        // than the view gets a negative offset.
        float baseX = (right - left - baseWidth) / 2.0f;
        float baseY = (bottom - top - baseHeight) / 2.0f;
        baseLayout.layout(
                (int) baseX,
                (int) baseY,
                (int) (baseX + baseWidth),
                (int) (baseY + baseHeight)
        );

        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        // Keeps the spinner square at one line height; this takes effect on the next layout pass,
        // which finds the size already set and asks for no further one.
        if (lp.width != (int) part || lp.height != (int) part) {
        lp.width = (int) part;
        lp.height = (int) part;
        progressBar.setLayoutParams(lp);
        }
    }

    /**
     * 表示開始.
     */
    public void showInfo(String mText) {
        // The text is stored first, so the layout pass triggered by the new text or by the
        // visibility change sizes the box for it.
        this.text = mText;
        textView.setText(mText);
        setVisibility(View.VISIBLE);
    }

    /**
     * 表示終了.
     */
    public void stop() {
        // Only hides the view; the text and the box size remain until the next showInfo.
        setVisibility(View.GONE);
    }

}
