/*
 * Keeps the caller's ordered list of news IDs together with each ID's fetched content, and a
 * cursor that walks that order one step at a time. The LinkedHashMap keys supply both the order
 * and the positions used by getAt, indexOf and isDefinedAt. Its values start as null and are
 * filled by setCache once content arrives. The cursor stores the selected ID and its last known
 * position, and moves by clamping that position to the map's bounds. It publishes onChangeTarget
 * only when the selected ID actually changes, and getCache reads the value for whatever ID the
 * cursor holds.
 */
package jp.ralvovik.v2.ui.news;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.ObjectUtils;

class NewsContentModel {

    /**
     * 現在選択中のお知らせIDクラス
     */
    class Cursor {

        /**
         * 選択ID変更時の通知先
         */
        public Message.Dispatcher onChangeTarget = new Message.Dispatcher();

        /**
         * 選択IDの iterate位置
         */
        private int backUpIndex;

        /**
         * 選択しているID
         */
        private String selectId;

        // public

        /**
         * 選択しているIDを一つ前に変更
         */
        public void backward() {

            final var oldValue = selectId;
            // Clamped at 0, so stepping back from the first entry reselects it and publishes
            // nothing; the position is then re-read from the ID rather than simply decremented.
            selectId = NewsContentModel.this.getAt(Math.max(0, backUpIndex - 1));
            backUpIndex = NewsContentModel.this.indexOf(selectId);

            if (!ObjectUtils.equalsNullSafe(oldValue, selectId)) {
                onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
            }
        }

        /**
         * 選択しているIDを一つ先に変更
         */
        public void forward() {
            final var oldValue = selectId;
            // Clamped at size-1: with three IDs and backUpIndex 2, min(2, 3) keeps index 2, so the
            // ID is unchanged and nothing is published.
            selectId = NewsContentModel.this.getAt(Math.min(cache.size() - 1, backUpIndex + 1));
            backUpIndex = NewsContentModel.this.indexOf(selectId);

            if (!ObjectUtils.equalsNullSafe(oldValue, selectId)) {
                onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
            }
        }

        /**
         * 選択しているお知らせIDを取得
         *
         * @return お知らせID
         */
        public String getSelectedId() {
            return selectId;
        }

        /**
         * 次のお知らせがあるか確認
         *
         * @return 次のお知らせがある場合は true, 無い場合は false
         */
        public boolean hasNext() {
            // Uses the ID's current position from indexOf rather than backUpIndex.
            return NewsContentModel.this.isDefinedAt(NewsContentModel.this.indexOf(selectId) + 1);
        }

        /**
         * 選択しているお知らせIDを設定
         *
         * @param id お知らせID
         */
        public void initSelectedId(String id) {
            this.selectId = id;
            backUpIndex = indexOf(id);
        }

        /**
         * 現在のお知らせIDが先頭であるかを取得
         *
         * @return お知らせIDが先頭である場合 true, そうでない場合 false
         */
        public boolean isHead() {
            // With an empty map indexOf gives -1, so index -2 is undefined and this reports true.
            return !NewsContentModel.this.isDefinedAt(NewsContentModel.this.indexOf(selectId) - 1);
        }
    }

    // private
    /**
     * お知らせコンテンツのキャッシュコレクション
     */
    private final Map<String, NewsDetailContentLayout.NewsContent> cache
            // iterate順に意味があるためLinkedHashMapを使用
            = new LinkedHashMap<>();

    // public

    /**
     * 現在選択中のカーソル(お知らせ)
     */
    public final Cursor cursor
            = new Cursor();

    /**
     * コンストラクタ
     *
     * @param id_list IDのリスト
     */
    public NewsContentModel(List<String> id_list) {
        // コレクションを初期化 (id, nullの基本コピー)
        CollectionUtils.forEach(id_list, id -> cache.put(id, null));
    }

    /**
     * 指定した位置の要素を取得
     *
     * @param index 位置
     * @return 要素
     */
    public String getAt(int index) {
        if (isDefinedAt(index)) {
            // Builds a fresh key list on every call, so each lookup copies all keys.
            return new ArrayList<>(cache.keySet()).get(index);
        }
        else {
            return null;
        }
    }

    /**
     * キャッシングデータを取得
     *
     * @return キャッシングデータ
     */
    public NewsDetailContentLayout.NewsContent getCache() {
        // Null both for an ID whose content has not been fetched yet and for an ID that is not in
        // the map.
        return cache.get(cursor.getSelectedId());
    }

    /**
     * お知らせIDの位置を取得
     *
     * @param id お知らせID
     * @return お知らせのIndex
     */
    public int indexOf(String id) {
        if (cache.isEmpty()) {
            return -1;
        }
        // 指定されたIDと同じモデルを取得
        return CollectionUtils.indexOf(cache.keySet(), t -> t.equals(id));
    }

    /**
     * 指定した位置の選択可能確認
     *
     * @param index 位置
     * @return 指定した位置が取得許容範囲なら true. 範囲外なら false.
     */
    public boolean isDefinedAt(int index) {
        if (cache.isEmpty()) {
            return false;
        }
        else
            return index >= 0 && cache.size() > index;
    }

    /**
     * エントリーが存在しているかを確認
     *
     * @return エントリーが存在する場合 true, しない場合 false
     */
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * キャッシングデータを設定
     *
     * @param id      キャッシュのID
     * @param content キャッシュ内容
     */
    public void setCache(String id, NewsDetailContentLayout.NewsContent content) {
        // Replacing an existing key keeps its place in the iteration order; a key not in the
        // original list is appended at the end and becomes reachable by the cursor.
        cache.put(id, content);
    }
}
