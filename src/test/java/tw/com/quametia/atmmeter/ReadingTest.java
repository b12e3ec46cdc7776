/*
 * Drives the app's Bluetooth path against MeterStandIn. It covers scanning and picking the meter,
 * the status text through connecting and connected, and decoding notification packets into value,
 * unit and battery icon. It also covers reconnecting after a dropped link and BleUtil.sendData's
 * chunked writes. Tests connect through the AppLauncher helpers. After each meter action they call
 * idleMain so the main looper runs the UI work the app posted before the screen is checked.
 */
package tw.com.quametia.atmmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.connect;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.idleMain;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.launch;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.openDeviceList;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.pick;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.screen;
import static tw.com.quametia.atmmeter.stubs.AppLauncher.text;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tw.com.quametia.atmmeter.stubs.MeterStandIn;

public class ReadingTest extends AppTestBase {

    private final MeterStandIn meter = new MeterStandIn("Pressure meter", "00:11:22:33:44:55");

    private String status(MainActivity main) {
        return text(main, R.id.connectStatusTextView);
    }

    @Test
    public void theAppConnectsAndShowsEachReadingInTheCurrentUnit() {
        MainActivity main = launch().get();
        ActivityController<BleListActivity> list = openDeviceList(main);
        meter.advertise(-58);
        pick(main, list, meter.name);
        // The loop runs one main-looper task at a time until the status leaves "disconnected".
        // That makes the passing "connecting" state visible before idleMain runs the remaining
        // tasks.
        while (status(main).equals("disconnected")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("connecting", status(main));
        idleMain();
        assertEquals("connected", status(main));
        assertEquals("Meter connected", ShadowToast.getTextOfLatestToast());

        // sendModel1 returns true only while the link is up and the app has written
        // ENABLE_NOTIFICATION_VALUE to the 2902 descriptor. It therefore also proves that
        // notifications were switched on. 1234 Pa shows as 12.3 mbar.
        assertTrue(meter.sendModel1(1234f, Battery.FULL));
        idleMain();
        assertEquals("status connected | value 12.3 | unit mbar | battery battery_full", screen(main));
    }

    @Test
    public void packetsAreDecodedByTypeAndMarkers() {
        MainActivity main = connect(meter);
        // 0xFE and 0xFF do not fit in a signed Java byte without a cast; they become -2 and -1.
        byte fe = (byte) 0xFE;
        byte ff = (byte) 0xFF;

        // Model 1 sends the magnitude and sign byte 1, so -1234 Pa shows as -12.3 mbar, and
        // Battery.LOW picks battery_low.
        meter.sendModel1(-1234f, Battery.LOW);
        idleMain();
        assertEquals("status connected | value -12.3 | unit mbar | battery battery_low", screen(main));

        // Model 2 shows two decimals in mbar, and its value carries its own sign.
        meter.sendModel2(-1234.5f, 0, Battery.EMPTY);
        idleMain();
        assertEquals("-12.34", text(main, R.id.valueTextView));

        // Too short, or not a 0x44 packet: nothing changes.
        meter.send(new byte[] { 0x44, 0x77, 0, 0, 0, 0, 0 });
        meter.send(new byte[] { 0x45, 0x77, 0, 0, 0, 0, 0, 3 });
        meter.send(new byte[] { 0x44, 0x66, 0, 0, 0, 0, 0, 3 });
        idleMain();
        assertEquals("status connected | value -12.34 | unit mbar | battery battery_empty", screen(main));

        // Four 0xFE bytes in the float position of a model 1 packet show ERROR1. Four 0xFF bytes
        // in a model 2 packet show ERROR2.
        meter.send(new byte[] { 0x44, 0x77, fe, fe, fe, fe, 0, 3 });
        idleMain();
        assertEquals("ERROR1", text(main, R.id.valueTextView));
        meter.send(new byte[] { 0x44, (byte) 0x88, ff, ff, ff, ff, 0, 3 });
        idleMain();
        assertEquals("ERROR2", text(main, R.id.valueTextView));
    }

    @Test
    public void whenTheLinkDropsTheAppReconnectsFiveSecondsLater() {
        MainActivity main = connect(meter);
        BluetoothGatt first = meter.gatt;

        meter.dropLink(8);
        idleMain();
        assertEquals("disconnected", status(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("disconnected", status(main));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("connected", status(main));
        // Reconnecting opens a new BluetoothGatt rather than reusing the dropped one.
        assertNotSame(first, meter.gatt);
        assertTrue(meter.sendModel1(500f, Battery.HALF));
        idleMain();
        // 500 Pa is 5.00 mbar, shown as "5.0", so readings flow on the new link.
        assertEquals("5.0", text(main, R.id.valueTextView));

        // Ended normally, the link is not taken for one coming up: disconnected shows at once.
        meter.dropLink(BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("disconnected", status(main));
    }

    @Test
    public void sendDataWritesTwentyBytePieces() {
        MainActivity main = connect(meter);
        final List<byte[]> writes = new ArrayList<byte[]>();
        // This anonymous subclass records every payload passed to setValue, so the test can count
        // and inspect each piece sendData writes.
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                writes.add(value);
                return super.setValue(value);
            }
        };
        // Attaches the characteristic to a service, like those discovered on a device.
        new BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(command);
        // 45 bytes valued 0..44 split into pieces of 20, 20 and 5. The second piece starts with
        // byte 20, and the 5-byte piece is the last one written to the GATT.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }

        BleUtil.sendData(main.connGatt, command, data);

        assertEquals(3, writes.size());
        assertEquals(20, writes.get(0).length);
        assertEquals(20, writes.get(1)[0]);
        assertEquals(5, writes.get(2).length);
        assertArrayEquals(writes.get(2), shadowOf(main.connGatt).getLatestWrittenBytes());
    }
}
