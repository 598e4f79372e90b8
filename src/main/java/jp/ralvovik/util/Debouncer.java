/*
 * Keeps one busy flag in a public field and forwards each change to an optional listener, which
 * can be replaced at any time.
 */
package jp.ralvovik.util;

/**
 * Guards a rate button while an order is on its way. restart() marks it running and tells the
 * listener to lock; finishIfIdle() clears it and tells the listener to unlock. Taps that come
 * while running is true are ignored by the callers.
 */
public class Debouncer {

    public interface Listener {
        void onStart();

        void onFinish();
    }

    public boolean running = false;
    public Listener listener = null;

    public void restart() {
        running = true;
        if (listener != null) listener.onStart();
    }

    public void finishIfIdle() {
        // The flag is cleared before the callback, so onFinish already sees running as false.
        running = false;
        if (listener != null) listener.onFinish();
    }
}
