/*
 * Holds one label and its value text; both start as empty strings, so the getters return non-null
 * text unless a setter stores null.
 */
package jp.ralvovik.v2.ui.margin_status;

/**
 * One row of the margin status list: a label and its formatted value.
 */
public class MarginStatusInfo {

    private String mLabel;
    private String mValue;

    public MarginStatusInfo() {
        mLabel = "";
        mValue = "";
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
