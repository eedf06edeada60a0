/*
 * Sets up process-wide state when the app starts. onCreate stores the application as a static
 * context and derives a build phase from the package versionName. It turns on debug options only
 * for beta or stage builds, gives the context to many static helpers, then starts stats, notice,
 * image-loading, social SDK and sticker setup. getBuildPhase and isDeveloperVersion read the same
 * versionName, so they agree on which suffix marks a non-release build. onTrimMemory closes the
 * stats helper once the UI is hidden.
 */
package com.linecorp.bravo;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.linecorp.bravo.core.controller.JsonResourceLoader;
import com.linecorp.bravo.core.controller.StickerResourceFactory;
import com.linecorp.bravo.core.sticker.StickerCreateManager;
import com.linecorp.bravo.infra.attribute.OnLoadCompleteListener;
import com.linecorp.bravo.infra.jobs.BravoJobManager;
import com.linecorp.bravo.infra.line.LANHelper;
import com.linecorp.bravo.infra.line.NStatHelper;
import com.linecorp.bravo.infra.model.BuildPhase;
import com.linecorp.bravo.infra.model.ServerPhaseHolder;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.preference.BasicPreference;
import com.linecorp.bravo.storage.preference.BuiltinStickerPreference;
import com.linecorp.bravo.storage.preference.CameraPreference;
import com.linecorp.bravo.storage.preference.CategoryStickerIdPreference;
import com.linecorp.bravo.storage.preference.DebugModePreference;
import com.linecorp.bravo.storage.preference.HeadShotPreference;
import com.linecorp.bravo.storage.preference.HeadShotRectPreference;
import com.linecorp.bravo.utils.CustomToastHelper;
import com.linecorp.bravo.utils.ResourceUtils;
import com.linecorp.bravo.utils.ScreenSizeHelper;
import com.linecorp.bravo.utils.SimpleStrictMode;
import com.linecorp.bravo.utils.VersionUpdateHelper;
import com.linecorp.bravo.utils.device.DeviceUtils;
import com.linecorp.bravo.utils.device.NetworkUtils;
import com.linecorp.bravo.utils.device.SimInfo;
import com.linecorp.bravo.utils.graphic.GraphicUtils;
import com.linecorp.bravo.utils.imageloader.SelficonImageLoader;
import com.nhncorp.nstatlog.StatLogClientFactory;
import com.nhncorp.nstatlog.ace.AceClient;

import java.util.logging.Level;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

/**
 * <pre>
 * <b>Description:</b>
 * Bravo application.
 * </pre>
 */
public class BravoApplication extends Application {

    public static final String APP_ID = "YOUR_NSTAT_APP_ID";

    public static final String BETA_VERSION = "-BETA";

    public static final String STAGE_VERSION = "-STAGE";

    /**
     * Shared logger; both version checks below log failures through it and fall back to a default
     * rather than rethrowing.
     */
    protected static final LogObject LOG = new LogObject("ycon");

    private static final int NSTAT_VER = 1;

    /**
     * Assigned first thing in onCreate, so getContext returns null only when called before the
     * application has been created.
     */
    private static Context context;

    public static Context getContext() {

        return context;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        context = this;

        // Must run before initBuildPhaseDependentProperties, whose debug log and toast both read
        // this flag.
        AppConfig.setDebug(isDeveloperVersion(context));

        initBuildPhaseDependentProperties(this);

        if (AppConfig.isDebug()) {
            initDebugActivityDependentProperties(this);
        }

        // Every static helper receives its context here, before the JSON loader, image loader and
        // sticker manager are started below.
        setContextUtilities(this);

        StatLogClientFactory factory = new StatLogClientFactory(this, APP_ID);
        String hostname = null;

        // Only REAL picks the release stats host; STAGE, BETA and any other phase share the alpha
        // host.
        switch (getBuildPhase(this)) {
            case REAL:
                hostname = "stats.example";
                break;

            case STAGE:
                hostname = "stats-alpha.example";
                break;

            case BETA:
                hostname = "stats-alpha.example";
                break;

            default:
                hostname = "stats-alpha.example";
                break;
        }

        AceClient aceClient = factory.createAceClient(hostname);
        NStatHelper.setAceClient(aceClient);

        LANHelper.initialize(this);

        loadJsonResourceAsync();

        SelficonImageLoader.init(this);

        FacebookSdk.sdkInitialize(this);

        // Sticker create manager
        StickerCreateManager.clear();
        StickerCreateManager.createNextSticker(this);
    }

    private void loadJsonResourceAsync() {
        // Loading is asynchronous and the listener runs later; a false result throws a
        // RuntimeException from inside the callback instead of reporting an error, and nothing
        // here catches it.
        JsonResourceLoader.getInstance().load(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean result) {
                if (!result) {
                    throw new RuntimeException("BravoApplication: Json parsing failed.");
                }
            }
        });
    }

    private void initHttpUserAgent() {
    }

    private void registerBean(final Context context) {
    }

    /**
     * Each call passes this application rather than the parameter to a static holder; the two are
     * the same object when called from onCreate.
     */
    private void setContextUtilities(BravoApplication bravoApplication) {
        BasicPreference.setContext(this);
        HeadShotPreference.setContext(this);
        CameraPreference.setContext(this);
        CategoryStickerIdPreference.setContext(this);
        DebugModePreference.setContext(this);
        BuiltinStickerPreference.setContext(this);
        HeadShotRectPreference.setContext(this);
        CustomToastHelper.setContext(this);
        VersionUpdateHelper.setContext(this);
        ScreenSizeHelper.setContext(this);
        DeviceUtils.setContext(this);
        GraphicUtils.setContext(this);
        PlatformUtils.setContext(this);
        DBContainer.setContext(this);
        BravoJobManager.setContext(this);
        SimInfo.setContext(this);
        NetworkUtils.setContext(this);
        StickerResourceFactory.setContext(this);
        JsonResourceLoader.setContext(this);
        ResourceUtils.setContext(this);
    }

    /**
     * nStatePhase fills both AppConfig phase settings, while the notice helper and the server
     * phase holder each take their own field of the phase.
     */
    private static void initBuildPhaseDependentProperties(final Context context) {

        BuildPhase phase = getBuildPhase(context);

        AppConfig.setPhase(phase.nStatePhase);
        AppConfig.setNstatPhase(phase.nStatePhase);

        LANHelper.setServerPhase(phase.lineNoticePhase);
        ServerPhaseHolder.setServerPhase(phase.serverPhase);

        if (AppConfig.isDebug()) {
            LOG.info("BuildPhaseDependentProperties => " + phase.toString());

            // Runs only in debug builds and shows the chosen phase as a long toast at startup.
            Toast.makeText(context, phase.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private static void initDebugActivityDependentProperties(final Context context) {

        SimpleStrictMode.enableDefaults(true);
        ImageLogger.setLevel(Level.INFO);
    }

    /**
     * Returns true when versionName contains "-BETA" or "-STAGE" anywhere; for example
     * "2.1.0-STAGE" gives true and "2.1.0" gives false. Any failure reading package info,
     * including a null versionName, is logged and yields false.
     */
    public static boolean isDeveloperVersion(Context context) {
        try {
            String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return (appVer.indexOf(BravoApplication.BETA_VERSION) >= 0 || appVer
                    .indexOf(BravoApplication.STAGE_VERSION) >= 0);
        } catch (Exception e) {
            LOG.warn(e);
        }
        return false;
    }

    /**
     * BETA is tested before STAGE, so a name holding both suffixes, such as "1.0-BETA-STAGE",
     * resolves to BETA. A name with neither suffix, or any exception, resolves to REAL, so an
     * unreadable version is treated as the release build.
     */
    public static BuildPhase getBuildPhase(Context context) {
        BuildPhase phase;

        try {
            String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (appVer.indexOf(BravoApplication.BETA_VERSION) >= 0) {
                phase = BuildPhase.BETA;
            } else if (appVer.indexOf(BravoApplication.STAGE_VERSION) >= 0) {
                phase = BuildPhase.STAGE;
            } else {
                phase = BuildPhase.REAL;
            }
        } catch (Exception e) {
            LOG.warn(e);
            phase = BuildPhase.REAL;
        }

        return phase;
    }

    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);

        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has gone to the background; other
        // trim levels leave the stats client open.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            NStatHelper.close();
        }
    }

}
