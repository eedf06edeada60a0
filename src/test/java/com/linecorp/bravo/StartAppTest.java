/*
 * Runs the start command end to end and checks that it leaves a decodable PNG of non-zero width.
 * Deleting the old file first stops a stale screenshot from passing.
 */
package com.linecorp.bravo;

import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void theStartCommandSavesAScreenshotOfTheScreenItEndsOn() throws Exception {
        File screenshot = new File("target/start-screen.png");
        screenshot.delete();

        new StartApp().start();

        assertTrue(BitmapFactory.decodeFile(screenshot.getPath()).getWidth() > 0);
    }
}
