// Stand-in for the android-wheel library's OnWheelScrollListener, under the name the app uses
// (a.a.a.d): a() is called when a scroll of the wheel (drag, fling or animated move) has come to rest.
package a.a.a;

public interface d {
    void a();
}
