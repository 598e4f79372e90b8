/*
 * Holds an app version as three ints, builds one from text with parse and orders versions
 * numerically, so 3.9.0 sorts before 3.10.0 where a plain string comparison would not; toString
 * gives the dotted form back.
 */
package jp.ralvovik.util;

/**
 * A "major.minor.patch" version, ordered numerically part by part.
 */
public final class AppVersion implements Comparable<AppVersion> {

    public final int major;
    public final int minor;
    public final int patch;

    public AppVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads the leading digits of the first three dot-separated parts; a missing part or one
     * without digits counts as 0, so "3.50" and "3.50.0-demo" both give 3.50.0.
     */
    public static AppVersion parse(String s) {
        int[] parts = new int[3];
        String[] segments = s == null ? new String[0] : s.trim().split("\\.");
        for (int i = 0; i < parts.length && i < segments.length; i++) {
            int value = 0;
            String seg = segments[i];
            // Digits are read only until the first non-digit, so "12rc" gives 12 and a segment
            // that starts with a letter gives 0.
            for (int j = 0; j < seg.length() && Character.isDigit(seg.charAt(j)); j++) {
                value = value * 10 + (seg.charAt(j) - '0');
            }
            parts[i] = value;
        }
        return new AppVersion(parts[0], parts[1], parts[2]);
    }

    @Override
    public int compareTo(AppVersion o) {
        // Later parts are compared only when the earlier ones are equal, e.g. 2.0.0 beats 1.9.9 on
        // major alone.
        if (major != o.major) return Integer.compare(major, o.major);
        if (minor != o.minor) return Integer.compare(minor, o.minor);
        return Integer.compare(patch, o.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
