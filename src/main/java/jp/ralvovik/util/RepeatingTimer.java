/*
 * Wraps java.util.Timer in a fixed-delay repeat; each instance owns one daemon thread, passes
 * itself to the tick so it can cancel from inside, and stops for good on cancel.
 */
package jp.ralvovik.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls a tick every interval on its own background thread, the first time one interval after
 * scheduling. The tick runs on the timer thread; callers move the work elsewhere themselves.
 */
public final class RepeatingTimer {

    public interface Tick {
        void run(RepeatingTimer timer);
    }

    private final Timer timer;

    private RepeatingTimer(String threadName) {
        // A daemon thread, so an uncancelled timer does not keep the process alive.
        this.timer = new Timer(threadName, true);
    }

    public static RepeatingTimer scheduleRepeating(long intervalMs, String threadName, final Tick tick) {
        final RepeatingTimer self = new RepeatingTimer(threadName);
        // With a period this is fixed-delay: a slow tick pushes later ticks back instead of
        // bunching them.
        self.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick.run(self);
            }
        }, intervalMs, intervalMs);
        return self;
    }

    public void cancel() {
        timer.cancel();
    }
}
