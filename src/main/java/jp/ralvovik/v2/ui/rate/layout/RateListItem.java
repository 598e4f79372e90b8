/*
 * Contract for a rate row that holds a currency pair, shows its quote, and reports whether the
 * last touch hit the ask side.
 */
package jp.ralvovik.v2.ui.rate.layout;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.RateCache;

public interface RateListItem {

    public void setCP(CurrencyPair cp);

    public CurrencyPair getCP();

    public void setRate(RateCache.Quote rate);

    /**
     * layout上の右ASK側にタッチされたかを調べる
     */
    public boolean isTouchOnAskLayout();
}
