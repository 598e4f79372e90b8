/*
 * Builds JSON order payloads for currency-pair orders and sends them in the background, turning
 * each reply or failure into OrderMessage values and a log entry. Callers fill an OrderRequest
 * subclass through its set* methods, which write an endpoint path into payload.url and nested
 * objects into payload.params. A public send method then wraps the payload in a WebRequest,
 * creates an OrderLog and an OutputHolder, posts the network call to session.taskLooper and
 * returns out.head at once. The reply handler copies the returned order ids into payload.orderIds
 * and either reports the send right away or starts a PendingBatch, which tallies matching
 * OrderCache records in an OrderTally and calls back when complete or when its timer fires. Every
 * report is handed to session.mainThread.runOnUI, and pendingBatches is shared between the tracked
 * send methods that add a batch and the handlers that remove it.
 */
package jp.ralvovik.model;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.Generator.OutputHolder;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderState;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.PositionType;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.util.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注文送信を管理するサービス
 */
public class OrderService {
    /**
     * Appended to the plain send-complete messages and to the REJECTED result text. FILLED and
     * OPEN result texts do not carry it, and error texts from describeError have their own pointer
     * to the order history.
     */
    private static String checkHistoryNotice = "\n注文履歴で注文・約定状況をご確認ください";
    /**
     * Holds batches still waiting for a result. The four tracked send methods add a batch before
     * the request starts; the batch callbacks and the tracked error handlers remove it.
     * PendingBatch does not override equals, so ArrayList.remove(Object) matches by identity and
     * removes only that exact batch.
     */
    final ArrayList<PendingBatch> pendingBatches = new ArrayList<>();
    /**
     * Supplies createRequestWithParams, request, taskLooper and mainThread; every send and report
     * in this class goes through it, so it must be ready before any send method is called.
     */
    final AppContext session;

    /**
     * Stores the session only; nothing is queued or sent until one of the public send methods
     * runs.
     */
    public OrderService(final AppContext session) {
        this.session = session;
    }

    /**
     * 注文結果の種別
     */
    public static final class ResultType {
        /**
         * Codes returned by OrderTally.resultType. reportOrderResult and reportCancelResult switch
         * on them, so a new code also needs a case in both switches, or it falls into default and
         * nothing is reported or logged.
         */
        public static final int FILLED = 1;
        public static final int REJECTED = 2;
        public static final int OPEN = 3;
        /**
         * Backing array for values(), in the order FILLED, REJECTED, OPEN.
         */
        private static final int[] VALUES = new int[]{FILLED, REJECTED, OPEN};

        public static int[] values() {
            // Returns a copy, so a caller that writes into the returned array cannot change VALUES
            // for later callers.
            return VALUES.clone();
        }

        /**
         * The class is final and cannot be extended, so this protected constructor only allows
         * instances to be made from within this package; the type is used just for its constants.
         */
        protected ResultType() {
        }
    }

    /**
     * Called once per PendingBatch, from tryComplete. The lambdas in onIdsSentTracked and
     * onCancelIdsTracked pass the tally on to onTrackedResult or onCancelTrackedResult together
     * with the log, output and label they captured.
     */
    interface OrderCallback {
        void done(OrderTally tally);

    }

    /**
     * 送信した注文の結果を集計する
     */
    public static final class OrderTally {
        /**
         * Set by PendingBatch.start from ids.size(), so a duplicated id counts twice here but only
         * once in orderIdSet; for example ids [A, A] give total 2, and a single record for A then
         * leaves matched at 1, which is not complete.
         */
        int total = 0;
        /**
         * Counts every accepted record whose id is in orderIdSet, whatever its state; the same
         * record delivered twice counts twice.
         */
        int matched = 0;
        /**
         * Counts matched records whose OrderState.done is true; resultType treats any value above
         * zero as FILLED.
         */
        int filled = 0;
        /**
         * Counts matched records in state REJECT; only consulted when filled is zero.
         */
        int rejected = 0;
        /**
         * Holds the largest execution price among done records, since accept folds it with max;
         * stays null until the first done record arrives.
         */
        DecimalField avgPrice = null;
        /**
         * Holds the smallest execution price among done records, since accept folds it with min;
         * stays null until the first done record arrives.
         */
        DecimalField maxPrice = null;
        /**
         * Ids the server returned for this send. It is null until PendingBatch.start sets it, and
         * accept dereferences it at once, so accept must not be called before start.
         */
        HashSet<String> orderIdSet = null;
        /**
         * Every matched record is appended here in the order accept receives it, including records
         * that are neither done nor rejected.
         */
        private ArrayList<OrderCache.Order> records = new ArrayList<>();
        /**
         * When true, isComplete is satisfied by any match or rejection instead of requiring a
         * match for every id; it starts false.
         */
        private boolean partial = false;

        /**
         * Compares the two references with != rather than their values: false when both fields are
         * null or point to the same object, true otherwise, whatever the numbers inside.
         */
        private boolean isPriceSet() {
            return this.avgPrice != this.maxPrice;
        }

        final void accept(final OrderCache.Order record) {
            // Records whose id was not returned for this send are skipped and change no counter,
            // so records for unrelated orders can be passed in without filtering.
            if (this.orderIdSet.contains(record.getOrderId())) {
                this.records.add(record);
                ++this.matched;
                OrderState state = record.getOrderStatus();
                // A done state counts as a fill and updates the price range; REJECT counts as a
                // rejection; any other state counts only toward matched and records.
                if (state.done) {
                    ++this.filled;
                    // The first fill sets both fields from getExecPrice; later fills fold in with
                    // max here and min below. For example, fills at 150.10 and then 150.25 leave
                    // avgPrice at 150.25 and maxPrice at 150.10.
                    this.avgPrice = (this.avgPrice != null) ?
                            this.avgPrice.max(record.getExecPrice()) : record.getExecPrice();
                    this.maxPrice = (this.maxPrice != null) ?
                            this.maxPrice.min(record.getExecPrice()) : record.getExecPrice();
                } else if (state.equals(OrderState.REJECT)) {
                    ++this.rejected;
                }
            }
        }

        final boolean isComplete() {
            // With partial false and ids {A, B}, total is 2: after A matches, matched is 1 and the
            // batch keeps waiting; after B, matched is 2 and the batch is complete. An empty id
            // list gives total 0 and matched 0, so it is complete at once.
            return (this.partial) ?
                    (this.matched > 0 || this.rejected > 0) : (this.total == this.matched);
        }

        final int resultType() {
            // A fill outranks rejections, so one filled and two rejected still report FILLED. OPEN
            // means nothing was filled or rejected, which also covers a timer firing before any
            // record matched.
            if (this.filled > 0) {
                return ResultType.FILLED;
            } else if (this.rejected > 0) {
                return ResultType.REJECTED;
            } else {
                return ResultType.OPEN;
            }
        }

        final String executedPriceText() {
            // Called only from FILLED branches, where filled > 0 means accept has assigned
            // avgPrice at least once. When a range is printed, avgPrice (the highest price) comes
            // first and maxPrice (the lowest) second, joined by a full-width tilde.
            return (this.isPriceSet()) ?
                    (this.avgPrice.toGroupedString() + "～" + this.maxPrice.toGroupedString()) :
                    (this.avgPrice.toGroupedString());
        }
    }

    /**
     * Success handler used by sendTracked for closeOrder. It records the server's order ids on the
     * request and reports only that the send finished; unlike onIdsSentTracked it takes no batch
     * and does not wait for fills.
     */
    private Object onIdsSentSimple(final OrderRequest request, OrderLog log,
                                   final OutputHolder out, final String logId, final Object msg) {
        // msg is cast to HttpResponse, so a reply of any other type throws ClassCastException
        // inside the thenApply stage, before any report is posted.
        final JSONObject r = ((HttpResponse) msg).parseJson();
        // orderIds (an array) is checked before orderId (one string), so if both keys are present
        // the array wins. If neither is present, payload.orderIds keeps its previous value, which
        // is null for a fresh request.
        if (r.has("orderIds")) {
            final JSONArray arr = r.optJSONArray("orderIds");
            ArrayList<String> ids = new ArrayList<>();
            // optString turns each array element into text and yields an empty string where an
            // index has no value, so the id list keeps the array's length.
            for (int i = 0; i < arr.length(); ++i) {
                ids.add(arr.optString(i));
            }
            // Replaces the list on the shared payload; whoever holds the request can read the ids
            // after the reply.
            request.payload.orderIds = ids;
        } else if (r.has("orderId")) {
            ArrayList<String> ids2 = new ArrayList<>();
            ids2.add(r.optString("orderId"));
            request.payload.orderIds = ids2;
        }
        // The report runs later through mainThread.runOnUI rather than here. The handler returns
        // null, and that null is the value the thenApply stage passes on.
        this.session.mainThread.runOnUI(() -> OrderService.reportSent(log, out, logId));
        return null;
    }

    /**
     * Success handler used by sendCancelTracked for modifyOrder. After storing the ids it starts
     * the batch, whose callback later delivers the tally to onTrackedResult and then to
     * reportOrderResult.
     */
    private Object onIdsSentTracked(final OrderRequest request, final PendingBatch batch,
                                    OrderLog log,
                                    final OutputHolder out, final String logId, final Object msg) {
        final JSONObject r = ((HttpResponse) msg).parseJson();
        if (r.has("orderIds")) {
            final JSONArray arr = r.optJSONArray("orderIds");
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < arr.length(); ++i) {
                ids.add(arr.optString(i));
            }
            request.payload.orderIds = ids;
        } else if (r.has("orderId")) {
            List<String> ids2 = new ArrayList<>();
            ids2.add(r.optString("orderId"));
            request.payload.orderIds = ids2;
        }
        // batch.start needs a non-null list: if the reply has neither key and orderIds is still
        // null, new HashSet<>(null) inside start throws NullPointerException. The lambda captures
        // log, out and logId, so the later result is reported under the same log entry and on the
        // same output.
        batch.start(request.payload.orderIds, tally -> {
            onTrackedResult(batch, log, out, logId, tally);
        });
        return null;
    }

    /**
     * Success handler for sendSideSettlement. msg is not read; only the fact that the send
     * finished is reported, on mainThread.
     */
    private Object onPairSentLater(OrderLog log,
                                   final OutputHolder out, final String currencyPair, final String logId,
                                   final Object msg) {
        this.session.mainThread.runOnUI(() -> {
            OrderService.reportPairSent(log, out, currencyPair, logId);
        });
        return null;
    }

    /**
     * Success handler for sendCurrencyPairSettlement. msg is not read; the CurrencyPair is
     * captured so the report can name its symbolText.
     */
    private Object onCurrencyPairSentLater(OrderLog log,
                                           final OutputHolder out, final CurrencyPair cp,
                                           final Object msg) {
        this.session.mainThread.runOnUI(() -> {
            OrderService.reportCurrencyPairSent(log, out, cp);
        });
        return null;
    }

    /**
     * Pattern shared by every report*Error method: describeError returns [user text, log text];
     * index 1 becomes the log status through markError, and index 0 goes to out through emitValue,
     * the same call OPEN results use.
     */
    private void reportSendError(final Object err, final OrderService.OrderLog log,
                                 final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Success report for sendAllSettlement, queued by onCloseAllSent; the message names no pair or
     * side because the settle-all request carries none.
     */
    private static void reportAllSent(final OrderService.OrderLog log,
                                      final OutputHolder out) {
        log.markOk("送信完了");
        out.pushValue(new OrderService.OrderMessage("全決済注文の送信が完了しました"
                + OrderService.checkHistoryNotice));
    }

    /**
     * Error path of sendPair; it only moves reportSendError onto mainThread, so the log update and
     * output happen on the same thread as the success reports.
     */
    private void reportSentLater(final OrderService.OrderLog log,
                                 final OutputHolder out, final Object err) {

        this.session.mainThread.runOnUI(() -> {
            this.reportSendError(err, log, out);
        });
    }

    /**
     * Success report for closeOrder. logId is the caller's label: a label L yields L followed by
     * "の送信が完了しました" and checkHistoryNotice.
     */
    private static void reportSent(final OrderService.OrderLog log,
                                   final OutputHolder out, final String logId) {
        log.markOk("送信完了");
        out.pushValue(new OrderService.OrderMessage(logId + "の送信が完了しました"
                + OrderService.checkHistoryNotice));
    }

    /**
     * currencyPair here is a text label, not a CurrencyPair. sendPair passes the fixed action
     * name, and logId (symbol text plus side label) is placed in parentheses after it.
     */
    private static void reportPairSent(OrderLog log,
                                       final OutputHolder out, final String currencyPair, final String logId) {
        log.markOk("送信完了");
        out.pushValue(new OrderService.OrderMessage(currencyPair + "(" + logId + ")の送信が完了しました"
                + OrderService.checkHistoryNotice));
    }

    /**
     * Puts currencyPair.symbolText in the parentheses, the same text sendCurrencyPairSettlement
     * wrote as the OrderLog target.
     */
    private static void reportCurrencyPairSent(OrderLog log, OutputHolder out, CurrencyPair currencyPair) {
        log.markOk("送信完了");
        out.pushValue(new OrderService.OrderMessage("通貨ペア別全決済(" + currencyPair.symbolText + ")の送信が完了しました"
                + OrderService.checkHistoryNotice));
    }

    /**
     * Error path of sendTracked (closeOrder). It removes the batch on the thread the consumer runs
     * on, then reports through reportCloseError on mainThread.
     */
    private void onTrackedResponse(final PendingBatch batch, final OrderService.OrderLog log,
                                   final OutputHolder out, final Object err) {
        // Removal happens before the UI post, so pendingBatches no longer lists the batch once the
        // error report is queued.
        this.pendingBatches.remove(batch);
        this.session.mainThread.runOnUI(() -> {
            this.reportCloseError(err, log, out);
        });
    }

    /**
     * Completion callback for modifyOrder's batch, reached through tryComplete; it removes the
     * batch, then queues reportOrderResult with the final tally.
     */
    private void onTrackedResult(final PendingBatch batch, final OrderService.OrderLog log,
                                 final OutputHolder out, final String logId, final OrderService.OrderTally tally) {
        // Runs on whatever thread called tryComplete: the thread of the reply handler for an
        // immediate completion, or taskLooper for a timer completion.
        this.pendingBatches.remove(batch);
        this.session.mainThread.runOnUI(() -> {
            OrderService.reportOrderResult(tally, log, out, logId);
        });
    }

    private static void reportOrderResult(OrderTally tally, OrderLog log, OutputHolder out, String logId) {
        OrderMessage m;
        switch (tally.resultType()) {
            case ResultType.REJECTED:
                // A rejection is logged as a finished send, not as an error; the tally is attached
                // to the message so the receiver can read the counts.
                log.markOk("送信完了");
                m = new OrderMessage(logId + "の送信が完了しました"
                        + OrderService.checkHistoryNotice, tally);
                out.pushValue(m);
                break;
            case ResultType.FILLED: {
                final String price = tally.executedPriceText();
                // Exactly one id was returned, so the message names just the price or price range
                // without a count.
                if (tally.total == 1) {
                    log.markOk(price + "で成立");
                    m = new OrderMessage(logId + "が" + price + "で成立しました", tally);
                    out.pushValue(m);
                } else {
                    // Counts come straight from the tally. For example, total 3 and filled 2 give
                    // itemName "3件中、2", so the text reads "3件中、2件の" + logId; total 3 and filled 3
                    // give just "3件の" + logId.
                    final boolean partial = tally.total > tally.filled;
                    final String itemName = (partial) ?
                            String.format("%d件中、%d", tally.total, tally.filled) :
                            String.format("%d", tally.total);
                    log.markOk(itemName + "件が" + price + "で成立");
                    m = new OrderMessage(itemName + "件の" + logId + "が" + price + "で成立しました",
                            tally);
                    out.pushValue(m);
                }
                break;
            }
            // OPEN is sent through emitValue, like the error paths, while FILLED and REJECTED use
            // pushValue.
            case ResultType.OPEN:
                log.markOk("不成立");
                m = new OrderMessage(logId + "が成立しませんでした", tally);
                out.emitValue(m);
                break;
            // resultType only returns the three codes handled above, so this branch is not reached
            // with the current codes.
            default:
                break;
        }
    }

    /**
     * Used by closeOrder. The batch is registered before the request so the error handler
     * onTrackedResponse can remove it; the success handler onIdsSentSimple is not given the batch.
     */
    private void sendTracked(final WebRequest req, final OrderRequest request, OrderLog log,
                             final OutputHolder out, final String logId) {
        // A new batch per send; its tally and state belong to this send only.
        final PendingBatch batch = new PendingBatch();
        this.pendingBatches.add(batch);
        // session.request(req) starts the call, thenApply attaches the success handler, and the
        // consumer field of the object thenApply returns is assigned the error handler, which
        // receives the error value as err.
        this.session.request(req)
                .thenApply(msg -> {
                    return this.onIdsSentSimple(request, log, out, logId, msg);
                })
                .consumer = err -> {
                    this.onTrackedResponse(batch, log, out, err);
                };
    }

    /**
     * Used by sendAllSettlement. No batch is created: a settle-all reply is only reported as sent,
     * and failures go through reportModifyLater.
     */
    private void sendAll(final WebRequest req, OrderLog log,
                         final OutputHolder out) {
        this.session.request(req)
                .thenApply(msg -> {
                    return onCloseAllSent(log, out, msg);
                })
                .consumer = err -> {
                    this.reportModifyLater(log, out, err);
                };
    }

    /**
     * Used by sendSideSettlement. No batch; the success handler reports the fixed action name with
     * logId, and failures go through reportSentLater.
     */
    private void sendPair(final WebRequest req, final OrderService.OrderLog log,
                          final OutputHolder out, final String currencyPair, final String logId) {
        this.session.request(req)
                .thenApply(msg -> {
                    return this.onPairSentLater(log, out, currencyPair, logId, msg);
                })
                .consumer = err -> {
                    this.reportSentLater(log, out, err);
                };
    }

    /**
     * Used by sendCurrencyPairSettlement. No batch; failures go through reportCancelLater, which
     * produces the same texts as every other error path.
     */
    private void sendCurrencyPair(final WebRequest req, final OrderService.OrderLog log,
                                  final OutputHolder out, final CurrencyPair cp) {
        this.session.request(req)
                .thenApply(msg -> {
                    return this.onCurrencyPairSentLater(log, out, cp, msg);
                })
                .consumer = err -> {
                    this.reportCancelLater(log, out, err);
                };
    }

    /**
     * Returns two strings: [0] is shown to the user, [1] is written to the log. A null err, an
     * ApiResponse, a WebError (split further by its cause) and any other object each get their own
     * pair.
     */
    private static String[] describeError(final Object err) {
        if (err == null) {
            return new String[]{
                    "注文送信中、予期しないエラーが発生しました(err=null)" + "\n詳細は注文履歴をご確認ください",
                    "予期せぬエラー(err=null)"
            };
        } else if (err instanceof WebClient.ApiResponse) {
            final WebClient.ApiResponse res = (WebClient.ApiResponse) err;
            return new String[]{res.getMessage(), res.getMessage()};
        } else if (err instanceof WebClient.WebError) {
            final WebClient.WebError ex = (WebClient.WebError) err;
            // A WebError without a cause gets the fixed "ex==null" texts.
            if (ex.cause == null) {
                return new String[]{
                        "注文送信中、予期しないエラーが発生しました(ex==null)" + "\n詳細は注文履歴をご確認ください",
                        "予期せぬエラー(ex==null)"
                };
            } else if (ex.cause instanceof DataException) {
                final DataException ex2 = (DataException) ex.cause;
                return new String[]{
                        String.format("注文送信中、通信エラーが発生しました。res=%s" + "\n詳細は注文履歴をご確認ください", ex2.reason), String.format("通信エラー。res=%s", ex2.reason)
                };
            } else if (ex.cause instanceof SocketTimeoutException) {
                return new String[]{
                        "注文送信がタイムアウトしました" + "\n詳細は注文履歴をご確認ください",
                        "タイムアウト"
                };
            } else {
                return new String[]{
                        String.format("注文送信中、通信エラーが発生しました。%s" + "\n詳細は注文履歴をご確認ください", ex.cause.getClass().getName()),
                        String.format("通信エラー。%s", ex.cause.getClass().getName())
                };
            }
        } else {
            // Unknown error type
            return new String[]{
                    String.format("注文送信中、予期しないエラーが発生しました(err=%s)" + "\n詳細は注文履歴をご確認ください",
                            err.getClass().getName()),
                    String.format("予期せぬエラー(err=%s)", err.getClass().getName())
            };
        }
    }

    /**
     * Success handler used by sendModifyTracked for cancelOrder. It stores the ids like the other
     * handlers and reports a plain send-complete under orderGroupLabel, without starting the
     * batch.
     */
    private Object onCancelIdsSent(OrderRequest request, final OrderService.OrderLog log,
                                   final OutputHolder out, final String orderGroupLabel, final Object msg) {
        final JSONObject r = ((HttpResponse) msg).parseJson();
        if (r.has("orderIds")) {
            final JSONArray arr = r.optJSONArray("orderIds");
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < arr.length(); ++i) {
                ids.add(arr.optString(i));
            }
            request.payload.orderIds = ids;
        } else if (r.has("orderId")) {
            ArrayList<String> ids2 = new ArrayList<>();
            ids2.add(r.optString("orderId"));
            request.payload.orderIds = ids2;
        }
        this.session.mainThread.runOnUI(() -> {
            OrderService.reportCancelSent(log, out, orderGroupLabel);
        });
        return null;
    }

    /**
     * Success handler used by sendCloseTracked for sendNamedOrder. It stores the ids and starts
     * the batch, whose tally goes to onCancelTrackedResult and so to reportCancelResult.
     */
    private Object onCancelIdsTracked(OrderRequest request, final PendingBatch batch,
                                      OrderLog log,
                                      final OutputHolder out, final String orderGroupLabel, final Object msg) {
        final JSONObject r = ((HttpResponse) msg).parseJson();
        if (r.has("orderIds")) {
            final JSONArray arr = r.optJSONArray("orderIds");
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < arr.length(); ++i) {
                ids.add(arr.optString(i));
            }
            request.payload.orderIds = ids;
        } else if (r.has("orderId")) {
            ArrayList<String> ids2 = new ArrayList<>();
            ids2.add(r.optString("orderId"));
            request.payload.orderIds = ids2;
        }

        // Same non-null requirement on payload.orderIds as in onIdsSentTracked; the lambda carries
        // orderGroupLabel through as the label of the result text.
        batch.start(request.payload.orderIds, tally -> {
            onCancelTrackedResult(batch, log, out, orderGroupLabel, tally);
        });

        return null;
    }

    /**
     * Error report for sendCurrencyPair failures, via reportCancelLater; same body as
     * reportSendError.
     */
    private void reportCancelError(final Object err, final OrderService.OrderLog log,
                                   final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Error path of sendCurrencyPair; it only moves reportCancelError onto mainThread.
     */
    private void reportCancelLater(final OrderService.OrderLog log,
                                   final OutputHolder out, final Object err) {

        this.session.mainThread.runOnUI(() -> {
            this.reportCancelError(err, log, out);
        });
    }

    /**
     * Success report for cancelOrder: orderGroupLabel followed by the send-complete text and
     * checkHistoryNotice.
     */
    private static void reportCancelSent(final OrderService.OrderLog log,
                                         final OutputHolder out, final String orderGroupLabel) {
        log.markOk("送信完了");
        out.pushValue(new OrderService.OrderMessage(orderGroupLabel + "の送信が完了しました"
                + OrderService.checkHistoryNotice));
    }

    /**
     * Error path for modifyOrder's batch (sendCancelTracked). It removes the batch first and then
     * reports through reportExitError on mainThread.
     */
    private void onCancelTrackedResponse(final PendingBatch batch, final OrderService.OrderLog log,
                                         final OutputHolder out, final Object err) {
        this.pendingBatches.remove(batch);
        this.session.mainThread.runOnUI(() -> {
            this.reportExitError(err, log, out);
        });
    }

    /**
     * Completion callback for sendNamedOrder's batch: it removes the batch and queues
     * reportCancelResult; logId here is the actionLabel given to sendNamedOrder.
     */
    private void onCancelTrackedResult(final PendingBatch batch, final OrderService.OrderLog log,
                                       final OutputHolder out, final String logId, final OrderService.OrderTally tally) {
        this.pendingBatches.remove(batch);
        this.session.mainThread.runOnUI(() -> {
            OrderService.reportCancelResult(tally, log, out, logId);
        });
    }

    /**
     * Same as reportOrderResult, except the FILLED branch never adds an item count, whatever the
     * total.
     */
    private static void reportCancelResult(OrderTally tally, OrderLog log, OutputHolder out, String logId) {
        OrderMessage m;
        switch (tally.resultType()) {
            case ResultType.REJECTED:
                log.markOk("送信完了");
                m = new OrderMessage(logId + "の送信が完了しました"
                        + OrderService.checkHistoryNotice, tally);
                out.pushValue(m);
                break;
            case ResultType.FILLED: {
                final String price = tally.executedPriceText();
                log.markOk(price + "で成立");
                m = new OrderMessage(logId + "が" + price + "で成立しました", tally);
                out.pushValue(m);
                break;
            }
            case ResultType.OPEN:
                log.markOk("不成立");
                m = new OrderMessage(logId + "が成立しませんでした", tally);
                out.emitValue(m);
                break;
            default:
                break;
        }
    }

    /**
     * Used by modifyOrder. It pairs onIdsSentTracked, which starts the batch, with
     * onCancelTrackedResponse, which removes it on failure.
     */
    private void sendCancelTracked(final WebRequest req, final OrderRequest request,
                                   OrderLog log,
                                   final OutputHolder out, final String orderGroupLabel) {
        final PendingBatch batch = new PendingBatch();
        this.pendingBatches.add(batch);
        this.session.request(req)
                .thenApply(msg -> {
                    return this.onIdsSentTracked(request, batch, log, out, orderGroupLabel, msg);
                })
                .consumer = err -> {
                    this.onCancelTrackedResponse(batch, log, out, err);
                };
    }

    /**
     * Error report for sendAll failures; same body as reportSendError.
     */
    private void reportModifyError(final Object err, final OrderService.OrderLog log,
                                   final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Error path of sendAll; it only moves reportModifyError onto mainThread.
     */
    private void reportModifyLater(final OrderService.OrderLog log,
                                   final OutputHolder out, final Object err) {

        this.session.mainThread.runOnUI(() -> {
            this.reportModifyError(err, log, out);
        });
    }

    /**
     * Error path for cancelOrder's batch (sendModifyTracked). It removes the batch and reports
     * through reportFixError on mainThread.
     */
    private void onModifyTrackedResponse(final PendingBatch batch, final OrderService.OrderLog log,
                                         final OutputHolder out, final Object err) {
        this.pendingBatches.remove(batch);
        this.session.mainThread.runOnUI(() -> {
            this.reportFixError(err, log, out);
        });
    }

    /**
     * Used by cancelOrder. It registers a batch and uses onCancelIdsSent as the success handler,
     * which reports at once and is not given the batch.
     */
    private void sendModifyTracked(final WebRequest req, final OrderRequest request,
                                   final OrderService.OrderLog log,
                                   final OutputHolder out, final String orderGroupLabel) {
        final PendingBatch batch = new PendingBatch();
        this.pendingBatches.add(batch);
        this.session.request(req)
                .thenApply(msg -> {
                    return this.onCancelIdsSent(request, log, out, orderGroupLabel, msg);
                })
                .consumer = err -> {
                    this.onModifyTrackedResponse(batch, log, out, err);
                };
    }

    /**
     * Success handler for sendAll; msg is not read, and reportAllSent is queued on mainThread.
     */
    private Object onCloseAllSent(OrderLog log, final OutputHolder out, final Object msg) {
        this.session.mainThread.runOnUI(() -> {
            OrderService.reportAllSent(log, out);
        });
        return null;
    }

    /**
     * Error report for closeOrder failures, via onTrackedResponse; same body as reportSendError.
     */
    private void reportCloseError(final Object err, final OrderService.OrderLog log,
                                  final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Error path for sendNamedOrder's batch (sendCloseTracked). It removes the batch, then reports
     * through reportOrderError on mainThread.
     */
    private void onOrderTrackedResponse(final PendingBatch batch, final OrderService.OrderLog log,
                                        final OutputHolder out, final Object err) {
        this.pendingBatches.remove(batch);
        this.session.mainThread.runOnUI(() -> {
            this.reportOrderError(err, log, out);
        });
    }

    /**
     * Used by sendNamedOrder. onCancelIdsTracked starts the batch on success;
     * onOrderTrackedResponse removes it on failure.
     */
    private void sendCloseTracked(final WebRequest req, final OrderRequest request,
                                  OrderLog log,
                                  final OutputHolder out, final String orderGroupLabel) {
        final PendingBatch batch = new PendingBatch();
        this.pendingBatches.add(batch);
        this.session.request(req)
                .thenApply(msg -> {
                    return this.onCancelIdsTracked(request, batch, log, out, orderGroupLabel, msg);
                })
                .consumer = err -> {
                    this.onOrderTrackedResponse(batch, log, out, err);
                };
    }

    /**
     * Error report for modifyOrder failures; same body as reportSendError.
     */
    private void reportExitError(final Object err, final OrderService.OrderLog log,
                                 final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Error report for cancelOrder failures; same body as reportSendError.
     */
    private void reportFixError(final Object err, final OrderService.OrderLog log,
                                final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Error report for sendNamedOrder failures; same body as reportSendError.
     */
    private void reportOrderError(final Object err, final OrderService.OrderLog log,
                                  final OutputHolder out) {
        final String[] r = describeError(err);
        log.markError(r[1]);
        out.emitValue(new OrderMessage(r[0]));
    }

    /**
     * Every public send method returns the generator head at once. The request is built now, but
     * it is sent later through session.taskLooper.post. Results arrive through out, on the UI
     * thread.
     */
    public final Generator sendAllSettlement() {
        // A new OutputHolder per call. Every handler for this send captures the same out, so all
        // messages for the send go to the head returned below.
        final OutputHolder out = new OutputHolder();
        // (null, null) sends both symbolCode and buySellType as empty strings.
        final OrderPayload payload = OrderRequest.buildSettlement(null, null);
        // Creating the log here writes its Log-Add line at call time, before the request is
        // queued.
        OrderService.OrderLog log = new OrderLog("全決済注文", null, "注文開始");
        // The WebRequest is built on the caller's thread; only the session.request call itself
        // runs later, on taskLooper.
        final WebRequest req = this.session
                .createRequestWithParams(payload.url, payload.params);
        // Posting keeps the network call off the caller's thread; sendAll then attaches the
        // handlers.
        this.session.taskLooper.post(() -> {
            this.sendAll(req, log, out);
        });
        // Returned at once, before the request has been sent.
        return out.head;
    }

    /**
     * actionLabel is both the log action and the label used in the result texts.
     * request.formatNotes() becomes the log target, so notes added by the request's setters appear
     * in the log line.
     */
    public final Generator sendNamedOrder(String actionLabel, OrderRequest request) {
        final OutputHolder out = new OutputHolder();
        // formatNotes runs now, so notes added to the request after this call do not reach the
        // log.
        OrderLog log = new OrderLog(actionLabel, request.formatNotes(), "注文開始");
        final WebRequest req = this.session
                .createRequestWithParams(request.payload.url, request.payload.params);
        this.session.taskLooper.post(() -> {
            this.sendCloseTracked(req, request, log, out, actionLabel);
        });

        return out.head;
    }

    /**
     * currencyPair must not be null: its symbolText is read on the caller's thread to build the
     * log entry.
     */
    public final Generator sendCurrencyPairSettlement(CurrencyPair currencyPair) {
        final OutputHolder out = new OutputHolder();
        // (pair, null) sends the pair's symbolCodeText and an empty buySellType.
        final OrderPayload payload = OrderRequest.buildSettlement(currencyPair, null);
        OrderService.OrderLog log = new OrderLog("通貨ペア別全決済", currencyPair.symbolText, "注文開始");
        final WebRequest req = this.session
                .createRequestWithParams(payload.url, payload.params);
        this.session.taskLooper.post(() -> {
            this.sendCurrencyPair(req, log, out, currencyPair);
        });
        return out.head;
    }

    public final Generator sendSideSettlement(CurrencyPair currencyPair, BuySellType buySellType) {
        // The assert only runs when assertions are enabled; otherwise a null buySellType fails
        // with NullPointerException at buySellType.label below.
        assert buySellType != null;
        final OutputHolder out = new OutputHolder();
        // logId is the pair's symbolText, a space, then the side label; it serves as the log
        // target and is shown in parentheses in the final message.
        final String logId = currencyPair.symbolText + " " + buySellType.label;
        final OrderPayload payload = OrderRequest.buildSettlement(currencyPair, buySellType);
        OrderService.OrderLog log = new OrderLog("売買別成行全決済", logId, "注文開始");
        final WebRequest req = this.session
                .createRequestWithParams(payload.url, payload.params);
        this.session.taskLooper.post(() -> {
            // The fixed action text is passed as reportPairSent's currencyPair argument, which is
            // why the message starts with that text.
            this.sendPair(req, log, out, "売買別成行全決済", logId);
        });
        return out.head;
    }

    /**
     * Collects the result of one tracked send. state is 0 when created, 1 while the timer is armed
     * and 2 when finished; tally gathers the records, and callback runs at most once, from
     * tryComplete.
     */
    final class PendingBatch {
        /**
         * Only tryComplete moves state to 2, and only start moves it to 1.
         */
        int state = 0;
        final OrderService.OrderTally tally = new OrderService.OrderTally();
        /**
         * Delay in milliseconds before scheduleTimeout completes the batch with whatever the tally
         * holds; 3000 gives three seconds.
         */
        private int timeoutMillis = 3000;
        /**
         * Records already gathered when start runs; start passes each one to tally.accept before
         * deciding whether the batch is complete.
         */
        ArrayList<OrderCache.Order> responses = new ArrayList<>();
        /**
         * Set by start; if tryComplete ran before start, the state would still become 2 but no
         * callback would fire.
         */
        private OrderService.OrderCallback callback = null;

        /**
         * Timer entry point, run on taskLooper after timeoutMillis; if the batch has already
         * finished, tryComplete does nothing.
         */
        private void scheduleTimeout() {
            tryComplete();
        }

        final void tryComplete() {
            // States 0 and 1 fire the callback and move to 2; state 2 matches no case, so a second
            // call, such as the timer after an early completion, has no effect.
            switch (this.state) {
                case 0:
                case 1: {
                    // The callback is null only if start has not run, since start assigns it
                    // first.
                    if (this.callback != null) {
                        callback.done(tally);
                    }
                    this.state = 2;
                    break;
                }
            }
        }

        /**
         * Must be called once, after the ids are known. It sets orderIdSet before replaying
         * responses, because accept reads orderIdSet straight away.
         */
        public final void start(List<String> ids, OrderService.OrderCallback cb) {
            this.callback = cb;
            // A HashSet removes duplicate ids, while total below keeps the list size.
            this.tally.orderIdSet = new HashSet<>(ids);
            // total counts list entries, duplicates included, and is what isComplete compares
            // matched against.
            this.tally.total = ids.size();
            // Replays records gathered before start through the same accept logic as any later
            // record.
            for (final OrderCache.Order record : this.responses) {
                this.tally.accept(record);
            }
            // Completes at once when the replayed records already cover every id, for example an
            // empty id list with total 0; otherwise the timer is armed.
            if (this.tally.isComplete()) {
                this.tryComplete();
            } else {
                PendingBatch batch = this;
                // The delayed task calls scheduleTimeout after timeoutMillis; if tryComplete has
                // already run by then, that call is a no-op because state is 2.
                OrderService.this.session.taskLooper.postDelayed(() -> {
                    batch.scheduleTimeout();
                }, this.timeoutMillis);
                // Marks the timer as armed; tryComplete treats states 0 and 1 alike, so this only
                // records that the batch is waiting.
                this.state = 1;
            }
        }
    }

    /**
     * Sends through sendModifyTracked: the reply is reported as sent without waiting for fills,
     * and failures are reported through reportFixError.
     */
    public final Generator cancelOrder(final String logId, OrderRequest request) {
        final OutputHolder out = new OutputHolder();
        OrderService.OrderLog log = new OrderLog(logId, null, "注文開始");
        final WebRequest req = this.session
                .createRequestWithParams(request.payload.url, request.payload.params);
        this.session.taskLooper.post(() -> {
            this.sendModifyTracked(req, request, log, out, logId);
        });
        return out.head;
    }

    /**
     * Sends through sendCancelTracked: it waits for the batch and reports the tally with
     * reportOrderResult, which adds a count prefix when several ids fill.
     */
    public final Generator modifyOrder(final String logId, OrderRequest request) {
        final OutputHolder out = new OutputHolder();
        OrderService.OrderLog log = new OrderLog(logId, null, "注文開始");
        final WebRequest req = this.session
                .createRequestWithParams(request.payload.url, request.payload.params);
        this.session.taskLooper.post(() -> {
            this.sendCancelTracked(req, request, log, out, logId);
        });
        return out.head;
    }

    /**
     * Sends through sendTracked: the reply is reported as a plain send-complete through
     * onIdsSentSimple, and failures go through onTrackedResponse.
     */
    public final Generator closeOrder(final String logId, OrderRequest request) {
        final OutputHolder out = new OutputHolder();
        OrderService.OrderLog log = new OrderLog(logId, null, "注文開始");
        final WebRequest req = this.session
                .createRequestWithParams(request.payload.url, request.payload.params);
        this.session.taskLooper.post(() -> {
            this.sendTracked(req, request, log, out, logId);
        });
        return out.head;
    }

    /**
     * One log entry per send. action and target are fixed at creation; status is replaced by
     * markOk or markError, and each change is written through Logger.info.
     */
    static final class OrderLog {
        final String action;
        final String target;
        private String status;

        /**
         * Logs the entry immediately with tag Log-Add, so every send leaves a line even if it
         * later fails.
         */
        public OrderLog(String action, String target, String status) {
            this.action = action;
            this.target = target;
            this.status = status;
            jp.ralvovik.util.Logger.info("Log-Add", this.format());
        }

        /**
         * Example: action "全決済注文", target null and status "注文開始" give "<全決済注文> => <注文開始>"; a
         * non-null, non-empty target adds " <target>" after the action.
         */
        private String format() {
            final StringBuilder s = new StringBuilder();
            s.append("<");
            s.append(this.action);
            s.append(">");
            // A null or empty target is omitted, so settle-all logs carry no target.
            if (this.target != null && !this.target.isEmpty()) {
                s.append(" <");
                s.append(this.target);
                s.append(">");
            }
            s.append(" => <");
            s.append(this.status);
            s.append(">");
            return s.toString();
        }

        /**
         * Replaces the status and logs with tag Log-OK; called for sent, filled, rejected and
         * unfilled outcomes alike.
         */
        public final void markOk(final String status) {
            this.status = status;
            jp.ralvovik.util.Logger.info("Log-OK", this.format());
        }

        /**
         * Also logged at info level; only the Log-ERR tag tells it apart from a success line.
         */
        public final void markError(final String status) {
            this.status = status;
            jp.ralvovik.util.Logger.info("Log-ERR", this.format());
        }
    }

    /**
     * Builds correctOrder payloads. Each setter writes url and a correctOrderDtoOfFirst object;
     * setCorrectOcoOrder also writes correctOrderDtoOfSecond.
     */
    public static final class CorrectOrderRequest extends OrderRequest {
        /**
         * openClose is always the FIFO code. Null date, time and prices become empty strings
         * through the helpers, and orderQty is written as an int.
         */
        public final void setCorrectOrder(String orderId, int quantity, DateField validityDate, TimeField validityTime, DecimalField price, DecimalField triggerPrice) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", orderId);
            obj.putInt("orderQty", quantity);
            obj.putInt("openClose", PositionType.FIFO.code);
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            obj.putString("orderPrice", priceText(price));
            obj.putString("triggerPrice", priceText(triggerPrice));
            this.payload.params.putObject("correctOrderDtoOfFirst", obj);
        }

        /**
         * Adds orderExpireType and adjPrice to the first overload's fields; validity must not be
         * null because its code is read.
         */
        public final void setCorrectOrder(String orderId, int quantity, Validity validity, DateField validityDate, TimeField validityTime, DecimalField price, DecimalField triggerPrice, DecimalField adjustancePrice) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", orderId);
            // orderQty is put as a string here, while the other setCorrectOrder overload and
            // setCorrectOcoOrder put it as an int.
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putInt("openClose", PositionType.FIFO.code);
            obj.putInt("orderExpireType", validity.code);
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            obj.putString("orderPrice", priceText(price));
            obj.putString("triggerPrice", priceText(triggerPrice));
            obj.putString("adjPrice", priceText(adjustancePrice));
            this.payload.params.putObject("correctOrderDtoOfFirst", obj);
        }

        /**
         * Both legs carry the same orderId, quantity and FIFO openClose. The first holds expiry
         * and the order price; the second holds the trigger and adjust prices.
         */
        public final void setCorrectOcoOrder(String orderId, int quantity, Validity validity, DateField validityDate, TimeField validityTime, DecimalField price, DecimalField triggerPrice, DecimalField adjustancePrice) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", orderId);
            obj.putInt("orderQty", quantity);
            obj.putInt("openClose", PositionType.FIFO.code);
            obj.putInt("orderExpireType", validity.code);
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            obj.putString("orderPrice", priceText(price));
            this.payload.params.putObject("correctOrderDtoOfFirst", obj);
            // The second leg has no expiry fields; it is told apart from the first only by its key
            // and its price fields.
            final JsonBuilders.JsonObjectBuilder obj2 = new JsonBuilders.JsonObjectBuilder();
            obj2.putString("orderId", orderId);
            obj2.putInt("orderQty", quantity);
            obj2.putInt("openClose", PositionType.FIFO.code);
            obj2.putString("triggerPrice", priceText(triggerPrice));
            obj2.putString("adjPrice", priceText(adjustancePrice));
            this.payload.params.putObject("correctOrderDtoOfSecond", obj2);
        }
    }

    /**
     * Exit orders for several positions in one request; cancelOtherOrder is "1" here, while
     * ExitOrderRequest sends "0".
     */
    public static final class PositionExitRequest extends OrderRequest {
        /**
         * Each PositionQty becomes one element of exitOrderDtos with a STREAM leg; an empty list
         * sends an empty array. The same slippage, rate and tick data apply to every position.
         */
        public final void setStreamingExit(List<PositionQty> positionQtyList, int slipageSize, DecimalField acceptableRate, Quote currentRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            // Sent as the string "1", like every other flag in these payloads that is built with
            // putString.
            this.payload.params.putString("cancelOtherOrder", "1");
            final JsonBuilders.JsonArrayBuilder orders = new JsonBuilders.JsonArrayBuilder();
            for (final PositionQty posQty : positionQtyList) {
                final JsonBuilders.JsonObjectBuilder orderDto = new JsonBuilders.JsonObjectBuilder();
                orderDto.putString("positionId", posQty.positionId);
                final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
                obj.putInt("orderSubId", OrderSubType.STREAM.code);
                // The quantity text comes from IntField.toString(), not Integer.toString.
                obj.putString("orderQty", posQty.quantity.toString());
                obj.putInt("orderType", OrderType.SASI.code);
                obj.putString("slippagePrice", Integer.toString(slipageSize));
                obj.putString("price", priceText(acceptableRate));
                // Tick id and calc time are only sent when a rate is given; a rate without a calc
                // time sends an empty calc time instead of omitting the key.
                if (currentRate != null) {
                    obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
                    obj.putString("clientTickCalcDateTime", (currentRate.getCalcTime() != null) ?
                            currentRate.getCalcTime().format() : "");
                }
                orderDto.putObject("inputOrderDtoOfFirst", obj);
                orders.addObject(orderDto);
            }
            this.payload.params.putArray("exitOrderDtos", orders);
        }

        /**
         * A NORMAL exit leg per position with the caller's order type; this overload sends no
         * orderExpireType.
         */
        public final void setExit(List<PositionQty> positionQtyList, OrderType orderType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, DecimalField triggerRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "1");
            final JsonBuilders.JsonArrayBuilder orders = new JsonBuilders.JsonArrayBuilder();
            for (final PositionQty positionQty : positionQtyList) {
                final JsonBuilders.JsonObjectBuilder orderDto = new JsonBuilders.JsonObjectBuilder();
                orderDto.putString("positionId", positionQty.positionId);
                final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
                obj.putInt("orderSubId", OrderSubType.NORMAL.code);
                obj.putString("orderQty", positionQty.quantity.toString());
                obj.putInt("orderType", orderType.code);
                obj.putString("orderExpireDate", dateText(validityDate));
                obj.putString("orderExpireTime", timeText(validityTime));
                obj.putString("price", priceText(acceptableRate));
                obj.putString("triggerPrice", priceText(triggerRate));
                orderDto.putObject("inputOrderDtoOfFirst", obj);
                orders.addObject(orderDto);
            }
            this.payload.params.putArray("exitOrderDtos", orders);
        }

        /**
         * Same as the previous overload plus orderExpireType and adjPrice; validity must not be
         * null because its code is read.
         */
        public final void setExit(List<PositionQty> positionQtyList, OrderType orderType, Validity validity, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, DecimalField triggerRate, DecimalField adjustancePrice) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "1");
            final JsonBuilders.JsonArrayBuilder orders = new JsonBuilders.JsonArrayBuilder();
            for (final PositionQty positionQty : positionQtyList) {
                final JsonBuilders.JsonObjectBuilder orderDto = new JsonBuilders.JsonObjectBuilder();
                orderDto.putString("positionId", positionQty.positionId);
                final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
                obj.putInt("orderSubId", OrderSubType.NORMAL.code);
                obj.putString("orderQty", positionQty.quantity.toString());
                obj.putInt("orderType", orderType.code);
                obj.putInt("orderExpireType", validity.code);
                obj.putString("orderExpireDate", dateText(validityDate));
                obj.putString("orderExpireTime", timeText(validityTime));
                obj.putString("price", priceText(acceptableRate));
                obj.putString("triggerPrice", priceText(triggerRate));
                obj.putString("adjPrice", priceText(adjustancePrice));
                orderDto.putObject("inputOrderDtoOfFirst", obj);
                orders.addObject(orderDto);
            }
            this.payload.params.putArray("exitOrderDtos", orders);
        }

        /**
         * Each position gets an OCO pair: an OCOA SASI leg with expiry and price, and an OCOB leg
         * of sltermType with trigger and adjust prices.
         */
        public final void setOcoExit(List<PositionQty> positionQtyList, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, OrderType sltermType, DecimalField sltermTriggerRate, DecimalField sltermAdjustRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "1");
            final JsonBuilders.JsonArrayBuilder orders = new JsonBuilders.JsonArrayBuilder();
            for (final PositionQty positionQty : positionQtyList) {
                final JsonBuilders.JsonObjectBuilder orderDto = new JsonBuilders.JsonObjectBuilder();
                orderDto.putString("positionId", positionQty.positionId);
                final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
                obj.putInt("orderSubId", OrderSubType.OCOA.code);
                obj.putString("orderQty", positionQty.quantity.toString());
                obj.putInt("orderType", OrderType.SASI.code);
                obj.putInt("orderExpireType", validityType.code);
                obj.putString("orderExpireDate", dateText(validityDate));
                obj.putString("orderExpireTime", timeText(validityTime));
                obj.putString("price", priceText(acceptableRate));
                orderDto.putObject("inputOrderDtoOfFirst", obj);
                // The second leg carries no quantity or expiry; it is nested under the same
                // orderDto as the first, so both apply to that position.
                final JsonBuilders.JsonObjectBuilder obj2 = new JsonBuilders.JsonObjectBuilder();
                obj2.putInt("orderSubId", OrderSubType.OCOB.code);
                obj2.putInt("orderType", sltermType.code);
                obj2.putString("triggerPrice", priceText(sltermTriggerRate));
                obj2.putString("adjPrice", priceText(sltermAdjustRate));
                orderDto.putObject("inputOrderDtoOfSecond", obj2);
                orders.addObject(orderDto);
            }
            this.payload.params.putArray("exitOrderDtos", orders);
        }
    }

    /**
     * orderGroup and quantity are set only by setFirstCorrection. setSecondPipSpread,
     * setSecondPrice, setSecondPrices and both setThird* methods read them, so setFirstCorrection
     * must run first, or those setters throw NullPointerException on orderGroup.
     */
    public static final class CorrectOrderRequestWithRate extends OrderRequest {
        public OrderCache.OrderGroup orderGroup;
        public int quantity;

        /**
         * openClose is sent as the string from openCloseCode, and orderExpireType, adjPrice and
         * activatePrice are sent empty.
         */
        public final void setCorrectOrder(String orderId, ReferenceFlag openFlag, int quantity, OrderType orderType, DateField validityDate, TimeField validityTime, DecimalField price) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", orderId);
            obj.putInt("orderQty", quantity);
            obj.putString("openClose", openCloseCode(openFlag));
            obj.putString("orderExpireType", "");
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            // price goes to orderPrice for TSASI, to triggerPrice for TCSASI, and to neither for
            // any other type, in which case both keys are empty strings.
            obj.putString("orderPrice", (orderType == OrderType.TSASI) ? priceText(price) : "");
            obj.putString("triggerPrice", (orderType == OrderType.TCSASI) ? priceText(price) : "");
            obj.putString("adjPrice", "");
            obj.putString("activatePrice", "");
            this.payload.params.putObject("correctOrderDtoOfFirst", obj);
        }

        /**
         * Second leg with a pip distance instead of prices; openClose comes from order 2 of the
         * stored group, and the expiry is always GTC.
         */
        public final void setSecondPipSpread(int distance) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", this.orderGroup.getOrderId2());
            obj.putInt("orderQty", this.quantity);
            // The open/close value is cast to int, so it is sent as a number here, unlike
            // setCorrectOrder, which sends a string.
            obj.putInt("openClose", (int) this.orderGroup.getOrder(2).getOpenClose().value);
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("pipSpread", Integer.toString(distance));
            this.payload.params.putObject("correctOrderDtoOfSecond", obj);
        }

        /**
         * Stores record and quantity for the later second and third leg setters, then writes the
         * first leg with openClose taken from order 1.
         */
        public final void setFirstCorrection(OrderCache.OrderGroup record, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, DecimalField sltermTriggerRate, DecimalField sltermAdjustRate) {
            this.orderGroup = record;
            this.quantity = quantity;
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", record.getOrderId2());
            obj.putInt("orderQty", quantity);
            obj.putInt("openClose", (int) record.getOrder(1).getOpenClose().value);
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            obj.putString("orderPrice", priceText(acceptableRate));
            obj.putString("triggerPrice", priceText(sltermTriggerRate));
            obj.putString("adjPrice", priceText(sltermAdjustRate));
            this.payload.params.putObject("correctOrderDtoOfFirst", obj);
        }

        /**
         * Writes both legs at once without storing record or quantity; the second leg always gets
         * GTC and takes openClose from order 2.
         */
        public final void setCorrectionPair(OrderCache.OrderGroup record, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, DecimalField sltermTriggerRate, DecimalField sltermAdjustRate, DecimalField ltermAcceptableRate, DecimalField ltermTriggerRate, DecimalField ltermAdjustRate) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", record.getOrderId2());
            obj.putInt("orderQty", quantity);
            obj.putInt("openClose", (int) record.getOrder(1).getOpenClose().value);
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            obj.putString("orderPrice", priceText(acceptableRate));
            obj.putString("triggerPrice", priceText(sltermTriggerRate));
            obj.putString("adjPrice", priceText(sltermAdjustRate));
            this.payload.params.putObject("correctOrderDtoOfFirst", obj);
            // Uses the same getOrderId2() as the first leg; the two legs differ only in key,
            // openClose source and prices.
            final JsonBuilders.JsonObjectBuilder obj2 = new JsonBuilders.JsonObjectBuilder();
            obj2.putString("orderId", record.getOrderId2());
            obj2.putInt("orderQty", quantity);
            obj2.putInt("openClose", (int) record.getOrder(2).getOpenClose().value);
            obj2.putInt("orderExpireType", Validity.GTC.code);
            obj2.putString("orderPrice", priceText(ltermAcceptableRate));
            obj2.putString("triggerPrice", priceText(ltermTriggerRate));
            obj2.putString("adjPrice", priceText(ltermAdjustRate));
            this.payload.params.putObject("correctOrderDtoOfSecond", obj2);
        }

        /**
         * Does not set url, so an earlier setter must have set it. A null value sends an empty
         * orderPrice; a non-null value is written with toString.
         */
        public final void setSecondPrice(DecimalField value) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", this.orderGroup.getOrderId2());
            obj.putInt("orderQty", this.quantity);
            obj.putInt("openClose", (int) this.orderGroup.getOrder(2).getOpenClose().value);
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("orderPrice", (value != null) ? value.toString() : "");
            this.payload.params.putObject("correctOrderDtoOfSecond", obj);
        }

        /**
         * Full second leg with url set; prices go through priceText, so null prices become empty
         * strings.
         */
        public final void setSecondPrices(DecimalField price, DecimalField triggerPrice, DecimalField adjustPrice) {
            this.payload.url = "/condor-server-ws/services/orderCorrectService/correctOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", this.orderGroup.getOrderId2());
            obj.putInt("orderQty", this.quantity);
            obj.putInt("openClose", (int) this.orderGroup.getOrder(2).getOpenClose().value);
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("orderPrice", priceText(price));
            obj.putString("triggerPrice", priceText(triggerPrice));
            obj.putString("adjPrice", priceText(adjustPrice));
            this.payload.params.putObject("correctOrderDtoOfSecond", obj);
        }

        /**
         * Third leg with triggerPrice only, openClose taken from order 3; it does not set url, so
         * an earlier setter must have.
         */
        public final void setThirdTriggerPrice(DecimalField value) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", this.orderGroup.getOrderId2());
            obj.putInt("orderQty", this.quantity);
            obj.putInt("openClose", (int) this.orderGroup.getOrder(3).getOpenClose().value);
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("triggerPrice", (value != null) ? value.toString() : "");
            this.payload.params.putObject("correctOrderDtoOfThird", obj);
        }

        /**
         * Counterpart of setThirdTriggerPrice that writes adjPrice under the same
         * correctOrderDtoOfThird key, with the same preconditions.
         */
        public final void setThirdAdjustPrice(DecimalField value) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("orderId", this.orderGroup.getOrderId2());
            obj.putInt("orderQty", this.quantity);
            obj.putInt("openClose", (int) this.orderGroup.getOrder(3).getOpenClose().value);
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("adjPrice", (value != null) ? value.toString() : "");
            this.payload.params.putObject("correctOrderDtoOfThird", obj);
        }
    }

    /**
     * Exit orders for one position: every setter sends a one-element exitOrderDtos array and
     * cancelOtherOrder "0".
     */
    public static final class ExitOrderRequest extends OrderRequest {
        /**
         * executionSize becomes orderQty as a string; tick fields are added only when currentRate
         * is given, as in the list version.
         */
        public final void setStreamingExit(String positionId, int executionSize, int slipageSize, DecimalField acceptableRate, Quote currentRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            // "0" here versus "1" in PositionExitRequest is the only flag that differs between the
            // single and list exits.
            this.payload.params.putString("cancelOtherOrder", "0");
            final JsonBuilders.JsonObjectBuilder exitOrderDto = new JsonBuilders.JsonObjectBuilder();
            exitOrderDto.putString("positionId", positionId);
            final JsonBuilders.JsonObjectBuilder inputOrderDto1 = new JsonBuilders.JsonObjectBuilder();
            inputOrderDto1.putInt("orderSubId", OrderSubType.STREAM.code);
            inputOrderDto1.putString("orderQty", Integer.toString(executionSize));
            inputOrderDto1.putInt("orderType", OrderType.SASI.code);
            inputOrderDto1.putString("slippagePrice", Integer.toString(slipageSize));
            inputOrderDto1.putString("price", priceText(acceptableRate));
            if (currentRate != null) {
                inputOrderDto1.putString("clientTickId", Long.toString(currentRate.getSeq()));
                inputOrderDto1.putString("clientTickCalcDateTime", (currentRate.getCalcTime() != null) ?
                        currentRate.getCalcTime().format() : "");
            }
            exitOrderDto.putObject("inputOrderDtoOfFirst", inputOrderDto1);
            final JsonBuilders.JsonArrayBuilder exitOrderDtos = new JsonBuilders.JsonArrayBuilder();
            exitOrderDtos.addObject(exitOrderDto);
            this.payload.params.putArray("exitOrderDtos", exitOrderDtos);
        }

        /**
         * NORMAL leg with the caller's order type and expiry date and time; this overload sends no
         * orderExpireType.
         */
        public final void setExit(String positionId, int executionSize, OrderType orderType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, DecimalField triggerRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "0");
            final JsonBuilders.JsonObjectBuilder exitOrderDto = new JsonBuilders.JsonObjectBuilder();
            exitOrderDto.putString("positionId", positionId);
            final JsonBuilders.JsonObjectBuilder inputOrderDto1 = new JsonBuilders.JsonObjectBuilder();
            inputOrderDto1.putInt("orderSubId", OrderSubType.NORMAL.code);
            inputOrderDto1.putString("orderQty", Integer.toString(executionSize));
            inputOrderDto1.putInt("orderType", orderType.code);
            inputOrderDto1.putString("orderExpireDate", dateText(validityDate));
            inputOrderDto1.putString("orderExpireTime", timeText(validityTime));
            inputOrderDto1.putString("price", priceText(acceptableRate));
            inputOrderDto1.putString("triggerPrice", priceText(triggerRate));
            exitOrderDto.putObject("inputOrderDtoOfFirst", inputOrderDto1);
            final JsonBuilders.JsonArrayBuilder exitOrderDtos = new JsonBuilders.JsonArrayBuilder();
            exitOrderDtos.addObject(exitOrderDto);
            this.payload.params.putArray("exitOrderDtos", exitOrderDtos);
        }

        /**
         * Adds orderExpireType and adjPrice; validityType must not be null because its code is
         * read.
         */
        public final void setExit(String positionId, int executionSize, OrderType orderType, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, DecimalField triggerRate, DecimalField adjustancePrice) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "0");
            final JsonBuilders.JsonObjectBuilder exitOrderDto = new JsonBuilders.JsonObjectBuilder();
            exitOrderDto.putString("positionId", positionId);
            final JsonBuilders.JsonObjectBuilder inputOrderDto1 = new JsonBuilders.JsonObjectBuilder();
            inputOrderDto1.putInt("orderSubId", OrderSubType.NORMAL.code);
            inputOrderDto1.putString("orderQty", Integer.toString(executionSize));
            inputOrderDto1.putInt("orderType", orderType.code);
            inputOrderDto1.putInt("orderExpireType", validityType.code);
            inputOrderDto1.putString("orderExpireDate", dateText(validityDate));
            inputOrderDto1.putString("orderExpireTime", timeText(validityTime));
            inputOrderDto1.putString("price", priceText(acceptableRate));
            inputOrderDto1.putString("triggerPrice", priceText(triggerRate));
            inputOrderDto1.putString("adjPrice", priceText(adjustancePrice));
            exitOrderDto.putObject("inputOrderDtoOfFirst", inputOrderDto1);
            final JsonBuilders.JsonArrayBuilder exitOrderDtos = new JsonBuilders.JsonArrayBuilder();
            exitOrderDtos.addObject(exitOrderDto);
            this.payload.params.putArray("exitOrderDtos", exitOrderDtos);
        }

        /**
         * OCO exit for one position: an OCOA SASI leg with quantity and expiry, and an OCOB leg of
         * sltermType with only trigger and adjust prices.
         */
        public final void setOcoExit(String positionId, int executionSize, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, OrderType sltermType, DecimalField sltermTriggerRate, DecimalField sltermAdjustRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "0");
            final JsonBuilders.JsonObjectBuilder exitOrderDto = new JsonBuilders.JsonObjectBuilder();
            exitOrderDto.putString("positionId", positionId);
            final JsonBuilders.JsonObjectBuilder inputOrderDto1 = new JsonBuilders.JsonObjectBuilder();
            inputOrderDto1.putInt("orderSubId", OrderSubType.OCOA.code);
            inputOrderDto1.putString("orderQty", Integer.toString(executionSize));
            inputOrderDto1.putInt("orderType", OrderType.SASI.code);
            inputOrderDto1.putInt("orderExpireType", validityType.code);
            inputOrderDto1.putString("orderExpireDate", dateText(validityDate));
            inputOrderDto1.putString("orderExpireTime", timeText(validityTime));
            inputOrderDto1.putString("price", priceText(acceptableRate));
            exitOrderDto.putObject("inputOrderDtoOfFirst", inputOrderDto1);
            final JsonBuilders.JsonObjectBuilder inputOrderDto2 = new JsonBuilders.JsonObjectBuilder();
            inputOrderDto2.putInt("orderSubId", OrderSubType.OCOB.code);
            inputOrderDto2.putInt("orderType", sltermType.code);
            inputOrderDto2.putString("triggerPrice", priceText(sltermTriggerRate));
            inputOrderDto2.putString("adjPrice", priceText(sltermAdjustRate));
            exitOrderDto.putObject("inputOrderDtoOfSecond", inputOrderDto2);
            final JsonBuilders.JsonArrayBuilder exitOrderDtos = new JsonBuilders.JsonArrayBuilder();
            exitOrderDtos.addObject(exitOrderDto);
            this.payload.params.putArray("exitOrderDtos", exitOrderDtos);
        }

        /**
         * Market (NARI) exit. side is read only to choose the client tick price and is not sent as
         * a field.
         */
        public final void setMarketExit(String positionId, BuySellType side, int executionSize, Quote currentRate) {
            this.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
            this.payload.params.putString("cancelOtherOrder", "0");
            final JsonBuilders.JsonObjectBuilder exitOrderDto = new JsonBuilders.JsonObjectBuilder();
            exitOrderDto.putString("positionId", positionId);
            final JsonBuilders.JsonObjectBuilder inputOrderDto1 = new JsonBuilders.JsonObjectBuilder();
            inputOrderDto1.putInt("orderSubId", OrderSubType.NORMAL.code);
            inputOrderDto1.putString("orderQty", Integer.toString(executionSize));
            inputOrderDto1.putInt("orderType", OrderType.NARI.code);
            if (currentRate != null) {
                // BUY takes the ask and any other side the bid; with ask 150.12 and bid 150.10, a
                // BUY sends 150.12 as clientTickPrice.
                final DecimalField clientRate = (side == BuySellType.BUY) ?
                        currentRate.getAsk() : currentRate.getBid();
                inputOrderDto1.putString("clientTickPrice", clientRate.toString());
                inputOrderDto1.putString("clientTickId", Long.toString(currentRate.getSeq()));
            }
            exitOrderDto.putObject("inputOrderDtoOfFirst", inputOrderDto1);
            final JsonBuilders.JsonArrayBuilder exitOrderDtos = new JsonBuilders.JsonArrayBuilder();
            exitOrderDtos.addObject(exitOrderDto);
            this.payload.params.putArray("exitOrderDtos", exitOrderDtos);
        }
    }

    /**
     * result is null for plain send-complete and error messages and holds the batch tally for
     * FILLED, REJECTED and OPEN results.
     */
    public static final class OrderMessage {
        public final String text;
        /**
         * Lets the receiver read counts and prices beyond the formatted text; it is the same tally
         * object the batch filled.
         */
        public final OrderTally result;

        OrderMessage(String text2) {
            this.text = text2;
            this.result = null;
        }

        OrderMessage(String text2, OrderTally tally) {
            this.text = text2;
            this.result = tally;
        }
    }

    /**
     * One position to exit together with the quantity to close; used only by PositionExitRequest.
     */
    public static final class PositionQty {
        public final String positionId;
        public final IntField quantity;

        public PositionQty(String positionId, IntField quantity) {
            this.positionId = positionId;
            this.quantity = quantity;
        }
    }

    /**
     * Carries everything one send needs: url and params on the way out, and the order ids written
     * back by the reply handlers.
     */
    public static final class OrderPayload {
        public JsonBuilders.JsonObjectBuilder params = new JsonBuilders.JsonObjectBuilder();
        public String url = null;
        /**
         * Stays null until a reply handler finds orderIds or orderId in the response.
         */
        List<String> orderIds = null;
    }

    public static class OrderRequest {
        public final OrderPayload payload = new OrderPayload();
        /**
         * Filled only by setters that add a summary (streaming and market entries and some exit
         * legs); read by formatNotes.
         */
        protected ArrayList<String> notes = new ArrayList<>();
        /**
         * Set by the composite entry setters and read by their exit setters through
         * BuySellType.opposite.
         */
        protected BuySellType side;

        /**
         * NEW gives "1", SETTLEMENT gives "3", and every other flag an empty string; a null flag
         * throws NullPointerException at the switch.
         */
        protected static String openCloseCode(ReferenceFlag openCloseFlag) {
            switch (openCloseFlag) {
                case NEW:
                    return "1";
                case SETTLEMENT:
                    return "3";
                default:
                    return "";
            }
        }

        /**
         * Zero-pads the year to four digits and the month and day to two, joined by dots; a null
         * date gives an empty string.
         */
        protected static String dateText(DateField validityDate) {
            if (validityDate != null) {
                return String.format("%04d.%02d.%02d", validityDate.year, validityDate.month, validityDate.day);
            }
            return "";
        }

        /**
         * For example, hour 9 and minute 5 give "09.05"; a null time gives an empty string.
         */
        protected static String timeText(final TimeField validityTime) {
            return (validityTime != null) ? String.format("%02d.%02d", validityTime.hour, validityTime.minute) : "";
        }

        /**
         * A null price becomes an empty string, which is how every optional price in these
         * payloads is sent.
         */
        protected static String priceText(final DecimalField price) {
            return (price != null) ? price.toString() : "";
        }

        /**
         * Shared by the three settle-all methods: (null, null) for all positions, (pair, null) per
         * pair, and (pair, side) per pair and side. A missing filter is sent as an empty string.
         */
        public static OrderPayload buildSettlement(CurrencyPair currencyPair, BuySellType buySellType) {
            OrderPayload payload = new OrderPayload();
            payload.url = "/condor-server-ws/services/allSettlementService/executeAllSettlement";
            if (currencyPair != null) {
                payload.params.putString("symbolCode", currencyPair.symbolCodeText);
            } else {
                payload.params.putString("symbolCode", "");
            }
            // A side is sent as its int code, while a missing side is sent as an empty string
            // under the same key.
            if (buySellType != null) {
                payload.params.putInt("buySellType", buySellType.code);
            } else {
                payload.params.putString("buySellType", "");
            }
            return payload;
        }

        /**
         * Used as the log target by sendNamedOrder; the notes added by the setters end up in that
         * log line.
         */
        public final String formatNotes() {
            return CollectionUtils.join(this.notes, "", ",", "");
        }
    }

    /**
     * Composite orders with IFD1 and IFD2 sub-types. An entry setter fills inputOrderDtoOfFirst
     * and sets side and url; an exit setter then fills inputOrderDtoOfSecond for the opposite
     * side, so the entry setter must run first.
     */
    public static final class DerivativeCompositeRequest extends OrderRequest {
        String path = "/condor-server-ws/services/compositOrderService/executeCompositOrder";

        /**
         * notes receive "ST", the symbol text, flag label, side label, the lot count and "P" plus
         * the grouped rate or "--"; for example, quantity 2 with no rate adds "2Lot" and "P--".
         */
        public final void setStreamingEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, int slipageSize, DecimalField acceptableRate, Quote currentRate, AppSettings settings) {
            this.side = side;
            this.notes.addAll(Arrays.asList(
                    new String[]{"ST", cp.symbolText,
                            openFlag.label, side.label,
                            String.format("%dLot", quantity),
                            String.format("P%s", (acceptableRate != null) ? acceptableRate.toGroupedString() : "--")
                    }
            ));
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFDSTR.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            // straddle takes the flag's int code, while openClose above takes the mapped string
            // from the same flag.
            obj.putInt("straddle", openFlag.code);
            obj.putString("slippagePrice", Integer.toString(slipageSize));
            obj.putString("price", OrderService.OrderRequest.priceText(acceptableRate));
            obj.putString("acceptSpread", "");
            // closeSeq and closeOption come from the caller's AppSettings and are sent as strings;
            // settings must not be null.
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            if (currentRate != null) {
                obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
                obj.putString("clientTickCalcDateTime", (currentRate.getCalcTime() != null) ?
                        currentRate.getCalcTime().format() : "");
            }
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Limit entry with its expiry; validityType must not be null. It adds no notes, so
         * formatNotes shows nothing for it.
         */
        public final void setLimitEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptablePrice, AppSettings settings) {
            this.side = side;
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD1.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(validityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(validityTime));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", OrderService.OrderRequest.priceText(acceptablePrice));
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Market entry: notes receive "NR" and the lot count without a price. With a rate, the
         * client tick price is the ask for BUY and the bid otherwise.
         */
        public final void setMarketEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Quote currentRate, AppSettings settings) {
            this.side = side;
            this.notes.addAll(Arrays.asList(
                    new String[]{"NR", cp.symbolText,
                            openFlag.label, side.label,
                            String.format("%dLot", quantity)
                    }
            ));
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD1.code);
            obj.putInt("orderType", OrderType.NARI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putString("slippagePrice", "");
            obj.putString("price", "");
            obj.putString("acceptSpread", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            if (currentRate != null) {
                DecimalField acceptablePrice = (side == BuySellType.BUY) ?
                        currentRate.getAsk() : currentRate.getBid();
                obj.putString("clientTickPrice", acceptablePrice.toString());
                obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
            }
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Limit exit leg for the opposite side with the CLOSE code as an int and GTC expiry; url
         * is not touched, so an entry setter must run first.
         */
        public final void setLimitExit(DecimalField acceptablePrice) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD2.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putInt("openClose", PositionType.CLOSE.code);
            obj.putString("pipSpread", "");
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("price", OrderService.OrderRequest.priceText(acceptablePrice));
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfSecond", obj);
        }

        /**
         * For example, distance 20 adds "DONE:" + shortLabel + "20pip" to notes. openClose is the
         * literal string "2" here, while setLimitExit sends PositionType.CLOSE.code as an int.
         */
        public final void setSpreadExit(OrderType orderType, int distance) {
            // Only checked when assertions are enabled; with them off, any order type is written.
            assert orderType == OrderType.SASI || orderType == OrderType.CSASI || orderType == OrderType.BACSASI;
            this.notes.add(String.format("DONE:%s%dpip", new Object[]{orderType.shortLabel, Integer.valueOf(distance)}));
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD2.code);
            obj.putInt("orderType", orderType.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putString("openClose", "2");
            obj.putString("pipSpread", Integer.toString(distance));
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfSecond", obj);
        }

        /**
         * Stop entry: CSASI with the trigger price and an empty price field; validityType must not
         * be null.
         */
        public final void setStopEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField triggerPrice, AppSettings settings) {
            this.side = side;
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD1.code);
            obj.putInt("orderType", OrderType.CSASI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(validityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(validityTime));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", OrderService.OrderRequest.priceText(triggerPrice));
            obj.putString("adjPrice", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Stop exit leg for the opposite side, with the trigger price and GTC expiry; it needs
         * side from an entry setter.
         */
        public final void setStopExit(DecimalField acceptablePrice) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD2.code);
            obj.putInt("orderType", OrderType.CSASI.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putInt("openClose", PositionType.CLOSE.code);
            obj.putString("pipSpread", "");
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", OrderService.OrderRequest.priceText(acceptablePrice));
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfSecond", obj);
        }

        /**
         * Trailing entry: adjustRate is sent as adjPrice, and price and triggerPrice are left
         * empty.
         */
        public final void setTrailEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField adjustRate, AppSettings settings) {
            this.side = side;
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD1.code);
            obj.putInt("orderType", OrderType.TRAIL.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(validityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(validityTime));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", OrderService.OrderRequest.priceText(adjustRate));
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * acceptablePrice must not be null: toGroupedString and toString are called on it directly
         * rather than through priceText.
         */
        public final void setTrailExit(DecimalField acceptablePrice) {
            this.notes.add(String.format("DONE:%s%s", OrderType.TRAIL.shortLabel, acceptablePrice.toGroupedString()));
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFD2.code);
            obj.putInt("orderType", OrderType.TRAIL.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putString("openClose", "2");
            obj.putString("pipSpread", "");
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", acceptablePrice.toString());
            this.payload.params.putObject("inputOrderDtoOfSecond", obj);
        }
    }

    /**
     * Same entry shapes as DerivativeCompositeRequest but with IFO sub-types and up to three legs:
     * the entry in First, an IFO2A limit leg in Second, and an IFO2B stop or trail leg in Third.
     */
    public static final class CompositeOrderRequest extends OrderRequest {
        String path = "/condor-server-ws/services/compositOrderService/executeCompositOrder";

        /**
         * Like the derivative streaming entry but with IFOSTR; notes get the same "ST" summary.
         */
        public final void setStreamingEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, int slipageSize, DecimalField acceptableRate, Quote currentRate, AppSettings settings) {
            this.side = side;
            this.notes.addAll(Arrays.asList(
                    new String[]{"ST", cp.symbolText,
                            openFlag.label, side.label,
                            String.format("%dLot", quantity),
                            String.format("P%s", (acceptableRate != null) ? acceptableRate.toGroupedString() : "--")
                    }
            ));
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFOSTR.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putString("slippagePrice", Integer.toString(slipageSize));
            obj.putString("price", OrderService.OrderRequest.priceText(acceptableRate));
            obj.putString("acceptSpread", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            if (currentRate != null) {
                obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
                obj.putString("clientTickCalcDateTime", (currentRate.getCalcTime() != null) ?
                        currentRate.getCalcTime().format() : "");
            }
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Limit entry with IFO1 and its expiry; validityType must not be null, and no notes are
         * added.
         */
        public final void setLimitEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, AppSettings settings) {
            this.side = side;
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO1.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(validityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(validityTime));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", OrderService.OrderRequest.priceText(acceptableRate));
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Market entry with IFO1. Unlike the derivative version it sends no slippagePrice key; the
         * client tick price is the ask for BUY and the bid otherwise.
         */
        public final void setMarketEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Quote currentRate, AppSettings settings) {
            this.side = side;
            this.notes.addAll(Arrays.asList(
                    new String[]{"NR", cp.symbolText,
                            openFlag.label, side.label,
                            String.format("%dLot", quantity)
                    }
            ));
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO1.code);
            obj.putInt("orderType", OrderType.NARI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", "");
            obj.putString("acceptSpread", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            if (currentRate != null) {
                DecimalField acceptablePrice = (side == BuySellType.BUY) ?
                        currentRate.getAsk() : currentRate.getBid();
                obj.putString("clientTickPrice", acceptablePrice.toString());
                obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
            }
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * Limit exit in the Second slot (IFO2A) with GTC expiry; it reads side, so an entry setter
         * must run first.
         */
        public final void setLimitExit(DecimalField acceptablePrice) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO2A.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putInt("openClose", PositionType.CLOSE.code);
            obj.putString("pipSpread", "");
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("price", OrderService.OrderRequest.priceText(acceptablePrice));
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfSecond", obj);
        }

        /**
         * Stop entry with IFO1 and CSASI; the rate goes to triggerPrice.
         */
        public final void setStopEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField acceptableRate, AppSettings settings) {
            this.side = side;
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO1.code);
            obj.putInt("orderType", OrderType.CSASI.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(validityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(validityTime));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", OrderService.OrderRequest.priceText(acceptableRate));
            obj.putString("adjPrice", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * For example, distance 15 adds "OCO1:" + SASI shortLabel + "15pip" to notes; the leg is
         * IFO2A with GTC expiry.
         */
        public final void setLimitSpread(int distance) {
            this.notes.add(String.format("OCO1:%s%dpip", new Object[]{OrderType.SASI.shortLabel, Integer.valueOf(distance)}));
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO2A.code);
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putString("openClose", "2");
            obj.putString("pipSpread", Integer.toString(distance));
            obj.putInt("orderExpireType", Validity.GTC.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfSecond", obj);
        }

        /**
         * Stop leg by pip distance in the Third slot; unlike setLimitSpread it sends no
         * orderExpireType.
         */
        public final void setStopSpread(int distance) {
            this.notes.add(String.format("OCO2:%s%dpip", new Object[]{OrderType.CSASI.shortLabel, Integer.valueOf(distance)}));
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO2B.code);
            obj.putInt("orderType", OrderType.CSASI.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putString("openClose", "2");
            obj.putString("pipSpread", Integer.toString(distance));
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfThird", obj);
        }

        /**
         * Stop exit by price in the Third slot; like setStopSpread it sends no orderExpireType.
         */
        public final void setStopExit(DecimalField acceptablePrice) {
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO2B.code);
            obj.putInt("orderType", OrderType.CSASI.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putInt("openClose", PositionType.CLOSE.code);
            obj.putString("pipSpread", "");
            obj.putString("price", "");
            obj.putString("triggerPrice", OrderService.OrderRequest.priceText(acceptablePrice));
            obj.putString("adjPrice", "");
            this.payload.params.putObject("inputOrderDtoOfThird", obj);
        }

        /**
         * Trailing entry with IFO1; price is sent as adjPrice.
         */
        public final void setTrailEntry(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Validity validityType, DateField validityDate, TimeField validityTime, DecimalField price, AppSettings settings) {
            this.side = side;
            this.payload.url = this.path;
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO1.code);
            obj.putInt("orderType", OrderType.TRAIL.code);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("side", side.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("orderExpireType", validityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(validityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(validityTime));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", OrderService.OrderRequest.priceText(price));
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
        }

        /**
         * acceptablePrice must not be null, since it is formatted directly; the note is tagged
         * OCO2 and the leg goes in the Third slot.
         */
        public final void setTrailExit(DecimalField acceptablePrice) {
            this.notes.add(String.format("OCO2:%s%s", OrderType.TRAIL.shortLabel, acceptablePrice.toGroupedString()));
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.IFO2B.code);
            obj.putInt("orderType", OrderType.TRAIL.code);
            obj.putInt("side", BuySellType.opposite(this.side).code);
            obj.putString("openClose", "2");
            obj.putString("pipSpread", "");
            obj.putString("price", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", acceptablePrice.toString());
            this.payload.params.putObject("inputOrderDtoOfThird", obj);
        }
    }

    /**
     * Single orders sent to executeNormalOrder under inputOrderDto, plus an OCO pair sent to the
     * composite endpoint; these setters never set side.
     */
    public static final class NormalOrderRequest extends OrderRequest {
        /**
         * First leg (OCOA) carries symbol, quantity, expiry and settings; the second (OCOB) has
         * its own side, type and prices but reuses the openClose code of the first.
         */
        public final void setOcoOrder(CurrencyPair cp, ReferenceFlag openFlag, int quantity, Validity snrentryValidityType, DateField snrentryValidityDate, TimeField snrentryValidityTime, AppSettings settings, BuySellType snrentrySide, OrderType snrentryOrderType, DecimalField snrentryAcceptablePrice, DecimalField snrentryTriggerPrice, DecimalField snrentryAdjustPrice, BuySellType ifdoneSide, OrderType ifdoneOrderType, DecimalField ifdoneAcceptablePrice, DecimalField ifdoneTriggerPrice, DecimalField ifdoneAdjustPrice) {
            this.payload.url = "/condor-server-ws/services/compositOrderService/executeCompositOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.OCOA.code);
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putInt("orderQty", quantity);
            obj.putInt("orderType", snrentryOrderType.code);
            obj.putInt("side", snrentrySide.code);
            obj.putString("openClose", OrderService.OrderRequest.openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putInt("orderExpireType", snrentryValidityType.code);
            obj.putString("orderExpireDate", OrderService.OrderRequest.dateText(snrentryValidityDate));
            obj.putString("orderExpireTime", OrderService.OrderRequest.timeText(snrentryValidityTime));
            obj.putString("price", priceText(snrentryAcceptablePrice));
            obj.putString("triggerPrice", priceText(snrentryTriggerPrice));
            obj.putString("adjPrice", priceText(snrentryAdjustPrice));
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDtoOfFirst", obj);
            // The second leg has no symbol, quantity or expiry, so the server must take them from
            // the first leg.
            final JsonBuilders.JsonObjectBuilder obj2 = new JsonBuilders.JsonObjectBuilder();
            obj2.putInt("orderSubId", OrderSubType.OCOB.code);
            obj2.putInt("orderType", ifdoneOrderType.code);
            obj2.putInt("side", ifdoneSide.code);
            obj2.putString("openClose", openCloseCode(openFlag));
            obj2.putString("price", priceText(ifdoneAcceptablePrice));
            obj2.putString("triggerPrice", priceText(ifdoneTriggerPrice));
            obj2.putString("adjPrice", priceText(ifdoneAdjustPrice));
            this.payload.params.putObject("inputOrderDtoOfSecond", obj2);
        }

        /**
         * acceptableSpread is sent as price, and expiry, trigger and adjust fields are sent as
         * empty strings; tick data only when a rate is given.
         */
        public final void setStreamingOrder(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, int slipageSize, DecimalField acceptableSpread, Quote currentRate, AppSettings settings) {
            this.notes.addAll(Arrays.asList(
                    new String[]{"ST", cp.symbolText,
                            openFlag.label, side.label,
                            String.format("%dLot", quantity),
                            String.format("P%s", (acceptableSpread != null) ? acceptableSpread.toGroupedString() : "--")
                    }
            ));
            this.payload.url = "/condor-server-ws/services/normalOrderService/executeNormalOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.STREAM.code);
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putInt("orderType", OrderType.SASI.code);
            obj.putString("slippagePrice", Integer.toString(slipageSize));
            obj.putInt("side", side.code);
            obj.putString("openClose", openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", priceText(acceptableSpread));
            obj.putString("acceptSpread", "");
            obj.putString("orderExpireType", "");
            obj.putString("orderExpireDate", "");
            obj.putString("orderExpireTime", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            obj.putString("activatePrice", "");
            if (currentRate != null) {
                obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
                obj.putString("clientTickCalcDateTime", (currentRate.getCalcTime() != null) ?
                        currentRate.getCalcTime().format() : "");
            }
            this.payload.params.putObject("inputOrderDto", obj);
        }

        /**
         * Normal order whose single price goes to one of two fields; orderExpireType is always
         * empty in this overload.
         */
        public final void setOrder(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, OrderType orderType, DateField validityDate, TimeField validityTime, DecimalField intervene, AppSettings settings) {
            this.payload.url = "/condor-server-ws/services/normalOrderService/executeNormalOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.NORMAL.code);
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putInt("orderType", orderType.code);
            obj.putString("slippagePrice", "");
            obj.putInt("side", side.code);
            obj.putString("openClose", openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putString("orderExpireType", "");
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            // intervene becomes price for TSASI and triggerPrice for TCSASI; any other type sends
            // both keys as empty strings.
            obj.putString("price", (orderType == OrderType.TSASI) ? priceText(intervene) : "");
            obj.putString("triggerPrice", (orderType == OrderType.TCSASI) ? priceText(intervene) : "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            this.payload.params.putObject("inputOrderDto", obj);
        }

        /**
         * Explicit price, trigger and adjust prices, each of which may be null and is then sent
         * empty.
         */
        public final void setOrder(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, OrderType orderType, Validity orderValidityType, DateField validityDate, TimeField validityTime, DecimalField price, DecimalField triggerPrice, DecimalField adjPrice, AppSettings settings) {
            this.payload.url = "/condor-server-ws/services/normalOrderService/executeNormalOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.NORMAL.code);
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putInt("orderType", orderType.code);
            obj.putString("slippagePrice", "");
            obj.putInt("side", side.code);
            obj.putString("openClose", openCloseCode(openFlag));
            // A null orderValidityType sends an empty orderExpireType instead of throwing.
            obj.putString("orderExpireType", (orderValidityType != null) ? Integer.toString(orderValidityType.code) : "");
            obj.putString("orderExpireDate", dateText(validityDate));
            obj.putString("orderExpireTime", timeText(validityTime));
            obj.putString("price", priceText(price));
            obj.putString("triggerPrice", priceText(triggerPrice));
            obj.putString("adjPrice", priceText(adjPrice));
            obj.putString("activatePrice", "");
            obj.putString("activateSymbolCode", "");
            obj.putString("activateTargetRate", "");
            obj.putInt("straddle", openFlag.code);
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            obj.putString("acceptSpread", "");
            this.payload.params.putObject("inputOrderDto", obj);
        }

        /**
         * Market order: notes receive "NR" and the lot count. With a rate, clientTickPrice is the
         * ask for BUY and the bid otherwise, for example 150.10 for a sell when the bid is 150.10.
         */
        public final void setMarketOrder(CurrencyPair cp, ReferenceFlag openFlag, BuySellType side, int quantity, Quote currentRate, AppSettings settings) {
            this.notes.addAll(Arrays.asList(
                    new String[]{"NR", cp.symbolText,
                            openFlag.label, side.label,
                            String.format("%dLot", quantity)
                    }
            ));
            this.payload.url = "/condor-server-ws/services/normalOrderService/executeNormalOrder";
            final JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putInt("orderSubId", OrderSubType.NORMAL.code);
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putString("orderQty", Integer.toString(quantity));
            obj.putInt("orderType", OrderType.NARI.code);
            obj.putString("slippagePrice", "");
            obj.putInt("side", side.code);
            obj.putString("openClose", openCloseCode(openFlag));
            obj.putInt("straddle", openFlag.code);
            obj.putString("price", "");
            obj.putString("acceptSpread", "");
            obj.putString("orderExpireType", "");
            obj.putString("orderExpireDate", "");
            obj.putString("orderExpireTime", "");
            obj.putString("triggerPrice", "");
            obj.putString("adjPrice", "");
            obj.putString("closeSeq", Integer.toString(settings.getCloseSeq()));
            obj.putString("closeOption", Integer.toString(settings.getCloseOption()));
            obj.putString("activatePrice", "");
            if (currentRate != null) {
                DecimalField acceptablePrice = (side == BuySellType.BUY) ?
                        currentRate.getAsk() : currentRate.getBid();
                obj.putString("clientTickPrice", acceptablePrice.toString());
                obj.putString("clientTickId", Long.toString(currentRate.getSeq()));
            }
            this.payload.params.putObject("inputOrderDto", obj);
        }
    }
}
