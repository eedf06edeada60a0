/*
 * Stand-in for the android-gif-drawable library (pl.droidsonroids.gif), an AAR with native code that a
 * jar build cannot use. Only the members the app calls.
 */
package pl.droidsonroids.gif;

/**
 * Told each time a GifDrawable finishes a loop of its frames.
 */
public interface AnimationListener {

    void onAnimationCompleted();
}
