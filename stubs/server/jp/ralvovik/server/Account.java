// Stand-in trading server (test source root): one customer account with its cash, orders,
// positions, executions, cash flows and settings, and the order engine that fills, links, cancels
// and expires its orders against the market.
package jp.ralvovik.server;

import static jp.ralvovik.server.Codes.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ralvovik.server.Json.JSONArray;
import jp.ralvovik.server.Json.JSONObject;

public final class Account {

    /** A business rejection, answered as {"result": code, "message": message}. */
    static final class Rejected extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Rejected(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Rejected insufficientMargin() {
        return new Rejected("WCDA_ORDER_0101", "発注可能額が不足しています。");
    }

    static Rejected unknownOrder() {
        return new Rejected("WCDA_ORDER_0201", "対象の注文が存在しないか、既に約定・取消されています。");
    }

    static Rejected unknownPosition() {
        return new Rejected("WCDA_ORDER_0202", "対象の建玉が存在しません。");
    }

    static Rejected badPrice(String what) {
        return new Rejected("WCDA_ORDER_0301", what + "が不正です。");
    }

    static Rejected badQuantity() {
        return new Rejected("WCDA_ORDER_0401", "注文数量が不正です。");
    }

    static final class Leg {
        final Order order;
        final int no;
        final int subId;
        int version;
        int type;
        int side;
        int qty;
        int div = SELLBUY;
        String openClose = "1";
        Long price, trigger, adj, extreme;
        Integer pipSpread, slippage;
        int validity;
        LocalDate expireDate;
        LocalTime expireTime;
        LocalDateTime activateAt, activated, executed, cancelled;
        int state;
        Long execPrice;
        int execQty;
        String positionId;

        Leg(Order order, int no, int subId) {
            this.order = order;
            this.no = no;
            this.subId = subId;
        }

        boolean entryOfLinked() {
            return subId == IFD1 || subId == IFDSTR || subId == IFO1 || subId == IFOSTR;
        }

        boolean waitingExit() {
            return subId == IFD2 || subId == IFO2A || subId == IFO2B;
        }
    }

    static final class Order {
        final String id;
        final int symbol;
        final LocalDateTime received;
        final int straddle, closeSeq, closeOption;
        final String channel;
        final List<Leg> legs = new ArrayList<>();

        Order(String id, int symbol, LocalDateTime received, int straddle, int closeSeq, int closeOption, String channel) {
            this.id = id;
            this.symbol = symbol;
            this.received = received;
            this.straddle = straddle;
            this.closeSeq = closeSeq;
            this.closeOption = closeOption;
            this.channel = channel;
        }

        boolean working() {
            for (Leg l : legs) {
                if (active(l.state)) return true;
            }
            return false;
        }

        Leg leg(int no) {
            for (Leg l : legs) {
                if (l.no == no) return l;
            }
            return null;
        }
    }

    static final class Position {
        final String id;
        final int symbol;
        final int side;
        final long execPrice;
        final LocalDateTime execTime;
        final String entryOrderId;
        int version;
        int qty;
        long swap;

        Position(String id, int symbol, int side, int qty, long execPrice, LocalDateTime execTime, String entryOrderId) {
            this.id = id;
            this.symbol = symbol;
            this.side = side;
            this.qty = qty;
            this.execPrice = execPrice;
            this.execTime = execTime;
            this.entryOrderId = entryOrderId;
        }
    }

    static final class Execution {
        String id, orderId, positionId, channel;
        int symbol, settleType, side, subId, type, straddle, qty;
        long rate;
        LocalDateTime time;
        LocalDateTime openTime;
        long openRate;
        long profit, swap;
        BigDecimal pips, yenRate;
    }

    static final class CashFlow {
        String id;
        LocalDateTime accepted;
        LocalDate valueDate;
        int division, type, status;
        long amount;
    }

    static final class Alert {
        String id, mail;
        int symbol, condition;
        Long price;
        LocalDate expire;
        LocalDateTime registered;
        boolean push;
    }

    static final class RangeAlert {
        String id;
        int symbol;
        String unit, range, effective;
        LocalDateTime registered, delivered;
    }

    /** What one operation changed; the server turns it into one ORD push. */
    static final class Changes {
        final Set<Leg> legs = new LinkedHashSet<>();
        final Set<String> positions = new LinkedHashSet<>();
        boolean cash;
    }

    final Market market;
    final String loginId;
    String password;
    String customerName;
    long cash;
    /** The trade/withdrawal PIN (null: not registered); the caller may set it. */
    public volatile String securePassword;
    /** Set by the caller, or by the third wrong PIN in a row: every PIN check answers WSGT_AUTH_0030. */
    public volatile boolean securePasswordLocked;
    int securePasswordFailures;
    /** Set by the caller to make the login ask for a PIN (requireWithdrawalPasswordSetting "1"). */
    public volatile boolean requireSecurePassword;
    boolean useTradeMfa, useWithdrawalMfa;
    volatile int loginPasswordStatus = PASSWORD_REGISTERED;
    int straddle = ARI, closeSeq = FIFO, closeOption = NOT;
    /** Set by the caller to make the next login ask for an agreement; cleared when it is given. */
    public volatile String agreementDocumentId;
    String agreementDocumentUrl = "";
    final JSONObject autoSettlement = new JSONObject();
    final JSONObject mailSetting = new JSONObject();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Position> positions = new LinkedHashMap<>();
    final Map<String, Position> closed = new HashMap<>();
    final List<Execution> executions = new ArrayList<>();
    final List<CashFlow> cashFlows = new ArrayList<>();
    /** Swap moved into cash: {epoch second, amount}. */
    final List<long[]> swapTransfers = new ArrayList<>();
    final List<Alert> alerts = new ArrayList<>();
    final List<RangeAlert> rangeAlerts = new ArrayList<>();
    final List<TradingServer.Information> notices = new ArrayList<>();
    /** Push notifications waiting to be sent to this customer's devices: {notification-type, body}. */
    final List<String[]> pushes = new ArrayList<>();

    Account(Market market, String loginId, String password, String customerName) {
        this.market = market;
        this.loginId = loginId;
        this.password = password;
        this.customerName = customerName;
        String[] flags = {"orderWebFlg", "orderMobileFlg", "executeDeliveryWebFlg", "executeDeliveryMobileFlg",
                "executeDeliveryRangeWebFlg", "executeDeliveryRangeMobileFlg", "cancelOrderWebFlg", "cancelOrderMobileFlg",
                "depositWebFlg", "depositMobileFlg", "alarmDeliveryWebFlg", "alarmDeliveryMobileFlg",
                "lossCutDeliveryWebFlg", "lossCutDeliveryMobileFlg", "autoSettlementSettingWebFlg",
                "autoSettlementSettingMobileFlg", "autoSettlementWebFlg", "autoSettlementMobileFlg",
                "marginCheckConflictWebFlg", "marginCheckConflictMobileFlg", "marginCallDeliveryWebFlg",
                "marginCallDeliveryMobileFlg", "swapTransferWebFlg", "swapTransferMobileFlg", "loginWebFlg", "loginMobileFlg",
                "mailadressWebFlg", "mailadressMobileFlg", "passwordWebFlg", "passwordMobileFlg"};
        mailSetting.put("mailAddress", loginId.toLowerCase() + "@mail.example");
        mailSetting.put("mobileMailAddress", "");
        for (String f : flags) {
            mailSetting.put(f, f.endsWith("WebFlg") ? "1" : "2");
        }
        String[][] auto = {{"autoSettlementFlg", "2"}, {"upperBaseAmount", ""}, {"lowerBaseAmount", ""},
                {"autoSettlementCriterion", "1"}, {"orderDeleteFlg", "2"}, {"timeAutoSettlementFlg", "2"},
                {"specifiedSettlementDate", ""}, {"specifiedSettlementTime", ""}, {"timeOrderDeleteFlg", "2"},
                {"includeLockPositionFlg", "2"}, {"timeOrderRepeatInterval", "0"}, {"timeOrderRepeatEndDate", ""}};
        for (String[] kv : auto) {
            autoSettlement.put(kv[0], kv[1]);
        }
    }

    /** Makes the next login report the login password as expired (until it is changed). */
    public void expireLoginPassword() {
        loginPasswordStatus = PASSWORD_EXPIRED;
    }

    // ------------------------------------------------------------------ figures

    private Market.Pair pair(int code) {
        Market.Pair p = market.pairs.get(code);
        if (p == null) {
            throw new Rejected("WCDA_ORDER_0501", "取り扱いのない通貨ペアです。");
        }
        return p;
    }

    /** Yen P/L of qty lots bought (side BUY) or sold at open and closed at close. */
    long profit(Market.Pair p, int side, long open, long close, long qty) {
        long diff = side == BUY ? close - open : open - close;
        return p.decimal(diff).multiply(BigDecimal.valueOf(qty * p.lotAmount)).multiply(market.yenRate(p))
                .setScale(0, RoundingMode.DOWN).longValue();
    }

    BigDecimal pips(Market.Pair p, int side, long open, long close) {
        long diff = side == BUY ? close - open : open - close;
        return BigDecimal.valueOf(diff).divide(BigDecimal.valueOf(p.pip()), 1, RoundingMode.DOWN);
    }

    long unrealized(Position pos) {
        Market.Pair p = pair(pos.symbol);
        return profit(p, pos.side, pos.execPrice, pos.side == BUY ? p.bid : p.ask(), pos.qty);
    }

    int exitPossible(Position pos) {
        return Math.max(pos.qty - tied(pos), 0);
    }

    /** Lots of the position that working exit orders hold (an OCO or IFO pair holds its quantity once). */
    int tied(Position pos) {
        int tied = 0;
        for (Order o : orders.values()) {
            int most = 0;
            for (Leg l : o.legs) {
                if (active(l.state) && l.div != SELLBUY && pos.id.equals(l.positionId)) {
                    most = Math.max(most, l.qty);
                }
            }
            tied += most;
        }
        return tied;
    }

    long pendingWithdrawals() {
        long sum = 0;
        for (CashFlow f : cashFlows) {
            if (f.status == PROGRESS_ACCEPT && f.division == DIVISION_WITHDRAW) sum += f.amount;
        }
        return sum;
    }

    long positionProfit() {
        long sum = 0;
        for (Position pos : positions.values()) sum += unrealized(pos);
        return sum;
    }

    long openSwap() {
        long sum = 0;
        for (Position pos : positions.values()) sum += pos.swap;
        return sum;
    }

    /** Margin of the positions: per pair, the larger of the buy and the sell side. */
    long requiredMargin() {
        long sum = 0;
        for (Market.Pair p : market.pairs.values()) {
            long[] lots = positionLots(p.code);
            sum += Math.max(lots[0] * p.buyMargin, lots[1] * p.sellMargin);
        }
        return sum;
    }

    private long[] positionLots(int symbol) {
        long[] lots = new long[2];
        for (Position pos : positions.values()) {
            if (pos.symbol == symbol) lots[pos.side == BUY ? 0 : 1] += pos.qty;
        }
        return lots;
    }

    /**
     * Margin the working new-entry orders take beyond the positions: per pair, the larger side of
     * positions plus orders, less the larger side of the positions alone.
     */
    long orderMargin(List<Leg> extra) {
        long sum = 0;
        for (Market.Pair p : market.pairs.values()) {
            long[] pos = positionLots(p.code);
            long buy = pos[0], sell = pos[1];
            List<Leg> legs = new ArrayList<>();
            for (Order o : orders.values()) {
                if (o.symbol == p.code) legs.addAll(o.legs);
            }
            for (Leg l : extra) {
                if (l.order.symbol == p.code) legs.add(l);
            }
            Map<String, Leg> ocoa = new HashMap<>();
            for (Leg l : legs) {
                if (l.subId == OCOA) ocoa.put(l.order.id, l);
            }
            for (Leg l : legs) {
                if (l.div != SELLBUY || !(active(l.state) || l.state == 0)) continue;
                boolean counted = l.subId == NORMAL || l.subId == STREAM || l.subId == OCOA || l.subId == IFD1
                        || l.subId == IFDSTR || l.subId == IFO1;
                if (l.subId == OCOB) {
                    Leg a = ocoa.get(l.order.id);
                    counted = a != null && a.side != l.side;
                }
                if (!counted) continue;
                if (l.side == BUY) buy += l.qty; else sell += l.qty;
            }
            long covered = pos[0] >= pos[1] ? pos[0] : pos[1];
            sum += buy >= sell ? (buy - covered) * p.buyMargin : (sell - covered) * p.sellMargin;
        }
        return sum;
    }

    long effectiveMargin() {
        return cash + positionProfit() + openSwap();
    }

    long orderCapacity(List<Leg> extra) {
        return cash - pendingWithdrawals() + positionProfit() + openSwap() - requiredMargin() - orderMargin(extra);
    }

    JSONObject accountInfo() {
        long required = requiredMargin();
        long ordered = orderMargin(List.of());
        long effective = effectiveMargin();
        long pending = pendingWithdrawals();
        JSONObject o = new JSONObject();
        o.put("cashAmount", Long.toString(cash));
        o.put("paymentScheduledAmount", Long.toString(pending));
        o.put("marginCallAmount", "0");
        o.put("appropriationAmount", "0");
        o.put("insufficientAmount", Long.toString(Math.max(0, -effective)));
        o.put("receivedMargin", Long.toString(cash));
        o.put("positionProfitLoss", Long.toString(positionProfit()));
        o.put("openSwapProfitLoss", Long.toString(openSwap()));
        o.put("orderRequiredMargin", Long.toString(required));
        o.put("onOrderRequirdMargin", Long.toString(ordered));
        o.put("orderCapacity", Long.toString(effective - pending - required - ordered));
        o.put("paymentPossibleAmount", Long.toString(Math.max(0, Math.min(cash, effective) - pending - required - ordered)));
        o.put("alarmBaseAmount", new BigDecimal(required).multiply(market.alertRatio).setScale(0, RoundingMode.DOWN).toPlainString());
        o.put("lossCutBaseAmount", new BigDecimal(required).multiply(market.lossCutRatio).setScale(0, RoundingMode.DOWN).toPlainString());
        o.put("upperBaseAmount", autoSettlement.optString("upperBaseAmount"));
        o.put("lowerBaseAmount", autoSettlement.optString("lowerBaseAmount"));
        o.put("marginMaintenanceRatio", required == 0 ? "0.00"
                : BigDecimal.valueOf(effective * 100).divide(BigDecimal.valueOf(required), 2, RoundingMode.FLOOR).toPlainString());
        BigDecimal notional = BigDecimal.ZERO;
        for (Position pos : positions.values()) {
            Market.Pair p = pair(pos.symbol);
            notional = notional.add(p.decimal(p.bid).multiply(BigDecimal.valueOf(pos.qty * p.lotAmount)).multiply(market.yenRate(p)));
        }
        o.put("nowLeverage", effective <= 0 ? "0.00" : notional.divide(BigDecimal.valueOf(effective), 2, RoundingMode.FLOOR).toPlainString());
        for (String k : new String[]{"autoSettlementFlg", "autoSettlementCriterion", "orderDeleteFlg", "timeAutoSettlementFlg",
                "specifiedSettlementDate", "specifiedSettlementTime", "timeOrderDeleteFlg"}) {
            o.put(k, autoSettlement.optString(k));
        }
        return o;
    }

    // ------------------------------------------------------------------ JSON of legs and positions

    private static final String[][] LEG_KEYS = {{"orderId", "id"}, {"orderSubId", "ids"}, {"version", "v"},
            {"symbolCode", "s"}, {"orderReceivedDate", "od"}, {"executeDate", "ed"}, {"orderQty", "q"},
            {"orderType", "t"}, {"orderPrice", "p"}, {"orderDiv", "dv"}, {"triggerPrice", "tr"}, {"buySellType", "bs"},
            {"openClose", "oc"}, {"orderStatus", "os"}, {"slippage", "sl"}, {"acceptSpread", "as"}, {"pipSpread", "ps"},
            {"orderExpireType", "ety"}, {"orderExpireDate", "eda"}, {"orderExpireTime", "eti"}, {"adjPrice", "a"},
            {"activateSymbolCode", "asc"}, {"activatePrice", "ac"}, {"activateDateTime", "ad"}, {"execPrice", "ep"},
            {"execQty", "eq"}, {"positionId", "pid"}, {"orderCancelDateTime", "cd"}, {"straddle", "st"},
            {"closeSeq", "cs"}, {"closeOption", "cop"}, {"correctableFlag", "co"}, {"cancelableFlag", "ca"},
            {"activateTargetRate", "ar"}};

    private static final String[][] POSITION_KEYS = {{"positionId", "id"}, {"version", "v"}, {"symbolCode", "s"},
            {"side", "bs"}, {"entryCiOrderId", "oid"}, {"execDateTime", "ed"}, {"positionQty", "q"},
            {"exitPossibleQty", "epq"}, {"execPrice", "ep"}, {"openSwapProfitLoss", "op"}, {"positionLockStatus", "pls"}};

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }

    JSONObject legJson(Leg l, boolean shortKeys) {
        Market.Pair p = pair(l.order.symbol);
        boolean live = active(l.state);
        boolean correctable = live && l.type != NARI && l.type != TNARI && !streamSub(l.subId);
        Object[] values = {l.order.id, l.subId, l.version, p.code, Market.dateTime(l.order.received),
                Market.dateTime(l.executed), l.qty, l.type, l.price == null ? "" : p.price(l.price), l.div,
                l.trigger == null ? "" : p.price(l.trigger), l.side, l.openClose, l.state, text(l.slippage), "",
                text(l.pipSpread), l.validity == 0 ? "" : l.validity, l.activateAt != null ? Market.date(l.activateAt.toLocalDate()) : Market.date(l.expireDate),
                l.activateAt != null ? Market.time(l.activateAt.toLocalTime()) : Market.time(l.expireTime),
                l.adj == null ? "" : p.price(l.adj), "", "", Market.dateTime(l.activated),
                l.execPrice == null ? "" : p.price(l.execPrice), l.execQty == 0 ? "" : l.execQty, text(l.positionId),
                Market.dateTime(l.cancelled), l.order.straddle, l.order.closeSeq, l.order.closeOption,
                correctable ? "1" : "0", live ? "1" : "0", ""};
        JSONObject o = new JSONObject();
        for (int i = 0; i < LEG_KEYS.length; i++) {
            o.put(LEG_KEYS[i][shortKeys ? 1 : 0], text(values[i]));
        }
        return o;
    }

    /** exitPossibleQty is the open quantity: the app values positions by it; exits are limited to the untied part when placed. */
    JSONObject positionJson(Position pos, boolean shortKeys) {
        Market.Pair p = pair(pos.symbol);
        Object[] values = {pos.id, pos.version, p.code, pos.side, pos.entryOrderId, Market.dateTime(pos.execTime),
                pos.qty, pos.qty, p.price(pos.execPrice), pos.swap, 0};
        JSONObject o = new JSONObject();
        for (int i = 0; i < POSITION_KEYS.length; i++) {
            o.put(POSITION_KEYS[i][shortKeys ? 1 : 0], text(values[i]));
        }
        return o;
    }

    /** The ORD push for a set of changes, or null when nothing changed. Versions move here, once per push. */
    JSONObject flush(Changes ch) {
        if (ch.legs.isEmpty() && ch.positions.isEmpty()) {
            return null;
        }
        JSONArray ord = new JSONArray();
        for (Leg l : ch.legs) {
            l.version++;
            ord.put(legJson(l, true));
            if (l.positionId != null) ch.positions.add(l.positionId);
        }
        JSONArray pos = new JSONArray();
        for (String id : ch.positions) {
            Position p = positions.get(id);
            if (p != null) {
                p.version++;
                pos.put(positionJson(p, true));
            } else if (closed.containsKey(id)) {
                JSONObject gone = positionJson(closed.get(id), true);
                gone.remove("v");
                pos.put(gone);
            }
        }
        JSONObject msg = new JSONObject();
        msg.put("kind", "ORD");
        msg.put("cf", ch.cash || pos.length() > 0 ? "1" : "0");
        msg.put("ord", ord);
        msg.put("pos", pos);
        return msg;
    }

    // ------------------------------------------------------------------ placing orders

    private static String str(JSONObject o, String key) {
        return o == null ? "" : o.optString(key, "").trim();
    }

    private static Integer integer(JSONObject o, String key) {
        String s = str(o, key);
        if (s.isEmpty()) return null;
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Rejected("WCDA_COMMON_0001", key + "が不正です。");
        }
    }

    private static Long price(Market.Pair p, JSONObject o, String key, String what) {
        String s = str(o, key);
        if (s.isEmpty()) return null;
        try {
            BigDecimal d = new BigDecimal(s);
            if (d.signum() <= 0 || d.stripTrailingZeros().scale() > p.digits) throw badPrice(what);
            return d.movePointRight(p.digits).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throw badPrice(what);
        }
    }

    private static boolean limitType(int t) {
        return t == SASI || t == TSASI || t == TRISASI || t == BACSASI;
    }

    private static boolean stopType(int t) {
        return t == CSASI || t == TCSASI || t == TRICSASI;
    }

    private static boolean trailType(int t) {
        return t == TRAIL || t == TRITRAIL;
    }

    private static boolean streamSub(int s) {
        return s == STREAM || s == IFDSTR || s == IFOSTR;
    }

    private static boolean waiting(Leg l) {
        return l.state == WAIT || l.state == WAIT_CHANGED;
    }

    private static boolean timedType(int t) {
        return t == TNARI || t == TSASI || t == TCSASI;
    }

    /** Reads one leg of an order request; a leg without its own quantity, pair or validity rides on the first. */
    private Leg readLeg(Order o, int no, JSONObject dto, Leg first, Integer side) {
        Market.Pair p = pair(o.symbol);
        Integer sub = integer(dto, "orderSubId");
        Integer type = integer(dto, "orderType");
        if (sub == null || type == null) {
            throw new Rejected("WCDA_COMMON_0001", "注文内容が不正です。");
        }
        if (type == CPTRIGGER) {
            throw new Rejected("WCDA_ORDER_0502", "取り扱いのない注文種別です。");
        }
        Leg l = new Leg(o, no, sub);
        l.type = type;
        Integer s = side != null ? side : integer(dto, "side");
        if (s == null && first != null) s = first.side;
        if (s == null || (s != BUY && s != SELL)) {
            throw new Rejected("WCDA_COMMON_0001", "売買区分が不正です。");
        }
        l.side = s;
        Integer qty = integer(dto, "orderQty");
        l.qty = qty != null ? qty : first != null ? first.qty : 0;
        if (l.qty < 1 || l.qty > 100) throw badQuantity();
        String oc = str(dto, "openClose");
        l.openClose = oc.isEmpty() ? (first != null ? first.openClose : "1") : oc;
        l.price = price(p, dto, "price", "指値価格");
        l.trigger = price(p, dto, "triggerPrice", "逆指値価格");
        l.adj = price(p, dto, "adjPrice", "トレール幅");
        l.pipSpread = integer(dto, "pipSpread");
        l.slippage = integer(dto, "slippagePrice");
        Integer validity = integer(dto, "orderExpireType");
        LocalDate date = Market.parseDate(str(dto, "orderExpireDate"));
        LocalTime time = Market.parseTime(str(dto, "orderExpireTime"));
        if (timedType(type)) {
            if (date == null || time == null) throw new Rejected("WCDA_ORDER_0302", "指定日時が不正です。");
            l.activateAt = date.atTime(time);
            if (!l.activateAt.isAfter(market.now())) throw new Rejected("WCDA_ORDER_0302", "指定日時が不正です。");
        } else if (validity != null) {
            l.validity = validity;
            l.expireDate = date;
            l.expireTime = time;
        } else if (first != null && !l.waitingExit()) {
            l.validity = first.validity;
            l.expireDate = first.expireDate;
            l.expireTime = first.expireTime;
        } else {
            l.validity = type == NARI || sub == STREAM ? 0 : GTC;
        }
        if ((l.validity == GTD || l.validity == GTDD) && (l.expireDate == null || l.expireDate.isBefore(market.tradeDate))) {
            throw new Rejected("WCDA_ORDER_0302", "有効期限が不正です。");
        }
        boolean needsPrice = l.pipSpread == null;
        if (streamSub(sub)) {
            if (l.price == null) throw badPrice("注文価格");
        } else if ((limitType(type) && needsPrice && l.price == null) || (stopType(type) && needsPrice && l.trigger == null)) {
            throw badPrice(limitType(type) ? "指値価格" : "逆指値価格");
        } else if (trailType(type) && (l.adj == null || l.adj <= 0) && needsPrice) {
            throw badPrice("トレール幅");
        }
        return l;
    }

    /** A limit must lie on the better side of the reference rate and a stop on the worse side. */
    private static void checkSide(Leg l, long bidRef, long askRef) {
        if (streamSub(l.subId) || l.activateAt != null || l.pipSpread != null) return;
        if (limitType(l.type) && (l.side == BUY ? l.price >= askRef : l.price <= bidRef)) {
            throw badPrice("指値価格");
        }
        if (stopType(l.type) && (l.side == BUY ? l.trigger <= askRef : l.trigger >= bidRef)) {
            throw badPrice("逆指値価格");
        }
    }

    private static Long entryReference(Leg entry) {
        if (limitType(entry.type) && !streamSub(entry.subId)) return entry.price;
        if (stopType(entry.type)) return entry.trigger;
        return null;
    }

    private Order newOrder(int symbol, JSONObject first, String channel) {
        Integer st = integer(first, "straddle");
        Integer seq = integer(first, "closeSeq");
        Integer opt = integer(first, "closeOption");
        return new Order(market.nextId("O"), symbol, market.now(), st != null ? st : straddle,
                seq != null ? seq : closeSeq, opt != null ? opt : closeOption, channel);
    }

    /** normalOrderService / compositOrderService: a new order of one to three legs. */
    String place(JSONObject first, JSONObject second, JSONObject third, String channel, Changes ch) {
        Integer symbol = integer(first, "symbolCode");
        if (symbol == null) throw new Rejected("WCDA_COMMON_0001", "通貨ペアが不正です。");
        Market.Pair p = pair(symbol);
        Order o = newOrder(symbol, first, channel);
        Leg a = readLeg(o, 1, first, null, null);
        o.legs.add(a);
        if (second != null) o.legs.add(readLeg(o, 2, second, a, null));
        if (third != null) o.legs.add(readLeg(o, 3, third, a, null));
        boolean linked = a.entryOfLinked();
        if (second != null && !(a.subId == OCOA || linked)) {
            throw new Rejected("WCDA_COMMON_0001", "注文内容が不正です。");
        }
        for (Leg l : o.legs) {
            if (l.waitingExit()) {
                l.div = CLOSE;
                l.openClose = "2";
                l.qty = a.qty;
                l.state = WAIT;
                Long ref = entryReference(a);
                if (ref != null) checkSide(l, ref, ref);
                if (streamSub(a.subId) || a.type == NARI) checkSide(l, p.bid, p.ask());
            } else {
                l.state = l.activateAt != null ? WAIT : INORDER;
                checkSide(l, p.bid, p.ask());
            }
        }
        if (orderCapacity(o.legs) < 0 && orderMargin(o.legs) > orderMargin(List.of())) {
            throw insufficientMargin();
        }
        orders.put(o.id, o);
        for (Leg l : o.legs) {
            if (l.state == INORDER && trailType(l.type)) startTrail(l, p);
            ch.legs.add(l);
        }
        for (Leg l : new ArrayList<>(o.legs)) {
            if (l.state == INORDER && (l.type == NARI || streamSub(l.subId))) {
                fillAtMarket(l, ch);
            }
        }
        return o.id;
    }

    /** positionExitOrderService: one exit order per position entry; all are checked before any is placed. */
    List<String> placeExits(JSONArray dtos, boolean cancelOthers, String channel, Changes ch) {
        List<Order> built = new ArrayList<>();
        Map<String, Integer> asked = new HashMap<>();
        for (int i = 0; i < dtos.length(); i++) {
            JSONObject dto = dtos.getJSONObject(i);
            Position pos = positions.get(str(dto, "positionId"));
            if (pos == null) throw unknownPosition();
            Market.Pair p = pair(pos.symbol);
            JSONObject first = dto.optJSONObject("inputOrderDtoOfFirst");
            JSONObject second = dto.optJSONObject("inputOrderDtoOfSecond");
            Order o = new Order(market.nextId("O"), pos.symbol, market.now(), straddle, closeSeq, closeOption, channel);
            Leg a = readLeg(o, 1, first, null, opposite(pos.side));
            o.legs.add(a);
            if (second != null) o.legs.add(readLeg(o, 2, second, a, opposite(pos.side)));
            for (Leg l : o.legs) {
                l.div = CLOSE;
                l.openClose = "2";
                l.positionId = pos.id;
                l.qty = a.qty;
                l.state = l.activateAt != null ? WAIT : INORDER;
                checkSide(l, p.bid, p.ask());
            }
            int free = cancelOthers ? pos.qty : exitPossible(pos);
            int total = asked.merge(pos.id, a.qty, Integer::sum);
            if (total > free) throw badQuantity();
            built.add(o);
        }
        List<String> ids = new ArrayList<>();
        for (Order o : built) {
            if (cancelOthers) {
                cancelExitsOf(o.legs.get(0).positionId, null, CANCEL, ch);
            }
        }
        for (Order o : built) {
            orders.put(o.id, o);
            ids.add(o.id);
            for (Leg l : o.legs) {
                if (l.state == INORDER && trailType(l.type)) startTrail(l, pair(o.symbol));
                ch.legs.add(l);
            }
            Leg a = o.legs.get(0);
            if (a.type == NARI || streamSub(a.subId)) fillAtMarket(a, ch);
        }
        return ids;
    }

    /** allSettlementService: closes the matching positions at market, one settlement order each. */
    List<String> closeAll(Integer symbol, Integer side, String channel, Changes ch) {
        List<String> ids = new ArrayList<>();
        for (Position pos : new ArrayList<>(positions.values())) {
            if ((symbol == null || pos.symbol == symbol) && (side == null || pos.side == side)) {
                ids.add(settle(pos, CLOSE, channel, ch));
            }
        }
        return ids;
    }

    private String settle(Position pos, int div, String channel, Changes ch) {
        cancelExitsOf(pos.id, null, CANCEL, ch);
        Order o = new Order(market.nextId("O"), pos.symbol, market.now(), straddle, closeSeq, closeOption, channel);
        Leg l = new Leg(o, 1, NORMAL);
        l.type = NARI;
        l.side = opposite(pos.side);
        l.qty = pos.qty;
        l.div = div;
        l.openClose = "2";
        l.positionId = pos.id;
        l.state = INORDER;
        o.legs.add(l);
        orders.put(o.id, o);
        ch.legs.add(l);
        fillAtMarket(l, ch);
        return o.id;
    }

    /** orderCorrectService: changes legs 1–3 of one order; blank fields stay as they are. */
    String correct(JSONObject[] dtos, Changes ch) {
        String id = null;
        for (JSONObject d : dtos) {
            if (d != null) {
                id = str(d, "orderId");
                break;
            }
        }
        Order o = orders.get(id);
        if (o == null || !o.working()) throw unknownOrder();
        Market.Pair p = pair(o.symbol);
        List<Leg> changed = new ArrayList<>();
        Map<Leg, Object[]> before = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            JSONObject d = dtos[i];
            if (d == null) continue;
            Leg l = o.leg(i + 1);
            if (l == null || !active(l.state)) throw unknownOrder();
            before.put(l, new Object[]{l.qty, l.price, l.trigger, l.adj, l.pipSpread, l.validity, l.expireDate, l.expireTime, l.activateAt});
            Integer qty = integer(d, "orderQty");
            if (qty != null && qty != l.qty) {
                if (qty < 1 || qty > 100) throw badQuantity();
                for (Leg other : o.legs) other.qty = qty;
            }
            Long price = price(p, d, "orderPrice", "指値価格");
            Long trigger = price(p, d, "triggerPrice", "逆指値価格");
            Long adj = price(p, d, "adjPrice", "トレール幅");
            Integer pips = integer(d, "pipSpread");
            if (limitType(l.type) && price != null) l.price = price;
            if (stopType(l.type) && trigger != null) l.trigger = trigger;
            if (trailType(l.type) && adj != null) l.adj = adj;
            if (pips != null && waiting(l)) l.pipSpread = pips;
            if (pips != null && !waiting(l)) {
                Leg entry = o.leg(1);
                long base = entry.execPrice != null ? entry.execPrice : 0;
                if (base != 0) applySpread(l, base, pips, p);
            }
            Integer validity = integer(d, "orderExpireType");
            LocalDate date = Market.parseDate(str(d, "orderExpireDate"));
            LocalTime time = Market.parseTime(str(d, "orderExpireTime"));
            if (l.activateAt != null && date != null && time != null) {
                l.activateAt = date.atTime(time);
            } else if (validity != null) {
                l.validity = validity;
                l.expireDate = date;
                l.expireTime = time;
            } else if (date != null) {
                l.expireDate = date;
                l.expireTime = time;
            }
            changed.add(l);
        }
        try {
            for (Leg l : changed) {
                if (l.waitingExit() && waiting(l)) {
                    Long ref = entryReference(o.leg(1));
                    if (ref != null) checkSide(l, ref, ref);
                } else {
                    checkSide(l, p.bid, p.ask());
                }
                if (l.div != SELLBUY && l.positionId != null) {
                    Position pos = positions.get(l.positionId);
                    if (pos == null || tied(pos) > pos.qty) throw badQuantity();
                }
            }
            if (o.leg(1).div == SELLBUY && orderCapacity(List.of()) < 0) {
                throw insufficientMargin();
            }
        } catch (Rejected r) {
            for (Map.Entry<Leg, Object[]> e : before.entrySet()) {
                Leg l = e.getKey();
                Object[] v = e.getValue();
                for (Leg other : o.legs) other.qty = (Integer) v[0];
                l.price = (Long) v[1];
                l.trigger = (Long) v[2];
                l.adj = (Long) v[3];
                l.pipSpread = (Integer) v[4];
                l.validity = (Integer) v[5];
                l.expireDate = (LocalDate) v[6];
                l.expireTime = (LocalTime) v[7];
                l.activateAt = (LocalDateTime) v[8];
            }
            throw r;
        }
        for (Leg l : changed) {
            l.state = l.state == INORDER ? ACTIVE_CHANGED : l.state == WAIT ? WAIT_CHANGED
                    : l.state == RATEWAIT ? RATEWAIT_CHANGED : l.state;
            if (trailType(l.type) && l.state == ACTIVE_CHANGED) startTrail(l, p);
            ch.legs.add(l);
        }
        return o.id;
    }

    /** orderDeleteService: cancels every working leg of the given orders. */
    void cancel(List<String> ids, Changes ch) {
        for (String id : ids) {
            Order o = orders.get(id);
            if (o == null || !o.working()) throw unknownOrder();
        }
        for (String id : ids) {
            finish(orders.get(id), CANCEL, ch);
        }
    }

    /** swapTransferService: moves accumulated swap of positions into cash. */
    void transferSwap(JSONArray dtos, Changes ch) {
        Map<Position, Long> moves = new LinkedHashMap<>();
        for (int i = 0; i < dtos.length(); i++) {
            JSONObject d = dtos.getJSONObject(i);
            Position pos = positions.get(str(d, "positionId"));
            if (pos == null) throw unknownPosition();
            long amount;
            try {
                amount = Long.parseLong(str(d, "swapTransferAmount"));
            } catch (NumberFormatException e) {
                throw new Rejected("WCDA_SWAP_0001", "振替額が不正です。");
            }
            if (amount <= 0 || amount > pos.swap) throw new Rejected("WCDA_SWAP_0001", "振替額が不正です。");
            moves.put(pos, amount);
        }
        for (Map.Entry<Position, Long> e : moves.entrySet()) {
            e.getKey().swap -= e.getValue();
            cash += e.getValue();
            swapTransfers.add(new long[]{Market.epoch(market.now()), e.getValue()});
            ch.positions.add(e.getKey().id);
        }
        ch.cash = true;
    }

    // ------------------------------------------------------------------ filling and linking

    private void startTrail(Leg l, Market.Pair p) {
        l.extreme = l.side == BUY ? p.ask() : p.bid;
        if (l.trigger == null) l.trigger = l.side == BUY ? l.extreme + l.adj : l.extreme - l.adj;
    }

    private void applySpread(Leg l, long base, int pips, Market.Pair p) {
        long d = (long) pips * p.pip();
        boolean exitSell = l.side == SELL;
        if (limitType(l.type)) l.price = exitSell ? base + d : base - d;
        else if (stopType(l.type)) l.trigger = exitSell ? base - d : base + d;
        else if (trailType(l.type)) l.adj = d;
    }

    private void fillAtMarket(Leg l, Changes ch) {
        Market.Pair p = pair(l.order.symbol);
        long now = l.side == BUY ? p.ask() : p.bid;
        if (streamSub(l.subId)) {
            long allowed = (l.slippage == null ? 0 : l.slippage) * p.pip();
            if (Math.abs(now - l.price) > allowed) {
                finish(l.order, EXERR, ch);
                return;
            }
        }
        execute(l, now, ch);
    }

    /** Fills one leg at price and follows the legs linked to it. */
    void execute(Leg l, long price, Changes ch) {
        Order o = l.order;
        Market.Pair p = pair(o.symbol);
        LocalDateTime now = market.now();
        l.state = FIN;
        l.execPrice = price;
        l.execQty = l.qty;
        l.executed = now;
        ch.legs.add(l);
        ch.cash = true;
        if (l.div != SELLBUY) {
            Position pos = positions.get(l.positionId);
            if (pos != null) close(pos, Math.min(l.qty, pos.qty), price, l, ch);
        } else {
            int remaining = l.qty;
            if (o.straddle == NASI) {
                List<Position> opposite = new ArrayList<>();
                for (Position pos : positions.values()) {
                    if (pos.symbol == o.symbol && pos.side != l.side && exitPossible(pos) > 0) opposite.add(pos);
                }
                opposite.sort(closeOrder(o.closeSeq));
                for (Position pos : opposite) {
                    if (remaining == 0) break;
                    int q = Math.min(remaining, exitPossible(pos));
                    l.positionId = pos.id;
                    close(pos, q, price, l, ch);
                    remaining -= q;
                }
            }
            if (remaining > 0) {
                Position pos = new Position(market.nextId("P"), o.symbol, l.side, remaining, price, now, o.id);
                positions.put(pos.id, pos);
                l.positionId = pos.id;
                ch.positions.add(pos.id);
                Execution e = execution(l, pos, SETTLE_OPEN, remaining, price);
                executions.add(e);
            }
        }
        for (Leg other : o.legs) {
            if (other == l || !active(other.state)) continue;
            boolean partner = (l.subId == OCOA && other.subId == OCOB) || (l.subId == OCOB && other.subId == OCOA)
                    || (l.subId == IFO2A && other.subId == IFO2B) || (l.subId == IFO2B && other.subId == IFO2A);
            if (partner) {
                end(other, CANCEL, ch);
            } else if (l.entryOfLinked() && other.waitingExit()) {
                Position pos = l.positionId == null ? null : positions.get(l.positionId);
                if (pos == null || pos.side != l.side) {
                    end(other, CANCEL, ch);
                    continue;
                }
                other.positionId = pos.id;
                other.qty = Math.min(other.qty, pos.qty);
                if (other.pipSpread != null) applySpread(other, price, other.pipSpread, p);
                other.state = ACTIVE_CHANGED;
                other.activated = now;
                if (trailType(other.type)) startTrail(other, p);
                ch.legs.add(other);
            }
        }
    }

    private Comparator<Position> closeOrder(int seq) {
        Comparator<Position> byTime = Comparator.comparing((Position x) -> x.execTime).thenComparing(x -> x.id.length()).thenComparing(x -> x.id);
        if (seq == LIFO) return byTime.reversed();
        if (seq == PLHL) return Comparator.comparingLong((Position x) -> -unrealized(x)).thenComparing(byTime);
        if (seq == PLLH) return Comparator.comparingLong((Position x) -> unrealized(x)).thenComparing(byTime);
        return byTime;
    }

    private void close(Position pos, int qty, long price, Leg l, Changes ch) {
        Market.Pair p = pair(pos.symbol);
        long pl = profit(p, pos.side, pos.execPrice, price, qty);
        long swapPart = pos.swap * qty / pos.qty;
        cash += pl + swapPart;
        pos.swap -= swapPart;
        Execution e = execution(l, pos, SETTLE_CLOSE, qty, price);
        e.profit = pl;
        e.swap = swapPart;
        e.pips = pips(p, pos.side, pos.execPrice, price);
        executions.add(e);
        pos.qty -= qty;
        ch.positions.add(pos.id);
        ch.cash = true;
        if (pos.qty == 0) {
            positions.remove(pos.id);
            closed.put(pos.id, pos);
            cancelExitsOf(pos.id, l.order, CANCEL, ch);
        }
    }

    private Execution execution(Leg l, Position pos, int settleType, int qty, long price) {
        Market.Pair p = pair(pos.symbol);
        Execution e = new Execution();
        e.id = market.nextId("E");
        e.orderId = l.order.id;
        e.positionId = pos.id;
        e.channel = l.order.channel;
        e.symbol = pos.symbol;
        e.settleType = settleType;
        e.side = l.side;
        e.subId = l.subId;
        e.type = l.type;
        e.straddle = l.order.straddle;
        e.qty = qty;
        e.rate = price;
        e.time = market.now();
        e.openTime = pos.execTime;
        e.openRate = pos.execPrice;
        e.yenRate = p.yenPair == 0 ? null : market.yenRate(p);
        return e;
    }

    private void cancelExitsOf(String positionId, Order except, int state, Changes ch) {
        for (Order o : orders.values()) {
            if (o == except) continue;
            for (Leg l : o.legs) {
                if (active(l.state) && l.div != SELLBUY && positionId.equals(l.positionId)) {
                    finish(o, state, ch);
                    break;
                }
            }
        }
    }

    private void end(Leg l, int state, Changes ch) {
        l.state = state;
        l.cancelled = market.now();
        ch.legs.add(l);
    }

    /** Ends every working leg of the order with the given final state. */
    void finish(Order o, int state, Changes ch) {
        for (Leg l : o.legs) {
            if (active(l.state)) end(l, state, ch);
        }
    }

    /** Runs after every rate move: timed orders start, prices trigger, validities run out. */
    void onRates(Changes ch) {
        LocalDateTime now = market.now();
        for (Order o : new ArrayList<>(orders.values())) {
            if (!o.working()) continue;
            Market.Pair p = pair(o.symbol);
            for (Leg l : new ArrayList<>(o.legs)) {
                if (!active(l.state)) continue;
                if (l.validity == GTD && l.expireDate != null
                        && !now.isBefore(l.expireDate.atTime(l.expireTime != null ? l.expireTime : LocalTime.MAX))) {
                    finish(o, EXPIRED, ch);
                    break;
                }
                if (l.activateAt != null && l.activated == null) {
                    if (now.isBefore(l.activateAt)) continue;
                    l.activated = now;
                    if (l.type == TNARI) {
                        execute(l, l.side == BUY ? p.ask() : p.bid, ch);
                        continue;
                    }
                    l.state = ACTIVE_CHANGED;
                    ch.legs.add(l);
                }
                if (l.state == WAIT || l.state == WAIT_CHANGED || l.state == RATEWAIT || l.state == RATEWAIT_CHANGED) continue;
                long bid = p.bid, ask = p.ask();
                if (limitType(l.type) && l.price != null) {
                    if (l.side == BUY ? ask <= l.price : bid >= l.price) execute(l, l.price, ch);
                } else if (stopType(l.type) && l.trigger != null) {
                    if (l.side == BUY ? ask >= l.trigger : bid <= l.trigger) execute(l, l.side == BUY ? ask : bid, ch);
                } else if (trailType(l.type) && l.adj != null) {
                    if (l.extreme == null) startTrail(l, p);
                    if (l.side == SELL) {
                        if (bid > l.extreme) { l.extreme = bid; l.trigger = bid - l.adj; }
                        if (bid <= l.trigger) execute(l, bid, ch);
                    } else {
                        if (ask < l.extreme) { l.extreme = ask; l.trigger = ask + l.adj; }
                        if (ask >= l.trigger) execute(l, ask, ch);
                    }
                }
            }
        }
        for (Alert a : new ArrayList<>(alerts)) {
            Market.Pair p = market.pairs.get(a.symbol);
            if (a.expire != null && a.expire.isBefore(market.tradeDate)) {
                alerts.remove(a);
                continue;
            }
            long level = a.condition <= 2 ? a.price : a.condition <= 4 ? p.prevHigh : p.prevLow;
            boolean up = a.condition % 2 == 1;
            if (up ? p.bid >= level : p.bid <= level) {
                alerts.remove(a);
                String body = p.text + " の BID が " + p.price(p.bid) + " になり、設定（" + p.price(level) + (up ? " 以上" : " 以下")
                        + "）に到達しました。";
                notices.add(new TradingServer.Information(market.nextId("I"), now, "レート到達のお知らせ（" + p.text + "）", body, loginId));
                if (a.push) pushes.add(new String[]{"rate_arrival", body});
            }
        }
    }

    /** Loss cut: when the effective margin falls below the loss-cut share of the required margin, every position is closed. */
    void checkLossCut(Changes ch) {
        long required = requiredMargin();
        if (required == 0) return;
        if (new BigDecimal(effectiveMargin()).compareTo(new BigDecimal(required).multiply(market.lossCutRatio)) < 0) {
            for (Position pos : new ArrayList<>(positions.values())) {
                settle(pos, REQUIDATION, "", ch);
            }
        }
    }

    /** Daily processing at the change of the trading day: swap accrues, day orders expire, withdrawals are paid. */
    void rollover(LocalDate endingDay, long days, Changes ch) {
        for (Position pos : positions.values()) {
            Market.Pair p = pair(pos.symbol);
            pos.swap += (pos.side == BUY ? p.swapBuy : p.swapSell) * pos.qty * days;
            ch.positions.add(pos.id);
        }
        for (Order o : orders.values()) {
            for (Leg l : o.legs) {
                if (active(l.state) && (l.validity == DAY || (l.validity == GTDD && l.expireDate != null && !l.expireDate.isAfter(endingDay))
                        || (l.validity == GTD && l.expireDate != null && l.expireTime == null && !l.expireDate.isAfter(endingDay)))) {
                    finish(o, EXPIRED, ch);
                    break;
                }
            }
        }
        for (CashFlow f : cashFlows) {
            if (f.status == PROGRESS_ACCEPT && f.division == DIVISION_WITHDRAW) {
                f.status = PROGRESS_DONE;
                f.valueDate = market.tradeDate;
                cash -= f.amount;
                ch.cash = true;
            }
        }
    }

    CashFlow addCashFlow(int division, int type, int status, long amount) {
        CashFlow f = new CashFlow();
        f.id = market.nextId("C");
        f.accepted = market.now();
        f.valueDate = status == PROGRESS_DONE ? market.tradeDate : null;
        f.division = division;
        f.type = type;
        f.status = status;
        f.amount = amount;
        cashFlows.add(f);
        return f;
    }
}
