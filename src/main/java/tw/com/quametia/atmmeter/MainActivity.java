/*
 * Shows live pressure readings from a Bluetooth LE meter. Each reading is converted into the unit
 * the user picked, and readings are logged no more often than the chosen update interval and never
 * twice within one second. The log can be exported as an .xls spreadsheet that is saved or shared.
 * Bluetooth callbacks inherited from BleCommonActivity turn into message IDs, which go both to the
 * base class and to MyHandler on the main thread; MyHandler drives connecting, disconnecting, the
 * status text and a delayed reconnect loop. On first resume the activity opens BleListActivity,
 * and returning from it starts a connect, while exports run on worker threads that read the log,
 * write the workbook, clear the log, then share the file or show a toast.
 */
package tw.com.quametia.atmmeter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import jxl.Cell;
import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import tw.com.quametia.atmmeter.database.LogList;
import tw.com.quametia.atmmeter.database.MainDB;
import tw.com.quametia.atmmeter.database.UserConfig;

/**
 * context, titleView, isBleConnected and the HANDLER_ message constants used below are inherited
 * from BleCommonActivity.
 */
public class MainActivity extends BleCommonActivity implements View.OnClickListener {
    private TextView mValueTextView;
    private TextView mUnitTextView;
    private TextView mUpdateIntervalTextView;
    private ImageView mBatteryImageView;

    private String mCurrentUnit;
    /**
     * Time in ms of the last logged reading; it starts at 0, so the first reading after launch
     * always passes the interval check.
     */
    private long mLastUpdateTime;
    /**
     * Holds milliseconds once set: onCreate and the interval dialog multiply the stored seconds by
     * 1000, so 5 becomes 5000.
     */
    private int mUpdateInterval;

    /**
     * Broadcast once for each reading written to the log in updateData.
     */
    private Intent mUserActionIntent = new Intent("tw.com.quametia.atmmeter.USER_ACTION");

    private TextView connectStatusTextView;
    /**
     * Request codes that onActivityResult uses to tell the directory chooser result from the scan
     * list result.
     */
    private static final int REQUEST_DIRECTORY = 0;
    private static final int REQUEST_BLESCAN = 1;

    private MyHandler uiHandler;

    /**
     * Holds the activity only weakly, so queued or delayed messages do not keep a destroyed
     * activity alive; when the reference is gone, the null check drops the message. It is created
     * on the main thread without a looper argument, so handleMessage runs on the main thread.
     */
    static class MyHandler extends Handler {
        private WeakReference<MainActivity> mOuter;

        public MyHandler(MainActivity activity) {
            mOuter = new WeakReference<MainActivity>(activity);
        }

        public void handleMessage(Message msg) {
            MainActivity outer = mOuter.get();

            if (outer != null) {
                switch(msg.what) {
                    case HANDLER_CONNECT_BT:
                        // Calls Global.sleep(500) before connecting, then shows the connecting
                        // text; status 1, 2 and 3 mean connecting, connected and disconnected in
                        // setBleConnectStatus.
                        Global.sleep(500);
                        outer.connect();
                        outer.setBleConnectStatus(1);
                        break;
                    case HANDLER_DISCONNECT_BT:
                        outer.disconnect();
                        outer.setBleConnectStatus(3);
                        break;
                    case HANDLER_REQUEST_ENABLE_BT:
                        outer.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11001);
                        break;
                    case HANDLER_BLE_CONNECTING_FLAG:
                        outer.setBleConnectStatus(1);
                        break;
                    case HANDLER_BLE_CONNECTED_FLAG:
                        outer.setBleConnectStatus(2);

                        // Marks the link as up, then removes the wait dialog and stops the base
                        // class's auto-connect timer.
                        outer.isBleConnected = true;
                        outer.dismissWaitAlertView();
                        outer.cancelAutoConnectTimer();
                        break;
                    case HANDLER_BLE_DISCONNECTED_FLAG:
                        // After a drop, BLE is set up again and a connect is scheduled 5 seconds
                        // later; every later disconnect flag schedules another attempt the same
                        // way.
                        outer.setBleConnectStatus(3);
                        outer.initBLE();

                        // Try to reconnect after a delay
                        Global.handlerPostDelay(new Runnable() {
                            @Override
                            public void run() {
                                // MyHandler.this is the handler itself, so the delayed connect
                                // comes back through handleMessage.
                                MyHandler.this.sendEmptyMessage(HANDLER_CONNECT_BT);
                            }
                        }, 5000);
                        break;
                }
            }
        }
    }

    @Override
    protected void sendEmptyMessage(int msgID) {
        super.sendEmptyMessage(msgID);

        uiHandler.sendEmptyMessage(msgID);
    }

    @Override
    protected void onBleDataReceived(byte[] data) {
        super.onBleDataReceived(data);
    }

    private boolean allowDisconnectBLE = true;
    private boolean firstShowScanBLE = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the screen on while live readings are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Creates the directory that shareLog copies exports into on Android N and later.
        Global.createPath(Global.getAppSharePathName(context));

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without a BluetoothManager or adapter the device cannot be used; the return stops the
        // rest of setup on a finishing activity.
        if (manager == null) {
            Global.alert(context, R.string.only_support_ble_device);

            finish();
            return;
        }

        BluetoothAdapter mBluetoothAdapter = manager.getAdapter();
        if (mBluetoothAdapter == null) {
            Global.alert(context, R.string.only_support_ble_device);

            finish();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // Turns Bluetooth on directly with no user prompt; initBLE runs right after this call.
            mBluetoothAdapter.enable();
        }

        if (!initBLE()) {
            finish();
            return;
        }

        findViews();
        setListeners();

        // The label shows the stored value in seconds before the field is converted to
        // milliseconds.
        mUpdateInterval = UserConfig.getUpdateInterval(context);
        mUpdateIntervalTextView.setText("Update interval: "+mUpdateInterval);
        mUpdateInterval *= 1000;

        mCurrentUnit = UserConfig.getUnit(MainActivity.this);
        mUnitTextView.setText(mCurrentUnit);

        uiHandler = new MyHandler(this);

        initTitleView();
        enableBackBotton(false);
        enableExportBotton(true);
        setTitleProgressBarVisible(false);
        setTitle(R.string.app_name);

        // The title bar's right button reopens the scan list with a back button. Because
        // allowDisconnectBLE is set first, showScanBLE disconnects the current device.
        final ImageButton rightButtonImageButton = titleView.findViewById(R.id.rightButtonImageButton);
        rightButtonImageButton.setVisibility(View.VISIBLE);
        rightButtonImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowDisconnectBLE = true;
                showScanBLE(true, true);
            }
        });

        // Status 0 falls into the else branch of setBleConnectStatus and shows the disconnected
        // text.
        setBleConnectStatus(0);

        // Clears the reading log at each launch, so an export holds readings from this session
        // only.
        LogList.deleteAllLog(context);

        // The debug call runs on its own thread because network access is not allowed on the main
        // thread.
        if (Global.isNetworkAvailable(context)) {
            new Thread() {
                @Override
                public void run() {
                    WebService.debug(context, "start!!!");
                }
            }.start();
        }
    }

    private void findViews() {
        mBatteryImageView = findViewById(R.id.batteryImageView);
        mValueTextView = findViewById(R.id.valueTextView);
        mUnitTextView = findViewById(R.id.unitTextView);
        mUpdateIntervalTextView = findViewById(R.id.updateInterval);
        connectStatusTextView = findViewById(R.id.connectStatusTextView);
    }

    private void setListeners() {
        findViewById(R.id.barButton).setOnClickListener(this);
        findViewById(R.id.ozin2Button).setOnClickListener(this);
        findViewById(R.id.psiButton).setOnClickListener(this);
        findViewById(R.id.inhgButton).setOnClickListener(this);
        findViewById(R.id.mbarButton).setOnClickListener(this);
        findViewById(R.id.mmhgButton).setOnClickListener(this);
        findViewById(R.id.kpaButton).setOnClickListener(this);
        findViewById(R.id.kgcm2Button).setOnClickListener(this);
        findViewById(R.id.inh20Button).setOnClickListener(this);
        findViewById(R.id.fth2oButton).setOnClickListener(this);
        findViewById(R.id.cmh2oButton).setOnClickListener(this);
        findViewById(R.id.trendButton).setOnClickListener(this);
        mUpdateIntervalTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each unit button stores its unit key through changeUnit. The interval label opens the
        // interval picker, and the trend button opens the trend screen.
        switch (v.getId()) {
            case R.id.barButton:
                changeUnit("bar");
                break;
            case R.id.cmh2oButton:
                changeUnit("cmh2o");
                break;
            case R.id.fth2oButton:
                changeUnit("fth2o");
                break;
            case R.id.inh20Button:
                changeUnit("inh2o");
                break;
            case R.id.inhgButton:
                changeUnit("inhg");
                break;
            case R.id.kgcm2Button:
                changeUnit("kgcm2");
                break;
            case R.id.kpaButton:
                changeUnit("kpa");
                break;
            case R.id.mbarButton:
                changeUnit("mbar");
                break;
            case R.id.mmhgButton:
                changeUnit("mmhg");
                break;
            case R.id.ozin2Button:
                changeUnit("ozin2");
                break;
            case R.id.psiButton:
                changeUnit("psi");
                break;
            case R.id.updateInterval:
                showUpdateIntervalDialog();
                break;
            case R.id.trendButton:
                // Clearing this flag means a later showScanBLE call will not disconnect, until the
                // title button sets it back to true.
                allowDisconnectBLE = false;
                Intent it = new Intent(context, TrendActivity.class);
                // Passes the model of the last reading, which is 0 if none has arrived yet.
                it.putExtra("MODEL", deviceModel);
                Global.startActivity(MainActivity.this, it);
                break;
        }
    }

    private void changeUnit(String unit) {
        // Reads the unit back from UserConfig, so the label shows what was stored. The new unit
        // applies to the next reading and to the sheet and file names of the next export.
        UserConfig.setUnit(this, unit);
        mCurrentUnit = UserConfig.getUnit(this);
        mUnitTextView.setText(mCurrentUnit);
    }

    @Override
    protected void onResume() {
        // Prunes old log rows before the base class resumes.
        LogList.deleteOldLog(getApplicationContext());

        // The scan list opens only on the first resume, with its back button hidden and
        // auto-connect on.
        if (firstShowScanBLE) {
            firstShowScanBLE = false;

            allowDisconnectBLE = true;
            showScanBLE(false, true);
        }

        super.onResume();

        Global.setGoHome(false);
    }

    @Override
    protected void onPause() {
        if (allowDisconnectBLE == false) {

        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The try block covers onCreate returning early before uiHandler was created, where the
        // call would throw; otherwise it drops messages still queued on uiHandler.
        disconnect();
        try {
            uiHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void connect() {
        super.connect();
    }

    @Override
    protected void disconnect() {
        super.disconnect();
    }

    @Override
    protected boolean amIhome() {
        return true;
    }

    private void showScanBLE(boolean showBackButton, boolean autoConnectBLE) {
        // When allowed, the device is disconnected both through the handler and directly before
        // the list opens.
        if (allowDisconnectBLE) {
            uiHandler.sendEmptyMessage(HANDLER_DISCONNECT_BT);
            disconnect();
        }

        Intent it = new Intent(context, BleListActivity.class);
        it.putExtra("HIDE_BACK_BUTTON", !showBackButton);
        it.putExtra("AUTO_CONNECT_BLE", autoConnectBLE);

        // SINGLE_TOP stops a second copy of the scan list from stacking on one already on top.
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivityForResult(it, REQUEST_BLESCAN);
    }

    /**
     * Time of the last logged reading, used as a second guard: even with a 0-second interval,
     * readings are logged at most once per 1000 ms.
     */
    private long previousTime = 0;
    /**
     * Model reported by the last reading. It is used by the trend screen and by export conversion,
     * so every exported row is converted with this one model.
     */
    private int deviceModel = 0;

    @Override
    protected void updateData(final float value, final int model, final int battery, final String macAddress, final int ipaError) {
        Global.handlerPost(new Runnable() {
            @Override
            public void run() {
                int batteryIconResId = Battery.updateBatteryIcon(battery);
                mBatteryImageView.setImageResource(batteryIconResId);

                deviceModel = model;

                String v = "";

                if (model == 1) {
                    if (ipaError == 1) {
                        v = "ERROR1";
                    } else if (ipaError == 2) {
                        v = "ERROR2";
                    } else {
                        v = Unit.getValue(mCurrentUnit, model, value);
                    }
                } else if (model == 2) {
                    if (ipaError == 1) {
                        v = "ERROR1";
                    } else if (ipaError == 2) {
                        v = "ERROR2";
                    } else {
                        v = Unit.getValue(mCurrentUnit, model, value);
                    }
                }

                mValueTextView.setText(v);
                long currentTime = System.currentTimeMillis();
                // With a 5000 ms interval and the last log at 10000, a reading at 14000 is only
                // shown, while one at 15000 is logged. With a 0 interval, a reading 500 ms after
                // the last log returns early and leaves mLastUpdateTime unchanged.
                if (currentTime - mLastUpdateTime >= mUpdateInterval) {
                    long nowTime = System.currentTimeMillis();
                    if ((nowTime - previousTime) < 1000) {
                        return;
                    }

                    previousTime = nowTime;

                    sendBroadcast(mUserActionIntent);

                    // The raw value is logged unconverted; export converts it with whatever unit
                    // is current at that time.
                    LogList.setLog(context, value, macAddress, System.currentTimeMillis());

                    mLastUpdateTime = currentTime;
                }
            }
        });
    }

    @Override
    protected void exportButtonOnClick(Context context) {
        showDialog();
    }

    /**
     * Sizes each column to its longest non-empty cell, capped at 255 characters; for 10 characters
     * the width is 10*256+100 = 2660 units. A column whose cells are all empty keeps its default
     * width. The length test uses the untrimmed text, but the stored length is trimmed.
     */
    private void sheetAutoFitColumns(WritableSheet sheet) {
        for (int i = 0; i < sheet.getColumns(); i++) {
            Cell[] cells = sheet.getColumn(i);
            int longestStrLen = -1;

            if (cells.length == 0) continue;
            for (int j = 0; j < cells.length; j++) {
                if (cells[j].getContents().length() > longestStrLen) {
                    String str = cells[j].getContents();

                    if (str == null || str.isEmpty())
                        continue;

                    longestStrLen = str.trim().length();
                }
            }

            if (longestStrLen == -1) continue;

            if (longestStrLen > 255)
                longestStrLen = 255;

            CellView cv = sheet.getColumnView(i);
            cv.setSize(longestStrLen * 256 + 100); // Every character is 256 units wide, so scale it by chars
            sheet.setColumnView(i, cv);
        }
    }

    /**
     * Runs on a worker thread. It writes a header row, then one row per log entry from row 1,
     * taking the value string from cursor column 1 and the time in ms from column 3. The sheet is
     * named after the current unit. Any exception, such as a value that Float.parseFloat rejects,
     * goes up to the caller's catch block.
     */
    private void exportToExcel(String filePath, boolean needShare) throws Exception {
        WritableWorkbook wworkbook = Workbook.createWorkbook(new File(filePath));
        WritableSheet wsheet = wworkbook.createSheet(mCurrentUnit, 0);

        wsheet.addCell(new Label(0, 0, context.getString(R.string.export_item1)));
        wsheet.addCell(new Label(1, 0, context.getString(R.string.export_item2)));

        int index = 1;
        Cursor cursor = MainDB.geLogListPrimaryKeyList_Cursor(context, 0);
        if (cursor != null) {
            // Times are formatted in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            while (cursor.moveToNext()) {
                String value = cursor.getString(1);
                long dtValue = cursor.getLong(3);

                String dateTime = sdf.format(new Date(dtValue));
                String unitValue = Unit.getValue(mCurrentUnit, deviceModel, Float.parseFloat(value));

                wsheet.addCell(new Label(0, index, dateTime));
                wsheet.addCell(new Label(1, index, unitValue));
                index += 1;
            }
        }

        sheetAutoFitColumns(wsheet);
        cursor.close();
        // The workbook must be written before it is closed, or the file has no content.
        wworkbook.write();
        wworkbook.close();

        LogList.deleteAllLog(context);
        // The wait dialog closes before sharing starts or the toast shows.
        dismissWaitAlertView();

        if (needShare == true) {
            shareLog(filePath);
        } else {
            // Toasts must be shown on the UI thread, and this method runs on a worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Export Success", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void deviceConnected() {
        super.deviceConnected();

        sendEmptyMessage(HANDLER_BLE_CONNECTED_FLAG);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.connected, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void deviceDisconnected() {
        super.deviceDisconnected();

        sendEmptyMessage(HANDLER_BLE_DISCONNECTED_FLAG);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Only an item whose text is exactly "Share" exports and then shares the file. Any other item
     * from export_array opens the save-location dialog.
     */
    private void showDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.app_name);

        String[] value = getResources().getStringArray(R.array.export_array);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, value);
        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.equals(arrayAdapter.getItem(which), "Share")) {
                    dialog.dismiss();

                    showWaitAlertView(R.string.export_processing);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String filePath = UserConfig.getExportPath(context);
                                // An empty stored export path falls back to the public Downloads
                                // directory.
                                if (TextUtils.equals(filePath, "")) {
                                    filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                }
                                // getFileName starts with "/", so it can be joined directly onto a
                                // directory path.
                                filePath += getFileName();

                                exportToExcel(filePath, true);

                                LogList.deleteAllLog(context);
                            } catch (Exception e) {
                                // On failure the wait dialog is closed, the message is sent
                                // through WebService on a separate thread, and an export-failed
                                // alert is shown.
                                dismissWaitAlertView();
                                final String msg = e.getMessage();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebService.debug(context, msg);
                                    }
                                }).start();

                                Global.alert(context, R.string.export_failed);
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    dialog.dismiss();

                    showChooseDirectoryDialog();
                }
            }
        });
        builderSingle.show();
    }

    /**
     * Each entry of update_interval_array is parsed as whole seconds; choosing "10" stores 10 and
     * sets the field to 10000 ms, which applies from the next reading.
     */
    private void showUpdateIntervalDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(getString(R.string.app_name)+"(second)");

        String[] value = getResources().getStringArray(R.array.update_interval_array);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, value);
        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = arrayAdapter.getItem(which);
                int v = Integer.parseInt(value);

                UserConfig.setUpdateInterval(context, v);

                mUpdateIntervalTextView.setText("Update interval: "+v);

                mUpdateInterval = (v*1000);

                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    private void showChooseDirectoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);

        // The directory is resolved once when the dialog is built, and the OK button exports to
        // the same path the message shows.
        String f = UserConfig.getExportPath(context);
        if (TextUtils.equals(f, "")) {
            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }

        final String filePath = f;

        String message = getResources().getString(R.string.export_prompt1)+" "+filePath+"?";

        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                showWaitAlertView(R.string.export_processing);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            exportToExcel(filePath+getFileName(), false);

                            LogList.deleteAllLog(context);
                        } catch (Exception e) {
                            dismissWaitAlertView();
                            final String msg = e.getMessage();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    WebService.debug(context, msg);
                                }
                            }).start();

                            Global.alert(context, R.string.export_failed);
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });
        // The "other" button opens a directory chooser, and its result arrives under
        // REQUEST_DIRECTORY.
        builder.setNegativeButton(R.string.other, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                Intent chooserIntent = new Intent(MainActivity.this, DirectoryChooserActivity.class);

                // The chooser starts with an empty new-folder name and allows read-only
                // directories to be picked.
                DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("")
                        .allowReadOnlyDirectory(true)
                        .allowNewDirectoryNameModification(true)
                        .build();

                chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

                // The result is handled by the export branch in onActivityResult.
                MainActivity.this.startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
            }
        });

        builder.show();
    }

    private void shareLogByFileUri(String filePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/excel");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));

        startActivity(Intent.createChooser(share, getString(R.string.export_share_file)));
    }

    private void shareLog(String filePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/excel");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String[] fileArray = filePath.split(File.separator);
            String fileName = fileArray[fileArray.length-1];
            String extFilePath = Global.getAppSharePathName(context) + File.separator + fileName;

            try {
                Global.copyFileUsingStream(new File(filePath), new File(extFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }

            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(extFilePath));

            share.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));
        }

        startActivity(Intent.createChooser(share, getString(R.string.export_share_file)));
    }

    /**
     * Increments the per-unit counter before reading it, so each call uses up a number even if the
     * export later fails. A count of 7 for psi gives "/" + app name + "_psi_0007.xls".
     */
    private String getFileName() {
        UserConfig.incUnitCount(context, mCurrentUnit);

        String version = String.format("%04d", UserConfig.getUnitCount(context, mCurrentUnit));

        return "/"+getString(R.string.app_name)+"_"+mCurrentUnit+"_"+version+".xls";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DIRECTORY) {
            Log.i("MainActivity", String.format("Return from DirChooser with result %d", resultCode));

            // A selected directory is saved as the new export path, then exported without sharing;
            // data carries the path only in this result case.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                final String filePath = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                showWaitAlertView(R.string.export_processing);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            UserConfig.setExportPath(context, filePath);

                            exportToExcel(filePath+getFileName(), false);
                        } catch (Exception e) {
                            dismissWaitAlertView();
                            final String msg = e.getMessage();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    WebService.debug(context, msg);
                                }
                            }).start();

                            Global.alert(context, R.string.export_failed);
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                Log.e("MainActivity", "nothing selected");
            }
        } else if (requestCode == REQUEST_BLESCAN) {
            uiHandler.sendEmptyMessage(HANDLER_CONNECT_BT);
        }
    }

    /**
     * Status 1 shows connecting, 2 shows connected, and 3 or any other value shows disconnected.
     * It is called from onCreate and from MyHandler, both on the main thread.
     */
    private void setBleConnectStatus(int status) {
        if (status == 1) {
            connectStatusTextView.setText(R.string.ble_connecting);
        } else if (status == 2) {
            connectStatusTextView.setText(R.string.ble_connected);
        } else if (status == 3) {
            connectStatusTextView.setText(R.string.ble_disconnected);
        } else {
            connectStatusTextView.setText(R.string.ble_disconnected);
        }
    }
}
