/*
 * Robolectric tests of the app's shell: the main screen's start state and settings, the Bluetooth
 * device list, and the rescan button. Each test drives real activities through AppLauncher's
 * helpers. It checks views, the settings saved in UserConfig and activity results, and settings
 * saved before launch appear on the screen. Meter objects are made to advertise or connect as
 * devices would.
 */
package tw.com.quametia.atmmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.connect;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.idleMain;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.launch;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.openDeviceList;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.pick;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.scanRound;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.quametia.atmmeter.database.UserConfig;
import tw.com.quametia.atmmeter.stubs.MeterStandIn;

public class AppShellTest extends AppTestBase {

    /**
     * A plain activity used only as the Context for reading and writing settings.
     */
    private final Activity app = Robolectric.setupActivity(Activity.class);

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String row(ListView listView, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so the text comes from a fresh
        // binding of that position.
        View view = listView.getAdapter().getView(position, null, listView);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheSavedSettingsAndOpensTheDeviceListWithoutBack() {
        UserConfig.setUnit(app, Unit.PSI);
        UserConfig.setUpdateInterval(app, 30);

        MainActivity main = launch().get();

        assertEquals("PressureMeter", text(main, R.id.titleTextView));
        assertTrue(shown(main, R.id.exportButton));
        assertTrue(shown(main, R.id.rightButtonImageButton));
        assertFalse(shown(main, R.id.backButton));
        assertEquals("disconnected", text(main, R.id.connectStatusTextView));
        assertEquals("psi", text(main, R.id.unitTextView));
        assertEquals("Update interval: 30", text(main, R.id.updateInterval));

        // At start, MainActivity opens the device list by itself, as a request for a result.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(BleListActivity.class.getName(), request.getComponent().getClassName());
        BleListActivity list = openDeviceList(main).get();
        // The list opened at start hides both title buttons.
        assertFalse(shown(list, R.id.backButton));
        assertFalse(shown(list, R.id.exportButton));
    }

    @Test
    public void withoutBluetoothLeTheAppSaysSoAndCloses() {
        // Built with create() alone rather than through launch(), the activity finishes at once
        // and shows the only_support_ble_device toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(main.isFinishing());
        assertEquals(app.getString(R.string.only_support_ble_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingTheMeterSavesItAndReturns() {
        MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");
        MainActivity main = launch().get();
        ActivityController<BleListActivity> list = openDeviceList(main);
        // Two adverts from one address make a single row that holds the later signal strength.
        meter.advertise(-70);
        meter.advertise(-42);

        ListView listView = (ListView) list.get().findViewById(R.id.listView);
        assertEquals(1, listView.getCount());
        assertEquals("Pressure meter", row(listView, 0, R.id.nameTextView));
        assertEquals("00:11:22:33:44:55", row(listView, 0, R.id.addressTextView));
        assertEquals("-42 dBm", row(listView, 0, R.id.rssiTextView));

        // pick chooses the row by its name. The list then returns RESULT_OK and the address is
        // saved as the device.
        pick(main, list, "Pressure meter");
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        assertEquals("00:11:22:33:44:55", UserConfig.getBleMacAddress(app));
    }

    @Test
    public void theListKeepsNamedDevicesSeenInTheLastRound() {
        MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");
        // A device with no name but with an alias is listed under its alias.
        MeterStandIn aliasOnly = new MeterStandIn(null, "00:11:22:33:44:66");
        shadowOf(aliasOnly.device).setAlias("Meter alias");
        // With neither a name nor an alias the device is never listed, which is why round 1 shows
        // two rows.
        MeterStandIn nameless = new MeterStandIn(null, "00:11:22:33:44:77");
        final ActivityController<BleListActivity> list = openDeviceList(launch().get());
        ListView listView = (ListView) list.get().findViewById(R.id.listView);
        // Pausing and resuming the list restarts its scan, and that begins a new round.
        Runnable nextRound = new Runnable() {
            @Override
            public void run() {
                list.pause().resume();
            }
        };

        meter.advertise(-50);
        aliasOnly.advertise(-50);
        nameless.advertise(-50);
        assertEquals(2, listView.getCount());

        // Round 2 hears only the alias; round 3 drops the meter, not heard in round 2.
        scanRound(nextRound);
        aliasOnly.advertise(-51);
        assertEquals(2, listView.getCount());
        // A device therefore stays listed through the round after the one in which it was last
        // heard.
        scanRound(nextRound);
        assertEquals(1, listView.getCount());
        assertEquals("Meter alias", row(listView, 0, R.id.nameTextView));

        // A paused list scans no more.
        list.pause();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void theListsBackButtonReturnsWithoutAChoice() {
        // Setting the extra to false shows the list's back button.
        Intent intent = new Intent(app, BleListActivity.class).putExtra("HIDE_BACK_BUTTON", false);
        BleListActivity list = Robolectric.buildActivity(BleListActivity.class, intent).setup().get();

        assertTrue(shown(list, R.id.backButton));
        list.findViewById(R.id.backButton).performClick();
        assertTrue(list.isFinishing());
        // Back leaves with RESULT_CANCELED and saves no address, so the setting keeps its empty
        // default.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertEquals("", UserConfig.getBleMacAddress(app));
    }

    @Test
    public void aUnitButtonSavesAndShowsItsUnit() {
        MainActivity main = launch().get();

        main.findViewById(R.id.inh20Button).performClick();

        // One click both shows the unit on screen and saves it.
        assertEquals("inh2o", text(main, R.id.unitTextView));
        assertEquals(Unit.INH2O, UserConfig.getUnit(app));
    }

    @Test
    public void theIntervalLabelListsSecondsAndSavesThePick() {
        MainActivity main = launch().get();
        // With nothing saved, the label shows the first entry of update_interval_array.
        assertEquals("Update interval: 1", text(main, R.id.updateInterval));

        main.findViewById(R.id.updateInterval).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog lists the array entries as text. Entry 2 is "10", and clicking it saves 10
        // seconds.
        assertEquals("10", dialog.getListView().getAdapter().getItem(2));
        shadowOf(dialog).clickOnItem(2);

        assertEquals("Update interval: 10", text(main, R.id.updateInterval));
        assertEquals(10, UserConfig.getUpdateInterval(app));
    }

    @Test
    public void rescanDropsTheLinkAndOpensTheListWithItsBackButton() {
        MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");
        MainActivity main = connect(meter);
        // connect links the meter, so the status reads connected before the rescan.
        assertEquals("connected", text(main, R.id.connectStatusTextView));

        main.findViewById(R.id.rightButtonImageButton).performClick();
        // Runs the main looper so that work posted by the rescan is done before the checks.
        idleMain();

        // Rescan closes the meter's GATT link and, unlike at start, opens the list with its back
        // button showing.
        assertTrue(shadowOf(meter.gatt).isClosed());
        assertEquals("disconnected", text(main, R.id.connectStatusTextView));
        BleListActivity list = openDeviceList(main).get();
        assertTrue(shown(list, R.id.backButton));
    }
}
