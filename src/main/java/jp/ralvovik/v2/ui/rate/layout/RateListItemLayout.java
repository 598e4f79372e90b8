/*
 * A list row showing one currency pair's bid, ask, spread and change ratio. It marks price moves
 * either by fading colored backgrounds and text or by arrow icons, following the app design
 * setting. setCP binds a pair and loads its quote from the activity's rate cache. setRate compares
 * the new bid and ask with the last stored quote, starts the matching effect, and then stores the
 * new quote as the next baseline. onTouchEvent records whether a touch fell right of the spread
 * label's center, which isTouchOnAskLayout then reports.
 */
package jp.ralvovik.v2.ui.rate.layout;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.ui.AnimateArrowView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.design_setting.RDesign;

public class RateListItemLayout extends LinearLayout implements RateListItem {

    /**
     * Fade length in milliseconds for all four color animators.
     */
    private static final int FADEOUT_DURATION = 500;

    private MainActivity mainActivity;

    private CurrencyPair cp = null;
    /**
     * Last quote shown; setRate compares against it and replaces it only after both comparisons.
     */
    private RateCache.Quote rate = null;

    /** レート表示レイアウト */
    private LinearLayout bidLayout;
    private LinearLayout askLayout;

    /** 通貨ペア */
    private AppCompatTextView mRateCurrencyText;
    /** BID値 */
    private TextView mRateBIDText;
    /** ASK値 */
    private TextView mRateASKText;
    /** スプレッド */
    private TextView mRateSPText;
    /** 前日比 */
    private TextView mRateDiffText;
    /** 前日比アイコン */
    private ImageView mRateDiffImg;

    private AnimateArrowView bidArrow;
    private AnimateArrowView askArrow;

    private final ValueAnimator bidBackgroundAnimator = new ValueAnimator();
    private final ValueAnimator askBackgroundAnimator = new ValueAnimator();
    private final ValueAnimator bidTextAnimator = new ValueAnimator();
    private final ValueAnimator askTextAnimator = new ValueAnimator();
    {
        // The instance initializer runs before the constructor assigns the layouts and text views,
        // but the listeners read those fields only during an animation, which starts after
        // construction.
        bidBackgroundAnimator.setDuration(FADEOUT_DURATION);
        bidBackgroundAnimator.addUpdateListener(animator -> bidLayout.setBackgroundColor((int) animator.getAnimatedValue()));

        askBackgroundAnimator.setDuration(FADEOUT_DURATION);
        askBackgroundAnimator.addUpdateListener(animator -> askLayout.setBackgroundColor((int) animator.getAnimatedValue()));

        bidTextAnimator.setDuration(FADEOUT_DURATION);
        bidTextAnimator.addUpdateListener(animator -> mRateBIDText.setTextColor((int) animator.getAnimatedValue()));

        askTextAnimator.setDuration(FADEOUT_DURATION);
        askTextAnimator.addUpdateListener(animator -> mRateASKText.setTextColor((int) animator.getAnimatedValue()));
    }

    private boolean isTouchOnAsk;

    public RateListItemLayout(Context context) {
        super(context);
        // The context must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) context;

        final LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.rate_list_item, this, true);

        mRateCurrencyText = (AppCompatTextView) findViewById(R.id.text_rate_currency);
        mRateBIDText = (TextView) findViewById(R.id.text_rate_bid);
        mRateASKText = (TextView) findViewById(R.id.text_rate_ask);
        mRateSPText = (TextView) findViewById(R.id.text_rate_sp);
        mRateDiffText = (TextView) findViewById(R.id.text_rate_diff);
        mRateDiffImg = (ImageView) findViewById(R.id.icon_rate_diff);
        bidArrow = (AnimateArrowView) findViewById(R.id.img_rate_icon_bid);
        askArrow = (AnimateArrowView) findViewById(R.id.img_rate_icon_ask);
        bidLayout = (LinearLayout) findViewById(R.id.layout_bid);
        askLayout = (LinearLayout) findViewById(R.id.layout_ask);

        // The animation type is read once here for arrow visibility; setRate reads it again on
        // every update.
        switch (mainActivity.getFXManager().getAppSettings().design.getRateAnimationType()) {
            case BACKGROUND:
                bidArrow.setVisibility(View.GONE);
                askArrow.setVisibility(View.GONE);
                break;
            case ICON:
                bidArrow.setVisibility(View.VISIBLE);
                askArrow.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    public CurrencyPair getCP() {
        return cp;
    }

    @Override
    public boolean isTouchOnAskLayout() {
        return isTouchOnAsk;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Reset on every event, so a touch left of the divider reads as bid.
        isTouchOnAsk = false;

        //タッチ位置から右側のASK側か判別するための独自判別ロジック
        final View spView = findViewById(R.id.text_rate_sp);
        if (spView != null) {
            int[] locations = new int[2];
            spView.getLocationInWindow(locations);
            int[] ownLocations = new int[2];
            getLocationInWindow(ownLocations);
            // Both positions are in window coordinates, so the difference is the spread label's
            // left edge inside this row. For example, a row at x=20 and a label at x=220 with
            // width 60 give spLeft 200 and a threshold of 230, so a touch at local x 240 counts as
            // ask.
            int spLeft = locations[0] - ownLocations[0];
            int touching = (int) event.getX();
            if (touching >= spLeft + (spView.getWidth()/2)) {
                isTouchOnAsk = true;
            }
        }

        // Returning true keeps the rest of the gesture on this row, so every move updates the
        // flag.
        return true;
    }

    @Override
    public void setCP(final CurrencyPair cp) {
        this.cp = cp;

        mRateCurrencyText.setText(cp.symbolText);
        // Storing the cache quote before calling setRate makes the previous and new prices equal,
        // so binding a pair never starts a price-move animation.
        rate = mainActivity.raptor.rateCache.getQuote(cp);

        setRate(rate);
    }

    @Override
    public void setRate(final RateCache.Quote rate) {
        // A quote for another pair is ignored. A null quote still runs through and blanks the bid,
        // ask, change and spread fields.
        if (cp == null || (rate != null && !rate.getSymbol().equals(cp))) {
            return;
        }

        final RDesign design = mainActivity
                .getFXManager()
                .getAppSettings()
                .design;

        final DecimalField bid = rate != null ? rate.getBid() : null;
        final DecimalField prevBid = this.rate != null ? this.rate.getBid() : null;
        mRateBIDText.setText(bid != null ? bid.toString() : "");
        if (bid != null && prevBid != null) {
            // A negative result means the price fell and picks the down colors or the down arrow;
            // zero means unchanged and leaves the display as is.
            final long comparison = bid.comparePrice(prevBid);
            if (comparison != 0) {
                switch (design.getRateAnimationType()) {
                    case BACKGROUND:
                        // Canceling first restarts the fade from the new start color rather than
                        // stacking it on a fade still running.
                        if (bidBackgroundAnimator.isRunning()) {
                            bidBackgroundAnimator.cancel();
                        }
                        // The background fades from the up or down color to transparent while the
                        // text fades to white, both over FADEOUT_DURATION.
                        bidBackgroundAnimator.setIntValues(comparison < 0 ? design.getRatePriceDownBackgroundColor() : design.getRatePriceUpBackgroundColor(), Color.TRANSPARENT);
                        bidBackgroundAnimator.setEvaluator(new ArgbEvaluator());
                        bidBackgroundAnimator.start();

                        if (bidTextAnimator.isRunning()) {
                            bidTextAnimator.cancel();
                        }
                        bidTextAnimator.setIntValues(comparison < 0 ? design.getRatePriceDownTextColor() : design.getRatePriceUpTextColor(), Color.WHITE);
                        bidTextAnimator.setEvaluator(new ArgbEvaluator());
                        bidTextAnimator.start();
                        break;
                    case ICON:
                        bidArrow.setDirection(comparison < 0 ? AnimateArrowView.PriceDirection.DOWN : AnimateArrowView.PriceDirection.UP);
                        break;
                }
            }
        }

        // The ask side follows the same steps as the bid side, using its own animators and arrow.
        final DecimalField ask = rate != null ? rate.getAsk() : null;
        final DecimalField prevAsk = this.rate != null ? this.rate.getAsk() : null;
        mRateASKText.setText(ask != null ? ask.toString() : "");
        if (ask != null && prevAsk != null) {
            final long comparison = ask.comparePrice(prevAsk);
            if (comparison != 0) {
                switch (design.getRateAnimationType()) {
                    case BACKGROUND:
                        if (askBackgroundAnimator.isRunning()) {
                            askBackgroundAnimator.cancel();
                        }
                        askBackgroundAnimator.setIntValues(comparison < 0 ? design.getRatePriceDownBackgroundColor() : design.getRatePriceUpBackgroundColor(), Color.TRANSPARENT);
                        askBackgroundAnimator.setEvaluator(new ArgbEvaluator());
                        askBackgroundAnimator.start();

                        if (askTextAnimator.isRunning()) {
                            askTextAnimator.cancel();
                        }
                        askTextAnimator.setIntValues(comparison < 0 ? design.getRatePriceDownTextColor() : design.getRatePriceUpTextColor(), Color.WHITE);
                        askTextAnimator.setEvaluator(new ArgbEvaluator());
                        askTextAnimator.start();
                        break;
                    case ICON:
                        askArrow.setDirection(comparison < 0 ? AnimateArrowView.PriceDirection.DOWN : AnimateArrowView.PriceDirection.UP);
                        break;
                }
            }
        }

        if (rate != null && rate.getChangeRatio() != null) {
            // The minus sign is stripped because direction is shown by the icon. For example,
            // -0.25 shows "0.25" with diff_minus, while zero gets diff_plus because its signum is
            // not below 0.
            mRateDiffText.setText(rate.getChangeRatio().toString().replace("-", ""));
            mRateDiffImg.setVisibility(LinearLayout.VISIBLE);
            mRateDiffImg.setImageBitmap(mainActivity.getThemeManager().getBitmapFromKey(Long.signum(rate.getChangeRatio().unscaled) < 0 ? "diff_minus" : "diff_plus"));

        } else {
            mRateDiffText.setText("");
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
            mRateDiffImg.setVisibility(LinearLayout.INVISIBLE);
            mRateDiffImg.setImageBitmap(null);
        }

        // Shows "-" when there is no quote or no spread.
        mRateSPText.setText(rate != null && rate.getSpread() != null ? rate.getSpreadText() : "-");

        this.rate = rate;
    }
}
