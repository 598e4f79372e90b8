/*
 * Pairs a display string with an integer code and optional data, and serves as a CharSequence by
 * passing every CharSequence call on to text.
 */
package jp.ralvovik.ui;

/** 
 * コードとデータを持つ表示用文字列.
 */
public final class SortOrderItem implements CharSequence {
    public final int code;
    public final Object data;
    public final String text;

    public SortOrderItem(int code, String text) {
        this.code = code;
        // The two-argument form leaves data null.
        this.data = null;
        this.text = text;
    }

    public SortOrderItem(int code, Object data, String text) {
        this.code = code;
        this.data = data;
        this.text = text;
    }

    @Override
    public final char charAt(int idx) {
        // text must be non-null for any of these delegating methods to work.
        return text.charAt(idx);
    }

    @Override
    public final int length() {
        return text.length();
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public final String toString() {
        return text.toString();
    }
}
