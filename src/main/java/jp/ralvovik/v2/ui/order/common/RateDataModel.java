/*
 * Holds one currency pair's quote as public, mostly display-ready fields. The fields start as
 * empty strings and false, and updateRateButtonData overwrites them in place. The three-argument
 * overload also stores a lot amount and, when given, a second quote's symbol code and bid and ask
 * texts.
 */
package jp.ralvovik.v2.ui.order.common;

import jp.ralvovik.model.Dates;
import jp.ralvovik.model.RateCache;

public class RateDataModel {
    /*
     *  Quote data
     */
    public String mBidRate  = "";
    public String mAskRate = "";
    public String mPreviousClosePrice = "";
    public String mSymbolCode = "";
    public boolean mIsValidRate = false;
    public String mHighPrice = "";
    public String mLowPrice = "";
    public boolean mIsChangeRatioPlus = false;
    public String mAbsoluteChangeRatio = "";

    public String clientTickId;
    public Dates.DateTime clientTickCalcDateTime;
	
	public Long lotAmount;
	public Integer yenEvaluateSymbolCode;
	
	public String yenEvaluateBidRate;
	public String yenEvaluateAskRate;

    /**
     * Update single rate data
     * @param quote
     */
    public void updateRateButtonData(RateCache.Quote quote) {
        // A null quote leaves every field as it was.
        if (quote == null) {
            return;
        }

        // Check rates validation
        mIsValidRate = quote.getCalcTime() != null;
        
        // Update values to variables
        mIsChangeRatioPlus = (quote.getChangeRatio() == null || 
                quote.getChangeRatio().toDouble() >= 0 );
        mBidRate = quote.getBidText();
        mAskRate = quote.getAskText();
        // A missing previous close price or change ratio is stored as an empty string, not null.
        mPreviousClosePrice = quote.getPreviousClosePrice() == null ? "" : quote.getPreviousClosePrice().toText();
        mSymbolCode = quote.getSymbol().symbolCodeText;
        mHighPrice = quote.getHighPriceText();
        mLowPrice = quote.getLowPriceText();
        mAbsoluteChangeRatio = quote.getChangeRatio() == null ? "" : quote.getChangeRatio().toText();
        
        // The quote's sequence number, stored as a decimal string next to its calculation time.
        clientTickId = Long.toString(quote.getSeq());
        clientTickCalcDateTime = quote.getCalcTime();
    }
    
    public void updateRateButtonData(RateCache.Quote quote, Long lotAmount, RateCache.Quote evaluateQuote) {
    	updateRateButtonData(quote);
    	
    	// This is stored even when it is null, and even when quote is null.
    	this.lotAmount = lotAmount;
    	
        // With no evaluation quote, the yen evaluation fields keep their values from the last call
        // that had one.
        if (evaluateQuote != null) {
        	yenEvaluateSymbolCode = evaluateQuote.getSymbol().symbolCode;
        	
        	yenEvaluateBidRate = evaluateQuote.getBidText();
        	yenEvaluateAskRate = evaluateQuote.getAskText();
        }
    }
}
