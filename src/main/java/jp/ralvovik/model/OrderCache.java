/*
 * Keeps the client's cache of working orders: a full search request loads them, and JSON messages
 * handed to applyOrderJson then insert, update or remove single orders. Both parse paths turn each
 * JSON entry into a read-only anonymous Order keyed by makeId, which joins the order id and the
 * sub type. Parsing and the working HashMap snapshot run on the caller's thread, while the public
 * orders map and symbolCounts are changed in tasks posted to session.mainThread, and eventBus
 * listeners hear about changes when notify is set. JSON held in pendingJson is applied right after
 * a search result is installed, and findGroup gathers the one to three legs sharing an order id
 * into an OrderGroup.
 */
package jp.ralvovik.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderCache {
    /**
     * Read-only view of one order leg; both parsers implement it with anonymous classes that
     * return values captured when the JSON was read, so an Order never changes after creation and
     * an update replaces the whole object.
     */
    public interface Order {
        String getId();
        String getOrderId();
        IntField getVersion();

        Dates.OrderSubType getOrderSubId();
        DateTime getOrderReceivedDate();
        DateTime getExecuteDate();
        CurrencyPair getSymbolCode();
        IntField getOrderQty();
        Dates.OrderType getOrderType();
        DecimalField getOrderPrice();
        Dates.SettlementKind getOrderDiv();
        DecimalField getTriggerPrice();
        Dates.BuySellType getBuySellType();
        IntField getOpenClose();
        /**
         * findGroup reads this state's changed property and applyOrderJson its active property.
         */
        Dates.OrderState getOrderStatus();
        IntField getSlippage();
        IntField getAcceptSpread();
        IntField getPipSpread();
        Dates.Validity getOrderExpireType();
        DateField getOrderExpireDate();
        TimeField getOrderExpireTime();
        DecimalField getAdjPrice();
        DecimalField getActivatePrice();
        DateTime getActivateDateTime();
        DecimalField getExecPrice();
        IntField getExecQty();
        String getPositionId();
        DateTime getOrderCancelDateTime();

        Dates.ReferenceFlag getStraddle();
        Dates.SettlementOrder getCloseSeq();
        Dates.PostponeType getCloseOption();

        /**
         * checkCorrectable treats this flag as set only when its value, cast to int, equals 1.
         */
        IntField getCorrectableFlag();
        IntField getCancelableFlag();

        CurrencyPair getActivateSymbolCode();
        Dates.QuoteSide getActivateTargetRate();
    }

    /**
     * Holds up to three legs that share one order id and is filled by findGroup. complete records
     * whether findGroup saw every leg the sub type needs, and findGroup returns no group when it
     * is false.
     */
    public static final class OrderGroup {
        public Order first = null;
        Order second = null;
        Order third = null;
        boolean complete = false;

        /**
         * Counts filled slots from first onward and stops at the first empty one, so a group with
         * second set but first null reports 0; checkCorrectable uses this count to decide how many
         * legs to read.
         */
        public final int countOrders() {
            if (this.first == null) {
                return 0;
            } else if (this.second == null) {
                return 1;
            } else if (this.third == null) {
                return 2;
            } else {
                return 3;
            }
        }

        /**
         * Slots are numbered from 1, matching countOrders: getOrder(1) is first, and 0, negatives
         * or anything above 3 give null.
         */
        public final Order getOrder(int index) {
            switch(index) {
            case 1: return this.first;
            case 2: return this.second;
            case 3: return this.third;
            default: return null;
            }
        }

        /**
         * Reads only the first leg, and a null or empty position id both count as no position. The
         * group must have a first leg, or the call throws NullPointerException.
         */
        public final boolean hasPosition() {
            return this.first.getPositionId() != null && !this.first.getPositionId().isEmpty();
        }

        /**
         * This accessor and the two below delegate to the first leg, so for multi-leg groups they
         * describe the leading order only.
         */
        public final String getOrderId2() {
            return this.first.getOrderId();
        }

        public final IntField getOrderQty2() {
            return this.first.getOrderQty();
        }

        public final Dates.BuySellType getBuySellType2() {
            return this.first.getBuySellType();
        }

        /**
         * Returns null when the group may be corrected, otherwise an IntField built from one of
         * two fixed constants that tells which check failed. First every filled leg must carry a
         * correctable flag of 1, and an empty group fails here too. Then every leg's order type
         * must be correctable, and an IFD/IFO parent of a lockedAsParent type is refused. Example:
         * one NORMAL leg with flag 1 and a correctable type returns null; the same leg with flag 0
         * returns the first constant.
         */
        public final IntField checkCorrectable() {
            boolean collected;
            switch (this.countOrders()) {
            case 1:
                collected = (int) this.first.getCorrectableFlag().value == 1;
                break;
            case 2:
                collected = (int) this.first.getCorrectableFlag().value == 1 && (int) this.second.getCorrectableFlag().value == 1;
                break;
            case 3:
                collected = (int) this.first.getCorrectableFlag().value == 1 && (int) this.second.getCorrectableFlag().value == 1 && (int) this.third.getCorrectableFlag().value == 1;
                break;
            default:
                collected = false;
                break;
            }
            // Any leg whose flag is not 1 stops the check here, before the order types are looked
            // at.
            if (!collected) {
                return new IntField(2131623941L);
            }

            // Second pass over the same legs, now on the order type's correctable property; an
            // empty group again yields false.
            switch (this.countOrders()) {
            case 1:
                collected = this.first.getOrderType().correctable;
                break;
            case 2:
                collected = this.first.getOrderType().correctable && this.second.getOrderType().correctable;
                break;
            case 3:
                collected = this.first.getOrderType().correctable && this.second.getOrderType().correctable && this.third.getOrderType().correctable;
                break;
            default:
                collected = false;
                break;
            }
            // An IFD/IFO parent leg of a locked type cannot be corrected
            if (collected &&
                (this.first.getOrderSubId() != Dates.OrderSubType.IFO1 && this.first.getOrderSubId() != Dates.OrderSubType.IFD1
               && this.first.getOrderSubId() != Dates.OrderSubType.IFDSTR && this.first.getOrderSubId() != Dates.OrderSubType.IFOSTR
                    || !this.first.getOrderType().lockedAsParent)) {
                // Because && binds tighter than ||, this branch runs when the types are
                // correctable and either the first leg is none of the four IFD/IFO parent sub
                // types or its type is not lockedAsParent.
                return null;
            }
            // Reached when a type is not correctable or a locked IFD/IFO parent is involved; both
            // cases share this constant.
            return new IntField(2131624086L);
        }
    }

    /**
     * Load progress: the constructor and reset set 0, requestOrders sets 1, and only a successful
     * search response sets 2.
     */
    int state;
    /**
     * Supplies the UI runner, task looper, user info, order service and request factory used
     * throughout this class.
     */
    final private AppContext session;
    // working copy; orders is updated from it on the UI thread
    HashMap<String, Order> snapshot;

    /**
     * Map read by the UI, keyed by makeId; every change to it in this class happens inside a task
     * posted to session.mainThread.
     */
    public HashMap<String, Order> orders;
    /**
     * Number of cached orders per currency pair, raised in addOrder and replaceOrders and lowered
     * in removeOrder.
     */
    public CurrencyPairCounter symbolCounts;

    /**
     * Receives insert, update and remove messages from the UI-thread mutators, but only when their
     * notify argument is true.
     */
    public Message.Dispatcher eventBus;
    /**
     * JSON objects that onSearchResponse feeds through applyOrderJson, without notifications,
     * after installing a search result, then clears; reset also empties it.
     */
    final List<JSONObject> pendingJson;

    /**
     * Builds the cache key from the order id and the sub type's code, so the legs of one order get
     * distinct keys while findGroup can still group them by order id. For order id "A7" and a sub
     * type whose code is 2 the key is "A7:2"; a null order id becomes the text "null" through
     * string concatenation.
     */
    public static String makeId(String orderId, Dates.OrderSubType orderSubId) {
        return orderId + ":" + orderSubId.code;
    }

    /**
     * Reads activatePrice scaled for the right currency pair: only a CPTRIGGER order uses
     * activateSymbolCode, and any other type, a missing type or a missing activateSymbolCode falls
     * back to symbolCode. applyOrderJson repeats this logic inline with its short keys.
     */
    public static DecimalField parseActivatePrice(JsonReader reader) {
        CurrencyPair symbol = null;
        Dates.OrderType orderType = reader.getOrderType("orderType");
        if (orderType != null) {
            switch (orderType) {
            case CPTRIGGER:
                symbol = reader.getCurrencyPair("activateSymbolCode");
                break;
            default:
                break;
            }
        }
        if (symbol == null) {
            symbol = reader.getCurrencyPair("symbolCode");
        }
        return reader.getScaledPrice("activatePrice", symbol);
    }

    /**
     * Runs on the UI thread and swaps in a full search result. It clears the orders map but not
     * symbolCounts before adding one count per order, and it publishes no messages.
     */
    private void replaceOrders(ArrayList<Order> newList) {
        this.orders.clear();
        for (Order order : newList) {
            String id = order.getId();
            this.orders.put(id, order);
            this.symbolCounts.increment(order.getSymbolCode());
        }
    }

    /**
     * Logged-out path of requestOrders, run on the task looper: the snapshot is emptied directly,
     * the UI map and counts are emptied in a UI task, and the fetch resolves with null while state
     * stays at 1.
     */
    private void clearAndComplete(Generator.OutputHolder deferred) {
        this.snapshot.clear();
        OrderCache self = this;
        this.session.mainThread.runOnUI(() -> self.clearOrders());
        deferred.pushValue(null);
    }

    /**
     * Hands the response or exception to the holder through emitValue; onSearchResponse uses it on
     * a parse failure, and requestOrders also sets it as the request chain's consumer.
     */
    private static void completeFetch(Generator.OutputHolder deferred, Object response) {
        deferred.emitValue(response);
    }

    /**
     * Applies the full search result. A JSONException stops parsing at the failing entry; nothing is
     * installed and the task fails.
     */
    private Object onSearchResponse(Generator.OutputHolder deferred, Object response) {
        // One reader serves every entry; each pass points its json field at the next object, and
        // the values are read into final locals that the anonymous Order captures.
        final JsonReader reader = new JsonReader();
        reader.source = this.session;

        final ArrayList<Order> newList = new ArrayList<>();

        try {
            HttpResponse resp = (HttpResponse) response;
            // A missing orderSearchDtos array or a non-object entry throws JSONException, which
            // lands in the catch below before any cache state has changed.
            JSONArray jsonarray = resp.parseJson().getJSONArray("orderSearchDtos");
            for (int i = 0; i < jsonarray.length(); ++i) {
                reader.json = jsonarray.getJSONObject(i);

                // symbolCode is read first because several price fields after it are scaled for
                // that pair.
                final CurrencyPair symbolCode = reader.getCurrencyPair("symbolCode");
                final String orderId = reader.optStringValue("orderId");
                final IntField version = reader.getAmount("version");
                final Dates.OrderSubType orderSubId = reader.getOrderSubType("orderSubId");
                final DateTime orderReceivedDate = reader.getDateTimeMinutes("orderReceivedDate");
                final DateTime executeDate = reader.getDateTimeMinutes("executeDate");
                final IntField orderQty = reader.getAmount("orderQty");
                final Dates.OrderType orderType = reader.getOrderType("orderType");
                final DecimalField orderPrice = reader.getScaledPrice("orderPrice", symbolCode);
                final Dates.SettlementKind orderDiv = reader.getOrderKind("orderDiv");
                final DecimalField triggerPrice = reader.getScaledPrice("triggerPrice", symbolCode);
                final Dates.BuySellType buySellType = reader.getBuySellType("buySellType");
                final IntField openClose = reader.getAmount("openClose");
                final Dates.OrderState orderStatus = reader.getOrderState("orderStatus");
                final IntField slippage = reader.getAmount("slippage");
                final IntField acceptSpread = reader.getAmount("acceptSpread");
                final IntField pipSpread = reader.getAmount("pipSpread");
                final Dates.Validity orderExpireType = reader.getValidity("orderExpireType");
                final DateField orderExpireDate = reader.getDateDay("orderExpireDate");
                final TimeField orderExpireTime = reader.getTimeOfDay("orderExpireTime");
                final DecimalField adjPrice = reader.getScaledPrice("adjPrice", symbolCode);
                final DecimalField activatePrice = OrderCache.parseActivatePrice(reader);
                final DateTime activateDateTime = reader.getDateTimeMinutes("activateDateTime");
                final DecimalField execPrice = reader.getScaledPrice("execPrice", symbolCode);
                final IntField execQty = reader.getAmount("execQty");
                final String positionId = reader.optStringValue("positionId");
                final DateTime orderCancelDateTime = reader.getDateTimeMinutes("orderCancelDateTime");
                final Dates.ReferenceFlag straddle = reader.getReferenceFlag("straddle");
                final Dates.SettlementOrder closeSeq = reader.getSettlementOrder("closeSeq");
                final Dates.PostponeType closeOption = reader.getPostponeType("closeOption");
                final IntField correctableFlag = reader.getAmount("correctableFlag");
                final IntField cancelableFlag = reader.getAmount("cancelableFlag");
                final CurrencyPair activateSymbolCode = reader.getCurrencyPair("activateSymbolCode");
                // activateTargetRate is parsed from its raw string through QuoteSide.parseCode
                // rather than through a reader getter.
                final Dates.QuoteSide activateTargetRate = Dates.QuoteSide.parseCode(reader.optStringValue("activateTargetRate"));
                final String id = OrderCache.makeId(orderId, orderSubId);
                // Anonymous Order that only returns the captured locals; it has no setters, so
                // later changes arrive as new objects.
                Order order = new Order() {
                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public String getOrderId() {
                        return orderId;
                    }

                    @Override
                    public IntField getVersion() {
                        return version;
                    }

                    @Override
                    public Dates.OrderSubType getOrderSubId() {
                        return orderSubId;
                    }

                    @Override
                    public DateTime getOrderReceivedDate() {
                        return orderReceivedDate;
                    }

                    @Override
                    public DateTime getExecuteDate() {
                        return executeDate;
                    }

                    @Override
                    public CurrencyPair getSymbolCode() {
                        return symbolCode;
                    }

                    @Override
                    public IntField getOrderQty() {
                        return orderQty;
                    }

                    @Override
                    public Dates.OrderType getOrderType() {
                        return orderType;
                    }

                    @Override
                    public DecimalField getOrderPrice() {
                        return orderPrice;
                    }

                    @Override
                    public Dates.SettlementKind getOrderDiv() {
                        return orderDiv;
                    }

                    @Override
                    public DecimalField getTriggerPrice() {
                        return triggerPrice;
                    }

                    @Override
                    public Dates.BuySellType getBuySellType() {
                        return buySellType;
                    }

                    @Override
                    public IntField getOpenClose() {
                        return openClose;
                    }

                    @Override
                    public Dates.OrderState getOrderStatus() {
                        return orderStatus;
                    }

                    @Override
                    public IntField getSlippage() {
                        return slippage;
                    }

                    @Override
                    public IntField getAcceptSpread() {
                        return acceptSpread;
                    }

                    @Override
                    public IntField getPipSpread() {
                        return pipSpread;
                    }

                    @Override
                    public Dates.Validity getOrderExpireType() {
                        return orderExpireType;
                    }

                    @Override
                    public DateField getOrderExpireDate() {
                        return orderExpireDate;
                    }

                    @Override
                    public TimeField getOrderExpireTime() {
                        return orderExpireTime;
                    }

                    @Override
                    public DecimalField getAdjPrice() {
                        return adjPrice;
                    }

                    @Override
                    public DecimalField getActivatePrice() {
                        return activatePrice;
                    }

                    @Override
                    public DateTime getActivateDateTime() {
                        return activateDateTime;
                    }

                    @Override
                    public DecimalField getExecPrice() {
                        return execPrice;
                    }

                    @Override
                    public IntField getExecQty() {
                        return execQty;
                    }

                    @Override
                    public String getPositionId() {
                        return positionId;
                    }

                    @Override
                    public DateTime getOrderCancelDateTime() {
                        return orderCancelDateTime;
                    }

                    @Override
                    public Dates.ReferenceFlag getStraddle() {
                        return straddle;
                    }

                    @Override
                    public Dates.SettlementOrder getCloseSeq() {
                        return closeSeq;
                    }

                    @Override
                    public Dates.PostponeType getCloseOption() {
                        return closeOption;
                    }

                    @Override
                    public IntField getCorrectableFlag() {
                        return correctableFlag;
                    }

                    @Override
                    public IntField getCancelableFlag() {
                        return cancelableFlag;
                    }

                    @Override
                    public CurrencyPair getActivateSymbolCode() {
                        return activateSymbolCode;
                    }

                    @Override
                    public Dates.QuoteSide getActivateTargetRate() {
                        return activateTargetRate;
                    }
                };
                newList.add(order);
            }
        } catch (JSONException e) {
            // Nothing has been written to snapshot or orders yet, so a bad response leaves the
            // previous cache in place; the exception itself becomes the holder's value.
            e.printStackTrace();
            completeFetch(deferred, e);
            return null;
        }

        // The snapshot is rebuilt synchronously so that the pending merge below compares versions
        // against the new result rather than the old one.
        this.snapshot.clear();
        for (Order order : newList) {
            this.snapshot.put(order.getId(), order);
        }

        OrderCache self = this;
        // The same list is handed to the UI task; this method does not modify it after this point.
        this.session.mainThread.runOnUI(() -> self.replaceOrders(newList));

        // Merging after the snapshot is rebuilt means each pending object is checked against fresh
        // versions, and its UI tasks are posted after the replaceOrders task. notify is false, so
        // no insert, update or remove messages go out for them.
        if (!this.pendingJson.isEmpty()) {
            Logger.info("OrderDB", "merge cacheORD :  count=" + this.pendingJson.size());

            for (JSONObject json : this.pendingJson) {
                this.applyOrderJson(json, false);
            }

            this.pendingJson.clear();
        }

        // state 2 is set only on this success path; the holder then resolves with null through
        // pushValue, unlike the failure path, which uses emitValue.
        this.state = 2;
        Logger.info("OrderDB", "order is initialized");

        deferred.pushValue(null);
        return null;
    }

    /**
     * UI-thread insert: stores the order, adds one to its pair's count and, when notify is set,
     * publishes an insert message.
     */
    private void addOrder(Order order, boolean notify) {
        String id = order.getId();
        this.orders.put(id, order);
        this.symbolCounts.increment(order.getSymbolCode());

        if (notify) {
            this.eventBus.publish(new Message("insert", this, order));
        }

        Logger.info("OrderDB", "new order " + order.getOrderId());
    }

    /**
     * Empties the UI map and the per-pair counts; posted by clearAndComplete.
     */
    private void clearOrders() {
        this.orders.clear();
        this.symbolCounts.counts.clear();
    }

    /**
     * UI-thread replace under the same key; symbolCounts is left alone, and an update message goes
     * out only when notify is set.
     */
    private void updateOrder(Order order, boolean notify) {
        String id = order.getId();
        this.orders.put(id, order);

        if (notify) {
            this.eventBus.publish(new Message("update", this, order));
        }

        Logger.info("OrderDB", "update order " + order.getOrderId());
    }

    /**
     * UI-thread delete. The pair's count drops by one, and its entry is removed when the count was
     * exactly 1; for example 3 becomes 2, while 1 removes the key. A pair absent from the counts
     * is skipped.
     */
    private void removeOrder(Order order, boolean notify) {
        String id = order.getId();
        this.orders.remove(id);

        CurrencyPair symbol = order.getSymbolCode();
        if (this.symbolCounts.counts.containsKey(symbol)) {
            int count = this.symbolCounts.counts.get(symbol);
            if (count != 1) {
                this.symbolCounts.counts.put(symbol, count - 1);
            } else {
                this.symbolCounts.counts.remove(symbol);
            }
        }

        if (notify) {
            this.eventBus.publish(new Message("remove", this, order));
        }

        Logger.info("OrderDB", "delete order " + order.getOrderId());
    }

    /**
     * Same clearing as clearOrders, posted by reset.
     */
    private void resetOrders() {
        this.orders.clear();
        this.symbolCounts.counts.clear();
    }

    /**
     * Returns the legs with this order id arranged into an OrderGroup, or null when none match or
     * the grouping is incomplete. It scans every cached order, so its cost grows with the cache.
     * The first switch places each match into a slot by sub type, and IFD2, IFO2A and IFO2B move
     * up a slot when their status reports changed. IFO2A and IFO2B set complete themselves and
     * skip the second switch, which sets complete for the other sub types.
     */
    public final OrderCache.OrderGroup findGroup(String orderId) {
        OrderGroup group = null;
        Iterator iterator = this.orders.values().iterator();

        while (iterator.hasNext()) {
            Order order = (Order) iterator.next();
            if (order.getOrderId().equals(orderId)) {
                if (group == null) {
                    group = new OrderGroup();
                }

                switch (order.getOrderSubId()) {
                case NORMAL:
                case STREAM:
                case OCOA:
                case IFD1:
                case IFDSTR:
                case IFO1:
                case IFOSTR:
                    group.first = order;
                    break;
                case OCOB:
                case IFD2:
                    // An IFD2 whose status is changed takes the first slot; an unchanged IFD2 and
                    // any OCOB take the second.
                    if (order.getOrderSubId() == Dates.OrderSubType.IFD2 && order.getOrderStatus().changed) {
                        group.first = order;
                    } else {
                        group.second = order;
                    }
                    break;
                case IFO2A:
                    // Example with every leg unchanged: IFO1 goes to first, IFO2A to second and
                    // IFO2B to third, and IFO2A reports complete only if first and third are
                    // already filled.
                    if (order.getOrderStatus().changed) {
                        group.first = order;
                        group.complete = group.second != null;
                    } else {
                        group.second = order;
                        group.complete = group.first != null && group.third != null;
                    }
                    // continue skips the completeness switch below, since these branches have
                    // already set complete.
                    continue;
                case IFO2B:
                    if (order.getOrderStatus().changed) {
                        group.second = order;
                        group.complete = group.first != null;
                    } else {
                        group.third = order;
                        group.complete = !(group.first == null || group.second == null);
                    }
                    continue;
                default:
                    // Other sub types leave the slots as they are; the group created above stays
                    // incomplete unless another match fills it.
                    continue;
                }

                // Each matching order overwrites complete, so the value kept is the one computed
                // for the last matching order the iteration returns.
                switch (order.getOrderSubId()) {
                case NORMAL:
                case STREAM:
                    group.complete = true;
                    break;
                case IFD2:
                    // A changed IFD2 already sits in first and counts as complete on its own;
                    // otherwise the group needs a first leg.
                    group.complete = order.getOrderStatus().changed || group.first != null;
                    break;
                case OCOA:
                case OCOB:
                case IFD1:
                case IFDSTR:
                    group.complete = group.first != null && group.second != null;
                    break;
                case IFO1:
                case IFOSTR:
                    group.complete = group.first != null && group.second != null && group.third != null;
                    break;
                default:
                    break;
                }
            }
        }

        // An incomplete group is dropped, so callers get either a complete group or null.
        if (group == null || !group.complete) {
            group = null;
        }

        return group;
    }

    /**
     * Package-private; starts in state 0 with empty maps, counts and pending list.
     */
    OrderCache(AppContext session) {
        this.state = 0;
        this.snapshot = new HashMap<>();
        this.orders = new HashMap<>();
        this.symbolCounts = new CurrencyPairCounter();
        this.eventBus = new Message.Dispatcher();
        this.pendingJson = new ArrayList<>();
        this.session = session;
    }

    /**
     * Returns to state 0, drops queued JSON and the snapshot right away, and clears the UI map and
     * counts in a posted task.
     */
    public final void reset() {
        this.state = 0;
        this.pendingJson.clear();
        this.snapshot.clear();
        OrderCache self = this;
        this.session.mainThread.runOnUI(() -> self.resetOrders());
    }

    /**
     * Applies one message whose "ord" array uses short keys; a missing array does nothing. Each
     * entry becomes a new Order keyed by makeId. Active orders are added, or replace the snapshot
     * entry when their version is not lower, and inactive ones are removed from the snapshot if
     * present and may be reported to pending order batches. Snapshot changes are immediate, while
     * UI map changes and messages happen in posted tasks.
     */
    final void applyOrderJson(JSONObject responseJson, boolean notify) {
        JSONArray jsonarray = responseJson.optJSONArray("ord");
        if (jsonarray != null) {
            final JsonReader reader = new JsonReader();
            reader.source = this.session;

            for (int i = 0; i < jsonarray.length(); ++i) {
                // optJSONObject gives null for an entry that is not a JSON object.
                reader.json = jsonarray.optJSONObject(i);

                final CurrencyPair symbolCode = reader.getCurrencyPair("s");
                final String orderId = reader.optStringValue("id");
                final IntField version = reader.getAmount("v");
                final Dates.OrderSubType orderSubId = reader.getOrderSubType("ids");
                final DateTime orderReceivedDate = reader.getDateTimeMinutes("od");
                final DateTime executeDate = reader.getDateTimeMinutes("ed");
                final IntField orderQty = reader.getAmount("q");
                final Dates.OrderType orderType = reader.getOrderType("t");
                final DecimalField orderPrice = reader.getScaledPrice("p", symbolCode);
                final Dates.SettlementKind orderDiv = reader.getOrderKind("dv");
                final DecimalField triggerPrice = reader.getScaledPrice("tr", symbolCode);
                final Dates.BuySellType buySellType = reader.getBuySellType("bs");
                final IntField openClose = reader.getAmount("oc");
                final Dates.OrderState orderStatus = reader.getOrderState("os");
                final IntField slippage = reader.getAmount("sl");
                final IntField acceptSpread = reader.getAmount("as");
                final IntField pipSpread = reader.getAmount("ps");
                final Dates.Validity orderExpireType = reader.getValidity("ety");
                final DateField orderExpireDate = reader.getDateDay("eda");
                final TimeField orderExpireTime = reader.getTimeOfDay("eti");
                final DecimalField adjPrice = reader.getScaledPrice("a", symbolCode);

                // A CP trigger order prices its activation in its activate symbol
                CurrencyPair activateSymbol = null;
                // The type is read again from "t" to choose the activation currency; it is the
                // same key orderType was read from.
                Dates.OrderType triggerType = reader.getOrderType("t");
                if (triggerType != null) {
                    switch (triggerType) {
                    case CPTRIGGER:
                        activateSymbol = reader.getCurrencyPair("asc");
                        break;
                    default:
                        break;
                    }
                }

                if (activateSymbol == null) {
                    activateSymbol = reader.getCurrencyPair("s");
                }

                // Example: a CPTRIGGER order with "asc" set scales "ac" by that pair, while any
                // other type, or a CPTRIGGER without "asc", scales it by "s".
                final DecimalField activatePrice = reader.getScaledPrice("ac", activateSymbol);
                final DateTime activateDateTime = reader.getDateTimeMinutes("ad");
                final DecimalField execPrice = reader.getScaledPrice("ep", symbolCode);
                final IntField execQty = reader.getAmount("eq");
                final String positionId = reader.optStringValue("pid");
                final DateTime orderCancelDateTime = reader.getDateTimeMinutes("cd");
                final Dates.ReferenceFlag straddle = reader.getReferenceFlag("st");
                final Dates.SettlementOrder closeSeq = reader.getSettlementOrder("cs");
                final Dates.PostponeType closeOption = reader.getPostponeType("cop");
                final IntField correctableFlag = reader.getAmount("co");
                final IntField cancelableFlag = reader.getAmount("ca");
                final CurrencyPair activateSymbolCode = reader.getCurrencyPair("asc");
                final Dates.QuoteSide activateTargetRate = Dates.QuoteSide.parseCode(reader.optStringValue("ar"));
                final String id = makeId(orderId, orderSubId);
                // Anonymous Order over the captured locals, built the same way as in
                // onSearchResponse.
                final Order order = new Order() {
                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public String getOrderId() {
                        return orderId;
                    }

                    @Override
                    public IntField getVersion() {
                        return version;
                    }

                    @Override
                    public Dates.OrderSubType getOrderSubId() {
                        return orderSubId;
                    }

                    @Override
                    public DateTime getOrderReceivedDate() {
                        return orderReceivedDate;
                    }

                    @Override
                    public DateTime getExecuteDate() {
                        return executeDate;
                    }

                    @Override
                    public CurrencyPair getSymbolCode() {
                        return symbolCode;
                    }

                    @Override
                    public IntField getOrderQty() {
                        return orderQty;
                    }

                    @Override
                    public Dates.OrderType getOrderType() {
                        return orderType;
                    }

                    @Override
                    public DecimalField getOrderPrice() {
                        return orderPrice;
                    }

                    @Override
                    public Dates.SettlementKind getOrderDiv() {
                        return orderDiv;
                    }

                    @Override
                    public DecimalField getTriggerPrice() {
                        return triggerPrice;
                    }

                    @Override
                    public Dates.BuySellType getBuySellType() {
                        return buySellType;
                    }

                    @Override
                    public IntField getOpenClose() {
                        return openClose;
                    }

                    @Override
                    public Dates.OrderState getOrderStatus() {
                        return orderStatus;
                    }

                    @Override
                    public IntField getSlippage() {
                        return slippage;
                    }

                    @Override
                    public IntField getAcceptSpread() {
                        return acceptSpread;
                    }

                    @Override
                    public IntField getPipSpread() {
                        return pipSpread;
                    }

                    @Override
                    public Dates.Validity getOrderExpireType() {
                        return orderExpireType;
                    }

                    @Override
                    public DateField getOrderExpireDate() {
                        return orderExpireDate;
                    }

                    @Override
                    public TimeField getOrderExpireTime() {
                        return orderExpireTime;
                    }

                    @Override
                    public DecimalField getAdjPrice() {
                        return adjPrice;
                    }

                    @Override
                    public DecimalField getActivatePrice() {
                        return activatePrice;
                    }

                    @Override
                    public DateTime getActivateDateTime() {
                        return activateDateTime;
                    }

                    @Override
                    public DecimalField getExecPrice() {
                        return execPrice;
                    }

                    @Override
                    public IntField getExecQty() {
                        return execQty;
                    }

                    @Override
                    public String getPositionId() {
                        return positionId;
                    }

                    @Override
                    public DateTime getOrderCancelDateTime() {
                        return orderCancelDateTime;
                    }

                    @Override
                    public Dates.ReferenceFlag getStraddle() {
                        return straddle;
                    }

                    @Override
                    public Dates.SettlementOrder getCloseSeq() {
                        return closeSeq;
                    }

                    @Override
                    public Dates.PostponeType getCloseOption() {
                        return closeOption;
                    }

                    @Override
                    public IntField getCorrectableFlag() {
                        return correctableFlag;
                    }

                    @Override
                    public IntField getCancelableFlag() {
                        return cancelableFlag;
                    }

                    @Override
                    public CurrencyPair getActivateSymbolCode() {
                        return activateSymbolCode;
                    }

                    @Override
                    public Dates.QuoteSide getActivateTargetRate() {
                        return activateTargetRate;
                    }
                };

                // The status's active property decides between an upsert and a removal.
                if (order.getOrderStatus().active) {
                    if (this.snapshot.containsKey(order.getId())) {
                        OrderCache.Order existing = this.snapshot.get(order.getId());
                        // ignore updates older than the known version
                        if (order.getVersion().compareAmount(existing.getVersion()) < 0) {
                            continue;
                        }

                        // Equal versions pass the check above, so a repeat of the same version
                        // still replaces the entry and posts an update.
                        this.snapshot.put(order.getId(), order);

                        UiRunner uiRunner = this.session.mainThread;
                        OrderCache self = this;
                        // The lambda captures this order and notify, so the UI task applies
                        // exactly this object.
                        uiRunner.runOnUI(() -> self.updateOrder(order, notify));
                    } else {
                        // First sighting of this key: it goes into the snapshot now, and the UI
                        // task also raises its pair's count.
                        this.snapshot.put(order.getId(), order);

                        UiRunner uiRunner = this.session.mainThread;
                        OrderCache self = this;
                        uiRunner.runOnUI(() -> self.addOrder(order, notify));
                    }
                } else {
                    if (this.snapshot.containsKey(order.getId())) {
                        OrderCache.Order existing = this.snapshot.get(order.getId());
                        // The stored object, not the incoming one, is removed and handed to
                        // removeOrder, so the count comes off the pair the cached order was added
                        // under.
                        this.snapshot.remove(existing.getId());

                        OrderCache self = this;
                        this.session.mainThread.runOnUI(() -> self.removeOrder(existing, notify));
                    }

                    // Terminal statuses are also offered to each pending batch of the order
                    // service, whether or not the order was in the cache.
                    OrderService orderService = this.session.orderService;
                    if (!orderService.pendingBatches.isEmpty()) {
                        switch (order.getOrderStatus()) {
                        case EXERR:
                        case CANCEL:
                        case EXPIRED:
                        case FIN:
                            // Iterating a copy lets the batch list change while the loop runs
                            // without disturbing the iteration.
                            Iterator batches = new ArrayList<>(orderService.pendingBatches).iterator();

                            while (batches.hasNext()) {
                                OrderService.PendingBatch batch = (OrderService.PendingBatch) batches.next();
                                // A batch in state 0 collects the order for later; one in state 1
                                // feeds its tally and completes as soon as the tally is complete.
                                // Other states ignore the order.
                                switch (batch.state) {
                                case 0:
                                    batch.responses.add(order);
                                    break;
                                case 1:
                                    batch.tally.accept(order);
                                    if (batch.tally.isComplete()) {
                                        batch.tryComplete();
                                    }
                                default:
                                    break;
                                }
                            }
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a full load and returns the head of a holder that resolves with null when the cache
     * is filled or cleared, or carries the exception of a failed parse. state becomes 1 until a
     * successful response sets 2.
     */
    final Generator requestOrders() {
        this.state = 1;

        final Generator.OutputHolder deferred = new Generator.OutputHolder();
        final OrderCache self = this;
        // Offline users get an empty cache. That work is posted to the task looper's queue, not done
        // inline.
        if (this.session.userInfo.isLoggedOut()) {
            this.session.taskLooper.post(() -> self.clearAndComplete(deferred));
        } else {
            // Asks the order search service for orders filtered by orderStatus "1". The response
            // goes to onSearchResponse, and completeFetch is also set as the chain's consumer on
            // the same holder.
            WebRequest request = this.session.createSessionRequest("/condor-server-ws/services/orderSearchService/getOrderInfomationByCondition");
            JsonObjectBuilder params = new JsonObjectBuilder();
            params.putString("orderStatus", "1");
            request.body.putObject("orderSearchConditionDto", params);
            this.session.request(request).thenApply((response) -> self.onSearchResponse(deferred, response)).consumer = (response) -> completeFetch(deferred, response);
        }

        return deferred.head;
    }
}
