/*
 * Picks one of two fixed size profiles for sticker and face images when the class initializes, by
 * comparing the VM's maximum heap with each constant's byte limit. It exposes the chosen profile
 * through static getters, which all read the shared strategy field and so reflect whatever build
 * last stored there.
 */
package com.linecorp.bravo.core;

import android.graphics.Rect;

/**
 * 메모리 상태에 따른 전략 설정
 */
public enum MemoryStrategy {
    /**
     * Constructor order is heap limit, sticker size, sticker thumb, face size, face thumb, face
     * margin, face thumb margin, head-shot face size, head-shot face thumb. build tests constants
     * in declaration order, so LOW_MEMORY must stay first.
     */
    LOW_MEMORY(57671680L, 320, 125, 250, 125, new Rect(25, 75, 25, 25), new Rect(13, 38, 13, 13), 240, 94)

    , LARGE_MEMORY(Long.MAX_VALUE, 640, 250, 250, 125, new Rect(25, 75, 25, 25), new Rect(13, 38, 13, 13), 480, 188)
    ;

    private final long limit;

    private final int stickerSize;
    private final int stickerThumbSize;
    private final int faceSize;
    private final int faceThumbSize;
    private final Rect faceMargin;
    private final Rect faceThumbMargin;
    private final int headShotFaceSize;
    private final int headShotFaceThumbSize;

    private MemoryStrategy(final long maxByteMemory, final int stickerSize, final int stickerThumbSize, final int faceSize, final int faceThumbSize,
                           final Rect faceMargin, final Rect faceThumbMargin, int headShotFaceSize, int headShotFaceThumbSize) {

        this.limit = maxByteMemory;

        this.stickerSize = stickerSize;
        this.stickerThumbSize = stickerThumbSize;
        this.faceSize = faceSize;
        this.faceThumbSize = faceThumbSize;
        this.faceMargin = faceMargin;
        this.faceThumbMargin = faceThumbMargin;
        this.headShotFaceSize = headShotFaceSize;
        this.headShotFaceThumbSize = headShotFaceThumbSize;
    }

    /**
     * Set by build during static initialization; public and non-final, so any assignment elsewhere
     * changes every getter's result.
     */
    public static MemoryStrategy strategy;

    static {
        build();
    }

    static void build() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();

        for (MemoryStrategy memory : values()) {
            // The limit is a strict upper bound: a heap max below LOW_MEMORY's limit picks it, and
            // anything else falls to LARGE_MEMORY.
            if (max < memory.limit) {
                strategy = memory;
                return;
            }
        }

        // Reached only when maxMemory reports Long.MAX_VALUE, meaning no heap limit, since that
        // value is not below LARGE_MEMORY's limit.
        strategy = LARGE_MEMORY;
    }

    public static boolean isLowMemoryDevice() {
        return LOW_MEMORY.equals(strategy);
    }

    public static float getStickerImageScale() {
        // Ratio of the two sticker sizes: 320 / 640 = 0.5 on a low-memory device, else 1.
        return isLowMemoryDevice() ? (float) LOW_MEMORY.stickerSize / (float) LARGE_MEMORY.stickerSize : 1f;
    }

    public static int getStickerSize() {
        return strategy.stickerSize;
    }

    public static int getStickerThumbSize() {
        return strategy.stickerThumbSize;
    }

    public static int getFaceSize() {
        return strategy.faceSize;
    }

    public static int getFaceThumbSize() {
        return strategy.faceThumbSize;
    }

    public static Rect getFaceMargin() {
        return strategy.faceMargin;
    }

    public static Rect getFaceThumbMargin() {
        return strategy.faceThumbMargin;
    }

    public static int getHeadShotFaceSize() {
        return strategy.headShotFaceSize;
    }

    public static int getHeadShotFaceThumbSize() {
        return strategy.headShotFaceThumbSize;
    }
}
