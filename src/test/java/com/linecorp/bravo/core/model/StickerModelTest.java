/*
 * Tests sticker model types under Robolectric. A StickerModel loaded from the sticker's JSON
 * asset, and a LaunchParam, are written to a Parcel and read back through their CREATOR.
 * StickerItemData equality is checked as it drives list removal. FilteredBitmapContainer is
 * checked to keep face bitmaps separate per face index.
 */
package com.linecorp.bravo.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.linecorp.bravo.core.controller.StickerResourceFactory;
import com.linecorp.bravo.core.type.StickerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
/** A sticker model and its parts: parcels for intents and saved state, copies, equality, cached faces. */
public class StickerModelTest {

    @Test
    public void modelWithLoadedDefinitionGoesThroughAParcel() {
        // StickerCoreData loads its definition through the resource factory, which needs the
        // application context first. fps 10 shows that the JSON was actually read.
        StickerResourceFactory.setContext(RuntimeEnvironment.getApplication());
        StickerModel model = new StickerModel(new StickerCoreData("spaceman_001"), new StickerItemData("spaceman_001_thumbnail.png"));
        assertEquals(10, model.getStickerJson().fps);

        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes CREATOR read from the start of what was written rather
        // than from the end.
        parcel.setDataPosition(0);
        StickerModel copy = StickerModel.CREATOR.createFromParcel(parcel);
        // Four frames in the copy show that the frame definitions survive the parcel.
        assertEquals(4, copy.getStickerJson().stickerFrameJson.frameList.size());
        assertEquals("spaceman_001", ((StickerModel) model.clone()).stickerId);
    }

    @Test
    public void launchParamKeepsItsStickerThroughAParcel() {
        LaunchParam param = LaunchParam.buildFromMessenger();
        param.stickerId = "nygirl_002";
        Parcel parcel = Parcel.obtain();
        param.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("nygirl_002", LaunchParam.CREATOR.createFromParcel(parcel).stickerId);
    }

    @Test
    public void itemsOfOtherStickersOrFacesDiffer() {
        // The three items differ only in stickerId or in their number of face data entries.
        StickerItemData a = new StickerItemData(), b = new StickerItemData(), c = new StickerItemData();
        a.stickerId = "spaceman_001";
        b.stickerId = "spaceman_002";
        c.stickerId = "spaceman_001";
        c.faceDataList.add(new StickerItemFaceData());
        assertNotEquals(a, b);
        assertNotEquals(a, c);
        // A copy compares equal to its original, which is what lets the removal below find b.
        assertEquals(a, StickerItemData.copy(a));
        List<StickerItemData> items = new ArrayList<>(Arrays.asList(a, b));
        items.remove(StickerItemData.copy(b));
        // List.remove uses equals, so removing a copy of b takes out b itself.
        assertEquals(Arrays.asList(a), items);
    }

    @Test
    public void faceBitmapsAreKeptPerFace() {
        FilteredBitmapContainer container = FilteredBitmapContainer.getInstance();
        Bitmap face0 = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap face1 = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        container.setFaceBitmap(StickerType.HEAD_SHOT, false, face0, false, false, 0);
        // Faces 0 and 1 are stored under the same type and flags, and assertSame checks that each
        // index returns its own instance.
        container.setFaceBitmap(StickerType.HEAD_SHOT, false, face1, false, false, 1);
        assertSame(face0, container.getFaceBitmap(StickerType.HEAD_SHOT, false, 0));
        assertSame(face1, container.getFaceBitmap(StickerType.HEAD_SHOT, false, 1));
        // The container is a shared singleton, so it is cleared so later tests don't see these
        // bitmaps.
        container.clear();
    }
}
