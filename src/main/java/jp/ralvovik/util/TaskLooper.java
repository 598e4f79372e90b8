/*
 * Runs queued Runnables on one daemon thread: postDelayed inserts into a list sorted by due time
 * under the object lock and wakes the loop, which sleeps until the head is due, removes it and
 * runs it outside the lock so a task may post more work. Implementing Runner lets it go wherever a
 * Runner<Runnable> is expected.
 */
package jp.ralvovik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A worker thread that runs posted tasks one at a time, in the order of their due times (posting
 * order for tasks due together). The thread starts with the first post or with start();
 * dispose() stops it, keeping the queue, and a later start() runs a new thread on the same queue.
 */
public class TaskLooper implements Runner<Runnable> {

    private static final class Entry {
        final Runnable task;
        final long due;

        Entry(Runnable task, long due) {
            this.task = task;
            this.due = due;
        }
    }

    private final String name;
    private final List<Entry> queue = new ArrayList<>();
    private Thread thread = null;
    private boolean disposed = false;

    public TaskLooper(String name) {
        this.name = name;
    }

    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    public synchronized void postDelayed(Runnable task, long delayMs) {
        long due = System.currentTimeMillis() + delayMs;
        // The scan steps back only past entries due later, so ties keep posting order, e.g. dues
        // [100, 200] with a new 150 insert at index 1 while a new 200 goes last.
        int i = queue.size();
        while (i > 0 && queue.get(i - 1).due > due) i--;
        queue.add(i, new Entry(task, due));
        // After dispose, posts still queue but start no thread until start() is called.
        if (!disposed) startThread();
        notifyAll();
    }

    public void schedule(Runnable task) {
        post(task);
    }

    @Override
    public void run(Runnable task) {
        post(task);
    }

    /**
     * Drops every task that has not started yet.
     */
    public synchronized void clear() {
        queue.clear();
    }

    public synchronized boolean hasTasks() {
        return !queue.isEmpty();
    }

    public synchronized void start() {
        disposed = false;
        startThread();
    }

    public synchronized void dispose() {
        disposed = true;
        if (thread != null) {
            thread.interrupt();
            // Nulling thread is what ends the loop, which exits once it sees thread != self; a
            // task already running finishes first.
            thread = null;
        }
        notifyAll();
    }

    private void startThread() {
        if (thread != null) return;
        final Thread t = new Thread(() -> loop(), name);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void loop() {
        Thread self = Thread.currentThread();
        while (true) {
            Runnable task;
            synchronized (this) {
                while (true) {
                    if (thread != self) return;
                    long now = System.currentTimeMillis();
                    if (!queue.isEmpty() && queue.get(0).due <= now) break;
                    try {
                        // With a non-empty queue the head is not yet due, so due - now is
                        // positive; a post wakes this wait with notifyAll and the head is checked
                        // again.
                        if (queue.isEmpty()) wait();
                        else wait(queue.get(0).due - now);
                    } catch (InterruptedException e) {
                        if (thread != self) return;
                    }
                }
                task = queue.remove(0).task;
            }
            task.run();
        }
    }
}
