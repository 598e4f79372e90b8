// Stand-in for the android-wheel library's OnWheelChangedListener: onChanged(newIndex) is called
// each time the wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    /**
     * Only the new index is passed in this stub, unlike the library's listener, which also gets
     * the wheel and the old index.
     */
    void onChanged(int newIndex);
}
