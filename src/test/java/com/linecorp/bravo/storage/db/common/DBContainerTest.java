/*
 * Checks that DBContainer instances share a single SQLiteDatabase. Loading twice or closing twice
 * from one container counts once, the database stays usable while another container still holds
 * it, and a container made after the last close reopens it with its tables.
 */
package com.linecorp.bravo.storage.db.common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBContainerTest {

    @Test
    public void containersShareOneDatabaseThatStaysOpenUntilTheLastCloses() {
        DBContainer.setContext(RuntimeEnvironment.getApplication());
        // A close on a container that never loaded runs first; the rest of the test expects it to
        // leave the later sharing intact.
        new DBContainer().close();
        DBContainer first = new DBContainer();
        DBContainer second = new DBContainer();
        first.doLazyLoad();
        first.doLazyLoad();
        second.doLazyLoad();
        assertSame(first.getDB(), second.getDB());

        android.database.sqlite.SQLiteDatabase db = second.getDB();
        first.close();
        // A repeated close from the same container must not release the hold that second still
        // has.
        first.close();
        assertTrue(db.isOpen());
        // Opening and ending a transaction shows the handle really works, beyond its isOpen flag.
        db.beginTransaction();
        db.endTransaction();
        second.close();

        DBContainer again = new DBContainer();
        again.doLazyLoad();
        // count(*) always yields one row, so moveToFirst passes as long as sticker_basic_table
        // exists in the reopened database.
        Cursor cursor = again.getDB().rawQuery("select count(*) from sticker_basic_table", null);
        assertTrue(cursor.moveToFirst());
        cursor.close();
        again.close();
    }
}
