/*
 * Checks DatabaseManager's device, event and snapshot methods by writing through them and reading
 * the tables back with raw SQL. Each test expects the tables to start empty and rows of other UIDs
 * to stay untouched.
 */
package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DatabaseManager's rules, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    /**
     * JUnit creates a new instance for every test, so each test has its own DatabaseManager.
     */
    private final DatabaseManager dm = new DatabaseManager(RuntimeEnvironment.getApplication());

    /**
     * Joins each row's columns with commas and ends every row with ';', so two rows read as
     * "a,b;c,d;" and no rows as "". The cursor and database are closed before returning.
     */
    private String row(String sql, String... args) {
        SQLiteDatabase db = dm.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : "").append(c.getString(i));
            sb.append(';');
        }
        c.close();
        db.close();
        return sb.toString();
    }

    @Test
    public void devicesAreAddedUpdatedAndRemovedByUid() {
        dm.addDevice("UID1", "Door", "admin", "pw", 0, 0, 0);
        dm.addDevice("UID2", "Yard", "admin", "pw", 0, 0, 0);
        dm.updateDeviceBasicByUID("UID1", "Gate", "guest", "pw2");
        dm.updateHdviewingByUID("UID1", 5);
        dm.updatePushMaskByUID("UID1", -1);
        dm.updateDeviceEventCntByUID("UID1", 3);
        String sql = "SELECT dev_nickname,view_acc,view_pwd,event_mask,hd_viewing,fresh_event FROM device WHERE dev_uid=?";
        // The expected row shows hd_viewing 5 stored as 1 and push mask -1 stored as event_mask 1,
        // while the fresh event count 3 is stored as given.
        assertEquals("Gate,guest,pw2,1,1,3;", row(sql, "UID1"));
        assertEquals("Yard,admin,pw,0,0,0;", row(sql, "UID2"));
        dm.removeDeviceByUID("UID1");
        // Removing UID1 leaves only UID2's row.
        assertEquals("UID2;", row("SELECT dev_uid FROM device"));
    }

    @Test
    public void eventsCountAsNewUntilReadAndAreRemovedSelectively() {
        dm.addEvent("UID1", "t1", "m1", 1);
        dm.addEvent("UID1", "t2", "m2", 0);
        dm.addEvent("UID2", "t1", "m1", 1);
        // Both UID1 events count as new, even though the fourth argument differs between them.
        assertEquals(2, dm.CountNewEventByUID("UID1"));
        dm.updateSingleEvent("UID1", "t1", "m1");
        // Marking one UID1 event read by UID, timestamp and message lowers only UID1's count.
        // UID2's event with the same timestamp and message stays new.
        assertEquals(1, dm.CountNewEventByUID("UID1"));
        assertEquals(1, dm.CountNewEventByUID("UID2"));
        dm.removeSingleEvent("UID1", "t2", "m2");
        assertEquals("t1;", row("SELECT timestamp FROM event WHERE dev_uid=?", "UID1"));
        dm.removeAllEvents("UID1");
        // removeAllEvents clears UID1 only.
        assertEquals("UID2;", row("SELECT dev_uid FROM event"));
    }

    @Test
    public void snapshotsAreCountedAndRemovedByUidAndByFile() {
        dm.addSnapshot("UID1", "/a.jpg", "t1", "", 0);
        dm.addSnapshot("UID1", "/b.mov", "t2", "", 1);
        dm.addSnapshot("UID2", "/c.jpg", "t3", "", 0);
        // Photos and videos both count, so UID1 has 2.
        assertEquals(2, dm.CountSnapshotByUID("UID1"));
        dm.removeSnapshotByFile("/a.jpg");
        assertEquals(1, dm.CountSnapshotByUID("UID1"));
        dm.removeSnapshotByUID("UID1");
        assertEquals(0, dm.CountSnapshotByUID("UID1"));
        // Removing by UID1 leaves UID2's snapshot in place.
        assertEquals(1, dm.CountSnapshotByUID("UID2"));
    }
}
