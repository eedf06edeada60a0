package com.linecorp.bravo.infra;

/**
 * The files a capture leaves under the taken folder, one set per page: the confirm view's bitmap,
 * the original photo and the face bitmap.
 */
public enum CacheType {
    CAMERA_CONFIRM("confirm"),
    CAMERA_ORIGINAL("original"),
    CAMERA_FACE_INFO("face");

    private final String name;

    CacheType(String name) {
        this.name = name;
    }

    public String getCacheDirName() {
        return name;
    }

    public String getCacheFileName(int pageId) {
        return name + "_" + pageId;
    }
}
