/*
 * Holds two job queues that are built once, on the first getInstance call: a download queue
 * allowing up to three consumers and a sticker queue limited to one consumer, so sticker jobs run
 * one after another. The queues live in static fields and are built from the static context, so
 * setContext must be called before the first getInstance. In debug builds it also sends the queue
 * library's log output to the infrastructure log.
 */
package com.linecorp.bravo.infra.jobs;

import android.content.Context;

import com.linecorp.bravo.infra.LogTag;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.path.android.jobqueue.log.JqLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class BravoJobManager {

    public static final String STICKER_JOB_TAG = "stickerJobTag";
    private static BravoJobManager instance;
    private static JobManager downloadJobManager;
    private static JobManager stickerJobManager;
    private static Context context;
    private static Map<Long, Boolean> stickerJob = new ConcurrentHashMap<Long, Boolean>();

    /**
     * Only read when the singleton is first built; changing it later does not rebuild the queues.
     */
    public static void setContext(Context context) {
        BravoJobManager.context = context;
    }

    /**
     * The first call creates the instance, and with it both queues; later calls return the same
     * object.
     */
    public static BravoJobManager getInstance() {
        if (instance == null) {
            instance = new BravoJobManager();
        }
        return instance;
    }

    private BravoJobManager() {
        configureJobManager();
    }

    private void configureJobManager() {
        Configuration downloadConfiguration = new Configuration.Builder(context).minConsumerCount(1) // always
                .maxConsumerCount(3)// up to 3 consumers at a time
                .loadFactor(2) // 1 consumer
                // per 2 jobs
                .consumerKeepAlive(60) // wait 60 Sec
                .build();
        downloadJobManager = new JobManager(context, downloadConfiguration);

        // With a single consumer, jobs added here, such as CameraDataSaveJob, never run in
        // parallel.
        Configuration stickerConfiguration = new Configuration.Builder(context).minConsumerCount(1) // always
                .maxConsumerCount(1)// up to 1 consumers at a time
                .loadFactor(1) // 1 consumer
                // per 1 jobs
                .consumerKeepAlive(60) // wait 60 Sec
                .build();
        stickerJobManager = new JobManager(context, stickerConfiguration);

        if (AppConfig.isDebug()) {
            // JqLog holds its logger statically, so this affects every JobManager in the process.
            JqLog.setCustomLogger(new CustomLogger() {
                private final LogObject LOG = LogTag.LOG_INFRA;

                @Override
                public boolean isDebugEnabled() {
                    return true;
                }

                // Each message is built with String.format, so text must be a valid pattern for
                // args.
                @Override
                public void d(String text, Object... args) {
                    LOG.debug(String.format(text, args));
                }

                @Override
                public void e(Throwable t, String text, Object... args) {
                    LOG.debug(String.format(text, args), t);
                }

                @Override
                public void e(String text, Object... args) {
                    LOG.error(String.format(text, args));
                }
            });
        }
    }

    public JobManager getDownloadJobManager() {
        return downloadJobManager;
    }

    public JobManager getStickerJobManager() {
        return stickerJobManager;
    }
}
