/*
 * String UUIDs for the target GATT service, its write and read characteristics, and the client
 * characteristic configuration descriptor used to switch notifications.
 */
package tw.com.quametia.atmmeter;

public final class BleUUID {
        public static final String TARGET_UUID = "0000ff12-0000-1000-8000-00805f9b34fb";
        public static final String TARGET_WRITE_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
        public static final String TARGET_READ_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
        public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
