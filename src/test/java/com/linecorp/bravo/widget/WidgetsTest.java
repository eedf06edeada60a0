/*
 * Checks four custom views on a Robolectric activity: SequentialAnimationView stepping through
 * frames, DoubleScrollLayout entering after an exit, FilterIconView built in code, and
 * MainTabView's image handling without a mask. frame makes the solid 2 by 2 bitmaps the tests draw
 * and compare.
 */
package com.linecorp.bravo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.bravo.activity.main.SequentialAnimationView;
import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.lineselfie.android.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sequentialAnimationViewSurvivesAStartWithoutImagesAndStepsAgainAfterItsImagesAreReplaced() {
        SequentialAnimationView view = new SequentialAnimationView(activity);
        activity.setContentView(view);
        // Setting a duration before any images exist, then running the looper for 250 ms, must not
        // crash the view.
        view.setAnimationDuration(100);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);

        view.addImages(new Bitmap[] {frame(Color.RED), frame(Color.BLUE)});
        // After the frames are cleared and added again and the duration is set to 100 ms, stepping
        // must resume: 100 ms later the view has moved from the red frame to the blue one.
        view.clearImages();
        view.addImages(new Bitmap[] {frame(Color.RED), frame(Color.BLUE)});
        view.setAnimationDuration(100);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        int exactly2 = View.MeasureSpec.makeMeasureSpec(2, View.MeasureSpec.EXACTLY);
        // Measuring and laying out at exactly 2 by 2 matches the frame size, so drawing into a
        // white bitmap paints pixel (1, 1) with the current frame.
        view.measure(exactly2, exactly2);
        view.layout(0, 0, 2, 2);
        Bitmap shown = frame(Color.WHITE);
        view.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(1, 1));
    }

    @Test
    public void doubleScrollLayoutEntersAgainAfterAnExitFromTheScreenBottom() {
        DoubleScrollLayout layout = new DoubleScrollLayout(activity);
        final View inner = new View(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A top margin of the full screen height places the inner view below the visible screen,
        // as after an exit from the bottom.
        lp.topMargin = ScreenSizeHelper.getScreenHeight();
        layout.addView(inner, lp);
        final int[] exitEnds = {0};
        layout.setDoubleScrollListener(new DoubleScrollLayout.DoubleScrollListener() {
            public void exitStart() {}
            public void exitEnd() { exitEnds[0]++; }
            public void scrollBy(int dx, int dy) {}
            public void fling(int velocity) {}
            public int getScrollY() { return 0; }
            public View getInnerView() { return inner; }
        });

        // triggerExit must end in exactly one exitEnd, and the enter(0.5f) that follows must start
        // an animation on the inner view again.
        layout.triggerExit();
        layout.enter(0.5f);
        assertEquals(1, exitEnds[0]);
        assertNotNull(inner.getAnimation());
    }

    @Test
    public void filterIconViewMadeInCodeShowsItsNumber() {
        FilterIconView icon = new FilterIconView(activity);
        // The number 2 shows as "#02", padded to two digits, and the selected state gives the
        // image view a background.
        icon.setFilterNumber(2);
        icon.setSelected(true);
        assertEquals("#02", ((TextView) icon.findViewById(R.id.numText)).getText().toString());
        assertNotNull(icon.findViewById(R.id.image).getBackground());
    }

    @Test
    public void mainTabViewWithoutAMaskShowsBitmapsAndClearsOrKeepsOtherImages() {
        MainTabView tab = new MainTabView(activity);
        tab.setImageBitmap(frame(Color.RED));
        assertNotNull(tab.getDrawable());
        // A BitmapDrawable with no bitmap clears the image just as null does, while any other
        // drawable is kept as the same instance.
        tab.setImageDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        assertNull(tab.getDrawable());
        ColorDrawable color = new ColorDrawable(Color.RED);
        tab.setImageDrawable(color);
        assertSame(color, tab.getDrawable());
        tab.setImageDrawable(null);
        assertNull(tab.getDrawable());
    }

    private static Bitmap frame(int color) {
        Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        return frame;
    }
}
