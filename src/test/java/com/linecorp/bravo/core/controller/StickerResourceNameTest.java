/*
 * Pins the strings StickerResourceName builds. Asset paths lie under bundle_stickers, then the
 * id's prefix before the underscore, then the id. Layer names are the id and layer name, followed
 * by optional face, frame and thumbnail suffixes.
 */
package com.linecorp.bravo.core.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Asset paths and layer names of a built-in sticker. */
public class StickerResourceNameTest {

    @Test
    public void stickerFilesLieInTheFolderOfTheIdPrefix() {
        assertEquals("bundle_stickers/abc/abc_001/abc_001.json", StickerResourceName.getMyStickerJsonFile("abc_001"));
        assertEquals("bundle_stickers/abc/abc_001/abc_001_frames.json", StickerResourceName.getMyAnimationStickerFramesJsonFile("abc_001"));
        assertEquals("bundle_stickers/abc/abc_001/abc_001_body_f3.png",
                StickerResourceName.getStickerAssetResourceFile("abc_001", StickerResourceName.getBodyImgName("abc_001", false, 0, 3)));
    }

    @Test
    public void layerNamesCountFacesFromTwoAndPutFrameBeforeThumb() {
        assertEquals("abc_001_skin", StickerResourceName.getSkinImgName("abc_001", false, 0));
        // Face index 1 is written as _2, while index 0 adds no face suffix. The frame suffix _f3
        // comes before the thumbnail suffix _t.
        assertEquals("abc_001_skin_2_f3_t", StickerResourceName.getSkinImgName("abc_001", true, 1, 3));
        assertEquals("abc_001_upperskin_f1", StickerResourceName.getUpperSkinImgName("abc_001", false, 0, 1));
        // Frame 0 adds no _f suffix, whereas the upper skin's frame 1 above does.
        assertEquals("abc_001_lowerbody_2", StickerResourceName.getLowerBodyImgName("abc_001", false, 1, 0));
        assertEquals("abc_001_mask_t", StickerResourceName.getFaceMaskImgName("abc_001", true, 0));
    }
}
