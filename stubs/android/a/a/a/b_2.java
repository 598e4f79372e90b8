// Stand-in for the android-wheel library's OnWheelChangedListener, under the name the app uses
// (a.a.a.b_2): a(newIndex) is called each time the wheel's current item changes.
package a.a.a;

public interface b_2 {
    void a(int newIndex);
}
