/*
 * Bluetooth helpers that get the system BluetoothManager, check for the BLE feature, and write a
 * byte array to a characteristic in pieces of at most 20 bytes.
 */
package tw.com.quametia.atmmeter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtil {

    public final static byte C_END = (byte) 0xC0;
    public final static byte C_ESC = (byte) 0xDB;
    public final static byte C_ESC_END = (byte) 0xDC;
    public final static byte C_ESC_ESC = (byte) 0xDD;

    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Writes the full 20-byte chunks, then any remainder, sleeping 1500 ms between writes on the
     * caller's thread. Example: 45 bytes give chunkCount 2 and tailLength 5, so there are three
     * writes with 3 seconds of sleep in total. An empty array writes nothing.
     */
    public static void sendData(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,byte[] sendata) {
        int chunkCount = sendata.length / 20;
        for(int i = 0;i < chunkCount; i++) {
            if(i > 0) {
                Global.sleep(1500);
            }

            byte[] data = new byte[20];
            for(int j = 0; j < 20; j++) {
                data[j] = sendata[i*20+j];
            }
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }

        int tailLength = sendata.length%20;
        if(tailLength > 0) {
            if(chunkCount>0) {
                Global.sleep(1500);
            }
            byte[] data = new byte[tailLength];
            for(int i=0; i<tailLength; i++) {
                data[i] = sendata[chunkCount*20+i];
            }
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
    }

}
