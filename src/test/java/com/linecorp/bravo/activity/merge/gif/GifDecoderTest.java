/*
 * Decodes a GIF asset through GifDecoder's frame callback and collects each frame and its delay.
 * The callback's return value decides whether decoding goes on. The tests check the frame count,
 * the delays, the size and pixel layout, an early stop, and an IOException for a stream that is no
 * GIF.
 */
package com.linecorp.bravo.activity.merge.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class GifDecoderTest {

    /**
     * JUnit creates a new instance for each test, so the lists start empty every time.
     */
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();

    private void decode(final int stopAfter) throws IOException {
        GifDecoder decoder = new GifDecoder();
        decoder.setOnLoadFrameCallback(new GifDecoder.OnLoadFrame() {
            @Override
            public boolean onLoadFrame(Bitmap frame, int delayMs) {
                frames.add(frame);
                delays.add(delayMs);
                // Returns true while fewer than stopAfter frames are collected: 1 stops after the
                // first frame, and MAX_VALUE never stops early.
                return frames.size() < stopAfter;
            }
        });
        // three 250 ms frames of 48x48: a dark bar moving right across a light field
        decoder.read(new FileInputStream("src/main/assets/images/animation_bg_00.gif"));
    }

    @Test
    public void deliversEveryFrameWithItsDelay() throws IOException {
        decode(Integer.MAX_VALUE);
        assertEquals(3, frames.size());
        assertEquals(250, (int) delays.get(2));
        Bitmap first = frames.get(0);
        assertEquals(48, first.getWidth());
        assertEquals(48, first.getHeight());
        // The dark bar starts at the left, so x = 40 is light and x = 5 is dark.
        int light = first.getPixel(40, 24);
        int dark = first.getPixel(5, 24);
        assertEquals(0xfff44336, light);
        assertNotEquals(light, dark);
        // In the second frame, x = 5 is light and x = 20 is dark: the bar has moved right.
        assertEquals(light, frames.get(1).getPixel(5, 24));
        assertEquals(dark, frames.get(1).getPixel(20, 24));
        assertEquals(light, first.getPixel(5, 5));
    }

    @Test
    public void stopsWhenTheCallbackReturnsFalse() throws IOException {
        decode(1);
        assertEquals(1, frames.size());
    }

    @Test(expected = IOException.class)
    public void refusesWhatIsNoGif() throws IOException {
        // Eight bytes that are no GIF header must be refused with an IOException.
        new GifDecoder().read(new ByteArrayInputStream("\u0089PNG\r\n\u001a\n".getBytes("ISO-8859-1")));
    }
}
