/*
 * Decodes a raw resource frame by frame into an AnimationDrawable and plays it when two or more
 * frames come out. Otherwise it falls back to ImageView's own setImageResource. If reading fails
 * partway, the frames already decoded are kept.
 */
package com.linecorp.bravo.activity.merge.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that plays a GIF resource in a loop. Any other image resource is shown as ImageView
 * shows it.
 */
public class GifResourceImageView extends ImageView {
    private static final int DEFAULT_DELAY_MS = 100;

    public GifResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        final AnimationDrawable animation = new AnimationDrawable();
        try {
            InputStream in = getResources().openRawResource(resId);
            try {
                GifDecoder decoder = new GifDecoder();
                decoder.setOnLoadFrameCallback(new GifDecoder.OnLoadFrame() {
                    @Override
                    public boolean onLoadFrame(Bitmap frame, int delayMs) {
                        // A delay of zero or less falls back to DEFAULT_DELAY_MS, so a frame with
                        // delay 0 shows for 100 ms.
                        animation.addFrame(new BitmapDrawable(getResources(), frame),
                                delayMs > 0 ? delayMs : DEFAULT_DELAY_MS);
                        return true;
                    }
                });
                decoder.read(in);
            } finally {
                // Closed in finally, so the stream is released even when read throws.
                in.close();
            }
        } catch (Exception e) {
            // not a GIF: shown as a plain image below
        }
        // One frame is a still image, so one-frame GIFs, non-GIF resources and failures before a
        // second frame all take the plain path.
        if (animation.getNumberOfFrames() > 1) {
            setImageDrawable(animation);
            // AnimationDrawable is not one-shot by default, so the frames repeat until stopped.
            animation.start();
        } else {
            super.setImageResource(resId);
        }
    }
}
