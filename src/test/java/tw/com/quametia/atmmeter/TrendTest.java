/*
 * Tests TrendActivity. MainActivity's trend button opens it with the meter model in the MODEL
 * extra. It plots the connected meter's logged readings in the selected unit and leaves out values
 * that format as ERROR. It appends a point for each row logged while it is open. Its back button
 * finishes it without affecting the link.
 */
package tw.com.quametia.atmmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.connect;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.idleMain;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.text;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.quametia.atmmeter.database.LogList;
import tw.com.quametia.atmmeter.stubs.MeterStandIn;

public class TrendTest extends AppTestBase {

    @Test
    public void theTrendShowsTheLoggedReadingsAndGrowsWithEachNewRow() throws Exception {
        MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");
        MainActivity main = connect(meter);
        // kPa is chosen before the reading, so the trend value is 1234 Pa = 1.234 kPa, shown as
        // 1.23.
        main.findViewById(R.id.kpaButton).performClick();
        meter.sendModel1(1234f, Battery.FULL);
        idleMain();
        // Past the kPa range of model 1: logged, but its ERROR has no place on the trend.
        LogList.setLog(main, 20000f, meter.address, System.currentTimeMillis());

        main.findViewById(R.id.trendButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Model 1 packets were received, so the trend is asked for model 1.
        assertEquals(1, intent.getIntExtra("MODEL", 0));
        TrendActivity trend = Robolectric.buildActivity(TrendActivity.class, intent).setup().get();
        TrendActivity.TrendView view = (TrendActivity.TrendView) trend.findViewById(R.id.trendView);
        assertEquals(Arrays.asList(1.23f), view.values);
        // The axis here spans -15 to 15 kPa; the 20000 Pa row (20 kPa) is outside it and is not
        // plotted.
        assertEquals(-15f, view.min, 0f);
        assertEquals(15f, view.max, 0f);

        // A row is logged at most once a second.
        Thread.sleep(1100);
        // -2000 Pa is -2 kPa. It is added to the already open view without rebuilding the
        // activity.
        meter.sendModel1(-2000f, Battery.FULL);
        idleMain();
        assertEquals(Arrays.asList(1.23f, -2f), view.values);

        trend.findViewById(R.id.backButton).performClick();
        assertTrue(trend.isFinishing());
        // Finishing the trend leaves MainActivity's connection up.
        assertEquals("connected", text(main, R.id.connectStatusTextView));
    }
}
