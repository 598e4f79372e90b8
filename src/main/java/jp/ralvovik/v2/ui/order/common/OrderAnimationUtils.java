/*
 * Attaches fade-and-slide layout animations to a ViewGroup's children. Each child fades in over
 * 100 ms while moving 500 ms from one of its own heights away back to its place. A 0.25 delay
 * fraction staggers the children. The controller is only attached here, and nothing here starts
 * it.
 */
package jp.ralvovik.v2.ui.order.common;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class OrderAnimationUtils {
    /**
     * Create slide down animation from top
     */
    public static void setLayoutAnim_slidedownfromtop(ViewGroup subContainer, Context mContext, Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        // The Y translation runs from -1.0 to 0 of the view's own height, so each child starts one
        // full height above its final place. X does not move.
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
            0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);
        set.setAnimationListener(listener);
        
        // The delay is a fraction of the set's duration, which is its longest child, 500 ms. So
        // each child starts 0.25 × 500 = 125 ms after the previous one.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        subContainer.setLayoutAnimation(controller);
    }
    
    /**
     * Create slide up animation from bottom
     */
    public static void setLayoutAnim_slideupfrombottom(ViewGroup subContainer, Context context) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        set.addAnimation(animation);

        // This starts at +1.0 of the view's own height, so children rise from one height below
        // their place. Unlike the slide-down version, no listener is attached.
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
            0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(500);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        subContainer.setLayoutAnimation(controller);
    }
}
