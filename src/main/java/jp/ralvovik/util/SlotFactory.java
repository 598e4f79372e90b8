/*
 * Creates Slot objects, a one-shot monitor hand-off: a producer calls set, a consumer blocks in
 * take, and clear resets the slot for reuse; every access goes through the slot's own lock.
 */
package jp.ralvovik.util;

/**
 * Slots hand a result from a callback to a thread that waits for it.
 */
public final class SlotFactory {

    private SlotFactory() {
    }

    /**
     * A new slot that is not set yet.
     */
    public static Slot create() {
        return new Slot();
    }

    /**
     * A blocking cell holding two values. take() waits until set() has run and returns the first
     * value; the slot stays set until clear(), so peekSecond() can be read afterwards.
     */
    public static class Slot {
        private boolean isSet;
        private Object first;
        private Object second;

        Slot() {
        }

        /**
         * A slot that starts out set, with first as its value.
         */
        public Slot(Object first) {
            set(first, null);
        }

        public synchronized void set(Object first, Object second) {
            this.first = first;
            this.second = second;
            this.isSet = true;
            // notifyAll wakes every thread blocked in take, since more than one may wait.
            notifyAll();
        }

        public synchronized Object take() {
            // A loop rather than an if, so a spurious wakeup goes back to waiting.
            while (!isSet) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns null, so null can mean either an
                    // interrupt or a set null value.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return first;
        }

        public synchronized Object peekFirst() {
            return first;
        }

        public synchronized Object peekSecond() {
            return second;
        }

        public synchronized void clear() {
            // After clear, take blocks again until the next set.
            isSet = false;
            first = null;
            second = null;
        }
    }
}
