/*
 * Robolectric tests of the application's start-up and of how the build phase and debug flag follow
 * from the version name. The first test checks each part the start set up: the context, stats
 * client, image loaders, sticker service request, head-shot data and the reporter an activity
 * starts. Asynchronous parts are polled with waitFor, which also drains the main looper so results
 * posted to the main thread arrive. The second test rewrites the shadow package info's versionName
 * and reads the phase back for each case.
 */
package com.linecorp.bravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.linecorp.bravo.activity.BaseActivity;
import com.linecorp.bravo.core.controller.JsonResourceLoader;
import com.linecorp.bravo.core.sticker.StickerCreateService_;
import com.linecorp.bravo.infra.attribute.OnLoadCompleteListener;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.infra.model.BuildPhase;
import com.linecorp.bravo.utils.imageloader.ImageLoaderType;
import com.nhncorp.nelo2.android.NeloLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import jp.quatenex.android.commons.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class BravoApplicationTest {

    @Test
    public void appStartSetsUpEveryPart() throws Exception {
        // Robolectric creates the manifest's application before the test runs, so the start-up
        // code has already run here.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BravoApplication);
        assertEquals(app, BravoApplication.getContext());
        assertFalse(AppConfig.isDebug());

        // the stats client is there: closing saves its last event time through it
        NStatHelper.close();

        // Every ImageLoaderType constant is checked, with its name as the assertion message, so a
        // failure names the loader that was not initialised.
        for (ImageLoaderType type : ImageLoaderType.values()) {
            assertTrue(type.name(), type.getLoader().isInited());
        }
        // Robolectric records services started during start-up instead of running them, so the
        // first recorded one must be the generated sticker creation service.
        assertEquals(StickerCreateService_.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the head-shot data loads without failing (the start's own listener throws on failure)
        final AtomicReference<Boolean> loaded = new AtomicReference<Boolean>();
        // A null in loaded means the listener has not run yet, so waitFor polls for non-null, and
        // the value it then holds must be true.
        JsonResourceLoader.getInstance().load(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean result) {
                loaded.set(result);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.get() != null;
            }
        });
        assertTrue(loaded.get());
        assertFalse(JsonResourceLoader.getInstance().getHeadShotHairList().isEmpty());

        // every activity starts the crash reporter
        Robolectric.buildActivity(BaseActivity.class).create();
        // The reporter is set up asynchronously after the activity is created, so its init flag is
        // polled rather than checked once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NeloLog.isInit();
            }
        });
    }

    @Test
    public void buildPhaseAndDebugFlagFollowTheVersionNameSuffix() {
        Application app = RuntimeEnvironment.getApplication();
        String[] names = {"1.0.0", "2.1.0-BETA", "2.1.0-STAGE", "1.0-STAGE-BETA", "2.1.0-beta"};
        BuildPhase[] phases = {BuildPhase.REAL, BuildPhase.BETA, BuildPhase.STAGE, BuildPhase.BETA, BuildPhase.REAL};
        for (int i = 0; i < names.length; i++) {
            // Editing the shadow's mutable package info changes what the package manager returns,
            // so the next lookup by the application sees the new name.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = names[i];
            // The expected phases: no suffix gives REAL, -BETA gives BETA and -STAGE gives STAGE,
            // "1.0-STAGE-BETA" gives BETA, and the lower-case "-beta" gives REAL, so the match is
            // case-sensitive. The developer flag is true for every phase except REAL.
            assertEquals(names[i], phases[i], BravoApplication.getBuildPhase(app));
            assertEquals(names[i], phases[i] != BuildPhase.REAL, BravoApplication.isDeveloperVersion(app));
        }
        // no version name at all counts as a release build
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        assertEquals(BuildPhase.REAL, BravoApplication.getBuildPhase(app));
        assertFalse(BravoApplication.isDeveloperVersion(app));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, 10 ms apart, with a main-looper idle on each turn: about ten
        // seconds at most. The final assertTrue fails the test if the condition never became true.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
