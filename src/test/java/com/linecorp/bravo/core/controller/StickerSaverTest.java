/*
 * Checks the file names that StickerSaver generates from a fixed timestamp for face,
 * square-thumbnail and animation-frame images.
 */
package com.linecorp.bravo.core.controller;

import static org.junit.Assert.assertEquals;

import com.linecorp.bravo.core.model.StickerJson;
import com.linecorp.bravo.core.type.StickerType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Names of the saved face, thumbnail and frame images. */
public class StickerSaverTest {

    @Test
    public void faceUsesTheTypeOtherImagesTheIdAndFramesAPaddedNumber() throws Exception {
        // A fixed date that includes milliseconds makes the timestamp part predictable; it appears
        // as 2024-03-05_06-07-08.009.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse("2024-03-05 06:07:08.009");
        StickerJson json = new StickerJson();
        json.stickerId = "abc_001";
        json.stickerType = StickerType.HEAD_SHOT;

        // The face name uses the sticker type rather than the id, and ends with the face index 0.
        assertEquals("face_HEAD_SHOT_2024-03-05_06-07-08.009_0", StickerSaver.generateURI(date, StickerSaver.URIType.FACE_BITMAP, json, 0));
        assertEquals("thumbSquare_abc_001_2024-03-05_06-07-08.009", StickerSaver.generateURI(date, StickerSaver.URIType.THUMB_SQUARE, json));
        // Frame 7 is padded to three digits as f007 and is appended after the timestamp.
        assertEquals("thumbSquare_abc_001_2024-03-05_06-07-08.009_f007",
                StickerSaver.generateAnimationURI(date, StickerSaver.URIType.THUMB_SQUARE, json, 7, false));
    }
}
