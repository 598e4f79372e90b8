/*
 * Holds a value string and a label string, both starting empty, with equality and hashing defined
 * over the pair so entries can be used in sets and as map keys.
 */
package jp.ralvovik.v2.ui.common;

/**
 * One setting entry read from a dict element: its value (the integer text) and its label.
 * Two entries are equal when value and label are equal.
 */
public class SettingDictionary {
    private String mValue = "";
    private String mLabel = "";

    public SettingDictionary() {

    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SettingDictionary)) return false;
        SettingDictionary other = (SettingDictionary) o;
        // Objects.equals compares null fields without throwing, which matters because the setters
        // accept null.
        return java.util.Objects.equals(mValue, other.mValue) && java.util.Objects.equals(mLabel, other.mLabel);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries always share a hash
        // code.
        return java.util.Objects.hash(mValue, mLabel);
    }
}
