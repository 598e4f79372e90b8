/*
 * Holds one chart's candle, bid/ask and heikinCandles bar arrays, each starting empty so readers
 * can use length without null checks.
 */
package jp.ralvovik.model;

public final class ChartBuffers {
    private int revisionCounter = 0;

    public int anchorIndex = 0;
    public ChartStreamManager.PriceBar[] candles = new ChartStreamManager.PriceBar[0];
    public ChartStreamManager.PriceBar[] bidAskPrices = new ChartStreamManager.PriceBar[0];
    public ChartStreamManager.PriceBar[] heikinCandles = new ChartStreamManager.PriceBar[0];

    public ChartBuffers() {}
}
