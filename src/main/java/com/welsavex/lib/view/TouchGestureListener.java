/*
 * Feeds a view's touches into a GestureDetector that claims single-tap-confirmed and double-tap
 * events and declines every other gesture. The touch listener returns the detector's answer, so
 * events it declines still reach the view's own touch handling.
 */
package com.welsavex.lib.view;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class TouchGestureListener implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    public static void attachTo(View view) {
        TouchGestureListener listener = new TouchGestureListener();
        // The no-argument Handler binds to the calling thread's Looper, so attachTo must run on a
        // thread that has one, such as the main thread.
        GestureDetector mDetector = new GestureDetector(view.getContext(), listener, new Handler());
        view.setOnTouchListener((v, event) -> mDetector.onTouchEvent(event));
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {

        getClass().getSimpleName();

        return true;
    }
}
