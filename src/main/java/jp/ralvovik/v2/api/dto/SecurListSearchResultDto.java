/*
 * Holds one search result row as five strings: symbol code, day count, liquidation price and the
 * buy and sell swap values. It is filled through setters, and nothing here parses or validates
 * them.
 */
package jp.ralvovik.v2.api.dto;

public class SecurListSearchResultDto {
    private String dayCount;
    private String liquidationPrice;
    private String swapBuy;
    private String swapSell;
    private String symbolCode;

    public String getDayCount() {
        return this.dayCount;
    }

    public String getLiquidationPrice() {
        return this.liquidationPrice;
    }

    public String getSwapBuy() {
        return this.swapBuy;
    }

    public String getSwapSell() {
        return this.swapSell;
    }

    public String getSymbolCode() {
        return this.symbolCode;
    }

    public void setDayCount(final String dayCount) {
        this.dayCount = dayCount;
    }

    public void setLiquidationPrice(final String liquidationPrice) {
        this.liquidationPrice = liquidationPrice;
    }

    public void setSwapBuy(final String swapBuy) {
        this.swapBuy = swapBuy;
    }

    public void setSwapSell(final String swapSell) {
        this.swapSell = swapSell;
    }

    public void setSymbolCode(final String symbolCode) {
        this.symbolCode = symbolCode;
    }
}
