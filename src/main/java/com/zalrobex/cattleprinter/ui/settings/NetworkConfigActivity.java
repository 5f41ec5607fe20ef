/*
 * Runs two blocking printer SDK calls over the Bluetooth link. Each runs on its own thread behind
 * a non-cancellable loading dialog and posts its result back with runOnUiThread. onCreate starts
 * the state query at once, the config button sends the typed SSID and password, and onDestroy
 * drops the Bluetooth link whatever the calls returned.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.galvelor.sdk.PrinterNativeClass;

/**
 * 通过蓝牙设置打印机网络（BluetoothScanActivity 连接成功后以 networkSettingsMode=BluetoothConfig 打开）：
 * 显示打印机是否已连接网络，并把Wi-Fi的SSID和密码配置到打印机。关闭时断开蓝牙。
 */
public class NetworkConfigActivity extends BaseActivity {
    private static final String TAG = "NetworkConfigActivity";

    private TextView networkStateTextView;
    private EditText ssidEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        networkStateTextView = findViewById(R.id.networkStateTextView);
        ssidEditText = findViewById(R.id.ssidEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        Button configButton = findViewById(R.id.configButton);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configNetwork();
            }
        });

        // The state is queried only here, on open; a later successful setup does not query it
        // again, so the shown state can be older than the printer's.
        checkNetworkState();
    }

    // 查询打印机网络状态
    private void checkNetworkState() {
        final Dialog dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.querying_network_state));
        // The dialog is not cancellable, so the user cannot dismiss it while the worker thread
        // runs; it is closed only from the result callback.
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 蓝牙收发会阻塞数秒，不能在UI线程执行
                final int state = PrinterNativeClass.checkPrinterNetworkState();
                LogUtil.d(TAG, "checkPrinterNetworkState = " + state);
                // Views may only be touched on the UI thread, so the result is handed back there
                // before the text is set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        // 1 已连接网络, 0 未连接网络, -1 查询失败
                        if (state == 1) {
                            networkStateTextView.setText(R.string.network_state_connected);
                        } else if (state == 0) {
                            networkStateTextView.setText(R.string.network_state_not_connected);
                        } else {
                            // Covers -1 and any other unexpected value.
                            networkStateTextView.setText(R.string.network_state_unknown);
                        }
                    }
                });
            }
        }).start();
    }

    // 配置打印机网络
    private void configNetwork() {
        // 空的SSID或密码由SDK判为配置失败
        final String ssid = ssidEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        final Dialog dialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.setting_up));
        dialog.setCancelable(false);
        // ssid and password were read above on the UI thread, so the worker uses those final
        // strings and never touches the EditTexts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 最多等待打印机应答30秒
                final int result = PrinterNativeClass.configPrinterNetwork(ssid, password);
                LogUtil.d(TAG, "configPrinterNetwork = " + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        // 1 配置成功, 0 配置失败, -1 程序错误
                        if (result == 1) {
                            Toast.makeText(NetworkConfigActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                        } else {
                            // Both 0 and -1 show the same failure toast; only the log line tells
                            // them apart.
                            Toast.makeText(NetworkConfigActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including when Up finished the screen, so leaving this screen
        // ends the Bluetooth session.
        super.onDestroy();
        // 关闭时断开蓝牙连接
        PrinterNativeClass.disconnectBluetooth();
    }
}
