// Stand-in for the android-wheel library's OnWheelClickedListener, under the name the app uses
// (a.a.a.c_2): a(wheel, index) is called when a row of the wheel is tapped.
package a.a.a;

public interface c_2 {
    void a(g wheel, int index);
}
