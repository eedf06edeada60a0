package com.linecorp.bravo.utils.anim;

import android.view.animation.Animation;

/**
 * An AnimationListener for those who need only the end, and sometimes the start.
 */
public abstract class EndAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
