/*
 * Helpers for Robolectric camera tests: they open activities through Robolectric controllers and
 * record each one in a shared static list that closeAll later tears down. They also advance the
 * main looper's fake clock so that posted work runs. freshProcess clears the event bus default
 * instance and each preference class's static "instance" field, so it is called before a test
 * opens screens, and closeAll after. waitUntil mixes real sleeps with looper time, for work that
 * completes on other threads.
 */
package com.linecorp.bravo.activity.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.storage.preference.BuiltinStickerPreference;
import com.linecorp.bravo.storage.preference.CameraPreference;
import com.linecorp.bravo.storage.preference.HeadShotPreference;
import com.linecorp.lineselfie.android.R;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens the camera screen as the main screen's shoot button does, and waits for its background
 * work.
 */
public final class CameraScreens {

    /**
     * Static, so it lives as long as the test JVM. Only closeAll empties it, so screens opened
     * without a later closeAll stay here.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so the controller
        // holds a resumed screen. The following 500 ms of looper time runs anything the screen
        // posted with a delay.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle(500);
        return controller;
    }

    /**
     * As in a new process: the preferences' singletons read the test's own settings, and screens
     * left open by earlier tests no longer hear the event bus.
     */
    public static void freshProcess() {
        // With the default instance nulled, the next EventBus.getDefault() builds a new bus, so
        // subscribers registered on the old bus stop receiving posts.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Each listed class gets its "instance" field nulled, so the next instance() call builds a
        // new object and reads current settings.
        for (Class<?> type : new Class<?>[] { BasicPreference.class, BuiltinStickerPreference.class, CameraPreference.class,
                HeadShotPreference.class }) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
    }

    /** Ends every screen a test opened, so none still listens on the event bus. */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Lifecycle steps run in order for each recorded controller before the list is
            // cleared.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** The first activity started since the last call whose action or class matches. */
    public static boolean started(String actionOrClass) {
        // Drains the application's queue of started intents one at a time. Intents before the
        // match are consumed and lost, while those after it stay for the next call; the method
        // returns false once the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            // Matches an implicit intent by its action or an explicit one by its component class.
            // The null check covers intents that carry no component.
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static ActivityController<CameraActivity> openFromMain() {
        // A bare Activity acts as the launching screen, so the intent built by
        // startActivityFromMain can be read back from its shadow instead of starting anything.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        CameraActivity.startActivityFromMain(null, main, 0);
        // The camera is started for a result, so the intent is taken from the for-result queue. If
        // nothing was started this is null, and reading .intent throws.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return open(CameraActivity.class, intent);
    }

    public static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task due within that
        // window, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 more times, each round sleeping 10 ms of real time for background
        // threads and advancing the looper by 20 ms. That gives about 5 s real and 10 s looper
        // time before the assertion fails.
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(10);
            idle(20);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    /** The snackbar's text, or null while none shows. */
    public static String snackbar(Activity activity) {
        // The view is looked up by id on each call, so a null result means no snackbar is attached
        // to this activity right now.
        TextView text = (TextView) activity.findViewById(R.id.sb__text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Depth-first search that checks the root before its children, and children in index order, so
     * the first match in that order wins. A view must match both the type and the tag, and a null
     * tag argument throws.
     */
    public static <T extends View> T find(View root, Class<T> type, Object tag) {
        if (type.isInstance(root) && tag.equals(root.getTag())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
