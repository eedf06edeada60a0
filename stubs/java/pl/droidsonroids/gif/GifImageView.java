/*
 * Stand-in for the android-gif-drawable library (pl.droidsonroids.gif), an AAR with native code that a
 * jar build cannot use. Only the members the app calls.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a GifDrawable set through setImageDrawable.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
