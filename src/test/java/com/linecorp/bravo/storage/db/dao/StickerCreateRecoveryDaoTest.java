/*
 * Exercises the sticker-creation recovery queue. setUp stores three basic stickers across tabs 0
 * and 1, push queues stickers of one tab through StickerCreateManager, and claim asks a new
 * StickerCreateRecoveryDao for the next waiting row. A claimed row is not handed out again until
 * StickerCreateManager.clear turns it back to waiting.
 */
package com.linecorp.bravo.storage.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.linecorp.bravo.activity.StickerCreateModel;
import com.linecorp.bravo.activity.camera.model.headshot.HeadShotItem;
import com.linecorp.bravo.core.model.StickerCoreData;
import com.linecorp.bravo.core.sticker.StickerCreateManager;
import com.linecorp.bravo.storage.db.common.DBContainer;
import com.linecorp.bravo.storage.db.table.StickerCreateRecoveryTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recovery table's rules: which row a worker claims, how a tab is boosted, how a restart resets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickerCreateRecoveryDaoTest {

    @Before
    public void setUp() throws Exception {
        DBContainer.setContext(RuntimeEnvironment.getApplication());
        // Try-with-resources closes the DAO, and with it its container, once the rows are in; the
        // first argument to insert is the tab.
        try (StickerDao450 dao = new StickerDao450(new DBContainer())) {
            dao.insert(0, new StickerCoreData("aaa_001", "a1.png"));
            dao.insert(0, new StickerCoreData("aaa_002", "a2.png"));
            dao.insert(1, new StickerCoreData("bbb_001", "b1.png"));
        }
    }

    /** Queues a tab's stickers the way the camera does after a save. */
    private static void push(int page, String... ids) throws Exception {
        // The model gets hair and face shapes of 640 by 852 before the push, while each sticker's
        // data carries only its id.
        StickerCreateModel model = new StickerCreateModel();
        model.setHairShapeItem(new HeadShotItem("hair", 640, 852, null));
        model.setFaceShapeItem(new HeadShotItem("face", 640, 852, null));
        List<StickerCoreData> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new StickerCoreData(id));
        }
        StickerCreateManager.push(model, list, page);
    }

    private static String claim() throws Exception {
        // Each call uses a fresh DAO and container, and an empty queue comes back as null.
        StickerCreateRecoveryTable.Info info = new StickerCreateRecoveryDao(new DBContainer()).getWaitingFirstStickerInfo();
        return info == null ? null : info.stickerId;
    }

    @Test
    public void workersClaimEachWaitingRowOnceInPushOrder() throws Exception {
        push(0, "aaa_001", "aaa_002");
        assertEquals("aaa_001", claim());
        assertEquals("aaa_002", claim());
        assertNull(claim());
    }

    @Test
    public void pushingAStickerAgainReplacesItsRow() throws Exception {
        push(0, "aaa_001", "aaa_002");
        // The second push of aaa_002 leaves two rows, not three, and the next claim then yields
        // aaa_002 ahead of aaa_001.
        push(0, "aaa_002");
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            assertEquals(2, dao.getAllStickerInfo().size());
        }
        assertEquals("aaa_002", claim());
    }

    @Test
    public void boostingATabPutsItsWaitingRowsFirst() throws Exception {
        push(0, "aaa_001", "aaa_002");
        push(1, "bbb_001");
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(new DBContainer())) {
            // Boosting tab 0 must neither add nor drop rows, and its two waiting rows are then
            // claimed before bbb_001 of tab 1.
            dao.updatePriority(0);
            assertEquals(3, dao.getAllStickerInfo().size());
        }
        assertEquals(Arrays.asList("aaa_001", "aaa_002", "bbb_001"), Arrays.asList(claim(), claim(), claim()));
    }

    @Test
    public void aBoostWhosePageLookupFailsLeavesNoTransactionOpen() throws Exception {
        // A one-element array lets the anonymous container count its loads; the second load, which
        // this test treats as the page lookup inside updatePriority, throws.
        final int[] loads = { 0 };
        DBContainer container = new DBContainer() {
            @Override
            public void doLazyLoad() {
                super.doLazyLoad();
                if (++loads[0] == 2) {
                    throw new IllegalStateException("page lookup failed");
                }
            }
        };
        try (StickerCreateRecoveryDao dao = new StickerCreateRecoveryDao(container)) {
            assertThrows(IllegalStateException.class, () -> dao.updatePriority(0));
            // After the exception the container's database must not still be inside a transaction
            // opened by updatePriority.
            assertFalse(container.getDB().inTransaction());
        }
    }

    @Test
    public void clearMakesRowsLeftInProgressWaitAgain() throws Exception {
        push(0, "aaa_001");
        assertEquals("aaa_001", claim());
        // After one claim nothing else waits, yet clear makes the claimed row available again.
        assertNull(claim());
        StickerCreateManager.clear();
        assertEquals("aaa_001", claim());
    }
}
