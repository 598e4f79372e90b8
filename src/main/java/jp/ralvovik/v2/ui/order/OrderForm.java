/*
 * Static helpers convert between a price difference, a target rate and a yen profit for closing
 * positions, and format close-option and expiry text for display. Yen conversion looks up the pair
 * named by yenEvaluationSymbolCode and uses its ask for losses and its bid for gains, or a factor
 * of 1 when no such pair is set. ClosePositionModel describes what is being closed: setPosition
 * fills it from one position, while setBulkSettlementLotAmountMap fills it from a map of position
 * IDs to quantities and derives the shared pair, side, total quantity and average price.
 * computeProfitByClosePosition and computeTotalProfitLoss branch on which of the two modes the
 * model is in.
 */
package jp.ralvovik.v2.ui.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.PostponeType;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.SettlementOrder;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.KaikeiCalculator.AdditionalPosProfit;
import jp.ralvovik.model.KaikeiCalculator.KaikeiResult;
import jp.ralvovik.model.OrderCache.OrderGroup;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.PositionCache.PositionRecord2;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.CollectionUtils;

public class OrderForm {
	/**
	 * The sign is arranged so a positive result is a gain: buy at 110.00 with target 110.50 gives
	 * 0.50, while a sell with the same numbers gives -0.50.
	 */
	public static BigDecimal computeDiffForProfit(BuySellType side, DecimalField rate, BigDecimal target) {
		if (side == BuySellType.BUY) {
			return target.subtract(rate.toBigDecimal());
		} else {
			return rate.toBigDecimal().subtract(target);
		}
	}

	public static long computePositionProfitByPosition(AppContext raptor, PositionRecord2 position) {
		CurrencyPair cp = position.getSymbolCode();
		Quote quote0 = raptor.rateCache.getQuote(cp);
		// Current market closing price: a buy closes at the bid, so diff = bid - exec, and a sell
		// closes at the ask, so diff = exec - ask.
		BigDecimal diff = (position.getSide() == BuySellType.BUY ? quote0.getBid() : position.getExecPrice()).toBigDecimal().
				subtract((position.getSide() == BuySellType.BUY ? position.getExecPrice() : quote0.getAsk()).toBigDecimal());
		BigDecimal money = diff.multiply(new BigDecimal(cp.lotAmount)).multiply(new BigDecimal((int) position.getExitPossibleQty().value));
		BigDecimal rate = new BigDecimal(1);
		if (cp.yenEvaluationSymbolCode != null) {
			CurrencyPair cp2 = raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value);
			Quote quote1 = raptor.rateCache.getQuote(cp2);
			// The conversion side follows the sign of the money amount, so a loss converts at the
			// ask and a gain at the bid.
			rate = (money.signum() == -1 ? quote1.getAsk() : quote1.getBid()).toBigDecimal();
		}
		// RoundingMode.DOWN truncates toward zero, so 12.7 becomes 12 and -12.7 becomes -12.
		return money.multiply(rate).setScale(0, RoundingMode.DOWN).longValue();
	}

	public static long computeProfitByClosePosition(AppContext raptor, ClosePositionModel closePosition, BigDecimal rate, long qty) {
		if (closePosition.isSingle()) {
			BigDecimal diff = computeDiffForProfit(closePosition.getSide(), closePosition.getExecPrice(), rate);
			return computeProfitByDiff(raptor, closePosition.getCP(), diff, qty);
		} else {
			long profit = 0;
			// In bulk mode each entry's own quantity and position price are used, and IDs missing
			// from the position snapshot add nothing.
			for (Map.Entry<String, IntField> entry : closePosition.lotAmountMap.entrySet()) {
				PositionRecord2 position = closePosition.getPositionMap().get(entry.getKey());
				if (position != null) {
					BigDecimal diff = computeDiffForProfit(position.getSide(), position.getExecPrice(), rate);
					profit += computeProfitByDiff(raptor, position.getSymbolCode(), diff, (int) entry.getValue().value);
				}
			}
			return profit;
		}
	}

	public static long computeProfitByDiff(AppContext raptor, CurrencyPair cp, BigDecimal diff, long qty) {
		// For example, a diff of 0.5, qty 2 and lotAmount 10000 give 10000, and with a conversion
		// factor of 1 the result is 10000.
		BigDecimal money = diff.multiply(new BigDecimal(qty)).multiply(new BigDecimal(cp.lotAmount));
		BigDecimal rate = new BigDecimal(1);
		if (cp.yenEvaluationSymbolCode != null) {
			CurrencyPair cp2 = raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value);
			Quote quote1 = raptor.rateCache.getQuote(cp2);
			rate = (diff.signum() == -1 ? quote1.getAsk() : quote1.getBid()).toBigDecimal();
		}
		// longValue drops any fractional yen.
		return money.multiply(rate).longValue();
	}

	/**
	 * Inverts computeProfitByDiff, solving profit = ±(target - rate) * lotAmount * conversion *
	 * qty for the target rate.
	 */
	public static DecimalField computeRateByProfit(AppContext raptor, CurrencyPair cp, BuySellType side, DecimalField rate,
			long profit, long qty) {
		// A zero quantity would make the denominator zero, so zero is returned instead.
		if (qty == 0) {
			return new DecimalField(0L, cp.decimalEffectiveDigit);
		}
		BigDecimal rate2 = new BigDecimal(1);
		if (cp.yenEvaluationSymbolCode != null) {
			CurrencyPair cp2 = raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value);
			Quote quote1 = raptor.rateCache.getQuote(cp2);
			rate2 = (profit < 0 ? quote1.getAsk() : quote1.getBid()).toBigDecimal();
		}
		BigDecimal denom = new BigDecimal(cp.lotAmount).multiply(rate2).multiply(new BigDecimal(qty));
		BigDecimal numer1 = rate.toBigDecimal().multiply(new BigDecimal(cp.lotAmount)).multiply(rate2).multiply(new BigDecimal(qty));
		BigDecimal numer2 = side == BuySellType.BUY ?
				numer1.add(new BigDecimal(profit)) :
				numer1.subtract(new BigDecimal(profit));
		// Example: a buy at 110.00, lotAmount 10000, conversion 1, qty 2 and profit 10000 gives
		// (2200000 + 10000) / 20000 = 110.50. Buys round up and sells round down to the pair's
		// digit count.
		BigDecimal rate3 = numer2.divide(denom, cp.decimalEffectiveDigit,
				side == BuySellType.BUY ? RoundingMode.CEILING : RoundingMode.FLOOR);
		// A negative computed rate is clamped to zero.
		String s = rate3.signum() == -1 ? "0" : rate3.toString();
		return DecimalField.parse(s).withScale(cp.decimalEffectiveDigit);
	}

	public static String getCloseOptionText(ReferenceFlag referenceFlag, AppSettings settings, OrderGroup order) {
		StringBuilder builder = new StringBuilder();
		SettlementOrder seqEnum;
		PostponeType optionEnum;
		String text;
		// Only NASI yields a settlement-order label followed by a postpone label, taken from the
		// existing order's entry at index 1 or else from the saved settings codes; any other flag
		// yields "-".
		if (referenceFlag == ReferenceFlag.NASI) {
			if (order != null) {
				seqEnum = order.getOrder(1).getCloseSeq();
				optionEnum = order.getOrder(1).getCloseOption();
			} else {
				seqEnum = SettlementOrder.fromCode(settings.getCloseSeq());
				optionEnum = PostponeType.fromCode(settings.getCloseOption());
			}
			builder.append(seqEnum.shortLabel);
			text = optionEnum.shortLabel;
		} else {
			text = "-";
		}
		builder.append(text);
		return builder.toString();
	}

	/**
	 * GTDD shows the date only, GTD shows date and time, null shows "-", and every other validity
	 * shows its label.
	 */
	public static String getOrderExpireDateTimeText(Validity validity, DateField date, TimeField time) {
		if (validity == null) {
			return "-";
		} else if (validity == Validity.GTDD) {
			return String.format("%04d/%02d/%02d", date.year, date.month, date.day);
		} else if (validity == Validity.GTD) {
			return String.format("%04d/%02d/%02d %02d:%02d", date.year, date.month, date.day, time.hour, time.minute);
		} else {
			return validity.label;
		}
	}

	/**
	 * Holds either one position (isSingle) or a bulk set given as position ID to quantity; cp and
	 * side are null when a bulk set spans several pairs or sides.
	 */
	public static class ClosePositionModel {
		private AppContext raptor;
		private CurrencyPair cp;
		private Dates.DateTime execDateTime;
		private Dates.DecimalField execPrice;
		private Dates.IntField exitPossibleQty;
		private String posId;
		private boolean isSingle = false;
		private BuySellType side;
		/**
		 * Keys are position IDs and values are the quantities to close; this map stays empty in
		 * single mode.
		 */
		private Map<String, Dates.IntField> lotAmountMap = new HashMap<String, Dates.IntField>();
		private Map<String, PositionRecord2> posMap = new HashMap<String, PositionRecord2>();

		public ClosePositionModel(AppContext raptor) {
			this.raptor = raptor;
		}

		/**
		 * Quantity-weighted average of the execution prices, truncated to the pair's digits: 1 lot
		 * at 110.00 plus 3 lots at 111.00 gives 443 / 4 = 110.75. A null cp yields zero.
		 */
		private Dates.DecimalField computeExecPrice() {
			String s;
			if (cp == null) {
				s = "0";
			} else {
				BigDecimal sumQty = new BigDecimal(0);
				BigDecimal sumAmount = new BigDecimal(0);
				for (Map.Entry<String, IntField> entry : lotAmountMap.entrySet()) {
					PositionRecord2 position = posMap.get(entry.getKey());
					if (position != null) {
						BigDecimal qty = new BigDecimal((int) entry.getValue().value);
						sumQty = sumQty.add(qty);
						sumAmount = sumAmount.add(position.getExecPrice().toBigDecimal().multiply(qty));
					}
				}
				BigDecimal rate = sumAmount.divide(sumQty, cp.decimalEffectiveDigit, BigDecimal.ROUND_DOWN);
				s = rate.toString();
			}
			return DecimalField.parse(s);
		}

		/**
		 * Single mode returns the evaluated P/L for posId, or null if absent. Bulk mode prorates
		 * each position's (profit + swap) by the closed share, truncating each term: 1000 + 200
		 * with 1 of 3 lots closed adds 400.
		 */
		public BigDecimal computeTotalProfitLoss(KaikeiResult kaikeiResult) {
			if (isSingle) {
				AdditionalPosProfit posProfit = kaikeiResult.getSymbolProfits().get(posId);
				return posProfit != null ? posProfit.evalPL : null;
			} else {
				BigDecimal profit = new BigDecimal(0);
				for (Map.Entry<String, IntField> entry : lotAmountMap.entrySet()) {
					PositionRecord2 position = posMap.get(entry.getKey());
					if (position != null) {
						profit = profit.add(new BigDecimal(computePositionProfitByPosition(raptor, position)).
								add(new BigDecimal((int) position.getSwapProfitLoss().value)).
								multiply(new BigDecimal((int) entry.getValue().value)).
								divide(new BigDecimal(position.getExitPossibleQty().value), 0, BigDecimal.ROUND_DOWN));
					}
				}
				return profit;
			}
		}

		/**
		 * A zero quantity makes isAvailable return false.
		 */
		public void disable() {
			exitPossibleQty = new IntField(0L);
		}

		/**
		 * Produces one entry per map entry, so the list is empty in single mode.
		 */
		public List<OrderService.PositionQty> getBulkSettlementParamList() {
			List<OrderService.PositionQty> params = new ArrayList<OrderService.PositionQty>();
			for (Map.Entry<String, IntField> entry : lotAmountMap.entrySet()) {
				params.add(new OrderService.PositionQty(entry.getKey(), entry.getValue()));
			}
			return params;
		}

		public CurrencyPair getCP() {
			return cp;
		}

		public DateTime getExecDateTime() {
			return execDateTime;
		}

		public DecimalField getExecPrice() {
			return execPrice;
		}

		public IntField getExitPossibleQty() {
			return exitPossibleQty;
		}

		/**
		 * Counts the map entries, so this is 0 in single mode.
		 */
		public IntField getPositionCount() {
			return new IntField(lotAmountMap.size());
		}

		public String getPositionId() {
			return posId;
		}

		Map<String, PositionRecord2> getPositionMap() {
			return posMap;
		}

		public BuySellType getSide() {
			return side;
		}

		public IntField getTotalLotAmount() {
			int totalLotAmount = 0;
			for (IntField lotAmount : lotAmountMap.values()) {
				totalLotAmount += (int) lotAmount.value;
			}
			return new IntField(totalLotAmount);
		}

		public boolean isAvailable() {
			if (isSingle) {
				if (posId == null)
					return false;
			} else {
				if (lotAmountMap.isEmpty())
					return false;
			}
			return Long.signum(exitPossibleQty.value) != 0;
		}

		public boolean isSingle() {
			return isSingle;
		}

		/**
		 * Both maps are copied, so later changes to the caller's map or to the cache do not affect
		 * this model. exitPossibleQty and execPrice are set last because they read the new maps
		 * and cp.
		 */
		public void setBulkSettlementLotAmountMap(Map<String, IntField> lotAmountMap) {
			this.lotAmountMap = new HashMap<String, Dates.IntField>(lotAmountMap);
			this.posMap = new HashMap<String, PositionRecord2>(raptor.positionCache.positions);
			final Set<CurrencyPair> cpSet = new HashSet<CurrencyPair>();
			final Set<Dates.BuySellType> sideSet = new HashSet<Dates.BuySellType>();
			CollectionUtils.forEach(lotAmountMap.keySet(), positionId -> {
				PositionRecord2 position = posMap.get(positionId);
				if (position != null) {
					cpSet.add(position.getSymbolCode());
					sideSet.add(position.getSide());
				}
			});
			// A pair and a side are set only when every found position shares them.
			cp = cpSet.size() == 1 ? cpSet.toArray(new CurrencyPair[1])[0] : null;
			side = sideSet.size() == 1 ? sideSet.toArray(new Dates.BuySellType[1])[0] : null;
			// Sums all requested quantities, including IDs that were not found in the snapshot.
			exitPossibleQty = getTotalLotAmount();
			execPrice = computeExecPrice();
		}

		public void setPosition(PositionRecord2 pos) {
			posId = pos.getPositionId();
			execPrice = pos.getExecPrice();
			exitPossibleQty = pos.getExitPossibleQty();
			cp = pos.getSymbolCode();
			side = pos.getSide();
			execDateTime = pos.getExecTime();
			isSingle = true;
		}
	}
}
