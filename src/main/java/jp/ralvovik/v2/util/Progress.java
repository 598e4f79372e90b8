/*
 * Counts callers of one progress dialog by key, so that overlapping tasks share a single dialog.
 */
package jp.ralvovik.v2.util;

import android.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

import jp.ralvovik.v2.MainActivity;

/**
 * The activity's shared progress dialog. Each caller shows and hides it under its own key; the
 * dialog stays up while at least one key is shown and is dismissed when the last one is hidden.
 */
public class Progress {

    private final MainActivity activity;
    /**
     * A set, so showing one key twice counts once, and a single hide releases it.
     */
    private final Set<String> keys = new HashSet<>();
    private AlertDialog dialog = null;

    public Progress(MainActivity activity) {
        this.activity = activity;
    }

    public void show(String key) {
        keys.add(key);
        if (dialog == null) {
            // The dialog is created only by the first show; later keys reuse it.
            dialog = activity.showProgress();
        }
    }

    public void hide(String key) {
        keys.remove(key);
        // Hiding a key that was never shown still dismisses the dialog if no keys remain.
        if (keys.isEmpty() && dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
