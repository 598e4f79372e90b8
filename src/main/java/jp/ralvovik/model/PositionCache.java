/*
 * Keeps an in-memory set of open trading positions keyed by position id, filled from a server
 * query and then kept current by pushed JSON updates. requestPositions starts the load and
 * loadPositions installs it; pushes arriving meanwhile are queued and replayed once the load
 * succeeds. Two maps are kept in step: indexById is changed directly by the loading and push code,
 * while positions is changed only through tasks posted with mainThread.runOnUI. Subscribers to
 * notifier receive insert, update and remove messages for pushed changes.
 */
package jp.ralvovik.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.Generator.OutputHolder;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.Message.Dispatcher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PositionCache {

    /**
     * Drives handlePush: at 0 pushes are dropped, at 1 they are queued in pendingJson, at 2 they
     * are applied at once.
     */
    int status = 0; // 0:none, 1:loading, 2:initialized

    /**
     * Index used to compare incoming versions and detect removals; it is updated immediately,
     * ahead of the posted UI tasks that mirror each change into positions.
     */
    HashMap<String, PositionRecord2> indexById = new HashMap<String, PositionRecord2>();

    /**
     * Copy of the position set that is changed only by tasks run through runOnUI, so it trails
     * indexById until those tasks have run.
     */
    public HashMap<String, PositionRecord2> positions = new HashMap<>();

    public Dispatcher notifier = new Dispatcher();

    // push messages received while the initial load is in progress
    private final List<JSONObject> pendingJson = new ArrayList<>();

    private final AppContext services;

    protected PositionCache(AppContext services) {
        this.services = services;
    }

    /**
     * Returns status to 0 so later pushes are ignored until requestPositions runs again; positions
     * is cleared by a posted UI task rather than here.
     */
    public final void reset() {
        status = 0;
        pendingJson.clear();
        indexById.clear();
        services.mainThread.runOnUI(() -> resetOnUi());
    }

    public final void handlePush(JSONObject json) {
        if (status == 2) {
            applyPositionUpdates(json, true);
        } else if (status == 1) {
            pendingJson.add(json);
        }
    }

    /**
     * Sets status to 1 before anything else, so pushes arriving during the fetch are queued rather
     * than dropped; the returned head completes with null on success or receives the failure
     * through deliverResult.
     */
    final Generator requestPositions() {
        status = 1;
        OutputHolder deferred = new OutputHolder();
        // When logged out no request is made: the index and positions are just cleared on the
        // posted task and the result completes with null.
        if (services.userInfo.isLoggedOut()) {
            services.taskLooper.post(() -> resetIndexAsync(deferred));
        } else {
            WebRequest req = services.createSessionRequest("/condor-server-ws/services/positionSearchService/getPositionInfomationByCondition");
            services.request(req).thenApply(resp -> loadPositions(deferred, resp)).consumer = error -> deliverResult(deferred, error);
        }
        return deferred.head;
    }

    /**
     * Runs as the response continuation; it returns null in every case, and the outcome reaches
     * the caller only through deferred.
     */
    private Object loadPositions(OutputHolder deferred, Object response) {
        JsonReader reader = new JsonReader();
        reader.source = services;

        ArrayList records = new ArrayList();
        // A JSONException stops parsing at the bad entry; nothing is installed and the returned
        // task fails, leaving status at 1.
        try {
            JSONArray array = ((HttpResponse) response).parseJson().getJSONArray("positiontSearchDtos");
            for (int i = 0; i < array.length(); ++i) {
                reader.json = array.getJSONObject(i);
                CurrencyPair symbol = reader.getCurrencyPair("symbolCode");
                String posId = reader.optStringValue("positionId");
                IntField version = reader.getAmount("version");
                BuySellType side = reader.getBuySellType("side");
                String orderId = reader.optStringValue("entryCiOrderId");
                DateTime execTime = reader.getDateTimeMinutes("execDateTime");
                IntField quantity = reader.getAmount("positionQty");
                IntField exitPossibleQty = reader.getAmount("exitPossibleQty");
                DecimalField execPrice = reader.getScaledPrice("execPrice", symbol);
                IntField swapPL = reader.getAmount("openSwapProfitLoss");
                IntField lockType = reader.getAmount("positionLockStatus");

                records.add(new PositionRecord2() {
                    @Override
                    public String getPositionId() {
                        return posId;
                    }

                    @Override
                    public IntField getVersion() {
                        return version;
                    }

                    @Override
                    public CurrencyPair getSymbolCode() {
                        return symbol;
                    }

                    @Override
                    public BuySellType getSide() {
                        return side;
                    }

                    @Override
                    public String getEntryOrderId() {
                        return orderId;
                    }

                    @Override
                    public DateTime getExecTime() {
                        return execTime;
                    }

                    @Override
                    public IntField getQuantity() {
                        return quantity;
                    }

                    @Override
                    public IntField getExitPossibleQty() {
                        return exitPossibleQty;
                    }

                    @Override
                    public DecimalField getExecPrice() {
                        return execPrice;
                    }

                    @Override
                    public IntField getSwapProfitLoss() {
                        return swapPL;
                    }

                    @Override
                    public IntField getLockStatus() {
                        return lockType;
                    }
                });
            }
        } catch (JSONException e) {
            deliverResult(deferred, e);
            return null;
        }

        // The index is rebuilt only after every entry has parsed, so a failed parse leaves the
        // previous contents untouched.
        indexById.clear();
        for (PositionRecord2 record : (ArrayList<PositionRecord2>) records) {
            indexById.put(record.getPositionId(), record);
        }
        // Posted before the pending pushes are replayed, so the UI-side replacement runs ahead of
        // the add, update and remove tasks that replay posts.
        services.mainThread.runOnUI(() ->
                replacePositions(records));

        // Queued pushes are applied with notify false, so they update both maps but publish no
        // messages; notification begins only with live pushes once status is 2.
        if (!pendingJson.isEmpty()) {
            Logger.info("PosDB", "merge cacheORD :  count=" + pendingJson.size());
            for (JSONObject json : pendingJson)
                applyPositionUpdates(json, false);
            pendingJson.clear();
        }
        status = 2;
        Logger.info("PosDB", "position is initialized");
        deferred.pushValue(null);
        return null;
    }

    /**
     * Applies one push: an entry with no version removes the known record with that id, a newer or
     * equal version replaces it, and an unknown id is added. An entry with no version and an
     * unknown id is ignored. A push without a "pos" array changes nothing.
     */
    private void applyPositionUpdates(JSONObject json, boolean notify) {
        JSONArray list = json.optJSONArray("pos");
        if (list == null) {
            return;
        }
        JsonReader parser = new JsonReader();
        parser.source = services;

        // Created only on the first removal, so a push with no removals posts no remove task.
        LinkedList<PositionRecord2> removed = null;

        for (int i = 0; i < list.length(); i++) {
            // optJSONObject yields null for a non-object entry; how the reader handles that is up
            // to JsonReader.
            parser.json = list.optJSONObject(i);
            CurrencyPair symbol = parser.getCurrencyPair("s");
            String posId = parser.optStringValue("id");
            IntField version = parser.getAmount("v");
            BuySellType side = parser.getBuySellType("bs");
            String orderId = parser.optStringValue("oid");
            DateTime execTime = parser.getDateTimeMinutes("ed");
            IntField quantity = parser.getAmount("q");
            IntField exitPossibleQty = parser.getAmount("epq");
            DecimalField execPrice = parser.getScaledPrice("ep", symbol);
            IntField profitLoss = parser.getAmount("op");
            IntField lockType = parser.getAmount("pls");

            PositionRecord2 record = new PositionRecord2() {
                @Override
                public String getPositionId() {
                    return posId;
                }

                @Override
                public IntField getVersion() {
                    return version;
                }

                @Override
                public CurrencyPair getSymbolCode() {
                    return symbol;
                }

                @Override
                public BuySellType getSide() {
                    return side;
                }

                @Override
                public String getEntryOrderId() {
                    return orderId;
                }

                @Override
                public DateTime getExecTime() {
                    return execTime;
                }

                @Override
                public IntField getQuantity() {
                    return quantity;
                }

                @Override
                public IntField getExitPossibleQty() {
                    return exitPossibleQty;
                }

                @Override
                public DecimalField getExecPrice() {
                    return execPrice;
                }

                @Override
                public IntField getSwapProfitLoss() {
                    return profitLoss;
                }

                @Override
                public IntField getLockStatus() {
                    return lockType;
                }
            };

            PositionRecord2 prev = indexById.get(record.getPositionId());
            // A missing version marks the position as closed and to be dropped from the cache.
            if (record.getVersion() == null) {
                if (prev != null) {
                    indexById.remove(record.getPositionId());
                    if (removed == null) {
                        removed = new LinkedList();
                    }
                    removed.add(prev);
                }
            } else if (prev != null) {
                // Older versions are skipped, while an equal one is applied again. Example: with
                // stored version 5, an update carrying 4 is skipped, while one carrying 5 or 6
                // replaces the record and posts an update.
                if (record.getVersion().compareAmount(prev.getVersion()) < 0)
                    continue;
                indexById.put(record.getPositionId(), record);
                services.mainThread.runOnUI(() ->
                        updatePosition(record, notify));
            } else {
                indexById.put(record.getPositionId(), record);
                services.mainThread.runOnUI(() ->
                        addPosition(record, notify));
            }
        }
        // All removals from one push go out as a single UI task and a single "remove" message
        // carrying the whole array.
        if (removed != null) {
            PositionRecord2[] array = removed.toArray(new PositionRecord2[removed.size()]);
            // Builds a comma-separated id list used only in the log line, for example "A1,B2" for
            // two removals.
            String ids = CollectionUtils.joinMapped(removed, rec -> keyOf(rec), "", ",", "");
            services.mainThread.runOnUI(() ->
                    removePositions(array, notify, ids));
        }
    }

    /**
     * Removes by id from positions; the record objects themselves travel in the message payload.
     */
    private void removePositions(PositionRecord2[] removed, boolean notify, String ids) {
        for (PositionRecord2 record : removed) {
            positions.remove(record.getPositionId());
        }
        if (notify) {
            notifier.publish(new Message("remove", this, removed));
        }
        Logger.info("PosDB", "delete position " + ids);
    }

    private static String keyOf(PositionRecord2 record) {
        return record.getPositionId();
    }

    private void resetOnUi() {
        positions.clear();
    }

    /**
     * Used on the logged-out path; it clears the same state that loadPositions would replace, then
     * completes the result with null.
     */
    private void resetIndexAsync(OutputHolder deferred) {
        indexById.clear();
        services.mainThread.runOnUI(() -> clearOnUi());
        deferred.pushValue(null);
    }

    /**
     * Passes the error to the holder through emitValue, whereas success paths use pushValue with
     * null.
     */
    private static void deliverResult(OutputHolder deferred, Object value) {
        deferred.emitValue(value);
    }

    /**
     * Replaces the whole UI-side map, dropping anything not in the fresh result.
     */
    private void replacePositions(ArrayList records) {
        positions.clear();
        for (PositionRecord2 record : (ArrayList<PositionRecord2>) records) {
            positions.put(record.getPositionId(), record);
        }
    }

    /**
     * For an id first seen in a push; publishes "insert" only for live pushes, not for replayed
     * ones.
     */
    private void addPosition(PositionRecord2 record, boolean notify) {
        positions.put(record.getPositionId(), record);
        if (notify) {
            notifier.publish(new Message("insert", this, record));
        }
        Logger.info("PosDB", "new position " + record.getPositionId());
    }

    /**
     * Overwrites the stored record for the same id; "update" is published only when notify is
     * true.
     */
    private void updatePosition(PositionRecord2 record, boolean notify) {
        positions.put(record.getPositionId(), record);
        if (notify) {
            notifier.publish(new Message("update", this, record));
        }
        Logger.info("PosDB", "update position " + record.getPositionId());
    }

    private void clearOnUi() {
        positions.clear();
    }

    /**
     * Read-only view of one position; the instances built here capture parsed values in final
     * locals and always return the same objects.
     */
    public interface PositionRecord2 {
        String getPositionId();

        IntField getVersion();

        CurrencyPair getSymbolCode();

        BuySellType getSide();

        String getEntryOrderId();

        DateTime getExecTime();

        IntField getQuantity();

        IntField getExitPossibleQty();

        DecimalField getExecPrice();

        IntField getSwapProfitLoss();

        IntField getLockStatus();
    }
}
