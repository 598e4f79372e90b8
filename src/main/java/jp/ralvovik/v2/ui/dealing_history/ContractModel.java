/*
 * Keeps contracts in insertion order keyed by execution ID and lets a cursor step one contract
 * back or forward through them, publishing onChangeTarget with the new ID whenever the selection
 * changes. initSelectedId sets the starting position. forward and backward then move from the
 * stored index and stop at either end.
 */
package jp.ralvovik.v2.ui.dealing_history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.ObjectUtils;

class ContractModel {

    private final Map<String, DealingHistoryContentLayout.Contract> cache;

    public final Cursor cursor;

    public ContractModel(List<DealingHistoryContentLayout.Contract> contractList) {
        this.cache = new LinkedHashMap<String, DealingHistoryContentLayout.Contract>();
        this.cursor = new Cursor();

        // When an execution ID repeats, the later contract replaces the earlier value but the key
        // keeps its first position.
        CollectionUtils.forEach(contractList, contract -> this.cache.put(contract.getExecId(), contract));
    }

    public String getAt(int index) {
        if (this.isDefinedAt(index)) {
            // The keys are copied on each call to resolve an index, so a lookup is linear in the
            // number of contracts.
            List<String> keys = new ArrayList<String>(this.cache.keySet());
            return keys.get(index);
        } else {
            return null;
        }
    }

    public DealingHistoryContentLayout.Contract getCache() {
        return this.cache.get(this.cursor.getSelectedId());
    }

    public int indexOf(String key) {
        if (this.cache.isEmpty()) {
            return -1;
        }

        return CollectionUtils.indexOf(
            this.cache.keySet(), s -> s.equals(key)
        );
    }

    public boolean isDefinedAt(int index) {
        if (this.cache.isEmpty()) {
            return false;
        }

        if (index < 0) {
            return false;
        }

        if (this.cache.size() > index) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEmpty() {
        return this.cache.isEmpty();
    }

    class Cursor {
        private String selectId;
        /**
         * Index of selectId saved after each move; forward and backward step from it rather than
         * from a fresh search.
         */
        private int backUpIndex;

        public Message.Dispatcher onChangeTarget = new Message.Dispatcher();

        public void backward() {
            String tmp = this.selectId;
            // Clamped at 0, so at the first contract the ID does not change and nothing is
            // published.
            int index = Math.max(0, this.backUpIndex - 1);

            this.selectId = ContractModel.this.getAt(index);
            this.backUpIndex = ContractModel.this.indexOf(this.selectId);

            if (!ObjectUtils.equalsNullSafe(tmp, this.selectId)) {
                this.onChangeTarget.publish(new Message("onChangeTarget", this, this.selectId));
            }

        }
        public void forward() {
            String tmp = this.selectId;
            // With 3 contracts and backUpIndex 2, index is min(2, 3) = 2, the same ID, so no
            // message is sent. Before initSelectedId, backUpIndex is 0, so forward selects the
            // second contract.
            int index = Math.min(ContractModel.this.cache.size() - 1, this.backUpIndex + 1);

            this.selectId = ContractModel.this.getAt(index);
            this.backUpIndex = ContractModel.this.indexOf(this.selectId);

            if (!ObjectUtils.equalsNullSafe(tmp, this.selectId)) {
                this.onChangeTarget.publish(new Message("onChangeTarget", this, this.selectId));
            }
        }
        public String getSelectedId() {
            return this.selectId;
        }
        public boolean hasNext() {
            int currentIndex = ContractModel.this.indexOf(this.selectId);
            return ContractModel.this.isDefinedAt(currentIndex + 1);
        }
        public void initSelectedId(String id) {
            this.selectId = id;
            this.backUpIndex = ContractModel.this.indexOf(id);
        }
        public boolean isHead() {
            int currentIndex = ContractModel.this.indexOf(this.selectId);
            // True when the current index is 0, since isDefinedAt is false for index -1.
            return ! ContractModel.this.isDefinedAt(currentIndex - 1);
        }
    }
}
