/*
 * Fills infoList with one row per NAMES entry, first with null values and then with the query
 * answer. getNetworkInfo asks the printer on a worker thread behind a loading dialog. Back on the
 * UI thread, it either rebuilds the rows from WifiInfo and refreshes the adapter, or shows a toast
 * and keeps the empty rows. showValues is the only writer of infoList.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.adapter.RightValueAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.galvelor.sdk.PrinterDriver;
import com.galvelor.sdk.pojo.QueryResult;
import com.galvelor.sdk.pojo.WifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the Wi-Fi settings of the printer at PrinterDevice.ipAddress and shows its hotspot (SAP)
 * and client (STA) fields as label/value rows.
 */
public class NetworkInfoActivity extends BaseActivity {
    /**
     * Row labels in display order. The value array built in getNetworkInfo lists its thirteen
     * fields in this same order, so adding or moving a name means doing the same there.
     */
    private static final int[] NAMES = {R.string.network_info_sap_enable, R.string.network_info_sap_ssid,
            R.string.network_info_sap_pwd, R.string.network_info_sap_ipv4, R.string.network_info_sap_gateway,
            R.string.network_info_sap_subnet_mask, R.string.network_info_sta_enable,
            R.string.network_info_sta_status, R.string.network_info_sta_ssid, R.string.network_info_sta_pwd,
            R.string.network_info_sta_ipv4, R.string.network_info_sta_gateway,
            R.string.network_info_sta_subnet_mask};

    private RightValueAdapter adapter;
    /**
     * Created with the field so that showValues can fill it before the adapter exists; the adapter
     * is then built on this same list.
     */
    private List<Pair<String, String>> infoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_info);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.network_info_title);
        }

        // 查询返回前及查询失败时各行的值为空
        showValues(new String[NAMES.length]);
        ListView listView = findViewById(R.id.listView);
        // Built after the first showValues, so the list already holds thirteen rows when it is
        // handed to the adapter.
        adapter = RightValueAdapter.createFromResource(this, infoList, R.layout.item_right_value);
        listView.setAdapter(adapter);
        getNetworkInfo();
    }

    private void getNetworkInfo() {
        final Dialog dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.querying_network_info));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the static PrinterDevice.ipAddress at call time; the blocking query stays
                // on this worker thread, and only its QueryResult crosses to the UI thread.
                final QueryResult queryResult = PrinterDriver.queryWifiInfo(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        // Result 0 counts as success; any other code keeps the empty rows and
                        // shows a toast.
                        if (queryResult.getResult() == 0) {
                            WifiInfo wifiInfo = queryResult.getWifiInfo();
                            // Values must follow NAMES order exactly. The enable flags go through
                            // getOnOff, and the station status maps 1 to connected and any other
                            // value to disconnected.
                            showValues(new String[]{
                                    getOnOff(wifiInfo.getSapEnable()),
                                    wifiInfo.getSapSsid(),
                                    wifiInfo.getSapPwd(),
                                    wifiInfo.getSapIpv4(),
                                    wifiInfo.getSapGateway(),
                                    wifiInfo.getSapSubnetMask(),
                                    getOnOff(wifiInfo.getStaEnable()),
                                    getString(wifiInfo.getStaStatus() == 1
                                            ? R.string.network_info_connected : R.string.network_info_disconnected),
                                    wifiInfo.getStaSsid(),
                                    wifiInfo.getStaPwd(),
                                    wifiInfo.getStaIpv4(),
                                    wifiInfo.getStaGateway(),
                                    wifiInfo.getStaSubnetMask()});
                            // showValues only changes the list, so the adapter has to be told. On
                            // the failure path nothing changed, so no refresh is needed.
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(NetworkInfoActivity.this, R.string.query_network_info_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    // 1为开启，其它为关闭（与Client的解析一致）
    private String getOnOff(int enable) {
        return getString(enable == 1 ? R.string.network_info_on : R.string.network_info_off);
    }

    /**
     * Rebuilds infoList in place (the adapter keeps a reference to it), pairing each name with the
     * value at the same index.
     */
    private void showValues(String[] values) {
        // values must hold at least NAMES.length entries, or the loop throws
        // ArrayIndexOutOfBoundsException; null entries become null values.
        infoList.clear();
        for (int i = 0; i < NAMES.length; i++) {
            infoList.add(new Pair<>(getString(NAMES[i]), values[i]));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
