/*
 * Tests the reading log with Robolectric. Decoded meter readings are written through LogList into
 * the MainDB table, and LogList.getLog returns a capped, oldest-first window for one address.
 * Resuming MainActivity drops rows older than three days. Each test writes rows with
 * LogList.setLog or through MeterStandIn, then reads them back with getLog or with a raw MainDB
 * cursor whose columns hold value text, address, time in milliseconds and time in seconds.
 */
package tw.com.quametia.atmmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.connect;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.idleMain;

import android.app.Application;
import android.database.Cursor;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.quametia.atmmeter.database.LogList;
import tw.com.quametia.atmmeter.database.MainDB;
import tw.com.quametia.atmmeter.model.DbLogData;
import tw.com.quametia.atmmeter.stubs.AppLauncher;
import tw.com.quametia.atmmeter.stubs.MeterStandIn;

public class LogTest extends AppTestBase {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so 3 * DAY is 259,200,000 ms; the L suffix keeps these
     * products in long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aReadingIsLoggedAndAnnouncedOncePerInterval() {
        // This row is older than the connection, yet the assertion after connect finds getLog
        // empty for this address.
        LogList.setLog(app, 1f, ADDRESS, System.currentTimeMillis());
        MeterStandIn meter = new MeterStandIn("Pressure meter", ADDRESS);
        MainActivity main = connect(meter);
        assertTrue(LogList.getLog(app, ADDRESS).isEmpty());

        // Both packets arrive within one second, but only the first becomes a row. The count of 1
        // and the value "1234.0" show that. The screen still shows the second reading: 999 Pa is
        // 9.99 mbar, truncated to "9.9".
        meter.sendModel1(1234f, Battery.FULL);
        meter.sendModel1(999f, Battery.FULL);
        idleMain();

        Cursor cursor = MainDB.geLogListPrimaryKeyList_Cursor(app, 0);
        assertTrue(cursor.moveToFirst());
        assertEquals("1234.0", cursor.getString(1));
        assertEquals(ADDRESS, cursor.getString(2));
        // Column 4 holds the row time in whole seconds, so it equals column 3 (milliseconds)
        // divided by 1000.
        assertEquals(cursor.getLong(3) / 1000, cursor.getLong(4));
        assertEquals(1, cursor.getCount());
        cursor.close();
        // One row logged means exactly one USER_ACTION broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("tw.com.quametia.atmmeter.USER_ACTION", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("9.9", AppLauncher.text(main, R.id.valueTextView));
    }

    @Test
    public void getLogGivesTheNewest300OfOneMeterOldestFirst() {
        long now = System.currentTimeMillis();
        // Values 0..304 at times now+0..now+304. The newest 300 are values 5..304, so get(0) is
        // value 5 at now+5 and get(299) is 304.
        for (int i = 0; i < 305; i++) {
            LogList.setLog(app, i, ADDRESS, now + i);
        }
        // A row for another address, which getLog for ADDRESS must not return.
        LogList.setLog(app, -1f, "00:11:22:33:44:66", now);

        List<DbLogData> log = LogList.getLog(app, ADDRESS);

        assertEquals(300, log.size());
        assertEquals(5f, log.get(0).getValue(), 0f);
        assertEquals(now + 5, log.get(0).getTime());
        assertEquals(304f, log.get(299).getValue(), 0f);

        // The limit of 300 applies only to what getLog returns. Six rows past key 300 remain, and
        // the last of them is the other meter's -1 row.
        Cursor above = MainDB.geLogListPrimaryKeyList_Cursor(app, 300);
        assertEquals(6, above.getCount());
        above.moveToLast();
        assertEquals("-1.0", above.getString(1));
        above.close();
    }

    @Test
    public void resumingPurgesRowsOlderThanThreeDays() {
        ActivityController<MainActivity> main = AppLauncher.launch();
        long now = System.currentTimeMillis();
        // One minute on either side of the three-day cutoff, so the few milliseconds between now
        // and the purge cannot change the outcome.
        LogList.setLog(app, 1f, ADDRESS, now - 3 * DAY - 60000);
        LogList.setLog(app, 2f, ADDRESS, now - 3 * DAY + 60000);

        // Pausing and resuming runs onResume again, and that triggers the purge.
        main.pause().resume();

        List<DbLogData> log = LogList.getLog(app, ADDRESS);
        assertEquals(1, log.size());
        assertEquals(2f, log.get(0).getValue(), 0f);
    }
}
