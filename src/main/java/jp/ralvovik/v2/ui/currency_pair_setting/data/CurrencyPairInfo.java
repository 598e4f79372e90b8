/*
 * Holds one currency pair's code, display text and whether it is shown, shared by the settings
 * screen's list, its adapter and its row views.
 */
package jp.ralvovik.v2.ui.currency_pair_setting.data;

public class CurrencyPairInfo {

    private String mSymbolText;
    private String mSymbolCode;
    private boolean mIsDisplay;

    public CurrencyPairInfo(String symbolCode, String symbolText, boolean display) {

    	// The empty defaults are overwritten at once, so null arguments stay null; the argument
    	// order is code first, then text.
    	mSymbolText = "";
    	mSymbolCode = "";
    	mIsDisplay = false;
	    mSymbolCode = symbolCode;
	    mSymbolText = symbolText;
	    mIsDisplay = display;
    }

	/**
	 * @return mIsDisplay
	 */
	public boolean getIsDisplay() {
		return mIsDisplay;
	}

	/**
	 * @return mSymbolCode
	 */
	public String getSymbolCode() {
		return mSymbolCode;
	}

	/**
	 * @return mSymbolText
	 */
	public String getSymbolText() {
		return mSymbolText;
	}

	/**
	 * @param isDisplay セットする isDisplay
	 */
	public void setIsDisplay(boolean isDisplay) {
		mIsDisplay = isDisplay;
	}
}
