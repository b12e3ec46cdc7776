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
     * Writes sendata in 20-byte chunks, calling Global.sleep(1500) between chunks. Example: 45
     * bytes gives writes of 20, 20 and 5 bytes with two 1500 ms sleeps. An empty array writes
     * nothing.
     */
    public static void sendData(BluetoothGatt BG,BluetoothGattCharacteristic BC,byte[] sendata) {
        int h = sendata.length / 20;
        for(int i = 0;i < h; i++) {
            if(i > 0) {
                Global.sleep(1500);
            }

            byte[] data = new byte[20];
            for(int j = 0; j < 20; j++) {
                data[j] = sendata[i*20+j];
            }
            BC.setValue(data);
            BG.writeCharacteristic(BC);
        }

        int l = sendata.length%20;
        if(l > 0) {
            // No sleep before the tail when it is the only chunk.
            if(h>0) {
                Global.sleep(1500);
            }
            byte[] data = new byte[l];
            for(int i=0; i<l; i++) {
                data[i] = sendata[h*20+i];
            }
            BC.setValue(data);
            BG.writeCharacteristic(BC);
        }
    }

}
