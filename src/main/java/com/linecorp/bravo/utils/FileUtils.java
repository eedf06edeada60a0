package com.linecorp.bravo.utils;

import java.io.File;

public class FileUtils {

    /**
     * Creates the directory, with its parents, when it does not exist yet.
     */
    public static void checkAndmkdirs(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void deleteRecursively(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
