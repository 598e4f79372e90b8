/*
 * Holds one symbol's order preferences and converts them to and from a flat JSON object keyed by
 * the constants below. fromJson fills every field, supplying a fixed fallback per key, and toJson
 * writes every field back under the same keys, so toJson output read by fromJson gives the same
 * values. The two auto-done settings of each kind live in two-element arrays tied to keys ending
 * in _1 and _2. Equality and hashing look only at symbolCode.
 */
package jp.ralvovik.settings;

import jp.ralvovik.model.Dates;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderSettings {

	// json keys
	private static final String K_ADJ_PRICE = "adj_price";
	private static final String K_AUTO_DONE_ORDER_METHOD = "auto_done_order_method";
	private static final String K_AUTO_DONE_ORDER_TYPE_1 = "auto_done_order_type_1";
	private static final String K_AUTO_DONE_ORDER_TYPE_2 = "auto_done_order_type_2";
	private static final String K_AUTO_DONE_PIPS_1 = "auto_done_pips_1";
	private static final String K_AUTO_DONE_PIPS_2 = "auto_done_pips_2";
	private static final String K_IS_AUTO_DONE_ORDER_ON_OPEN_MARKET = "is_auto_done_order_on_open_market";
	private static final String K_IS_AUTO_DONE_ORDER_ON_OPEN_STREAMING = "is_auto_done_order_on_open_streaming";
	private static final String K_IS_AUTO_DONE_ORDER_ON_QUICK = "is_auto_done_order_on_quick";
	private static final String K_IS_DISPLAY = "is_display";
	private static final String K_ORDER_PRICE_PIPS = "order_price_pips";
	private static final String K_ORDER_QTY = "order_qty";
	private static final String K_SLIPPAGE = "slippage";
	private static final String K_SORT_ORDER = "sort_order";
	private static final String K_SYMBOL_CODE = "symbol_code";

	public int adjPrice;
	public int autoDoneOrderMethod;
	/**
	 * Index 0 maps to the _1 key and index 1 to the _2 key; toJson reads both indexes, so any
	 * replacement array needs at least two elements.
	 */
	public int[] autoDoneOrderTypes;
	public int[] autoDonePips;
	public boolean autoDoneOnOpenMarket;
	public boolean autoDoneOnOpenStreaming;
	public boolean autoDoneOnQuick;
	public boolean display;
	public int orderPricePips;
	public int orderQty;
	public int slippage;
	public int sortOrder;
	public int symbolCode;

	/**
	 * Instances come only from fromJson, which sets every field.
	 */
	private OrderSettings() {
	}

	public static OrderSettings fromJson(JSONObject json) {
		// Every read goes through Dates.JsonReader with the value listed here as its second
		// argument, such as 500 for both auto-done pips and 1 for the quantity.
		Dates.JsonReader r = new Dates.JsonReader();
		r.json = json;
		OrderSettings result = new OrderSettings();
		result.adjPrice = r.optIntOr(K_ADJ_PRICE, 0);
		result.autoDoneOrderMethod = r.optIntOr(K_AUTO_DONE_ORDER_METHOD, 3);
		result.autoDoneOrderTypes = new int[] {
				r.optIntOr(K_AUTO_DONE_ORDER_TYPE_1, 2),
				r.optIntOr(K_AUTO_DONE_ORDER_TYPE_2, 2),
		};
		result.autoDonePips = new int[] {
				r.optIntOr(K_AUTO_DONE_PIPS_1, 500),
				r.optIntOr(K_AUTO_DONE_PIPS_2, 500),
		};
		result.autoDoneOnOpenMarket = r.optBooleanOr(K_IS_AUTO_DONE_ORDER_ON_OPEN_MARKET, false);
		result.autoDoneOnOpenStreaming = r.optBooleanOr(K_IS_AUTO_DONE_ORDER_ON_OPEN_STREAMING, false);
		result.autoDoneOnQuick = r.optBooleanOr(K_IS_AUTO_DONE_ORDER_ON_QUICK, false);
		result.display = r.optBooleanOr(K_IS_DISPLAY, true);
		result.orderPricePips = r.optIntOr(K_ORDER_PRICE_PIPS, 500);
		result.orderQty = r.optIntOr(K_ORDER_QTY, 1);
		result.slippage = r.optIntOr(K_SLIPPAGE, 50);
		result.symbolCode = r.optIntOr(K_SYMBOL_CODE, 0);
		// Read after symbolCode because that code is its fallback, so JSON without sort_order
		// sorts by symbol: symbol 7 gets sortOrder 7.
		result.sortOrder = r.optIntOr(K_SORT_ORDER, result.symbolCode);
		return result;
	}

	public final int[] getAutoDonePips() {
		return autoDonePips;
	}

	public final boolean isDisplay() {
		return display;
	}

	public final int getOrderQty() {
		return orderQty;
	}

	public final int getSymbolCode() {
		return symbolCode;
	}

	public final JSONObject toJson() {
		JSONObject result = new JSONObject();
		// A JSONException skips the remaining puts, and the partly filled object is returned.
		try {
			result.put(K_ADJ_PRICE, adjPrice);
			result.put(K_AUTO_DONE_ORDER_METHOD, autoDoneOrderMethod);
			result.put(K_AUTO_DONE_ORDER_TYPE_1, autoDoneOrderTypes[0]);
			result.put(K_AUTO_DONE_ORDER_TYPE_2, autoDoneOrderTypes[1]);
			result.put(K_AUTO_DONE_PIPS_1, autoDonePips[0]);
			result.put(K_AUTO_DONE_PIPS_2, autoDonePips[1]);
			result.put(K_IS_AUTO_DONE_ORDER_ON_OPEN_MARKET, autoDoneOnOpenMarket);
			result.put(K_IS_AUTO_DONE_ORDER_ON_OPEN_STREAMING, autoDoneOnOpenStreaming);
			result.put(K_IS_AUTO_DONE_ORDER_ON_QUICK, autoDoneOnQuick);
			result.put(K_IS_DISPLAY, display);
			result.put(K_ORDER_PRICE_PIPS, orderPricePips);
			result.put(K_ORDER_QTY, orderQty);
			result.put(K_SLIPPAGE, slippage);
			result.put(K_SORT_ORDER, sortOrder);
			result.put(K_SYMBOL_CODE, symbolCode);
		} catch (JSONException e) {
		}
		return result;
	}

	@Override
	public final boolean equals(Object o) {
		// Two settings with the same symbolCode are equal even if every other field differs, so a
		// hash set keeps one entry per symbol.
		return o instanceof OrderSettings && ((OrderSettings) o).symbolCode == this.symbolCode;
	}

	@Override
	public final int hashCode() {
		return Integer.valueOf(symbolCode).hashCode();
	}

}
