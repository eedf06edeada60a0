/*
 * Stand-in for the android-gif-drawable library (pl.droidsonroids.gif), an AAR with native code that a
 * jar build cannot use. Only the members the app calls. The platform's ImageDecoder decodes the GIF
 * file and its AnimatedImageDrawable loops the frames.
 */
package pl.droidsonroids.gif;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.File;
import java.io.IOException;

/**
 * A drawable that plays the frames of a GIF file, starting at once.
 */
public class GifDrawable extends DrawableWrapper {

    /** Null for a GIF of one frame, which is shown still. */
    private final AnimatedImageDrawable frames;

    public GifDrawable(File file) throws IOException {
        super(ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)));
        frames = getDrawable() instanceof AnimatedImageDrawable ? (AnimatedImageDrawable) getDrawable() : null;
        if (frames != null) {
            frames.start();
        }
    }

    /**
     * @param loopCount how many times the frames play; 0 plays them without end.
     */
    public void setLoopCount(int loopCount) {
        if (frames != null) {
            frames.setRepeatCount(loopCount == 0 ? AnimatedImageDrawable.REPEAT_INFINITE : loopCount - 1);
        }
    }

    public void addAnimationListener(final AnimationListener listener) {
        if (frames != null) {
            frames.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    listener.onAnimationCompleted();
                }
            });
        }
    }

    /**
     * Plays the frames again from the first.
     */
    public void reset() {
        if (frames != null) {
            frames.stop();
            frames.start();
        }
    }
}
