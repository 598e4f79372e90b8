/*
 * An iterator over a window of a list that can be reset with init, so one instance can be reused
 * for each window a calculator visits.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Iterator;
import java.util.List;

 public class ForwardIt<T> implements Iterator<T> {
    private int index = 0;

    private int lastIndex;
    private List<T> data;

    public ForwardIt(List<T> data) {

        this.data = data;
        // Until init is called, it covers the whole list.
        this.lastIndex = data.size()-1;
    }

    public boolean hasNext() {
        return index <= lastIndex;
    }

    /**
     * Covers idx through idx + length - 1; next reads data.get directly, so callers keep that
     * range inside the list.
     */
    public void init(int idx, int length) {
        this.index = idx;
        this.lastIndex = this.index + length - 1;
    }

    @Override
    public T next() {
        index = index + 1;
        return data.get(index - 1);
    }
}
