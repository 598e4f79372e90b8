/*
 * Iterates a list from a higher index down to a lower one; without init it covers the whole list
 * from the last element to index 0.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Iterator;
import java.util.List;

public class ReverseIt<T> implements Iterator<T> {

    private List<T> data;
    private int index;
    private int lastIndex = 0;

    public ReverseIt(List<T> data) {
        this.data = data;
        this.index = data.size() - 1;
    }

    @Override
    public boolean hasNext() {
        return index >= lastIndex;
    }

    // 末尾からwithDiff個ずらした位置から、length個を逆順に走査する
    public void init(int withDiff, int length) {
        this.index = data.size() - withDiff - 1;
        this.lastIndex = this.index - length + 1;
    }

    @Override
    public T next() {
        // Callers must check hasNext first; stepping below index 0 makes data.get throw.
        var idx = index;
        index--;
        return data.get(idx);
    }

}
