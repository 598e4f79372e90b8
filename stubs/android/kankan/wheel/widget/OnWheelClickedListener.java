// Stand-in for the android-wheel library's OnWheelClickedListener: onItemClicked(wheel, index) is
// called when a row of the wheel is tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int index);
}
