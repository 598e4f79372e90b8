// Stand-in for the android-wheel library's OnWheelScrollListener: onScrollingFinished() is called
// when a scroll of the wheel (drag, fling or animated move) has come to rest.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    /**
     * This stub has only this method and passes no wheel, unlike the library's listener, which
     * also has onScrollingStarted and gets the wheel in both methods.
     */
    void onScrollingFinished();
}
