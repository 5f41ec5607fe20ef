/*
 * Lists nearby Bluetooth devices, connects to the one the user taps, and on success opens
 * NetworkConfigActivity in Bluetooth configuration mode. On start and on Rescan, it asks the
 * system to enable Bluetooth if needed and otherwise scans; onActivityResult starts the scan once
 * the user agrees. Scanning and connecting each run on a worker thread behind a non-cancelable
 * loading dialog, retry up to three times, and post their results back with runOnUiThread.
 * bluetoothDeviceList and bluetoothNameList are kept in the same order, so a list position maps
 * straight to its device.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.adapter.RightArrowAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.galvelor.sdk.PrinterNativeClass;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanActivity extends BaseActivity {
    /**
     * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    private RightArrowAdapter adapter;
    private BluetoothAdapter mBluetoothAdapter;
    private Dialog dialog;
    /**
     * Devices from the latest scan, written by the scan thread; it stays null until a scan returns
     * a list.
     */
    private List<BluetoothDevice> bluetoothDeviceList;
    /**
     * Names shown by the list; scanBluetooth rebuilds them from bluetoothDeviceList on the UI
     * thread so their indices match.
     */
    private List<String> bluetoothNameList = new ArrayList<>();
    /**
     * Code returned by the last connect attempt, where 0 counts as success; it is written on the
     * worker thread and read on the UI thread.
     */
    private int connectResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ListView listView = findViewById(R.id.listView);
        // The name list is passed to the adapter; scanBluetooth refills it and then calls
        // notifyDataSetChanged.
        adapter = RightArrowAdapter.createInstance(BluetoothScanActivity.this, R.layout.item_right_arrow, bluetoothNameList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores a tap on a row that has no device, for example position 3 when the
                // current list holds only 2 devices.
                if (bluetoothDeviceList != null && bluetoothDeviceList.size() > position) {
                    BluetoothDevice bluetoothDevice = bluetoothDeviceList.get(position);
                    connectBluetooth(bluetoothDevice);
                }
            }
        });

        Button rescanButton = findViewById(R.id.rescanButton);
        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing on a device without a Bluetooth adapter.
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        scanBluetooth();
                    }
                }
            }
        });

        // getDefaultAdapter returns null when the hardware has no Bluetooth; then neither the
        // prompt nor a scan happens and the list stays empty.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                scanBluetooth();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // RESULT_OK means the user turned Bluetooth on; any other result shows an alert
                // instead of scanning.
                if (resultCode == Activity.RESULT_OK) {
                    scanBluetooth();
                } else {
                    LoadDialogUtil.createAlertDialog(this, getString(R.string.tip_refuse_open_bluetooth));
                }
                break;
            default:
                break;
        }
    }

    private void connectBluetooth(final BluetoothDevice bluetoothDevice) {
        dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.bluetooth_connecting, bluetoothDevice.getName()));
        // Non-cancelable so that the user cannot act on the list while the blocking connect runs.
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to three connection attempts
                for (int i = 0; i < 3; i++) {
                    // Each attempt overwrites connectResult, so one success among the three is
                    // enough and the loop stops there.
                    connectResult = PrinterNativeClass.connectBluetooth(BluetoothScanActivity.this, bluetoothDevice);
                    if (connectResult == 0) {
                        break;
                    }
                }
                // Closing the dialog, navigating and showing toasts must happen on the main
                // thread, so that work is posted back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (connectResult == 0) {
                            Intent intent = new Intent(BluetoothScanActivity.this, NetworkConfigActivity.class);
                            // Passes the mode string under the key networkSettingsMode for the
                            // next screen to read.
                            intent.putExtra("networkSettingsMode", "BluetoothConfig");
                            startActivity(intent);
                            Toast.makeText(BluetoothScanActivity.this,
                                    getString(R.string.bluetooth_connect_success, bluetoothDevice.getName()), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BluetoothScanActivity.this,
                                    getString(R.string.bluetooth_connect_fail, bluetoothDevice.getName()), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void scanBluetooth() {
        dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.scanning_bluetooth_devices));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to three scans, stopping once any device is found
                for (int i = 0; i < 3; i++) {
                    // Each pass replaces the list, so a null or empty result after all three
                    // passes leaves an empty list on screen.
                    bluetoothDeviceList = PrinterNativeClass.startScan(BluetoothScanActivity.this);
                    if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        // Cleared before refilling so that names from an earlier scan never
                        // linger; a null or empty result shows no rows.
                        bluetoothNameList.clear();
                        if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
                            for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                                // Names are added in device order, so position i in both lists
                                // refers to the same device.
                                bluetoothNameList.add(bluetoothDevice.getName());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
