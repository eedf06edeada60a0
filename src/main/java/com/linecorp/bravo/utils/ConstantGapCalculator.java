package com.linecorp.bravo.utils;

/**
 * Lays items across the screen's width in equal cells: each cell holds one item with half a gap on
 * either side, so neighbours are one gap apart.
 */
public class ConstantGapCalculator {

    /**
     * The fewest cells that keep the gap at or below maxGap for items of itemSize.
     */
    public static int getParallelItemCount(int itemSize, int maxGap) {
        int width = ScreenSizeHelper.getScreenWidth();
        return Math.max(1, (width + itemSize + maxGap - 1) / (itemSize + maxGap));
    }

    /**
     * The gap between items of itemSize when count of them share the width; never negative.
     */
    public static int getGap(int itemSize, int count) {
        return Math.max(0, (ScreenSizeHelper.getScreenWidth() - itemSize * count) / count);
    }

    /**
     * The item size that fills the width with count cells, each with halfGap on either side.
     */
    public static int getParallelItemSize(int count, int halfGap) {
        return ScreenSizeHelper.getScreenWidth() / count - 2 * halfGap;
    }
}
