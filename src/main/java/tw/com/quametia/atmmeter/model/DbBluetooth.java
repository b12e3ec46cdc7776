package tw.com.quametia.atmmeter.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, keyed by address in BleListActivity.
 */
public class DbBluetooth {

	public String name;

	public String address;

	public int rssi;

	public BluetoothDevice bluetoothDevice;

	/** The scan round in which the device was last seen. */
	public int counter;
}
