/*
 * Shows one currency pair's live quote as a panel: the constructor inflates the small or large
 * layout and sets up four 500 ms colour animators, and setCP then setRate push data into two
 * RatePanelSubItemLayout halves (bid with the day's high, ask with the day's low), plus the change
 * ratio and the spread. setRate compares each new bid and ask with the quote held in the rate
 * field. That field is therefore the shared state that drives the arrows or colour fades, and it
 * must be replaced only after both comparisons. onTouchEvent records which half was touched, so
 * callers of isTouchOnAskLayout can tell bid from ask.
 */
package jp.ralvovik.v2.ui.rate.layout;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.ui.AnimateArrowView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.design_setting.RDesign;

/**
 * Rate Panel Item Layout Class
 */
public class RatePanelItemLayout extends LinearLayout implements RateListItem {

    /**
     * SMALL and LARGE choose the layout the constructor inflates; in setCP, SMALL also selects the
     * display text rather than the symbol text for the currency label.
     */
    public enum PanelType {
        NONE,
        SMALL,
        LARGE
    }

	/**
	 * Pair shown by this panel; it is null until setCP, and setRate does nothing while it is null.
	 */
	private CurrencyPair cp = null;
	/**
	 * Last quote applied by setRate. Each bid and ask comparison is made against it, and while it
	 * is null the next update shows no direction and starts no fade.
	 */
	private RateCache.Quote rate = null;

    // レートパネルのタイプ
	private PanelType panelType;

    // アニメーションの時間
    private static final int FADEOUT_DURATION = 500;

    // アニメーション
    private final ValueAnimator bidBackgroundAnimator = new ValueAnimator();
    private final ValueAnimator askBackgroundAnimator = new ValueAnimator();
    private final ValueAnimator bidTextAnimator = new ValueAnimator();
    private final ValueAnimator askTextAnimator = new ValueAnimator();

    // Views
    private TextView mRateCurrencyText;
    private ImageView mRateFlag1Img;
    private ImageView mRateFlag2Img;
    private RatePanelSubItemLayout mRateBID;
    private RatePanelSubItemLayout mRateASK;
    private ImageView mRateDiffImg;
    private TextView mRateDiffText;
    private TextView mRateSPText;

    private ThemeManager mTheme;

    private MainActivity mainActivity;
    /**
     * Set by onTouchEvent: true when the last touch landed at or right of the spread label's
     * centre, false otherwise or when the label is missing.
     */
    private boolean isTouchOnAsk;


    ////////////////////////////////////////////////////////////////
    //
    // constructor
    //
    ////////////////////////////////////////////////////////////////
	public RatePanelItemLayout(Context context, PanelType panelType) {
		super(context);
        // The context must be a MainActivity, because the theme manager, app settings and rate
        // cache are all reached through it; any other context throws ClassCastException here.
        mainActivity = (MainActivity) context;
        mTheme = mainActivity.getThemeManager();
		this.panelType = panelType;

        // inflate layout
        final int id;
        switch (panelType) {
            case SMALL: id = R.layout.rate_panel_small_item; break;
            case LARGE: id = R.layout.rate_panel_large_item; break;
            default: id = 0; break;
        }
		// Attaches the inflated views to this layout, so the findViewById calls below search the
		// chosen panel layout.
		LayoutInflater.from(context).inflate(id, this, true);

        // テーマ設定
        LinearLayout headerLinear = (LinearLayout) this.findViewById(R.id.rate_header_layout);
        // The header may be absent from a layout, so theming is skipped rather than failing.
        if (headerLinear != null)
        {
            headerLinear.setBackgroundColor(mTheme.getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));
        }

        // Fetch Views
		this.mRateCurrencyText = (TextView)findViewById(R.id.text_rate_panel_currency);
		this.mRateFlag1Img = (ImageView)findViewById(R.id.img_rate_panel_flag_1);
		this.mRateFlag2Img = (ImageView)findViewById(R.id.img_rate_panel_flag_2);
		this.mRateBID = (RatePanelSubItemLayout)findViewById(R.id.layout_rate_panel_bid);
		this.mRateASK = (RatePanelSubItemLayout)findViewById(R.id.layout_rate_panel_ask);
		this.mRateDiffImg = (ImageView)findViewById(R.id.icon_rate_panel_diff);
		this.mRateDiffText = (TextView)findViewById(R.id.text_rate_panel_diff);
		this.mRateSPText = (TextView)findViewById(R.id.text_rate_panel_sp);

        // バックグランドカラーアニメーターを設定
        this.bidBackgroundAnimator.setDuration(FADEOUT_DURATION);
        // Each of the four listeners pushes the current interpolated colour onto one half's price
        // background or text. setRate sets an ArgbEvaluator before each start, so the ints blend
        // per colour channel instead of as plain numbers.
        this.bidBackgroundAnimator.addUpdateListener(animator -> {
            int color = (int) animator.getAnimatedValue();
            mRateBID.setPriceBackgroundColor(color);
        });
        this.askBackgroundAnimator.setDuration(FADEOUT_DURATION);
        this.askBackgroundAnimator.addUpdateListener(animator -> {
            int color = (int) animator.getAnimatedValue();
            mRateASK.setPriceBackgroundColor(color);
        });

        // 文字色アニメーターを設定
        this.bidTextAnimator.setDuration(FADEOUT_DURATION);
        this.bidTextAnimator.addUpdateListener(animator -> {
            int color = (int) animator.getAnimatedValue();
            mRateBID.setPriceTextColor(color);
	    });
        this.askTextAnimator.setDuration(FADEOUT_DURATION);
        this.askTextAnimator.addUpdateListener(animator -> {
            int color = (int) animator.getAnimatedValue();
            mRateASK.setPriceTextColor(color);
        });
	}


    ////////////////////////////////////////////////////////////////
    //
    // RateListItem
    //
    ////////////////////////////////////////////////////////////////
	@Override
	public CurrencyPair getCP() {
		return cp;
	}
    @Override
    public boolean isTouchOnAskLayout() {
        return isTouchOnAsk;
    }


    ////////////////////////////////////////////////////////////////
    //
    // RatePanelItemLayout
    //
    ////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset first, so a touch on the bid side clears an earlier ask flag.
        isTouchOnAsk = false;
        View view = findViewById(R.id.text_rate_panel_sp);
        if (view == null) {
            // Without a spread label no side can be found, so the flag stays false, but the event
            // is still consumed.
            return true;
        }
        int[] position = new int[2];
        view.getLocationInWindow(position);
        int[] ownPosition = new int[2];
        getLocationInWindow(ownPosition);
        // Gives the label's horizontal offset inside this panel. For example, with the label at
        // window x 340, the panel at 300 and a label width of 40, x is 40 and the split is at 60,
        // so a touch at 60 or more counts as ask.
        int x = position[0] - ownPosition[0];
        // event.getX() is relative to this view, so the label position is taken relative to this
        // view as well and the two sides meet at the label's centre.
        if ((int)event.getX() >= (x + view.getWidth() / 2)) {
            isTouchOnAsk = true;
        }
        // Every touch is consumed, so the rest of the gesture keeps coming to this view.
        return true;
    }

	@Override
	public void setCP(CurrencyPair cp) {
		// The pair is stored before setRate is called, so its symbol check has something to match.
		this.cp = cp;

        // テキストをセット
        mRateCurrencyText.setText(panelType == PanelType.SMALL ? cp.getDisplayText() : cp.symbolText);

        // Both flag bitmaps come from the theme manager, so they follow the active theme.
        mRateFlag1Img.setImageBitmap(cp.currencyFlags.baseFlag.getSmallFlag(mTheme));
        mRateFlag2Img.setImageBitmap(cp.currencyFlags.quoteFlag.getSmallFlag(mTheme));

        // 現在のレートをセットする
        rate = mainActivity.raptor.rateCache.getQuote(cp);
        // The field is set to the cached quote before setRate, so this first call compares the
        // quote with itself: directions stay NONE and no fade runs when a pair is assigned. If the
        // cache has no quote, the panel is blanked.
        setRate(rate);
	}

	@Override
	public void setRate(RateCache.Quote rate) {

        // With no pair there is nothing to match quotes against.
        if (this.cp == null) {
            return;
        }

        // A quote for another pair is ignored and leaves both the display and the stored quote
        // unchanged; a null quote passes this check and blanks the panel.
        if (rate != null && !(rate.getSymbol().equals(this.cp))) {
            return;
        }

        // Read on every update, so a changed animation type or colour takes effect from the next
        // quote.
        RDesign design = mainActivity.getFXManager().getAppSettings().design;

        // BID設定
        {
            // 新しい値
            final Dates.DecimalField newPrice = (rate != null) ? rate.getBid() : null;

            // 古い値
            final Dates.DecimalField oldPrice = (this.rate != null) ? this.rate.getBid() : null;

            // 表示方向はデフォルトなし
            AnimateArrowView.PriceDirection priceDirection = AnimateArrowView.PriceDirection.NONE;

            // 方向を計算する
            if (newPrice != null && oldPrice != null) {
                // Only the sign of comparePrice is used: negative means the bid fell, positive
                // means it rose, and zero leaves the direction NONE and starts no animation.
                long diff = newPrice.comparePrice(oldPrice);
                if (diff != 0) {
                    // ICON only sets the arrow direction. BACKGROUND flashes colours and keeps the
                    // direction NONE. Any other type shows the new price with neither.
                    switch (design.getRateAnimationType()) {
                        case ICON:
                            priceDirection = (diff < 0)
                                    ? AnimateArrowView.PriceDirection.DOWN
                                    : AnimateArrowView.PriceDirection.UP;
                            break;
                        case BACKGROUND: {

                            // アニメーション中ならキャンセル
                            if (bidBackgroundAnimator.isRunning()) {
                                // Cancelling a running fade lets ticks that come faster than 500
                                // ms restart from the new tick's up or down colour.
                                bidBackgroundAnimator.cancel();
                            }

                            // スタートカラー
                            int oldColor = (diff < 0)
                                    ? design.getRatePriceDownBackgroundColor()
                                    : design.getRatePriceUpBackgroundColor();

                            // デフォルトに戻す(透明にする)
                            int newColor =  0;

                            // アニメーション開始
                            bidBackgroundAnimator.setIntValues(oldColor, newColor);
                            bidBackgroundAnimator.setEvaluator(new ArgbEvaluator());
                            // For example, a fall starts from the down background colour and
                            // reaches 0 after FADEOUT_DURATION.
                            bidBackgroundAnimator.start();

                            // アニメーション中ならキャンセル
                            if (bidTextAnimator.isRunning()) {
                                bidTextAnimator.cancel();
                            }

                            // スタートカラー
                            int oldTextColor = (diff < 0)
                                    ? design.getRatePriceDownTextColor()
                                    : design.getRatePriceUpTextColor();

                            // デフォルトに戻す
                            int newTextColor = 0xFFFFFFFF;

                            // アニメーション開始
                            bidTextAnimator.setIntValues(oldTextColor, newTextColor);
                            bidTextAnimator.setEvaluator(new ArgbEvaluator());
                            // The text fades from the up or down text colour to opaque white, so
                            // the digits end white whatever colour the layout gave them.
                            bidTextAnimator.start();
                            break;
                        }
                    }
                }
            }

            // Called even when the price is null, which blanks the digits; the arrow then keeps
            // its last direction.
            mRateBID.setPrice(newPrice, priceDirection);
        }

        // ASK設定
        {
            // 新しい値
            final Dates.DecimalField newPrice = (rate != null) ? rate.getAsk() : null;

            // 古い値
            final Dates.DecimalField oldPrice = (this.rate != null) ? this.rate.getAsk() : null;

            // 表示方向はデフォルトなし
            AnimateArrowView.PriceDirection priceDirection = AnimateArrowView.PriceDirection.NONE;

            // 方向を計算する
            if (newPrice != null && oldPrice != null) {
                // Same rules as the bid block, but for the ask with its own two animators, so the
                // bid and ask halves can fade independently.
                long diff = newPrice.comparePrice(oldPrice);
                if (diff != 0) {

                    switch (design.getRateAnimationType()) {
                        case ICON:
                            priceDirection = (diff < 0)
                                    ? AnimateArrowView.PriceDirection.DOWN
                                    : AnimateArrowView.PriceDirection.UP;
                            break;
                        case BACKGROUND: {

                            // アニメーション中ならキャンセル
                            if (askBackgroundAnimator.isRunning()) {
                                askBackgroundAnimator.cancel();
                            }

                            // スタートカラー
                            int oldColor = (diff < 0)
                                    ? design.getRatePriceDownBackgroundColor()
                                    : design.getRatePriceUpBackgroundColor();

                            // デフォルトに戻す(透明にする)
                            int newColor = 0;

                            // アニメーション開始
                            askBackgroundAnimator.setIntValues(oldColor, newColor);
                            askBackgroundAnimator.setEvaluator(new ArgbEvaluator());
                            askBackgroundAnimator.start();

                            // アニメーション中ならキャンセル
                            if (askTextAnimator.isRunning()) {
                                askTextAnimator.cancel();
                            }

                            // スタートカラー
                            int oldTextColor = (diff < 0)
                                    ? design.getRatePriceDownTextColor()
                                    : design.getRatePriceUpTextColor();

                            // デフォルトに戻す
                            int newTextColor = 0xFFFFFFFF;

                            // アニメーション開始
                            askTextAnimator.setIntValues(oldTextColor, newTextColor);
                            askTextAnimator.setEvaluator(new ArgbEvaluator());
                            askTextAnimator.start();
                            break;
                        }
                    }
                }
            }

            mRateASK.setPrice(newPrice, priceDirection);
        }
        
        // high
        mRateBID.setHighPrice(rate != null ? rate.getHighPrice() : null);

        // low
        mRateASK.setLowPrice(rate != null ? rate.getLowPrice() : null);

		// change ratio(前日比)
        Bitmap changeRatioImage = null;
		// When there is no quote or no ratio, the text is cleared and the icon hidden with
		// INVISIBLE, so it keeps its space.
		if (rate != null && rate.getChangeRatio() != null) {
			// The minus sign is removed from the text because the diff_minus or diff_plus bitmap
			// carries the sign; a ratio whose text is -0.25 shows 0.25 beside the minus icon.
			mRateDiffText.setText(rate.getChangeRatio().toString().replace("-", ""));
            mRateDiffImg.setVisibility(View.VISIBLE);
            changeRatioImage = mainActivity.getThemeManager().getBitmapFromKey(
                        rate.getChangeRatio().unscaled < 0 ? "diff_minus" : "diff_plus");
		} else {
			mRateDiffText.setText("");
            mRateDiffImg.setVisibility(View.INVISIBLE);
		}
        // Runs in both branches, so when there is no ratio the null bitmap clears the old icon.
        mRateDiffImg.setImageBitmap(changeRatioImage);

		// spread
		mRateSPText.setText((rate != null && rate.getSpread() != null) ? rate.getSpreadText() :
			"-");

        // Stored last because both comparisons above read the previous quote from this field;
        // assigning it earlier would make every diff zero.
        this.rate = rate;
	}
}
