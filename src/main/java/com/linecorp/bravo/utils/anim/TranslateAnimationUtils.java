package com.linecorp.bravo.utils.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view vertically.
 */
public class TranslateAnimationUtils {

    private static final int DURATION = 300;

    /**
     * Moves the view from fromY to toY pixels below its place; the listener hears the start and
     * the end.
     */
    public static void startVerticalOffset(View view, int fromY, int toY, Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setDuration(DURATION);
        // The view stays at toY until the listener moves it there for good.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
