package com.linecorp.bravo.core.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.linecorp.bravo.core.controller.StickerResourceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
/** A sticker model goes into intents and saved state as a parcel. */
public class StickerModelTest {

    @Test
    public void modelWithLoadedDefinitionGoesThroughAParcel() {
        StickerResourceFactory.setContext(RuntimeEnvironment.getApplication());
        StickerModel model = new StickerModel(new StickerCoreData("spaceman_001"), new StickerItemData("spaceman_001_thumbnail.png"));
        assertEquals(10, model.getStickerJson().fps);

        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StickerModel copy = StickerModel.CREATOR.createFromParcel(parcel);
        assertEquals(4, copy.getStickerJson().stickerFrameJson.frameList.size());
    }
}
