/*
 * Defines an immutable event and a small publish/subscribe hub: Dispatcher holds receivers,
 * subscribe returns a Disposable that removes one, and DisposableBag collects those Disposables
 * for a single teardown; name and extra are free-form.
 */
package jp.ralvovik.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event: a name, the object that sent it and an optional payload. Dispatcher delivers
 * messages to its receivers synchronously, on the publishing thread, in subscription order.
 */
public final class Message {

    public final String name;
    public final Object sender;
    public final Object extra;

    public Message(String name, Object sender, Object extra) {
        this.name = name;
        this.sender = sender;
        this.extra = extra;
    }

    public interface Receiver {
        void receive(Message m);
    }

    public interface Disposable {
        void dispose();
    }

    public static class Dispatcher {

        // Copy-on-write, so a receiver may unsubscribe while a message is being delivered.
        public final List<Receiver> listeners = new CopyOnWriteArrayList<>();

        /**
         * Adds the receiver; disposing the result removes it again.
         */
        public Disposable subscribe(final Receiver r) {
            listeners.add(r);
            // remove drops the first equal entry, so a receiver subscribed twice needs two
            // disposals.
            return () -> listeners.remove(r);
        }

        public void publish(Message m) {
            // Iterates a snapshot, so a receiver added during publishing first hears the next
            // message; an exception from a receiver stops delivery to the rest.
            for (Receiver r : listeners) {
                r.receive(m);
            }
        }
    }

    /**
     * Collects subscriptions so a screen can drop them all at once.
     */
    public static final class DisposableBag {

        public final List<Disposable> items = new ArrayList<>();

        public void add(Disposable d) {
            items.add(d);
        }

        public void disposeAll() {
            for (Disposable d : items) {
                d.dispose();
            }
            // Cleared afterwards so a second disposeAll does not dispose the same items again.
            items.clear();
        }
    }
}
