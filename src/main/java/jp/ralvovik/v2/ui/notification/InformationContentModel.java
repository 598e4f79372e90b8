/*
 * Keeps an ordered set of notification file names with content filled in later, and a cursor that
 * steps through them one at a time. The constructor adds each name with null content, and the
 * LinkedHashMap keeps insertion order, so positions follow the input list. setCache fills in
 * content, and getCache returns the content for the cursor's selected name. The cursor publishes
 * onChangeTarget only when a step really changes the selection, and it relies on initSelectedId
 * having set its index first.
 */
package jp.ralvovik.v2.ui.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.ObjectUtils;

class InformationContentModel {

    class Cursor {

        private String selectId;
        private int backUpIndex;
        public Message.Dispatcher onChangeTarget = new Message.Dispatcher();

        /**
         * Steps from the stored index, clamped at 0; with keys a, b, c and b selected it moves to
         * a, and at a it stays put and publishes nothing.
         */
        public void backward() {
            var before = selectId;
            selectId = getAt(Math.max(0, backUpIndex - 1));
            backUpIndex = indexOf(selectId);

            if (!ObjectUtils.equalsNullSafe(before, selectId)) {
                onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
            }
        }

        /**
         * Clamped at the last index, so at the end the selection stays and no message is sent.
         */
        public void forward() {
            var before = selectId;
            selectId = getAt(Math.min(cache.size() - 1, backUpIndex + 1));
            backUpIndex = indexOf(selectId);

            if (!ObjectUtils.equalsNullSafe(before, selectId)) {
                onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
            }
        }

        public String getSelectedId() {
            return selectId;
        }

        public boolean hasNext() {
            return isDefinedAt(indexOf(selectId) + 1);
        }

        public void initSelectedId(String fileName) {
            this.selectId = fileName;
            this.backUpIndex = indexOf(fileName);
        }

        public boolean isHead() {
            return !isDefinedAt((indexOf(selectId) - 1));
        }
    }

    private final Map<String, NotificationDetailContentLayout.InformationContent> cache = new LinkedHashMap<>();
    public final Cursor cursor = new Cursor();

    public InformationContentModel(List<String> contents) {
        var self = this;
        // Duplicate names collapse into one key, keeping the first position.
        CollectionUtils.forEach(contents, (s) -> self.cache.put(s, null));
    }

    public String getAt(int index) {
        if (isDefinedAt(index)) {
            // The keys are copied into a list on each call to index by position.
            var keys = new ArrayList<String>(cache.keySet());
            return keys.get(index);
        }
        return null;
    }

    public NotificationDetailContentLayout.InformationContent getCache() {
        return cache.get(cursor.getSelectedId());
    }

    public int indexOf(String fileName) {
        if (cache.isEmpty()) {
            return -1;
        }

        return CollectionUtils.indexOf(cache.keySet(), (elem) -> elem.equals(fileName));
    }

    public boolean isDefinedAt(int index) {

        if (cache.isEmpty()) {
            return false;
        }

        // Negative indices are rejected, so isHead is true at position 0 and isDefinedAt(-1) is
        // false.
        if(index < 0){
            return false;
        }

        return cache.size() > index;
    }

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    public void setCache(String fileName, NotificationDetailContentLayout.InformationContent item) {
        cache.put(fileName, item);
    }
}
