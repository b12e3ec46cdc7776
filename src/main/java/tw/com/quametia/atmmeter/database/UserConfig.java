/*
 * Reads and writes the app's settings in one private SharedPreferences file: the unit, the update
 * interval, the picked device's address and name, the export folder and a counter per unit. Each
 * setter uses apply, which updates the in-memory values at once and writes to disk in the
 * background. A getter called right after a setter therefore already sees the new value.
 */
package tw.com.quametia.atmmeter.database;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.quametia.atmmeter.R;
import tw.com.quametia.atmmeter.Unit;

public final class UserConfig {

	private static final String PREFS_NAME = "UserConfig";
	private static final String KEY_UNIT = "UNIT";
	private static final String KEY_UPDATE_INTERVAL = "UPDATE_INTERVAL";
	private static final String KEY_BLE_MAC_ADDRESS = "BLE_MAC_ADDRESS";
	private static final String KEY_BLE_DEVICE_NAME = "BLE_DEVICE_NAME";
	private static final String KEY_EXPORT_PATH = "EXPORT_PATH";
	private static final String KEY_UNIT_COUNT = "UNIT_COUNT_";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getUnit(Context context) {
		// Unit.MBAR until a unit is saved.
		return getPreferences(context).getString(KEY_UNIT, Unit.MBAR);
	}

	public static void setUnit(Context context, String unit) {
		getPreferences(context).edit().putString(KEY_UNIT, unit).apply();
	}

	/** In seconds; the first entry of update_interval_array until one is chosen. */
	public static int getUpdateInterval(Context context) {
		// The first array entry must parse as an int, or NumberFormatException is thrown.
		int first = Integer.parseInt(context.getResources().getStringArray(R.array.update_interval_array)[0]);
		return getPreferences(context).getInt(KEY_UPDATE_INTERVAL, first);
	}

	public static void setUpdateInterval(Context context, int seconds) {
		getPreferences(context).edit().putInt(KEY_UPDATE_INTERVAL, seconds).apply();
	}

	public static String getBleMacAddress(Context context) {
		// An empty string means no device has been picked yet.
		return getPreferences(context).getString(KEY_BLE_MAC_ADDRESS, "");
	}

	public static void setBleMacAddress(Context context, String address) {
		getPreferences(context).edit().putString(KEY_BLE_MAC_ADDRESS, address).apply();
	}

	public static void setBleDeviceName(Context context, String name) {
		getPreferences(context).edit().putString(KEY_BLE_DEVICE_NAME, name).apply();
	}

	/** "" until a folder is chosen; callers then fall back to Downloads. */
	public static String getExportPath(Context context) {
		return getPreferences(context).getString(KEY_EXPORT_PATH, "");
	}

	public static void setExportPath(Context context, String path) {
		getPreferences(context).edit().putString(KEY_EXPORT_PATH, path).apply();
	}

	public static void incUnitCount(Context context, String unit) {
		// Reads the current count and stores it plus one, so a unit that was never counted goes
		// from 0 to 1. Each unit has its own key, made of the prefix followed by the unit text.
		getPreferences(context).edit().putInt(KEY_UNIT_COUNT + unit, getUnitCount(context, unit) + 1).apply();
	}

	public static int getUnitCount(Context context, String unit) {
		return getPreferences(context).getInt(KEY_UNIT_COUNT + unit, 0);
	}
}
