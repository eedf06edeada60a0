package com.linecorp.bravo.utils.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view in or out to a new visibility.
 */
public class AlphaAnimationUtils {

    private static final int DEFAULT_DURATION = 300;

    public static void start(View view, int visibility, boolean withAnimation) {
        start(view, visibility, withAnimation, DEFAULT_DURATION);
    }

    /**
     * Sets the visibility, fading in to VISIBLE or out from it when withAnimation is set. A view
     * that already has the visibility, and is not animating, is left alone.
     */
    public static void start(final View view, final int visibility, boolean withAnimation, int duration) {
        if (view.getAnimation() == null && view.getVisibility() == visibility) {
            return;
        }
        view.clearAnimation();
        boolean show = (visibility == View.VISIBLE);
        if (!withAnimation || show) {
            view.setVisibility(visibility);
        }
        if (!withAnimation) {
            return;
        }
        AlphaAnimation animation = show ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        if (!show) {
            // The view stays drawn while it fades out, and is hidden at the end.
            animation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(visibility);
                }
            });
        }
        view.startAnimation(animation);
    }
}
