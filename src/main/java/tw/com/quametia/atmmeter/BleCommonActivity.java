/*
 * Base activity that connects to one saved BLE device and turns its notifications into readings.
 * initBLE must succeed first, because connect uses the adapter it stores. connect reads the saved
 * MAC address and opens a GATT link, and that link's events arrive in gattcallback. After service
 * discovery, notifications on the write characteristic are turned on. Each frame that reaches
 * onCharacteristicChanged is decoded with the native calculate and passed to updateData. Progress
 * is reported through sendEmptyMessage with the HANDLER_ codes, and the hook methods are empty in
 * this class. disconnect tears the link down and clears the GATT fields.
 */
package tw.com.quametia.atmmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tw.com.quametia.atmmeter.database.UserConfig;

public class BleCommonActivity extends CommonActivity {

    static {
        // Loads the native library behind calculate once, when the class loads, before any frame
        // can be decoded.
        System.loadLibrary("native-lib");
    }

    /**
     * Codes passed to sendEmptyMessage: the timer sends HANDLER_CONNECT_BT, and the GATT callback
     * sends the connecting, connected and disconnected codes.
     */
    public static final int HANDLER_CONNECT_BT = 0;
    public static final int HANDLER_DISCONNECT_BT = 1;
    public static final int HANDLER_REQUEST_ENABLE_BT = 2;
    public static final int HANDLER_BLE_CONNECTING_FLAG = 3;
    public static final int HANDLER_BLE_CONNECTED_FLAG = 4;
    public static final int HANDLER_BLE_DISCONNECTED_FLAG = 5;
    /**
     * Set true once the target service is found in onServicesDiscovered, even if its write
     * characteristic is absent, and set false at the start of disconnect.
     */
    protected boolean isBleConnected = false;
    protected Timer btConnectTimer = null;
    protected Timer btKeepAliveTimer = null;

    protected BluetoothDevice bluetoothDevice;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothGatt connGatt;
    protected BluetoothGattCharacteristic writeChara;
    protected BluetoothGattCharacteristic readChara;
    protected BluetoothGattDescriptor writeDesc;

    /**
     * Passes the four value bytes, in frame order, to the native calculate;
     * onCharacteristicChanged may then negate the result.
     */
    protected float doCalcute(byte d0, byte d1, byte d2, byte d3) {

        return calculate(d0, d1, d2, d3);

    }

    /**
     * Empty in this class; it is called from the Timer thread and from the GATT callback with the
     * HANDLER_ codes.
     */
    protected void sendEmptyMessage(int msgID) {
    }

    /**
     * Empty in this class; it receives every notification value before any length or header check,
     * including frames that are then ignored.
     */
    protected void onBleDataReceived(byte[] bytes) {

    }

    /**
     * Returns false, after a long toast, when the device lacks the BLE feature or the Bluetooth
     * manager gives no adapter; connect dereferences the adapter, so it needs a true result first.
     */
    protected boolean initBLE() {

        if (!BleUtil.isBLESupported(this)) {
            Toast.makeText(this, R.string.only_support_ble_device, Toast.LENGTH_LONG).show();
            return false;
        }

        bluetoothAdapter = BleUtil.getManager(this).getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.only_support_ble_device, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    protected void connect() {

        String macAddress = UserConfig.getBleMacAddress(context);

        // An empty saved address or the all-FF address returns here without touching Bluetooth.
        if(Global.isEmptyString(macAddress) || "FF:FF:FF:FF:FF:FF".equals(macAddress)) {
            return;
        }

        // enable is only requested; the code goes on to connect without waiting for the radio to
        // be on.
        if(!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);

        if(bluetoothDevice != null) {
            // autoConnect is false, so this asks for a direct connection, and its events go to
            // gattcallback.
            connGatt = bluetoothDevice.connectGatt(this, false, gattcallback);
        }

        if(connGatt != null) {
            connGatt.connect();
        }

    }

    /**
     * Synchronized so two calls cannot run this teardown at once. It clears the connected flag and
     * stops the reconnect timer, then turns notifications off through the configuration
     * descriptor, and only then disconnects and closes.
     */
    protected synchronized void disconnect() {

        isBleConnected = false;
        cancelAutoConnectTimer();

        if(bluetoothAdapter != null){
            bluetoothAdapter.cancelDiscovery();
        }

        if(connGatt != null) {

            if(writeChara != null) {

                connGatt.setCharacteristicNotification(writeChara,false);

                writeDesc = writeChara.getDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG));
                writeDesc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                connGatt.writeDescriptor(writeDesc);

            }

            connGatt.disconnect();
            connGatt.close();

        }

        // Once these are cleared, the next successful service discovery has to set them again.
        writeChara = null;
        readChara = null;
        connGatt = null;

    }

    /**
     * Cancels any running timer first, so at most one exists. It then sends HANDLER_CONNECT_BT
     * every 5 seconds, starting 5 seconds from now, on the Timer thread.
     */
    protected void startAutoConnectTimer() {

        cancelAutoConnectTimer();

        btConnectTimer = new Timer();
        btConnectTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                BleCommonActivity.this.sendEmptyMessage(HANDLER_CONNECT_BT);

            }
        }, 1000*5, 1000*5);

    }

    protected void cancelAutoConnectTimer() {

        if(btConnectTimer != null) {

            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startAutoConnectTimer always builds a new one.
            btConnectTimer.cancel();
            btConnectTimer.purge();
            btConnectTimer = null;

        }

    }

    /**
     * Empty in this class; it receives the signed reading, model 1 or 2, the battery byte, the
     * saved MAC address and error code 0, 1 or 2.
     */
    protected void updateData(float p,int model,int battery,String address,int ipaError) {
    }

    protected void deviceConnected() {
    }

    protected void deviceDisconnected() {
    }

    protected final BluetoothGattCallback gattcallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {

            // Services are discovered only on a link that came up. A link that ended normally is
            // reported by the newState branch below.
            if(status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    sendEmptyMessage(HANDLER_BLE_CONNECTING_FLAG);
                    // Uses the connGatt field rather than the callback argument, so it relies on
                    // connect having stored the link.
                    connGatt.discoverServices();
                }

            }

            else if(status == 0x85) {
                //PairFail

            } else {
                //other
                sendEmptyMessage(HANDLER_BLE_DISCONNECTED_FLAG);
            }

            // Runs whatever the status was, so deviceConnected or deviceDisconnected is also
            // called after a failure status has sent HANDLER_BLE_DISCONNECTED_FLAG.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("BLED-GATT", "Connected to GATT server.");
                deviceConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("BLED-GATT", "Disconnected from GATT server.");
                deviceDisconnected();
            }

            super.onConnectionStateChange(bluetoothGatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            sendEmptyMessage(HANDLER_BLE_CONNECTING_FLAG);

            List<BluetoothGattService> btServices = gatt.getServices();
            for(BluetoothGattService bleService : btServices) {
                if (bleService != null && bleService.getUuid() != null) {

                    Log.d("UDID", bleService.getUuid().toString());

                    // Service UUIDs are compared as strings, ignoring case; the break below means
                    // only the first matching service is used.
                    if(BleUUID.TARGET_UUID.equalsIgnoreCase(bleService.getUuid().toString())) {

                        bluetoothAdapter.cancelDiscovery();

                        writeChara = bleService.getCharacteristic(UUID.fromString(BleUUID.TARGET_WRITE_UUID));

                        readChara = bleService.getCharacteristic(UUID.fromString(BleUUID.TARGET_READ_UUID));

                        if (writeChara != null) {

                            writeChara = bleService.getCharacteristic(UUID.fromString(BleUUID.TARGET_WRITE_UUID));
                            // Turning notifications on takes two steps: the local flag, then
                            // writing ENABLE_NOTIFICATION_VALUE to the device's client
                            // configuration descriptor.
                            connGatt.setCharacteristicNotification(writeChara,true);
                            writeDesc = writeChara.getDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG));
                            writeDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            connGatt.writeDescriptor(writeDesc);
                        }

                        // Set after the target service is found, whether or not the write
                        // characteristic existed.
                        isBleConnected = true;
                        sendEmptyMessage(HANDLER_BLE_CONNECTED_FLAG);

                        break;

                    }

                }
            }

            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // Formats one byte as [0xNN]. Every branch gives the same text, because a byte is never
        // 128 or more and %02X prints a negative byte as its unsigned value. For example, C_END,
        // which is -64, gives [0xC0].
        public String ascii(byte val) {

            if(val >= 32 && val < 128) {
                return String.format("[0x%02X]",val);
            } else if(val == BleUtil.C_END) {
                return "[0xC0]";
            } else {
                return String.format("[0x%02X]",val);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            byte[] cmd = characteristic.getValue();

            onBleDataReceived(cmd);

            // The length guard keeps a one-byte value from failing when the type byte is read.
            int packetType = cmd.length > 1 ? (cmd[1] & 0xFF) : 0;

            // A frame needs at least 8 bytes, with 0x44 first and type 0x77 or 0x88 second. Bytes
            // 2 to 5 carry the value, and byte 7 is passed on as the battery level.
            if (cmd.length >= 8 && cmd[0] == 0x44 && (packetType == 0x77 || packetType == 0x88)) { // D

                float p = doCalcute(cmd[2],cmd[3],cmd[4],cmd[5]);
                int model = 0;
                int ipaError = 0;

                if(packetType == 0x77) { // D, w

                    if (cmd[6] == 1) { // 1:Neg(-), 0:Posi(+)

                        // Example: for type 0x77 with byte 6 equal to 1, a native result of 1500.0
                        // becomes -1500.0, and any other byte 6 leaves it positive; type 0x88
                        // frames are never negated.
                        p *= -1f;

                    }

                    model = 1;

                    int low_byte = cmd[2] & 0xFF;
                    int middle_1_byte = cmd[3] & 0xFF;
                    int middle_2_byte = cmd[4] & 0xFF;
                    int high_byte = cmd[5] & 0xFF;

                    // Four 0xFE value bytes give error code 1 and four 0xFF bytes give 2; p is
                    // still computed from those bytes and passed along.
                    if(low_byte == 0xFE && middle_1_byte == 0xFE && middle_2_byte == 0xFE && high_byte == 0xFE) {

                        ipaError = 1;

                    } else if(low_byte == 0xFF && middle_1_byte == 0xFF && middle_2_byte == 0xFF && high_byte == 0xFF) {

                        ipaError = 2;

                    }

                } else if(packetType == 0x88) {

                    model = 2;

                    int low_byte = cmd[2] & 0xFF;
                    int middle_1_byte = cmd[3] & 0xFF;
                    int middle_2_byte = cmd[4] & 0xFF;
                    int high_byte = cmd[5] & 0xFF;

                    if(low_byte == 0xFE && middle_1_byte == 0xFE && middle_2_byte == 0xFE && high_byte == 0xFE) {

                        ipaError = 1;

                    } else if(low_byte == 0xFF && middle_1_byte == 0xFF && middle_2_byte == 0xFF && high_byte == 0xFF) {

                        ipaError = 2;

                    }

                }

                // cmd[7] is a signed byte widened to int, so a value above 0x7F arrives negative;
                // the address comes from saved settings, not from the link.
                updateData(p,model,cmd[7],UserConfig.getBleMacAddress(BleCommonActivity.this.context),ipaError);

                // Logging only: prints byte 6 and the reading scaled by fixed factors into each
                // named unit.
                Log.i("ATMV",String.format("%d,bar:%.3f,ozin2:%.2f,psi:%.3f,inhg:%.3f,mbar:%.1f",
                        cmd[6],
                        p * 0.01f * 0.001f,
                        0.23206039f * p * 0.01f,
                        0.14503774f * p * 0.001f,
                        0.2952999f * p * 0.001f,
                        p * 0.1f * 0.1f
                ));
                Log.i("ATMV",String.format("%d,mmhg:%.1f,kpa:%.2f,kgcm2:%.3f,inh20:%.2f,fth2o:%.3f,cmh2o:%.1f",
                        cmd[6],
                        0.075006165f * p * 0.1f,
                        0.1f * p * 0.01,
                        0.010197162f * p * 0.001f,
                        0.40146458f * p * 0.01f,
                        0.3345538f * p * 0.001f,
                        0.11019745f * p * 0.09f
                ));
            }

            super.onCharacteristicChanged(gatt, characteristic);

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

    };

    /**
     * Implemented in the native library loaded above; takes the four value bytes in frame order.
     */
    public native float calculate(byte d0,byte d1,byte d2,byte d3);

}
