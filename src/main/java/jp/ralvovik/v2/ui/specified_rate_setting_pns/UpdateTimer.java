package jp.ralvovik.v2.ui.specified_rate_setting_pns;

import jp.ralvovik.model.AppContext;

/**
 * Calls the task now and then every 3 seconds on the task looper's handler, until stop() is called.
 */
class UpdateTimer {

    interface Task {
        void run(UpdateTimer timer);
    }

    private boolean _isFinished = false;
    private final AppContext raptor;
    private final Task ticker;

    public UpdateTimer(AppContext raptor, Task task) {
        this.raptor = raptor;
        this.ticker = task;
    }

    private void tick() {
        // Once stop() has been called, the next tick returns without rescheduling, which ends the
        // loop.
        if (_isFinished) {
            return;
        }
        // An exception from the task is printed and does not stop the schedule.
        try {
            this.ticker.run(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Run again after 3 seconds until stopped.
        final UpdateTimer self = this;
        this.raptor.taskLooper.postDelayed(() -> self.tick(), 3000);
    }

    public boolean isFinished() {
        return _isFinished;
    }

    public void start() {
        final UpdateTimer self = this;
        // The first tick is posted rather than run inline, so the task always runs on the
        // handler's thread.
        this.raptor.taskLooper.post(() -> self.tick());
    }

    public void stop() {
        // This does not cancel a tick that is already posted. That tick runs, sees the flag and
        // stops.
        this._isFinished = true;
    }

}
