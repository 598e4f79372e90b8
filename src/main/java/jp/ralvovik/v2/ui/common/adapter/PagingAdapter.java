/*
 * Keeps a list of items loaded page by page. The page numbers read from each server response
 * decide whether the list starts over and whether more pages remain. Subclasses override
 * addReadMore and removeReadMore, which do nothing here, to show or hide a load-more entry. The
 * context must be a MainActivity, because its raptor field feeds the JSON reader.
 */
package jp.ralvovik.v2.ui.common.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;

import org.json.JSONObject;

public class PagingAdapter<T> extends BaseListAdapter {

    protected MainActivity mainActivity;
    protected final List<T> list = new ArrayList<>();
    protected int pageIndex = 0;
    protected int totalPageCount = 0;

    public PagingAdapter(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
    }

    protected void addReadMore() {
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public T getItem(int position) {
        if (list.size() > position) {
            return list.get(position);
        }
        return null;
    }

    /**
     * Returns the adapter's own list, so edits made through it change what the adapter shows.
     */
    public List<T> getItems() {
        return this.list;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public void rebuild(JSONObject response, List<T> items) {
        // Read paging info from the response
        Dates.JsonReader reader = new Dates.JsonReader();
        reader.source = mainActivity.raptor;
        reader.json = response;

        // The amounts are truncated to int. For example, pageIndex 2 of totalPageCount 3 keeps the
        // earlier rows, appends the items and calls addReadMore, while pageIndex 3 of 3 calls
        // removeReadMore instead.
        pageIndex = (int) reader.getAmount("pageIndex").value;
        totalPageCount = (int) reader.getAmount("totalPageCount").value;
        if (pageIndex == 1) {
            // Clear existing list if reload page 1
            list.clear();
        }
        list.addAll(items);
        if (pageIndex < totalPageCount) {
            addReadMore();
        } else {
            removeReadMore();
        }
    }

    protected void removeReadMore() {
    }
}
