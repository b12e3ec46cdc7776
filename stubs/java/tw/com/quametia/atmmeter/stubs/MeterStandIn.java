/*
 * Stand-in for the Bluetooth LE pressure meter, a device these machines lack. It is not the
 * meter's firmware: it plays the meter's side on Robolectric's Bluetooth shadows, so that the
 * app's own scan, GATT and decoding code runs unchanged.
 */
package tw.com.quametia.atmmeter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class MeterStandIn {

    static final UUID SERVICE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    static final UUID READ = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public final BluetoothDevice device;

    /** The link the app opened last, or null. */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /** A meter with no name (null) is only found by its alias, if it has one. */
    public MeterStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        // Each connectGatt of the app reaches the meter, which then serves its GATT table.
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                serve(newGatt);
            }
        });
    }

    private void serve(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(notify);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        notifyCharacteristic = notify;
    }

    /** One advertisement, with a scan record that carries the name, to every running scan. */
    public void advertise(int rssi) {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(5 + nameBytes.length);
        record.put(new byte[] { 2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09 }).put(nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi,
                SystemClock.elapsedRealtimeNanos());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Type 0x77: the magnitude in Pa and a sign byte, 1 for negative. */
    public boolean sendModel1(float pascal, int battery) {
        byte[] value = floatBytes(Math.abs(pascal));
        return send(new byte[] { 0x44, 0x77, value[0], value[1], value[2], value[3], (byte) (pascal < 0 ? 1 : 0), (byte) battery });
    }

    /** Type 0x88: the signed value in Pa and the meter's unit byte. */
    public boolean sendModel2(float pascal, int unit, int battery) {
        byte[] value = floatBytes(pascal);
        return send(new byte[] { 0x44, (byte) 0x88, value[0], value[1], value[2], value[3], (byte) unit, (byte) battery });
    }

    /**
     * Notifies the packet on ff02, as the meter does once the app has switched notifications on
     * (the 2902 descriptor written). Returns whether it was sent.
     */
    public boolean send(byte[] packet) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return false;
        }
        byte[] ccc = notifyCharacteristic.getDescriptor(CCC).getValue();
        if (!Arrays.equals(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        notifyCharacteristic.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
        return true;
    }

    /**
     * The link ends with that status: 8 (supervision timeout) when the meter goes out of reach,
     * 0 when the meter ends it normally.
     */
    public void dropLink(int status) {
        BluetoothGatt lost = gatt;
        gatt = null;
        shadowOf(lost).getGattCallback().onConnectionStateChange(lost, status, BluetoothGatt.STATE_DISCONNECTED);
    }

    static byte[] floatBytes(float pascal) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(pascal).array();
    }
}
