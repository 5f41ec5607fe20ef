/*
 * Shows ink information for the printer at PrinterDevice.ipAddress as nine label/value rows.
 * onCreate seeds infoMap with all nine keys, builds infoList from it, binds the adapter, and then
 * getConsumableInfo queries the printer on a worker thread. On success the UI-thread callback
 * rewrites the map entries from InkParam, rebuilds infoList and refreshes the adapter; on failure
 * only a toast appears and the rows keep their seeded values. infoMap holds the values by fixed
 * internal key, while infoList holds the localized rows in display order.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.adapter.RightValueAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.galvelor.sdk.PrinterDriver;
import com.galvelor.sdk.pojo.InkParam;
import com.galvelor.sdk.pojo.QueryResult;

import java.util.ArrayList;
import java.util.List;

public class ConsumableInfoActivity extends BaseActivity {
    private RightValueAdapter adapter;
    /**
     * Rows the adapter shows, in the fixed order that InfoMap2InfoList writes.
     */
    private List<Pair<String, String>> infoList = new ArrayList<>();
    /**
     * The same keys must be used in onCreate, getConsumableInfo and InfoMap2InfoList, or a row's
     * value comes back null.
     */
    private ArrayMap<String, String> infoMap = new ArrayMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumable_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Seeding every key first lets the list show all nine rows before the query returns.
        infoMap.put("墨水类型", "");
        infoMap.put("青色墨水状态", "");
        infoMap.put("青色墨量", "");
        infoMap.put("洋红色墨水状态", "");
        infoMap.put("洋红色墨量", "");
        infoMap.put("黄色墨水状态", "");
        infoMap.put("黄色墨量", "");
        infoMap.put("黑色墨水状态", "");
        infoMap.put("黑色墨量", "");
        // Runs before the adapter is created, so the adapter starts with nine rows.
        InfoMap2InfoList();

        ListView listView = findViewById(R.id.listView);
        adapter = RightValueAdapter.createFromResource(ConsumableInfoActivity.this, infoList, R.layout.item_right_value);
        listView.setAdapter(adapter);
        getConsumableInfo();
    }

    private void getConsumableInfo() {
        final Dialog dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.querying_consumable_info));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a blocking network query, hence the worker thread; a final local carries
                // the result to the UI thread.
                final QueryResult queryResult = PrinterDriver.queryInkParam(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        // The code treats 0 as success, and only then reads getInkParam.
                        if (queryResult.getResult() == 0) {
                            InkParam inkParam = queryResult.getInkParam();
                            int inkType = inkParam.getInkType();
                            // Ink type codes 0, 1 and 2 map to CMYK, CMY and MONO; any other code
                            // leaves the entry as it was.
                            if (inkType == 0) {
                                infoMap.put("墨水类型", "CMYK");
                            } else if (inkType == 1) {
                                infoMap.put("墨水类型", "CMY");
                            } else if (inkType == 2) {
                                infoMap.put("墨水类型", "MONO");
                            }

                            int cyanStatus = inkParam.getCyanStatus();
                            // Status codes 0 to 3 map to the normal, low-ink, exhausted and error
                            // strings; the same mapping repeats for each colour below, and any
                            // other code keeps the earlier value.
                            if (cyanStatus == 0) {
                                infoMap.put("青色墨水状态", getString(R.string.normal));
                            } else if (cyanStatus == 1) {
                                infoMap.put("青色墨水状态", getString(R.string.low_ink_volume));
                            } else if (cyanStatus == 2) {
                                infoMap.put("青色墨水状态", getString(R.string.exhaust));
                            } else if (cyanStatus == 3) {
                                infoMap.put("青色墨水状态", getString(R.string.error));
                            }
                            // The percentage is shown as the raw number with a percent sign, so 45
                            // becomes "45%".
                            infoMap.put("青色墨量", inkParam.getCyanPercent() + "%");

                            int magentaStatus = inkParam.getMagentaStatus();
                            if (magentaStatus == 0) {
                                infoMap.put("洋红色墨水状态", getString(R.string.normal));
                            } else if (magentaStatus == 1) {
                                infoMap.put("洋红色墨水状态", getString(R.string.low_ink_volume));
                            } else if (magentaStatus == 2) {
                                infoMap.put("洋红色墨水状态", getString(R.string.exhaust));
                            } else if (magentaStatus == 3) {
                                infoMap.put("洋红色墨水状态", getString(R.string.error));
                            }
                            infoMap.put("洋红色墨量", inkParam.getMagentaPercent() + "%");

                            int yellowStatus = inkParam.getYellowStatus();
                            if (yellowStatus == 0) {
                                infoMap.put("黄色墨水状态", getString(R.string.normal));
                            } else if (yellowStatus == 1) {
                                infoMap.put("黄色墨水状态", getString(R.string.low_ink_volume));
                            } else if (yellowStatus == 2) {
                                infoMap.put("黄色墨水状态", getString(R.string.exhaust));
                            } else if (yellowStatus == 3) {
                                infoMap.put("黄色墨水状态", getString(R.string.error));
                            }
                            infoMap.put("黄色墨量", inkParam.getYellowPercent() + "%");

                            // The key channel is the K of CMYK; its values go to the entries that
                            // InfoMap2InfoList pairs with the black_ink_status and
                            // black_ink_volume labels.
                            int keyStatus = inkParam.getKeyStatus();
                            if (keyStatus == 0) {
                                infoMap.put("黑色墨水状态", getString(R.string.normal));
                            } else if (keyStatus == 1) {
                                infoMap.put("黑色墨水状态", getString(R.string.low_ink_volume));
                            } else if (keyStatus == 2) {
                                infoMap.put("黑色墨水状态", getString(R.string.exhaust));
                            } else if (keyStatus == 3) {
                                infoMap.put("黑色墨水状态", getString(R.string.error));
                            }
                            infoMap.put("黑色墨量", inkParam.getKeyPercent() + "%");
                            // The adapter reads infoList, not the map, so the list must be rebuilt
                            // before notifyDataSetChanged.
                            InfoMap2InfoList();
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ConsumableInfoActivity.this, R.string.query_consumable_info_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears infoList and refills it from infoMap, pairing each localized label with its value, so
     * every call leaves exactly nine rows in a fixed order.
     */
    private void InfoMap2InfoList() {
        infoList.clear();
        infoList.add(new Pair(getString(R.string.ink_type), infoMap.get("墨水类型")));
        infoList.add(new Pair(getString(R.string.cyan_ink_status), infoMap.get("青色墨水状态")));
        infoList.add(new Pair(getString(R.string.cyan_ink_volume), infoMap.get("青色墨量")));
        infoList.add(new Pair(getString(R.string.magenta_ink_status), infoMap.get("洋红色墨水状态")));
        infoList.add(new Pair(getString(R.string.magenta_ink_volume), infoMap.get("洋红色墨量")));
        infoList.add(new Pair(getString(R.string.yellow_ink_status), infoMap.get("黄色墨水状态")));
        infoList.add(new Pair(getString(R.string.yellow_ink_volume), infoMap.get("黄色墨量")));
        infoList.add(new Pair(getString(R.string.black_ink_status), infoMap.get("黑色墨水状态")));
        infoList.add(new Pair(getString(R.string.black_ink_volume), infoMap.get("黑色墨量")));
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
