/*
 * Shows the printer's details in an eight-row list and opens the consumable and network screens
 * from the last two rows. onCreate builds the list with empty values, then queries the printer at
 * PrinterDevice.ipAddress on a new thread. Back on the UI thread, a result of 0 fills the first
 * six values from the returned PrinterInfo and refreshes the list. Any other result only shows a
 * toast.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.adapter.RightMultiViewTypesAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.galvelor.sdk.PrinterDriver;
import com.galvelor.sdk.pojo.PrinterInfo;
import com.galvelor.sdk.pojo.QueryResult;

// 机器信息
public class MachineInfoActivity extends BaseActivity {
    /**
     * One text per row, in row order. getMachineInfo fills slots 0 to 5; slots 6 and 7 stay empty
     * because those rows show an arrow instead of a value.
     */
    private String[] values = {"", "", "", "", "", "", "", ""};
    private RightMultiViewTypesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_info);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        String[] names = getResources().getStringArray(R.array.machine_info_names);
        // Row layouts in the same order as names and values: rows 0 to 5 show a value and rows 6
        // and 7 show an arrow.
        int[] layouts = {R.layout.item_right_value, R.layout.item_right_value, R.layout.item_right_value, R.layout.item_right_value,
                R.layout.item_right_value, R.layout.item_right_value, R.layout.item_right_arrow, R.layout.item_right_arrow};
        ListView listView = findViewById(R.id.listView);
        adapter = RightMultiViewTypesAdapter.createInstance(MachineInfoActivity.this, layouts, names, values, "MachineInfoModule");
        // When createInstance returns null, the list gets no adapter and no click handling.
        if (adapter != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 6) { // 耗材信息
                        Intent intent = new Intent(MachineInfoActivity.this, ConsumableInfoActivity.class);
                        startActivity(intent);
                    } else if (position == 7) { // 网络信息
                        Intent intent = new Intent(MachineInfoActivity.this, NetworkInfoActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        // Runs after the adapter is created, so the filled values can be shown through
        // notifyDataSetChanged.
        getMachineInfo();
    }

    private void getMachineInfo() {
        // Kept in a local variable and captured by both Runnables, so no other screen action can
        // replace it before it is closed.
        Dialog dialog = LoadDialogUtil.createLoadingDialog(MachineInfoActivity.this, getString(R.string.querying_native_info));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final QueryResult queryResult = PrinterDriver.queryPrinterInfo(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (queryResult.getResult() == 0) {
                            PrinterInfo printerInfo = queryResult.getPrinterInfo();
                            values[0] = printerInfo.getProductModel();
                            values[1] = printerInfo.getSerialNumber();
                            values[2] = printerInfo.getFwVersion();
                            // The printed count is turned into text, since every row value is a
                            // string.
                            values[3] = String.valueOf(printerInfo.getPrintedTimes());

                            // Status 0, 1 and 2 select the charge, discharge and low-battery
                            // texts; any other status leaves slot 4 as it was.
                            int batteryStatus = printerInfo.getBatteryStatus();
                            if (batteryStatus == 0) {
                                values[4] = getString(R.string.charge);
                            } else if (batteryStatus == 1) {
                                values[4] = getString(R.string.discharge);
                            } else if (batteryStatus == 2) {
                                values[4] = getString(R.string.low_battery);
                            }
                            // Shown as a percentage; for example, 80 becomes 80%.
                            values[5] = printerInfo.getRemainBattery() + "%";
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(MachineInfoActivity.this, R.string.query_native_info_fail, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
