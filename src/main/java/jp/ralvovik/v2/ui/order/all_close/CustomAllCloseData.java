/*
 * Holds one row of text for closing all positions of a currency pair on a single side, choosing
 * the buy or the sell fields of a profit summary by a side code. The text is fixed at construction
 * and only read afterwards, and the nested comparator orders rows by the pair's symbol sequence.
 */
package jp.ralvovik.v2.ui.order.all_close;

import java.util.Comparator;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.KaikeiCalculator;

public class CustomAllCloseData
{
  private CurrencyPair cp;
  private String exit_possible_qty_text;
  private boolean is_buy;
  private String buy_or_sell_text;
  private String pip_profit_loss_text;
  private String exec_price_text;
  private String total_profit_loss_text;

  public CustomAllCloseData(KaikeiCalculator.CommodityProfitInfo p, String side)
  {
    this.cp = p.pair;
    // Only the exact string "1" selects buy; any other value, null included, takes the sell
    // branch.
    this.is_buy = "1".equals(side);

    if (this.is_buy) {
      this.exit_possible_qty_text = p.buyLotsText;
      this.buy_or_sell_text = "\u8cb7";

      this.pip_profit_loss_text = p.buyPipText;
      this.exec_price_text = p.buyAvgPriceText;
      this.total_profit_loss_text = p.buyEvalPLText;
    } else {
      this.exit_possible_qty_text = p.sellLotsText;
      this.buy_or_sell_text = "\u58f2";

      this.pip_profit_loss_text = p.sellPipText;
      this.exec_price_text = p.sellAvgPriceText;
      this.total_profit_loss_text = p.sellEvalPLText;
    }
  }

  public String buy_or_sell_text() {
    return this.buy_or_sell_text; } 
  public String exec_price_text() {
    return this.exec_price_text; } 
  public String exit_possible_qty_text() {
    return this.exit_possible_qty_text; } 
  public CurrencyPair getCP() {
    return this.cp; } 
  public boolean is_buy() {
    return this.is_buy; } 
  public String pip_profit_loss_text() {
    return this.pip_profit_loss_text; } 
  public String total_profit_loss_text() {
    return this.total_profit_loss_text; }

  /**
   * Sorts rows in ascending symbolSequence order; the buy and sell rows of one pair compare as 0.
   */
  public static class CustomAllCloseDataComparator implements Comparator<CustomAllCloseData>
  {
    @Override
    public int compare(CustomAllCloseData obj1, CustomAllCloseData obj2) {
      long symbol_num1 = obj1.getCP().symbolSequence;
      long symbol_num2 = obj2.getCP().symbolSequence;
      // Compares instead of subtracting, since a long difference cast to int could lose its sign.
      return symbol_num1 > symbol_num2 ? 1 : symbol_num1 == symbol_num2 ? 0 : -1;
    }
  }
}
