/*
 * Computes a trading account's margin figures from cached positions, pending orders, account cash
 * and the latest bid/ask quotes, then stores and publishes the result on an event bus. A repeating
 * timer posts requestRefresh to the task looper. refresh snapshots the rate cache, calls
 * computeKaikei on that thread and hands the result to the UI thread for publishResult.
 * computeKaikei builds per-position figures with computeProfitLoss, groups them per currency pair
 * in getPositionInfo, adds the margin needed by pending new orders, and folds everything into
 * account totals in getAccountInfo. The returned KaikeiResult exposes those totals plus the
 * per-position and per-pair maps, with display strings already filled in.
 */
package jp.ralvovik.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderState;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.SettlementKind;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.RepeatingTimer;

/**
 * 会計情報(証拠金・評価損益等)の計算処理
 */
public final class KaikeiCalculator {

    // 会計情報計算結果
    public KaikeiResult result = null;

    // 出来事通知インタフェース
    public Message.Dispatcher eventBus = new Message.Dispatcher();

    // 会計タイマー間隔(ms)
    public int KAIKEITIMERINTERVAL = 1000;

    /**
     * Shared context read on every calculation: account margin info, position and order caches,
     * rate cache, the user's alert and loss-cut ratios and login state, plus the task looper and
     * UI thread used for scheduling and publishing.
     */
    private final AppContext app;

    // タイマー
    private RepeatingTimer timer = null;

    // 直近の計算結果
    private KaikeiResult cachedResult = null;


    /**
     * コンストラクタ
     */
    KaikeiCalculator(AppContext app) {
        this.app = app;
    }


    /**
     * ポジション情報別の算出処理
     */
    private HashMap<CurrencyPair, CommodityProfitInfo> getPositionInfo(Collection<PositionCache.PositionRecord2> positions,
                                                                       HashMap<String, AdditionalPosProfit> symbolProfits) {
        // Groups the per-position figures by currency pair into one CommodityProfitInfo per pair,
        // keeping buy and sell sums apart. Afterwards each pair keeps the leverage position amount
        // and margin of whichever side needs more margin. A pair appears here only if at least one
        // of its positions exists, so later lookups by pair must allow for its absence.
        HashMap<CurrencyPair, CommodityProfitInfo> commodityProfits = new HashMap<>();

        // Iterates the same position collection that computeKaikei walked to fill symbolProfits,
        // so each position here has its record.
        for ( PositionCache.PositionRecord2 position : positions ) {
            // The figures come from the map computeKaikei fills under the same position ID, so
            // that map must hold every position before this method runs.
            AdditionalPosProfit record = symbolProfits.get(position.getPositionId());

            // 該当通貨のポジション情報を取得
            CurrencyPair pair = position.getSymbolCode();
            // 該当通貨のポジション情報オブジェクトが無いときは、新規作成
            if (!commodityProfits.containsKey(pair)) {
                // Created lazily with every sum at zero, so the first position of a pair adds onto
                // zeros.
                commodityProfits.put(pair, new CommodityProfitInfo(pair));
            }
            // The same object is reused for every later position of this pair, so all sums below
            // accumulate across positions.
            CommodityProfitInfo commodityProfit = commodityProfits.get(pair);

            // ポジションの約定数量
            BigDecimal exitPossibleQuantity = new BigDecimal(position.getExitPossibleQty().value);
            // ポジションの約定単価
            BigDecimal execPrice = position.getExecPrice().toBigDecimal();
            // ポジションのスワップ損益
            long swapProfitLoss = position.getSwapProfitLoss().value;

            // Decimal places kept for this pair's average prices; with 3, a cost sum of 450.40
            // over 3 lots averages to 150.133.
            int symbolCodeDecimalEffectiveDigit = pair.decimalEffectiveDigit;

            // ロット（枚数単位）
            long lotAmount = pair.lotAmount;

            // 評価単価を取得
            BigDecimal evalPrice = record.evalPrice;
            // 未実現為替差損益
            BigDecimal unrealizedFxProfitLoss = record.unrealizedFxPL;
            // 必要証拠金
            BigDecimal requiredMargin = record.requiredMargin;
            // 評価損益
            BigDecimal evalProfitLoss = record.evalPL;
            // 円転レート(レバレッジ計算用)
            BigDecimal exchangeRate = record.convRateMid;

            // ポジションが買いの場合
            if (position.getSide() == BuySellType.BUY) {
                // 買数量
                commodityProfit.buyLots = commodityProfit.buyLots.add(exitPossibleQuantity);
                // 合計買数量
                commodityProfit.buyLotTotal = commodityProfit.buyLotTotal.add(exitPossibleQuantity);
                // 買いコスト合計
                commodityProfit.buyCostSum = commodityProfit.buyCostSum.add(execPrice.multiply(exitPossibleQuantity));
                // 評価損益
                commodityProfit.buyEvalPL = commodityProfit.buyEvalPL.add(evalProfitLoss);
                // スワップ損益
                commodityProfit.buyOrderCount = commodityProfit.buyOrderCount.add(new BigDecimal(swapProfitLoss));

                // Adds the position's unrealized FX profit or loss (the evaluation without swap)
                // to buyRequiredMargin; getAccountInfo sums these buy-side values into the
                // account's position profit/loss.
                commodityProfit.buyRequiredMargin = commodityProfit.buyRequiredMargin.add(unrealizedFxProfitLoss);

                // 合計買数量が0でない場合
                if (commodityProfit.buyLotTotal.compareTo(new BigDecimal(0)) != 0) {
                    // 買平均単価
                    BigDecimal rawBuyAvgPrice = commodityProfit.buyCostSum.divide(commodityProfit.buyLotTotal, symbolCodeDecimalEffectiveDigit, RoundingMode.FLOOR);
                    // Truncates toward zero: the absolute value is floored and the sign put back,
                    // so -12.7 becomes -12 rather than -13. Example: buys of 2 lots at 150.10 and
                    // 1 lot at 150.20 give 450.40 / 3 = 150.133 at 3 digits.
                    rawBuyAvgPrice = rawBuyAvgPrice.abs().setScale(symbolCodeDecimalEffectiveDigit, RoundingMode.FLOOR).multiply(new BigDecimal(rawBuyAvgPrice.signum()));
                    // Recomputed after each buy position, so when the loop ends it is the
                    // lot-weighted average over all of this pair's buy positions. It stays zero if
                    // the buy lot total is zero. The pip difference computed next pairs it with
                    // the current position's evaluation price, so after the loop that difference
                    // reflects the last buy position seen.
                    commodityProfit.buyAvgPrice = rawBuyAvgPrice;
                }
                // 評価損益pips
                commodityProfit.buyPipDiff = evalPrice.subtract(commodityProfit.buyAvgPrice).multiply(new BigDecimal(Math.pow(10, pair.decimalEffectiveDigitBasisPips)));

                // 必要証拠金
                commodityProfit.buyAdditionalMargin = commodityProfit.buyAdditionalMargin.add(requiredMargin);

                // 評価レート×数量×ロット×円転レートを加算
                commodityProfit.buyRollProfit = commodityProfit.buyRollProfit.add(evalPrice.multiply(exitPossibleQuantity).multiply(new BigDecimal(lotAmount)).multiply(exchangeRate));

            } else {
                // 売数量
                commodityProfit.sellLots = commodityProfit.sellLots.add(exitPossibleQuantity);
                // 合計売数量
                commodityProfit.sellLotTotal = commodityProfit.sellLotTotal.add(exitPossibleQuantity);
                // 売りコスト合計
                commodityProfit.sellCostSum = commodityProfit.sellCostSum.add(execPrice.multiply(exitPossibleQuantity));
                // 評価損益
                commodityProfit.sellEvalPL = commodityProfit.sellEvalPL.add(evalProfitLoss);
                // スワップ損益
                commodityProfit.sellOrderCount = commodityProfit.sellOrderCount.add(new BigDecimal(swapProfitLoss));

                // Mirrors the buy side: the sell position's unrealized FX profit or loss, later
                // summed into the account's position profit/loss.
                commodityProfit.sellRequiredMargin = commodityProfit.sellRequiredMargin.add(unrealizedFxProfitLoss);

                // 合計売数量が0でない場合
                if (commodityProfit.sellLotTotal.compareTo(new BigDecimal(0)) != 0) {
                    // 売平均単価
                    BigDecimal rawSellAvgPrice = commodityProfit.sellCostSum.divide(commodityProfit.sellLotTotal, symbolCodeDecimalEffectiveDigit, RoundingMode.FLOOR);
                    // Same toward-zero truncation as the buy average, at the pair's decimal
                    // places.
                    rawSellAvgPrice = rawSellAvgPrice.abs().setScale(symbolCodeDecimalEffectiveDigit, RoundingMode.FLOOR).multiply(new BigDecimal(rawSellAvgPrice.signum()));
                    // Lot-weighted average over the sell positions processed so far; the sell pip
                    // difference computed next measures the average minus the current evaluation
                    // price.
                    commodityProfit.sellAvgPrice = rawSellAvgPrice;
                }

                // 評価損益pips
                commodityProfit.sellPipDiff = commodityProfit.sellAvgPrice.subtract(evalPrice).multiply(new BigDecimal(Math.pow(10, pair.decimalEffectiveDigitBasisPips)));

                // 必要証拠金
                commodityProfit.sellAdditionalMargin = commodityProfit.sellAdditionalMargin.add(requiredMargin);

                // 評価レート×数量×ロット×円転レートを加算
                commodityProfit.sellRollProfit = commodityProfit.sellRollProfit.add(evalPrice.multiply(exitPossibleQuantity).multiply(new BigDecimal(lotAmount)).multiply(exchangeRate));
            }

            // 合計評価損益
            commodityProfit.totalEvalPL = commodityProfit.buyEvalPL.add(commodityProfit.sellEvalPL);
            // 合計スワップ損益
            commodityProfit.totalOrderCount = commodityProfit.buyOrderCount.add(commodityProfit.sellOrderCount);

        }

        // 必要証拠金が大きい側の値を採用
        for ( CommodityProfitInfo commodity : commodityProfits.values() ) {
            // BigDecimal.compareTo returns exactly 1 only when buy margin is strictly larger, so
            // equal margins pick the sell side. Example: buy 50,000 vs sell 40,000 takes the buy
            // figures, while 40,000 vs 40,000 takes the sell figures.
            if ( commodity.buyAdditionalMargin.compareTo(commodity.sellAdditionalMargin) == 1 ) {
                // Only the chosen side's leverage position amount counts toward the account's
                // leverage, matching the margin taken on the next line.
                commodity.rollProfit = commodity.buyRollProfit;
                commodity.evalProfitBase = commodity.buyAdditionalMargin;
            } else {
                // Also taken when a pair has only sell positions, since its buy margin is then
                // zero.
                commodity.rollProfit = commodity.sellRollProfit;
                commodity.evalProfitBase = commodity.sellAdditionalMargin;
            }
        }

        // This map is also what KaikeiResult.getCommodityProfits exposes once computeKaikei has
        // set its display strings.
        return commodityProfits;
    }

    /**
     * 口座情報を作成
     */
    private AccountDto getAccountInfo(AccountMargin.MarginInfo accountInfo, HashMap<CurrencyPair, CommodityProfitInfo> commodityProfits, BigDecimal usedMargin) {
        // Totals across all pairs. With no positions, every total stays zero, so required margin
        // is zero and the effective ratio and leverage below both stay 0.
        BigDecimal unrealizedSwap = new BigDecimal(0);
        BigDecimal evaluationLoss = new BigDecimal(0);
        BigDecimal requiredMargin = new BigDecimal(0);
        // Sum of the buy sides' unrealized FX profit or loss, kept in buyRequiredMargin by
        // getPositionInfo.
        BigDecimal bidRequiredMargin = new BigDecimal(0);
        // Sum of the sell sides' unrealized FX profit or loss, kept in sellRequiredMargin.
        BigDecimal askRequiredMargin = new BigDecimal(0);
        // Sum of each pair's chosen leverage position amount, already multiplied by lot size and
        // conversion rate.
        BigDecimal rollProfit = new BigDecimal(0);

        // 合計値に加算していく
        for (CommodityProfitInfo commodityProfit : commodityProfits.values()) {
            // 未実現スワップ
            unrealizedSwap = unrealizedSwap.add(commodityProfit.totalOrderCount);
            // 評価損益
            evaluationLoss = evaluationLoss.add(commodityProfit.totalEvalPL);
            // 必要証拠金
            requiredMargin = requiredMargin.add(commodityProfit.evalProfitBase);
            // 買ポジション損益
            bidRequiredMargin = bidRequiredMargin.add(commodityProfit.buyRequiredMargin);
            // 売ポジション損益
            askRequiredMargin = askRequiredMargin.add(commodityProfit.sellRequiredMargin);
            // レバレッジ
            rollProfit = rollProfit.add(commodityProfit.rollProfit);
        }

        // アラート基準額
        BigDecimal alertAmount = app.userInfo.alertRatio.toBigDecimal().multiply(requiredMargin);
        // ロスカット基準額
        BigDecimal lossCutAmount = app.userInfo.lossCutRatio.toBigDecimal().multiply(requiredMargin);

        // ポジション損益計算
        BigDecimal positionLoss = bidRequiredMargin.add(askRequiredMargin);
        // Cash balance from the fetched account info; together with the withdrawal-scheduled
        // amount it anchors every amount below.
        BigDecimal cashAmount = new BigDecimal(accountInfo.getCashAmount().value);
        BigDecimal paymentScheduledAmount = new BigDecimal(accountInfo.getPaymentScheduledAmount().value);

        // Unrealized FX profit or loss plus unrealized swap; effective margin, orderable amount
        // and withdrawable amount all use this combined figure.
        BigDecimal rawPositionLoss = positionLoss.add(unrealizedSwap);
        // 有効証拠金
        BigDecimal effectiveMargin = cashAmount.add(rawPositionLoss);

        // 発注可能金額 = 現金残高 - 出金依頼額 + ポジション損益 - 必要証拠金 - 発注証拠金
        // 発注可能金額を算出
        BigDecimal orderableAmount = cashAmount.subtract(paymentScheduledAmount).add(rawPositionLoss).subtract(requiredMargin).subtract(usedMargin);

        // 出金可能金額 = 現金残高 - 出金依頼額 - 必要証拠金 - 発注証拠金
        BigDecimal withdrawableAmount = cashAmount.subtract(paymentScheduledAmount).subtract(requiredMargin).subtract(usedMargin);

        // 含み損益がマイナスの場合、出金可能金額 = 出金可能金額 + 含み損
        if (rawPositionLoss.compareTo(new BigDecimal(0)) <= 0) {
            // Only a combined loss (or zero) lowers the withdrawable amount; a gain is never
            // added. Example: cash 1,000,000, scheduled 100,000, required 200,000 and order margin
            // 50,000 give 650,000. A loss of -30,000 lowers it to 620,000, while a gain of +30,000
            // leaves 650,000.
            withdrawableAmount = withdrawableAmount.add(rawPositionLoss);
        }

        /*
         * 有効比率 = [有効証拠金] / [必要証拠金]
         * 小数点以下は切り捨てで表示（ただし、必要証拠金が 0 の場合は有効比率の表示は 0 となります）
         */
        BigDecimal effectiveRatio = new BigDecimal(0);
        // Skipped when required margin is zero, which keeps the ratio at 0 and avoids dividing by
        // zero.
        if (requiredMargin.compareTo(new BigDecimal(0)) != 0) {
            // 有効比率
            BigDecimal rate = new BigDecimal(0);
            // Scales by 10000 before dividing. Example: cash 1,000,000 with -50,000 profit/loss
            // over required margin 200,000 gives 950,000 × 10000 / 200,000 = 47500.00.
            rate = rate.add(cashAmount.add(rawPositionLoss).multiply(new BigDecimal(10000)).divide(requiredMargin, 2, RoundingMode.FLOOR));
            // 小数点以下切り捨て
            rate = rate.abs().setScale(0, RoundingMode.FLOOR).multiply(new BigDecimal(rate.signum()));
            // Holds a whole number truncated toward zero; KaikeiResult later reads it with
            // longValue.
            effectiveRatio = rate;
        }

        /*
         * レバレッジ比率 = [レバレッジ計算用建玉金額] / [有効証拠金]
         */
        BigDecimal leverageRatio = new BigDecimal(0);
        // Only a positive leverage position amount produces a ratio, so an account without
        // positions reports 0.
        if (rollProfit.compareTo(new BigDecimal(0)) > 0) {
            // Floors to two places, then scales by 100. Example: 3,000,000 over effective margin
            // 950,000 is 3.1578, floored to 3.15, then ×100 gives 315.00.
            leverageRatio = rollProfit.divide(effectiveMargin, 2, RoundingMode.FLOOR).multiply(new BigDecimal(100)).setScale(2, RoundingMode.FLOOR);
        }

        // Argument order follows the constructor's parameters, so the fourth and fifth values
        // become alertBase and losscutBase.
        AccountDto info = new AccountDto(unrealizedSwap,
                                         usedMargin,
                                         requiredMargin,
                                         alertAmount,
                                         lossCutAmount,
                                         evaluationLoss,
                                         positionLoss,
                                         effectiveMargin,
                                         orderableAmount,
                                         withdrawableAmount,
                                         effectiveRatio,
                                         leverageRatio);

        return info;
    }

    // 処理結果返却用Dto
    public interface KaikeiResult {
        /**
         * Contract of the published result. Account amounts come back as IntField built from
         * longValue, so fractions are dropped. The two ratios and the swap total come back as
         * DecimalField, and the two maps carry per-position and per-pair details.
         */
        IntField getEffectiveMargin();
        IntField getPositionLoss();
        IntField getEvaluationLoss();
        IntField getRequiredMargin();
        IntField getUsedMargin();
        IntField getOrderableAmount();
        IntField getWithdrawableAmount();
        IntField getAlertBase();
        IntField getLosscutBase();
        DecimalField getEffectiveRatio();
        DecimalField getLeverageRatio();
        DecimalField getUnrealizedSwap();

        /**
         * Keyed by position ID, one entry per cached position.
         */
        Map<String, AdditionalPosProfit> getSymbolProfits();
        /**
         * Keyed by currency pair, one entry per pair that has at least one position.
         */
        Map<CurrencyPair, CommodityProfitInfo> getCommodityProfits();
    }


    /**
     * 会計情報計算処理
     * @param latestQuotes 会計情報計算用最新レート情報(key:通貨ペア, value:気配情報)
     */
    private KaikeiResult computeKaikei(Map<CurrencyPair, RateCache.Quote> latestQuotes) {
        // nullチェック
        if (app.accountMargin.fetchedInfo == null ||
            app.accountMargin.fetchedInfo.getCashAmount() == null ||
            app.positionCache.indexById == null ||
            app.orderCache.snapshot == null) {
            // Returns null while account info, its cash amount, the position index or the order
            // snapshot is missing; refresh still stores and publishes that null.
            return null;
        }

        // The steps must run in this order. Per-position figures come first, then the per-pair
        // grouping that reads them, then pending-order lots seeded from the pairs, then account
        // totals, then display strings, because each step reads the maps the previous one fills.
        Collection<PositionCache.PositionRecord2> positions = app.positionCache.indexById.values();
        // Every cached order is scanned; the filter below decides which ones add margin.
        Collection<OrderCache.Order> orders = app.orderCache.snapshot.values();
        // Cash, the withdrawal-scheduled amount and the toString extras all come from this one
        // account record.
        AccountMargin.MarginInfo accountInfo = app.accountMargin.fetchedInfo;

        // ポジション情報
        HashMap<String, AdditionalPosProfit> symbolProfits = new HashMap<>();

        // ポジション別評価損益計算
        for (PositionCache.PositionRecord2 position : positions) {
            // 評価損益算出処理
            ProfitLoss ret = computeProfitLoss(position, latestQuotes);

            // 円転レート
            BigDecimal exchangeRate = ret.convRate;
            // 円転レート(レバレッジ計算用)
            BigDecimal exchangeRateForRoll = ret.convRateLogic;

            // 評価単価(買いはBID、売りはASK)
            RateCache.Quote quote = latestQuotes.get(position.getSymbolCode());
            // Bid for a buy position, ask for a sell position. The quote for the pair must be
            // present, as computeProfitLoss has already read it.
            BigDecimal evalPrice = (position.getSide() == BuySellType.BUY ? quote.getBid() : quote.getAsk()).toBigDecimal();

            // 未実現為替差損益
            BigDecimal unrealizedFxProfitLoss = ret.evalPL;
            // 評価損益(未実現為替差損益 + スワップ損益)
            BigDecimal evalPL = ret.evalPL.add(new BigDecimal(position.getSwapProfitLoss().toString()));

            // ポジションの約定単価
            BigDecimal effectiveExecPrice = position.getExecPrice().toBigDecimal();

            // 評価pips損益
            BigDecimal pipProfit = (position.getSide() == BuySellType.BUY ? evalPrice.subtract(effectiveExecPrice) : effectiveExecPrice.subtract(evalPrice))
                    .multiply(new BigDecimal(Math.pow(10, position.getSymbolCode().decimalEffectiveDigitBasisPips)));
            // Truncated toward zero to whole pips. Example: a buy at 150.000 with bid 150.237 and
            // a pip exponent of 2 gives 0.237 × 100 = 23.7, stored as 23, while -23.7 becomes -23.
            pipProfit = pipProfit.abs().setScale(0, RoundingMode.FLOOR).multiply(new BigDecimal(pipProfit.signum()));

            // 必要証拠金を算出
            long marginAmount = 0;
            // The per-lot margin differs by side, so the position's side picks buyMargin or
            // sellMargin.
            if (position.getSide() == BuySellType.BUY) {
                marginAmount = position.getSymbolCode().buyMargin;
            } else {
                marginAmount = position.getSymbolCode().sellMargin;
            }
            // Per-lot margin times closable quantity, whose string form must parse as a long.
            // Example: 40,000 per lot × 3 lots = 120,000.
            BigDecimal requiredMargin = new BigDecimal(marginAmount * Long.parseLong(position.getExitPossibleQty().toString()));

            // 付加ポジション情報インスタンス作成
            AdditionalPosProfit additionalPosProfit = new AdditionalPosProfit(evalPrice, evalPL,
                                                                              unrealizedFxProfitLoss, pipProfit,
                                                                              requiredMargin, exchangeRate, exchangeRateForRoll);
            // 付加ポジション情報インスタンスを追加
            symbolProfits.put(position.getPositionId(), additionalPosProfit);
        }

        // 通貨ペア別に集計
        HashMap<CurrencyPair, CommodityProfitInfo> commodityProfits = getPositionInfo(positions, symbolProfits);

        /*****************
         * 証拠金推移セクションここから
         *****************/
        // 新規注文のロット数セクションここから
        HashMap<CurrencyPair, SumLot> symbolLots = new HashMap<>();
        // Seeds each pair's lot sums with its open position lots, so pending orders are added on
        // top of them.
        for (CommodityProfitInfo commodityProfit : commodityProfits.values()) {
            symbolLots.put(commodityProfit.pair, new SumLot(commodityProfit.buyLots, commodityProfit.sellLots));
        }

        // OCOB注文(key:注文ID)
        HashMap<String, OrderCache.Order> filterCond = new HashMap<>();

        // Collects the pending new orders whose quantities add to the lot sums.
        ArrayList<OrderCache.Order> retEnum   = new ArrayList<>();
        // An order counts only if it is a SELLBUY order in one of six pending states and has one
        // of six sub-types, none of them OCOB. Separately, every OCOB order, whatever its kind or
        // state, is indexed by order ID for the direction check below.
        for (OrderCache.Order order : orders) {
            // 未約定注文
            if (order.getOrderDiv() == SettlementKind.SELLBUY &&
                (order.getOrderStatus() == OrderState.INORDER ||
                 order.getOrderStatus() == OrderState.WAIT ||
                 order.getOrderStatus() == OrderState.ACTIVE_CHANGED ||
                 order.getOrderStatus() == OrderState.WAIT_CHANGED ||
                 order.getOrderStatus() == OrderState.RATEWAIT ||
                 order.getOrderStatus() == OrderState.RATEWAIT_CHANGED)) {
                // OCOB以外
                if (order.getOrderSubId() == OrderSubType.OCOA ||
                    order.getOrderSubId() == OrderSubType.NORMAL ||
                    order.getOrderSubId() == OrderSubType.STREAM ||
                    order.getOrderSubId() == OrderSubType.IFD1 ||
                    order.getOrderSubId() == OrderSubType.IFDSTR ||
                    order.getOrderSubId() == OrderSubType.IFO1) {
                    retEnum.add(order);
                }
            }
            // OCOBのみ収集
            if (order.getOrderSubId() == OrderSubType.OCOB) {
                // Keyed by order ID; a later OCOB with the same ID replaces an earlier one.
                filterCond.put(order.getOrderId(), order);
            }
        }

        // OCOAとOCOBの売買区分の一致チェック
        ArrayList<OrderCache.Order> addRetEnum   = new ArrayList<>();
        // Each counted OCOA is matched to the OCOB stored under its own order ID.
        for (OrderCache.Order order : retEnum) {
            if (order.getOrderSubId() == OrderSubType.OCOA) {
                if (filterCond.containsKey(order.getOrderId())) {
                    OrderCache.Order ocoOrder = filterCond.get(order.getOrderId());

                    // 売買区分が一致しない場合、ocoorderをaddRetEnumに入れる
                    if (order.getBuySellType() != ocoOrder.getBuySellType()) {
                        // The OCOB is also counted only when its direction differs from the
                        // OCOA's; when both face the same way, only the OCOA's quantity counts.
                        addRetEnum.add(ocoOrder);
                    }
                }
            }
        }

        // addRetEnum -> retEnumへ追加
        retEnum.addAll(addRetEnum);

        // retEnumを集計
        for (OrderCache.Order orderresult : retEnum) {
            // Pairs with pending orders but no positions start from zero lots.
            if (!symbolLots.containsKey(orderresult.getSymbolCode())) {
                symbolLots.put(orderresult.getSymbolCode(), new SumLot(new BigDecimal(0), new BigDecimal(0)));
            }
            // Returns the same object held in the map, so the updates below change the stored
            // sums.
            SumLot sumLot = symbolLots.get(orderresult.getSymbolCode());
            // Anything other than SELL is counted as a buy.
            if (orderresult.getBuySellType() == BuySellType.SELL) {
                sumLot.sellLotSum = sumLot.sellLotSum.add(new BigDecimal(orderresult.getOrderQty().value));
            } else {
                sumLot.buyLotSum = sumLot.buyLotSum.add(new BigDecimal(orderresult.getOrderQty().value));
            }
        }
        // 新規注文のロット数セクションここまで

        // 発注可能金額 = 現金残高 - 出金依頼額 + ポジション損益 - 必要証拠金 - 発注証拠金
        // 発注証拠金を算出
        BigDecimal requiredMarginForOrder = new BigDecimal(0);

        // For each pair, order margin covers only the lots by which the larger summed side exceeds
        // the larger side of the open positions, charged at that side's per-lot margin. The result
        // is never negative, since the larger summed side is at least as large as either position
        // side.
        for (Map.Entry<CurrencyPair, SumLot> entry : symbolLots.entrySet()) {
            CurrencyPair orderPair = entry.getKey();

            BigDecimal diff = new BigDecimal(0);
            if (commodityProfits.containsKey(orderPair)) {
                CommodityProfitInfo position = commodityProfits.get(orderPair);
                // Ties between buy and sell position lots take the buy lots; a pair with no
                // positions keeps 0.
                if (position.buyLots.compareTo(position.sellLots) >= 0) {
                    diff = position.buyLots;
                } else {
                    diff = position.sellLots;
                }
            }

            SumLot orderLotSum = entry.getValue();

            long marginValue = 0;
            // Example: positions buy 3, sell 1 with pending buy 2 give sums of buy 5, sell 1, so 5
            // - 3 = 2 lots at buyMargin. Pending sell 4 instead gives buy 3, sell 5, so 5 - 3 = 2
            // lots at sellMargin.
            if (orderLotSum.buyLotSum.compareTo(orderLotSum.sellLotSum) >= 0) {
                diff = orderLotSum.buyLotSum.subtract(diff);
                marginValue = orderPair.buyMargin;
            } else {
                diff = orderLotSum.sellLotSum.subtract(diff);
                marginValue = orderPair.sellMargin;
            }
            // Summed over all pairs; this total goes to getAccountInfo as the order margin, stored
            // as usedMargin.
            requiredMarginForOrder = requiredMarginForOrder.add(diff.multiply(new BigDecimal(marginValue)));
        }
        /*****************
         * 証拠金推移セクションここまで
         *****************/

        // 口座情報
        AccountDto accountDto = getAccountInfo(accountInfo, commodityProfits, requiredMarginForOrder);

        // 表示用文字列を生成
        for (CommodityProfitInfo commodityProfit : commodityProfits.values()) {
            // Display text is built from longValue, so fractional parts are dropped before
            // formatting.
            commodityProfit.sellEvalPLText = new IntField(commodityProfit.sellEvalPL.longValue()).toDisplayText();

            commodityProfit.buyEvalPLText = new IntField(commodityProfit.buyEvalPL.longValue()).toDisplayText();
            commodityProfit.sellPipText = new IntField(commodityProfit.sellPipDiff.longValue()).toDisplayText();
            commodityProfit.buyPipText = new IntField(commodityProfit.buyPipDiff.longValue()).toDisplayText();
            commodityProfit.sellLotsText = new IntField(commodityProfit.sellLots.longValue()).toDisplayText();
            commodityProfit.buyLotsText = new IntField(commodityProfit.buyLots.longValue()).toDisplayText();
            // Average prices go through their string form into a DecimalField, so their decimals
            // survive in the display text.
            commodityProfit.buyAvgPriceText = DecimalField.parse(commodityProfit.buyAvgPrice.toString()).toDisplayText();
            commodityProfit.sellAvgPriceText = DecimalField.parse(commodityProfit.sellAvgPrice.toString()).toDisplayText();
            commodityProfit.totalEvalPLText = new IntField(commodityProfit.totalEvalPL.longValue()).toDisplayText();
            commodityProfit.totalOrderCountText = new IntField(commodityProfit.totalOrderCount.longValue()).toDisplayText();
            commodityProfit.evalProfitBaseText = new IntField(commodityProfit.evalProfitBase.longValue()).toDisplayText();
        }
        // Per-position display strings are filled only here, at the end of the calculation.
        for (AdditionalPosProfit additionalPosProfit : symbolProfits.values()) {
            // Uses the DecimalField parsed when the record was built, so the price keeps its
            // decimals.
            additionalPosProfit.evalPriceText = additionalPosProfit.evalPriceValue.toDisplayText();
            additionalPosProfit.evalPLText = new IntField(additionalPosProfit.evalPL.longValue()).toDisplayText();
            additionalPosProfit.unrealizedFxPLText = new IntField(additionalPosProfit.unrealizedFxPL.longValue()).toDisplayText();
            additionalPosProfit.pipProfitText = new IntField(additionalPosProfit.pipProfit.longValue()).toDisplayText();
        }

        // Captured by the anonymous result; each getter builds a new field object from it on every
        // call.
        final AccountDto accountInfo2 = accountDto;
        // The returned maps are the ones built in this call, with their display strings already
        // set.
        return new KaikeiResult() {
            @Override public IntField getEffectiveMargin() { return new IntField(accountInfo2.effectiveMargin.longValue()); }
            @Override public IntField getPositionLoss() { return new IntField(accountInfo2.positionLoss.longValue()); }
            @Override public IntField getEvaluationLoss() { return new IntField(accountInfo2.evaluationLoss.longValue()); }
            @Override public IntField getRequiredMargin() { return new IntField(accountInfo2.requiredMargin.longValue()); }
            @Override public IntField getUsedMargin() { return new IntField(accountInfo2.usedMargin.longValue()); }
            @Override public IntField getOrderableAmount() { return new IntField(accountInfo2.orderableAmount.longValue()); }
            @Override public IntField getWithdrawableAmount() { return new IntField(accountInfo2.withdrawableAmount.longValue()); }
            @Override public IntField getAlertBase() { return new IntField(accountInfo2.alertBase.longValue()); }
            @Override public IntField getLosscutBase() { return new IntField(accountInfo2.losscutBase.longValue()); }
            // longValue drops the fraction first, so a leverage of 315.00 is passed as 315.
            @Override public DecimalField getEffectiveRatio() { return new DecimalField(accountInfo2.effectiveRatio.longValue(), 2); }
            @Override public DecimalField getLeverageRatio() { return new DecimalField(accountInfo2.leverageRatio.longValue(), 2); }
            @Override public DecimalField getUnrealizedSwap() { return new DecimalField(accountInfo2.unrealizedSwap.longValue(), 0); }

            // Same map the calculation filled, keyed by position ID.
            @Override public Map<String, AdditionalPosProfit> getSymbolProfits() { return symbolProfits; }
            @Override public Map<CurrencyPair, CommodityProfitInfo> getCommodityProfits() { return commodityProfits; }

            @Override
            public final String toString() {
                // Besides the getters, also reads margin-call, appropriation, insufficient and
                // withdrawal-scheduled amounts from the account record captured at calculation
                // time.
                String msg = "KaikeiResult:";
                msg += " 有効証拠金額=[" + getEffectiveMargin().toString() + "]";
                msg += " ポジション損益=[" + getPositionLoss().toString() + "]";
                msg += " 評価損益=[" + getEvaluationLoss().toString() + "]";
                msg += " 必要証拠金=[" + getRequiredMargin().toString() + "]";
                msg += " 発注証拠金=[" + getUsedMargin().toString() + "]";
                msg += " 発注可能金額=[" + getOrderableAmount().toString() + "]";
                msg += " 出金可能金額=[" + getWithdrawableAmount().toString() + "]";
                msg += " アラート基準額=[" + getAlertBase().toString() + "]";
                msg += " ロスカット基準額=[" + getLosscutBase().toString() + "]";
                msg += " 追加証拠金額=[" + accountInfo.getMarginCallAmount().toString() + "]";
                msg += " 充当額=[" + accountInfo.getAppropriationAmount().toString() + "]";
                msg += " 不足額=[" + accountInfo.getInsufficientAmount().toString() + "]";
                msg += " 出金依頼額=[" + accountInfo.getPaymentScheduledAmount().toString() + "]";
                msg += " 有効比率=[" + getEffectiveRatio().toString() + "]";
                msg += " レバレッジ=[" + getLeverageRatio().toString() + "]";
                msg += "未実現スワップ=[" + getUnrealizedSwap().toString() + "]";
                return msg;
            }
        };
    }

    /**
     * 口座情報用インスタンス
     */
    public final class AccountDto {
        /**
         * 未実現スワップ
         */
        BigDecimal unrealizedSwap;
        /**
         * 使用中証拠金
         */
        BigDecimal usedMargin;
        /**
         * 必要証拠金
         */
        BigDecimal requiredMargin;

        /**
         * アラート基準額
         */
        BigDecimal alertBase;
        /**
         * ロスカット基準額
         */
        BigDecimal losscutBase;
        /**
         * 評価損益
         */
        BigDecimal evaluationLoss;
        /**
         * ポジション損益
         */
        BigDecimal positionLoss;
        /**
         * 有効証拠金額
         */
        BigDecimal effectiveMargin;
        /**
         * 発注可能額
         */
        BigDecimal orderableAmount;
        /**
         * 出金可能額
         */
        BigDecimal withdrawableAmount;
        /**
         * 有効比率
         */
        BigDecimal effectiveRatio;
        /**
         * レバレッジ
         */
        BigDecimal leverageRatio;

        /**
         * コンストラクタ
         */
        public AccountDto(BigDecimal unrealizedSwap,
                          BigDecimal usedMargin,
                          BigDecimal requiredMargin,
                          BigDecimal alertAmount,
                          BigDecimal lossCatAmount,
                          BigDecimal evaluationLoss,
                          BigDecimal positionLoss,
                          BigDecimal effectiveMargin,
                          BigDecimal orderableAmount,
                          BigDecimal withdrawableAmount,
                          BigDecimal effectiveRatio,
                          BigDecimal leverageRatio) {
            // Stores each value as passed; nothing is derived or rounded here.
            this.unrealizedSwap = unrealizedSwap;
            this.usedMargin = usedMargin;
            this.requiredMargin = requiredMargin;
            this.alertBase = alertAmount;
            this.losscutBase = lossCatAmount;
            this.evaluationLoss = evaluationLoss;
            this.positionLoss = positionLoss;
            this.effectiveMargin = effectiveMargin;
            this.orderableAmount = orderableAmount;
            this.withdrawableAmount = withdrawableAmount;
            this.effectiveRatio = effectiveRatio;
            this.leverageRatio = leverageRatio;
        }

        /**
         * ログ用toString
         */
        @Override
        public final String toString() {
            // Log form listing every stored amount and ratio in field order.
            String msg = "AccountDto:";
            msg += "未実現スワップ=[" + unrealizedSwap.toString() + "]";
            msg += " 使用中証拠金=[" + usedMargin.toString() + "]";
            msg += " 必要証拠金=[" + requiredMargin.toString() + "]";
            msg += " アラート基準額=[" + alertBase.toString() + "]";
            msg += " ロスカット基準額=[" + losscutBase.toString() + "]";
            msg += " 評価損益=[" + evaluationLoss.toString() + "]";
            msg += " ポジション損益=[" + positionLoss.toString() + "]";
            msg += " 有効証拠金額=[" + effectiveMargin.toString() + "]";
            msg += " 発注可能金額=[" + orderableAmount.toString() + "]";
            msg += " 出金可能金額=[" + withdrawableAmount.toString() + "]";
            msg += " 有効比率=[" + effectiveRatio.toString() + "]";
            msg += " レバレッジ=[" + leverageRatio.toString() + "]";
            return msg;
        }
    }

    // 評価損益、スワップ等インスタンス
    public final class AdditionalPosProfit {
        /**
         * Per-position figures stored under the position ID. evalPL includes swap, while
         * unrealizedFxPL does not.
         */
        BigDecimal evalPrice;
        DecimalField evalPriceValue;
        public BigDecimal evalPL;
        BigDecimal unrealizedFxPL;
        BigDecimal pipProfit;
        BigDecimal requiredMargin;
        /**
         * Rate applied to this position's profit/loss: the conversion pair's bid or ask, or 1 when
         * no conversion pair is set.
         */
        BigDecimal convRate;
        /**
         * The conversion pair's bid, or 1; getPositionInfo multiplies the leverage position amount
         * by it.
         */
        BigDecimal convRateMid;

        /**
         * Display strings set only at the end of computeKaikei.
         */
        public String evalPriceText;
        public String evalPLText;
        public String unrealizedFxPLText;
        public String pipProfitText;

        /**
         * コンストラクタ
         */
        public AdditionalPosProfit(BigDecimal evalPrice,
                                   BigDecimal evalPL,
                                   BigDecimal unrealizedFxPL,
                                   BigDecimal pipProfit,
                                   BigDecimal requiredMargin,
                                   BigDecimal convRate,
                                   BigDecimal convRateMid) {
            this.evalPrice = evalPrice;
            // Parsed once from the decimal string so that display text can be built from it later.
            this.evalPriceValue = DecimalField.parse(evalPrice.toString());
            this.evalPL = evalPL;
            this.unrealizedFxPL = unrealizedFxPL;
            this.pipProfit = pipProfit;
            this.requiredMargin = requiredMargin;
            this.convRate = convRate;
            this.convRateMid = convRateMid;
        }

        /**
         * ログ用toString
         */
        @Override
        public final String toString() {
            // Log form of the stored per-position figures.
            String msg = "AdditionalPosProfit:";
            msg += "評価価格(評価レート)=[" + evalPrice.toString() + "]";
            msg += " 未実現為替差損益(ポジション損益)=[" + unrealizedFxPL.toString() + "]";
            msg += " pip損益=[" + pipProfit.toString() + "]";
            msg += " 必要証拠金=[" + requiredMargin.toString() + "]";
            msg += " 評価損益=[" + evalPL.toString() + "]";
            msg += " 円転レート=[" + convRate.toString() + "]";
            msg += " 円転レート(レバレッジ計算用(中値))=[" + convRateMid.toString() + "]";
            return msg;
        }
    }

    // ポジション情報インスタンス
    public final class CommodityProfitInfo {
        /**
         * 通貨ペア
         */
        public CurrencyPair pair;
        /** 買枚数 */
        public BigDecimal buyLots = new BigDecimal(0);
        /** 買枚数（合計） */
        public BigDecimal buyLotTotal = new BigDecimal(0);
        /** 評価損益 */
        public BigDecimal buyEvalPL = new BigDecimal(0);
        /** スワップ損益 */
        BigDecimal buyOrderCount = new BigDecimal(0);
        /** ポジション損益 */
        BigDecimal buyRequiredMargin = new BigDecimal(0);

        /** 平均単価 */
        public BigDecimal buyAvgPrice = new BigDecimal(0);
        /** 評価pips損益 */
        BigDecimal buyPipDiff = new BigDecimal(0);

        /**
         * 買いコスト合計
         */
        BigDecimal buyCostSum = new BigDecimal(0);

        /**
         * レバレッジ計算用建玉金額
         */
        BigDecimal buyRollProfit = new BigDecimal(0);

        /**
         * 買い必要証拠金
         */
        BigDecimal buyAdditionalMargin = new BigDecimal(0);

        /** 売枚数 */
        public BigDecimal sellLots = new BigDecimal(0);
        /** 売枚数（合計） */
        public BigDecimal sellLotTotal = new BigDecimal(0);
        /** 評価損益 */
        public BigDecimal sellEvalPL = new BigDecimal(0);
        /** スワップ損益 */
        BigDecimal sellOrderCount = new BigDecimal(0);
        /** ポジション損益 */
        BigDecimal sellRequiredMargin = new BigDecimal(0);

        /** 平均単価 */
        public BigDecimal sellAvgPrice = new BigDecimal(0);
        /** 評価pips損益 */
        BigDecimal sellPipDiff = new BigDecimal(0);

        /**
         * 売りコスト合計
         */
        BigDecimal sellCostSum = new BigDecimal(0);

        /**
         * レバレッジ計算用建玉金額
         */
        BigDecimal sellRollProfit = new BigDecimal(0);

        /**
         * 売り必要証拠金
         */
        BigDecimal sellAdditionalMargin = new BigDecimal(0);

        /** 合計評価損益 */
        BigDecimal totalEvalPL = new BigDecimal(0);

        BigDecimal unusedValue = new BigDecimal(0);

        /** 合計スワップ損益 */
        BigDecimal totalOrderCount = new BigDecimal(0);

        /**
         * レバレッジ
         */
        BigDecimal rollProfit = new BigDecimal(0);

        /**
         * 必要証拠金
         */
        BigDecimal evalProfitBase = new BigDecimal(0);

        /** 表示用 */
        public String sellEvalPLText = "";
        /**
         * Display strings stay empty until computeKaikei fills them after the account totals are
         * computed.
         */
        public String buyEvalPLText = "";
        public String sellPipText = "";
        public String buyPipText = "";
        public String sellLotsText = "";
        public String buyLotsText = "";
        public String buyAvgPriceText = "";
        public String sellAvgPriceText = "";
        String totalEvalPLText = "";
        String totalOrderCountText = "";
        String evalProfitBaseText = "";

        /**
         * コンストラクタ
         */
        public CommodityProfitInfo(CurrencyPair symbolCode) {
            // Only the pair is set here; every sum starts at zero from its field initializer.
            this.pair = symbolCode;
        }

        /**
         * ログ用toString
         */
        @Override
        public final String toString() {
            // Log form with lots, evaluation profit/loss and the chosen leverage amount.
            String msg = "CommodityProfitInfo:";
            msg += "通貨ペア=[" + pair.symbolText + "]";
            msg += " 買ポジション枚数=[" + buyLots.toString() + "]";
            msg += " 売ポジション枚数=[" + sellLots.toString() + "]";
            msg += " 買ポジション評価損益=[" + buyEvalPL.toString() + "]";
            msg += " 売ポジション評価損益=[" + sellEvalPL.toString() + "]";
            msg += " 合計評価損益=[" + totalEvalPL.toString() + "]";
            msg += " レバレッジ=[" + rollProfit.toString() + "]";
            return msg;
        }
    }

    /**
     * ロット集計用インスタンス
     */
    final class SumLot {
        /** 買ロットサマリ */
        BigDecimal buyLotSum;
        /** 売ロットサマリ */
        BigDecimal sellLotSum;

        /**
         * コンストラクタ
         */
        public SumLot(BigDecimal buyLotSum, BigDecimal sellLotSum) {
            // Running lot totals for one pair: open position lots first, then pending order
            // quantities added in computeKaikei.
            this.buyLotSum = buyLotSum;
            this.sellLotSum = sellLotSum;
        }

        /**
         * ログ用toString
         */
        @Override
        public final String toString() {
            // Log form of the two lot totals.
            String msg = "SumLot:";
            msg += "買Lot数合計=[" + buyLotSum.toString() + "]";
            msg += " 売Lot数合計=[" + sellLotSum.toString() + "]";
            return msg;
        }
    }

    /**
     * 損益インスタンス
     */
    public final class ProfitLoss {
        // 評価損益
        BigDecimal evalPL;
        // 円転レート
        BigDecimal convRate;
        // 円転レート(レバレッジ計算用)
        BigDecimal convRateLogic;

        /**
         * コンストラクタ
         * @param evalPL 評価損益
         * @param convRate 円転レート
         * @param convRateLogic 円転レート(レバレッジ計算用)
         */
        ProfitLoss(BigDecimal evalPL, BigDecimal convRate, BigDecimal convRateLogic) {
            // Carries computeProfitLoss's output: the truncated profit/loss, the rate it applied
            // and the conversion pair's bid for leverage use.
            this.evalPL = evalPL;
            this.convRate = convRate;
            this.convRateLogic = convRateLogic;
        }

        /**
         * ログ用toString
         */
        @Override
        public final String toString() {
            // Log form of the three carried values.
            String msg = "ProfitLoss:";
            msg += "評価損益=[" + evalPL.toString() + "]";
            msg += " 円転レート=[" + convRate.toString() + "]";
            msg += " 円転レート(レバレッジ計算用)=[" + convRateLogic.toString() + "]";
            return msg;
        }
    }

    /**
     * 評価損益算出処理 ※内部メソッド
     * @param position ポジション情報
     */
    private ProfitLoss computeProfitLoss(PositionCache.PositionRecord2 position, Map<CurrencyPair, RateCache.Quote> latestQuotes) {
        // ポジションの約定単価
        BigDecimal evaluationPrice = position.getExecPrice().toBigDecimal();
        // 最新のBID, ASKレート
        BigDecimal currentRateOfBid = new BigDecimal(latestQuotes.get(position.getSymbolCode()).getBidText());
        // Computes one position's unrealized profit/loss as price difference × quantity × lot size
        // × conversion rate. Both current rates are rebuilt from their text form, and the quote
        // for the position's pair must be in latestQuotes.
        BigDecimal currentRateOfAsk = new BigDecimal(latestQuotes.get(position.getSymbolCode()).getAskText());
        // 変換率
        BigDecimal convRate = new BigDecimal(1);
        // 丸め後の変換率
        BigDecimal resultRate = new BigDecimal(1);

        // 円換算用の銘柄が設定されている場合は、その銘柄のレートで円転する
        IntField target_symbol = position.getSymbolCode().yenEvaluationSymbolCode;
        // Without a conversion pair both rates stay 1, so the profit/loss is left unconverted.
        if (target_symbol != null) {
            BigDecimal diff;
            // The sign of the price move decides which side of the conversion pair is used.
            if (position.getSide() == BuySellType.BUY) {
                diff = currentRateOfBid.subtract(evaluationPrice);
            } else {
                diff = evaluationPrice.subtract(currentRateOfAsk);
            }

            RateCache.Quote quoteInfo = null;
            // Finds the conversion pair by scanning for a key whose symbolCode equals the
            // configured code; the first match wins.
            for (Map.Entry<CurrencyPair, RateCache.Quote> entry : latestQuotes.entrySet()) {
                if (entry.getKey().symbolCode == (int)target_symbol.value) {
                    quoteInfo = entry.getValue();
                    break;
                }
            }

            // A gain or zero converts at the conversion pair's bid, a loss at its ask.
            if (diff.compareTo(new BigDecimal(0)) >= 0) {
                convRate = new BigDecimal(quoteInfo.getBidText());
            } else {
                convRate = new BigDecimal(quoteInfo.getAskText());
            }
            // The bid is kept whatever the sign, for the leverage position amount.
            resultRate = new BigDecimal(quoteInfo.getBidText());
        }

        // The closable quantity's string form must parse as an int.
        int Quantity = Integer.valueOf(position.getExitPossibleQty().toString());
        long lotAmount = position.getSymbolCode().lotAmount;

        // 買いは BID - 約定単価、売りは 約定単価 - ASK
        BigDecimal profitLoss;

        // Anything other than BUY is treated as a sell.
        if (position.getSide() != BuySellType.BUY) {
            profitLoss = evaluationPrice.subtract(currentRateOfAsk).multiply(new BigDecimal(Quantity)).multiply(new BigDecimal(lotAmount)).multiply(convRate);
        } else {
            // Example: a buy at 1.1000 with bid 1.1050, 2 lots of 10,000 and a conversion bid of
            // 150.00 gives 0.0050 × 2 × 10000 × 150 = 15000.
            profitLoss = currentRateOfBid.subtract(evaluationPrice).multiply(new BigDecimal(Quantity)).multiply(new BigDecimal(lotAmount)).multiply(convRate);
        }

        // Truncates toward zero, so 15000.75 becomes 15000 and -15000.75 becomes -15000.
        profitLoss = profitLoss.abs().setScale(0, RoundingMode.FLOOR).multiply(new BigDecimal(profitLoss.signum()));

        ProfitLoss result = new ProfitLoss(profitLoss, convRate, resultRate);

        return result;
    }

    //
    // タイマー処理
    //

    /**
     * 処理結果を公開
     */
    private void publishResult(KaikeiResult result, boolean toPublish) {
        // Always stores the result, even null, but notifies listeners only when asked.
        this.result = result;
        if (toPublish) {
            // Subscribers receive an "update" message carrying this calculator and the result.
            eventBus.publish(new Message("update", this, result));
        }
    }

    /**
     * タイマー処理発行処理
     * @param t タイマー
     */
    private void scheduleRefresh(RepeatingTimer t) { app.taskLooper.post(() -> requestRefresh()); }

    /**
     * タイマー時の実処理
     */
    private void requestRefresh() { refresh(true); }

    /**
     * stop処理
     */
    public final void stop() {
        // Cancels the running timer if any and clears both stored results.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        cachedResult = null;
        this.result = null;
    }

    /**
     * Intervalを設定、設定後動作中の場合は再起動します。
     * @param interval <code>int</code> タイマー間隔（ミリ秒）
     */
    public final void setInterval(int interval) {
        // Stores the new interval. A running timer is restarted with it; otherwise the interval
        // takes effect at the next start.
        KAIKEITIMERINTERVAL = interval;
        if (timer != null) {
            timer.cancel();
            timer = null;
            this.start();
        }
    }

    /**
     * 再計算処理
     * @param toPublish <code>boolean</code> 計算結果を公開するかの如何。
     */
    public final void refresh(final boolean toPublish) {
        // While logged out, nothing is computed or published, so the previous result stays in
        // place.
        if ( app.userInfo.isLoggedOut() ) return;

        // Quotes are taken once at the start, one per pair, and every step of this calculation
        // reads this map.
        Map<CurrencyPair, RateCache.Quote> temporaryRates = new HashMap<>();
        RateCache rateCache = app.rateCache;
        for ( RateCache.QuotePair record : rateCache.pairs.values() ) {
            temporaryRates.put(record.current.symbol, record.current.toQuote());
        }

        // The calculation runs on the calling thread, which is the task looper when the timer
        // drives it; only publishing moves to the UI thread.
        KaikeiResult computedKaikei = computeKaikei(temporaryRates);
        // Set on the calling thread, while the public result field is set later on the UI thread.
        cachedResult = computedKaikei;

        app.mainThread.runOnUI(() -> {
            // toPublish decides whether listeners hear about this result; the result field is
            // updated either way.
            publishResult(computedKaikei, toPublish);
        });
    }

    /**
     * start処理
     */
    public final void start() {
        String.format("start kaikei timer interval=%d(ms)", KAIKEITIMERINTERVAL);

        // Cancels any running timer first, so repeated start calls keep just one timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Each tick posts requestRefresh to the task looper, which recalculates and publishes.
        timer = RepeatingTimer.scheduleRepeating(KAIKEITIMERINTERVAL, "KaikeiTimer", t -> scheduleRefresh(t));
    }
}
