/*
 * Lists nearby BLE devices that advertise a name and saves the one the user taps. While the
 * activity is resumed, a Timer fires every 5 seconds, and each tick is posted through
 * Global.handlerPost. A tick stops the LE scan, prunes stale entries and starts a new scan.
 * Results land in bleScanResult, which keeps bluetoothData keyed by MAC address and stamps each
 * entry with the current scanCounter, so startDiscovery can drop devices missed for a full round.
 * Tapping a row stores the device in UserConfig and Global.dbBluetooth, then finishes with
 * RESULT_OK.
 */
package tw.com.quametia.atmmeter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.quametia.atmmeter.database.UserConfig;
import tw.com.quametia.atmmeter.model.DbBluetooth;

public class BleListActivity extends CommonActivity {

    private ListView listView = null;
    /**
     * Keyed by MAC address, so repeated advertisements update one entry instead of adding
     * duplicates.
     */
    private HashMap<String, DbBluetooth> bluetoothData = null;
    /**
     * Round number, raised once per timer tick; an entry stamped below it at the next tick was not
     * seen during the last round.
     */
    private int scanCounter = 0;

    private Timer timerRepeat;

    private final String PREFIX_NAME = "";

    private BluetoothLeScanner bleScanner;
    private ScanSettings bleSettings;
    private List<ScanFilter> bleFilters;
    private ScanCallback bleScanCallback;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothListAdapter bluetoothListAdapter = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_list);

        initTitleView();
        setTitleProgressBarVisible(true);

        setTitle(R.string.ble_list_title);

        // Ensures Bluetooth is available on the device and enables it if needed.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity alerts and closes, leaving bluetoothData null, which the
        // discovery methods check before use.
        if (bluetoothAdapter == null) {
            Global.alert(context, R.string.only_support_ble_device);
            finish();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        bluetoothData = new HashMap<String, DbBluetooth>();

        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position indexes a fresh copy of the map's values. This matches the
                // adapter because both copies come from the same map, which is rebuilt into the
                // adapter after every add or removal, and overwriting an existing key keeps its
                // order.
                final List<DbBluetooth> dataBluetoothArray = new ArrayList<DbBluetooth>(bluetoothData.values());
                Global.dbBluetooth = dataBluetoothArray.get(position);

                if (Global.dbBluetooth != null) {
                    UserConfig.setBleDeviceName(view.getContext(), Global.dbBluetooth.name);
                    UserConfig.setBleMacAddress(view.getContext(), Global.dbBluetooth.address);
                }

                setResult(RESULT_OK);
                finish();
            }
        });

        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // Every advertisement, including repeats from the same device, goes through
                // bleScanResult.
                bleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

                super.onScanResult(callbackType, result);
            }
        };

        Intent it = getIntent();
        if (it != null) {

            // The back button is shown unless the caller passed HIDE_BACK_BUTTON as true.
            enableBackBotton(!it.getBooleanExtra("HIDE_BACK_BUTTON", false));
            it.getBooleanExtra("AUTO_CONNECT_BLE",false);

        }
    }

    @Override
    protected void onResume() {

        // The timer's first tick runs at once, so scanning begins as soon as the activity resumes;
        // onPause cancels it.
        startTimer();

        super.onResume();
    }

    @Override
    protected void onPause() {

        stopTimer();

        stopDiscovery();

        super.onPause();
    }

    @Override
    public void onDestroy() {

        stopTimer();

        stopDiscovery();

        super.onDestroy();
    }

    private void startTimer() {

        timerRepeat = new Timer();
        // Each tick restarts the scan instead of keeping one long scan; the restart is posted
        // through Global.handlerPost rather than run on the Timer thread.
        timerRepeat.schedule(new TimerTask() {
            public void run() {

                Global.handlerPost(new Runnable() {
                    public void run() {

                        // restart the scan on every tick
                        stopDiscovery();

                        startDiscovery();
                    }
                });

            }
        }, 0L, 5000L);
    }

    private void stopTimer() {

        if (timerRepeat != null) {
            timerRepeat.cancel();
            timerRepeat.purge();
            timerRepeat = null;
        }
    }

    @SuppressLint("NewApi")
    private void startDiscovery() {

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (bluetoothData == null) {
            return;
        }

        // Example: at the tick where scanCounter is 2, an entry stamped 1 was last seen before the
        // previous tick and is removed, while one stamped 2 stays; the count then becomes 3.
        if (bluetoothData.size() > 0) {

            Iterator<Map.Entry<String, DbBluetooth>> entryIt = bluetoothData.entrySet().iterator();

            boolean needUpdate = false;

            while (entryIt.hasNext()) {
                Map.Entry<String, DbBluetooth> pair = entryIt.next();
                DbBluetooth checkDB = pair.getValue();
                if (checkDB.counter < (scanCounter)) {
                    entryIt.remove();
                    needUpdate = true;
                }
            }

            // The list is rebuilt only when something was removed.
            if (needUpdate) {
                updateBluetoothListView();
            }

        }

        scanCounter++;

        // The scanner, the low-latency settings and the empty filter list are made once and
        // reused; an empty filter list does not narrow the scan.
        if (bleScanner == null) {

            bleScanner = bluetoothAdapter.getBluetoothLeScanner();

            bleSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            bleFilters = new ArrayList<ScanFilter>();
        }

        bleScanner.startScan(bleFilters, bleSettings, bleScanCallback);

    }

    @SuppressLint("NewApi")
    private void stopDiscovery() {

        // Uses the same guards as startDiscovery, so stopScan is skipped when Bluetooth is off or
        // setup never finished.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (bluetoothData == null) {
            return;
        }

        if (bleScanner != null) {
            bleScanner.stopScan(bleScanCallback);
        }

    }

    /**
     * Reads the device alias through reflection, trying getAliasName and then getAlias; returns an
     * empty string if neither can be found or the call throws.
     */
    private String getAliasData(BluetoothDevice device) {

        String returnValue = "";

        try {

            Method method = null;
            try {
                method = device.getClass().getMethod("getAliasName");
            } catch (NoSuchMethodException e) {
                // getAliasName is gone from newer Android; getAlias below takes its place.
            }

            if(method == null) {
                method = device.getClass().getMethod("getAlias");
            }

            if (method != null) {

                returnValue = (String) method.invoke(device);

            }

        } catch (NoSuchMethodException e) {

            e.printStackTrace();

        } catch (InvocationTargetException e) {

            e.printStackTrace();

        } catch (IllegalAccessException e) {

            e.printStackTrace();

        }

        return returnValue;

    }

    /**
     * Uses the advertised name, or the alias when that is empty, and devices with neither are
     * ignored; a non-blank PREFIX_NAME further limits names to those starting with it.
     */
    private void bleScanResult(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

        String deviceName = device.getName();

        if (Global.isEmptyString(deviceName)) {

            deviceName = getAliasData(device);

        }

        boolean isAdd = false;

        if (!Global.isEmptyString(deviceName)) {

            if (!Global.isEmptyString(PREFIX_NAME)) {

                isAdd = deviceName.startsWith(PREFIX_NAME);

            } else {

                isAdd = true;
            }

        }

        if (isAdd) {

            // A new device triggers a full adapter rebuild, which must come before
            // notifyDataSetChanged because the adapter is null until the first add.
            DbBluetooth checkDB = bluetoothData.get(device.getAddress());
            if (checkDB == null) {
                DbBluetooth db = new DbBluetooth();
                db.name = deviceName;
                db.address = device.getAddress();
                db.rssi = rssi;
                db.bluetoothDevice = device;
                db.counter = scanCounter;
                bluetoothData.put(db.address, db);

                updateBluetoothListView();
                bluetoothListAdapter.notifyDataSetChanged();

            } else {
                // A known device only gets a fresh RSSI and round stamp, which keeps it from being
                // pruned; the put overwrites the same key, so map order is unchanged.
                checkDB.rssi = rssi;
                checkDB.counter = scanCounter;
                bluetoothData.put(checkDB.address, checkDB);

                //update rssi
                bluetoothListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the adapter with one over a snapshot of the map's values, so adds and removals
     * appear only after this runs again.
     */
    private void updateBluetoothListView() {

        final List<DbBluetooth> dataBluetoothArray = new ArrayList<DbBluetooth>(bluetoothData.values());

        bluetoothListAdapter = new BluetoothListAdapter(this, dataBluetoothArray);
        listView.setAdapter(bluetoothListAdapter);

    }

    @Override
    protected void backButtonOnClick(Context context) {

        super.backButtonOnClick(context);

    }
}
