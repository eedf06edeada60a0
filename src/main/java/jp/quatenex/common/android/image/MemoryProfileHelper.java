/*
 * Writes one info line of the heap's used and maximum size in KB through ImageLogger, shown only
 * while that logger allows INFO.
 */
package jp.quatenex.common.android.image;

/**
 * Logs the Java heap's use.
 */
public class MemoryProfileHelper {

    public static void infoHeapMemoryInfo(String label) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        ImageLogger.info(String.format("%s : heap used %d KB, max %d KB", label, used / 1024, runtime.maxMemory() / 1024));
    }
}
