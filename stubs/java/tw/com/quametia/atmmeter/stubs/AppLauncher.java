/*
 * The start. Android is the host, and Robolectric plays it here: this starts MainActivity as a
 * phone with Bluetooth LE starts a launcher activity, lets the meter stand-in advertise, picks it
 * on the device list that the app opens, and prints the main screen after each reading.
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * The tests start the app through the same steps.
 */
package tw.com.quametia.atmmeter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import tw.com.quametia.atmmeter.BleListActivity;
import tw.com.quametia.atmmeter.MainActivity;
import tw.com.quametia.atmmeter.R;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String debugUrl = RuntimeEnvironment.getApplication().getString(R.string.debug_url);
        DebugServer debugServer = new DebugServer(new URL(debugUrl).getPort());
        MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");
        MainActivity main = launch().get();
        System.out.println("started:    " + screen(main));

        ActivityController<BleListActivity> list = openDeviceList(main);
        meter.advertise(-58);
        pick(main, list, meter.name);
        idleMain();
        System.out.println("picked:     " + screen(main));

        float[] pascals = { 1234f, -2500.5f, 12000f, 20000f };
        for (int i = 0; i < pascals.length; i++) {
            meter.sendModel1(pascals[i], i % 4);
            idleMain();
            System.out.println(String.format("%8.1f Pa: ", pascals[i]) + screen(main));
        }
        debugServer.stop();
    }

    /** Starts the app and connects it to the meter, picked on the device list. */
    public static MainActivity connect(MeterStandIn meter) {
        MainActivity main = launch().get();
        ActivityController<BleListActivity> list = openDeviceList(main);
        meter.advertise(-58);
        pick(main, list, meter.name);
        idleMain();
        return main;
    }

    /** Starts MainActivity as the launcher does, on a phone with Bluetooth LE. */
    public static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Opens the device list that the activity asked for, and waits for its first scan round. */
    public static ActivityController<BleListActivity> openDeviceList(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        final ActivityController<BleListActivity> list = Robolectric.buildActivity(BleListActivity.class, intent);
        scanRound(new Runnable() {
            @Override
            public void run() {
                list.setup();
            }
        });
        return list;
    }

    /**
     * Runs the step that starts a scan round (the list's timer posts it to the main thread), then
     * waits for the round to start its scan.
     */
    public static void scanRound(Runnable step) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner.getActiveScans();
        Object last = scans.isEmpty() ? null : scans.get(scans.size() - 1);
        step.run();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idleMain();
            scans = scanner.getActiveScans();
            if (!scans.isEmpty() && scans.get(scans.size() - 1) != last) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the device list started no scan round");
    }

    /** Taps the row of that name and hands the list's result back, as Android does. */
    public static void pick(Activity main, ActivityController<BleListActivity> list, String name) {
        ListView listView = (ListView) list.get().findViewById(R.id.listView);
        shadowOf(listView).populateItems();
        for (int i = 0; i < listView.getCount(); i++) {
            if (name.equals(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.nameTextView)).getText().toString())) {
                shadowOf(listView).performItemClick(i);
                break;
            }
        }
        ShadowActivity shadowList = shadowOf(list.get());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        list.pause().stop().destroy();
        shadowOf(main).receiveResult(request, shadowList.getResultCode(), shadowList.getResultIntent());
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen: status, value, unit and battery icon. */
    public static String screen(Activity main) {
        ImageView battery = (ImageView) main.findViewById(R.id.batteryImageView);
        String icon = main.getResources().getResourceEntryName(shadowOf(battery.getDrawable()).getCreatedFromResId());
        return "status " + text(main, R.id.connectStatusTextView) + " | value " + text(main, R.id.valueTextView)
                + " | unit " + text(main, R.id.unitTextView) + " | battery " + icon;
    }
}
