/*
 * Keeps cash-flow history entries in a LinkedHashMap keyed by cash-flow id, in the order of the
 * list given to the constructor, and exposes that order by index. The inner Cursor stores the
 * selected id and a remembered index. backward and forward clamp the index to the map's bounds,
 * look up the id there, resync the index from that id, and publish an "onChangeTarget" message
 * only when the selected id really changed. Call initSelectedId first, since until then the
 * remembered index is 0.
 */
package jp.ralvovik.v2.ui.receipt_history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.ObjectUtils;

class CashFlowHistoryModel {
    public final Cursor cursor;

    /**
     * Index-based navigation over the enclosing model's keys; hasNext and isHead recompute the
     * index from the id instead of trusting backUpIndex.
     */
    class Cursor {
        private int backUpIndex;
        private String selectId;
        public Message.Dispatcher onChangeTarget = new Message.Dispatcher();

        public void backward() {
            String backupSelectId = this.selectId;
            // The index is clamped at 0, so on the first entry backUpIndex 0 gives max(0, -1) = 0,
            // the id stays the same and no message is sent.
            this.selectId = CashFlowHistoryModel.this.getAt(Math.max(0, this.backUpIndex - 1));
            // Re-derives the index from the id actually chosen so the next step starts from the
            // real position.
            this.backUpIndex = CashFlowHistoryModel.this.indexOf(this.selectId);
            if (!ObjectUtils.equalsNullSafe(backupSelectId, this.selectId)) {
                this.onChangeTarget.publish(new Message("onChangeTarget", this, this.selectId));
            }

        }

        public void forward() {
            String backupSelectId = this.selectId;
            // On an empty cache the bound is size() - 1 = -1, getAt(-1) returns null, and the
            // selection becomes null.
            this.selectId = CashFlowHistoryModel.this.getAt(Math.min(CashFlowHistoryModel.this.cache.size() - 1, this.backUpIndex + 1));
            this.backUpIndex = CashFlowHistoryModel.this.indexOf(this.selectId);
            if (!ObjectUtils.equalsNullSafe(backupSelectId, this.selectId)) {
                this.onChangeTarget.publish(new Message("onChangeTarget", this, this.selectId));
            }

        }

        public String getSelectedId() {
            return this.selectId;
        }

        public boolean hasNext() {
            return CashFlowHistoryModel.this.isDefinedAt(CashFlowHistoryModel.this.indexOf(this.selectId) + 1);
        }

        /**
         * Sets the starting point without publishing onChangeTarget.
         */
        public void initSelectedId(String id) {
            this.selectId = id;
            this.backUpIndex = CashFlowHistoryModel.this.indexOf(id);
        }

        public boolean isHead() {
            return !CashFlowHistoryModel.this.isDefinedAt(CashFlowHistoryModel.this.indexOf(this.selectId) - 1);
        }
    }

    private final Map<String, ReceiptHistoryListContentLayout.CashFlowHistory> cache;

    public CashFlowHistoryModel(List<ReceiptHistoryListContentLayout.CashFlowHistory> contents) {
        this.cursor = new Cursor();
        // Insertion order makes map positions match list positions; a duplicate id replaces the
        // earlier value but keeps the earlier position.
        this.cache = new LinkedHashMap();
        CollectionUtils.forEach(contents, (content) -> {
            this.cache.put(content.getCashFlowId(), content);
        });
    }

    public String getAt(int index) {
        if (this.isDefinedAt(index)) {
            // Copies all keys into a new list on every call, so each lookup costs time
            // proportional to the map size.
            List<String> keyList = new ArrayList(this.cache.keySet());
            return keyList.get(index);
        } else {
            return null;
        }
    }

    public ReceiptHistoryListContentLayout.CashFlowHistory getCache() {
        // Returns the entry for the cursor's selected id, or null when no entry has that id.
        return this.cache.get(this.cursor.getSelectedId());
    }

    public int indexOf(String id) {
        // An empty map short-circuits to -1 before CollectionUtils.indexOf is reached.
        return this.cache.isEmpty() ? -1 : CollectionUtils.indexOf(this.cache.keySet(), (s) -> {
            return s.equals(id);
        });
    }

    /**
     * Valid indices are 0 to size() - 1; for example, a 3-entry map accepts 0, 1 and 2 and rejects
     * -1 and 3.
     */
    public boolean isDefinedAt(int index) {
        if (this.cache.isEmpty()) {
            return false;
        } else if (index < 0) {
            return false;
        } else {
            return this.cache.size() > index;
        }
    }

    public boolean isEmpty() {
        return this.cache.isEmpty();
    }
}
