/*
 * Lists printer maintenance actions and runs the chosen one against the printer at
 * PrinterDevice.ipAddress through PrinterDriver. A tap on a row maps its position to one action.
 * Each action shows a non-cancelable loading dialog and makes the driver call on a new thread. It
 * then uses runOnUiThread to close the dialog and report success when the call returns 0. Firmware
 * upgrade chains two Retrofit requests: the file name first, then, only if that name is non-empty,
 * the firmware bytes, which are passed to the printer. The dialog field is shared by every action
 * and holds the loading dialog created most recently.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.adapter.LeftIconRightArrowAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.zalrobex.cattleprinter.util.RetrofitUtil;
import com.galvelor.sdk.PrinterDriver;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 设备维护
public class DeviceMaintenanceActivity extends BaseActivity {
    private static final String TAG = "DeviceMaintenanceActivity";
    private LeftIconRightArrowAdapter adapter;
    /**
     * Right-hand texts of the seven list rows, handed to the adapter. Slot 1 shows the chosen
     * wetting time; it is rewritten when the user picks one, and the adapter is then notified.
     */
    private String[] valuesList;
    /**
     * One builder, reused each time the wetting-time picker opens; its title and items are set
     * again before every show.
     */
    private AlertDialog.Builder nozzleWetTimeDialog;
    private String[] nozzleWetTimeList;
    /**
     * Index into nozzleWetTimeList of the last picked wetting time. It starts at 0, so the first
     * entry is pre-checked on the first open; nozzleWetTiming turns it into the value sent to the
     * printer.
     */
    private int nozzleWetTimeIndex;
    /**
     * Loading dialog of the action in progress. Each action overwrites it, and each completion
     * path closes whatever it holds at that moment.
     */
    private Dialog dialog;
    /**
     * Assigned in downloadFwName and reused by downloadFw, so downloadFw must run after
     * downloadFwName has set it.
     */
    private RetrofitUtil.ApiInterface apiService;
    /**
     * Firmware file name returned by the server. It is set in downloadFwName and read by
     * isNeedUpgradeFirmware, which splits it on dots.
     */
    private String fwName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_maintenance);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        nozzleWetTimeDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        nozzleWetTimeList = getResources().getStringArray(R.array.nozzle_wet_time);
        ListView listView = findViewById(R.id.listView);
        // Seven entries, one per row; only row 1 starts with a value, and the other rows show
        // nothing on the right.
        valuesList = new String[]{"",
                getString(R.string.hour1),
                "", "", "", "", ""};
        adapter = LeftIconRightArrowAdapter.createFromResource(DeviceMaintenanceActivity.this, R.array.device_maintenance_icons, R.array.device_maintenance_names, valuesList, R.layout.item_left_icon_right_arrow);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 6 map to the actions in this order; any other position does
                // nothing.
                switch (position) {
                    case 0: // 喷头清洗
                        nozzleClean();
                        break;
                    case 1: // 喷头湿润时间
                        popNozzleWetTimeDialog();
                        break;
                    case 2: // 打印示例页
                        printDemoPage();
                        break;
                    case 3: // 打印打印机信息页
                        printPrinterInfoPage();
                        break;
                    case 4: // 打印网络信息页
                        printNetworkInfoPage();
                        break;
                    case 5: // 固件升级
                        firmwareUpgrade();
                        break;
                    case 6: // 打印头校正
                        printHeadCorrect();
                        break;
                }
            }
        });
    }

    // 打印头校正
    private void printHeadCorrect() {
        // The driver call runs on a new thread; only the dialog closing and the toast come back to
        // the UI thread through runOnUiThread.
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.correcting_print_head));
        // Not cancelable, so the user cannot dismiss it while the driver call is running; it
        // closes only from the completion Runnable.
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Declared final so the UI-thread Runnable can capture it; 0 is treated as success
                // below and any other value as failure.
                final int result = PrinterDriver.printHeadCorrect(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (result == 0) {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.correct_print_head_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.correct_print_head_fail, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }).start();
    }

    // 固件升级
    private void firmwareUpgrade() {
        // Starts the firmware chain. The dialog opened here stays up across both network requests
        // and the driver upload, and each branch that ends the chain closes it.
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.upgrading_firmware));
        dialog.setCancelable(false);
        downloadFwName();
    }

    /**
     * Asks the server for the firmware file name with Retrofit enqueue. On Android its callbacks
     * run on the main thread, so dialogs are closed and shown directly from them.
     */
    private void downloadFwName() {
        apiService = RetrofitUtil.getApiService();
        Call<ResponseBody> call = apiService.downloadFwName();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx status ends the chain with the server-error alert. A 2xx status with
                // an empty or unreadable body ends it with the upgrade-failed alert.
                if (response.isSuccessful()) { // 服务器请求成功
                    try {
                        fwName = response.body().string();

                    } catch (IOException e) {
                        // A name left from an earlier attempt must not be used.
                        fwName = null;
                        e.printStackTrace();
                    }
                    // TextUtils.isEmpty covers both null, after a read failure, and an empty body,
                    // so only a non-empty name goes on to the firmware download.
                    if (!TextUtils.isEmpty(fwName)) {
                        LogUtil.d(TAG, "fwName = " + fwName);

                        // Continues the chain and leaves the dialog open for downloadFw to close.
                        queryPrinterFwVersion();
                    } else {
                        LoadDialogUtil.closeDialog(dialog);
                        LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.firmware_upgrade_failed));
                    }
                } else { // 服务器请求失败
                    LogUtil.d(TAG, "server connect failed");
                    LoadDialogUtil.closeDialog(dialog);
                    LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.server_request_failed));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when no HTTP response arrives at all, as opposed to a server that
                // answered with an error status.
                LogUtil.d(TAG, "download fw name fail : " + t.getMessage());
                LoadDialogUtil.closeDialog(dialog);
                LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.firmware_upgrade_failed));
            }
        });
    }

    /**
     * Calls downloadFw on a new thread. The request is still enqueued there, so its callbacks come
     * back on the main thread as before.
     */
    private void queryPrinterFwVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFw();
            }
        }).start();
    }

    // 判断是否需要升级打印机固件
    private boolean isNeedUpgradeFirmware(String fwVersion) {
        // Compares fwName with fwVersion part by part. The first three dot-separated parts are
        // compared as integers in order, then the first character of the fourth part; the first
        // part where the server name is larger returns true. For example, 1.3.0.A against 1.2.9.Z
        // is true at the second part, and 1.2.3.B against 1.2.3.A is true at the fourth. Equal
        // strings, a smaller server name, or fewer than four parts on either side return false.
        // The first three parts must be decimal integers and the fourth part must be non-empty, or
        // parseInt or charAt throws.
        String[] fwNameParts = fwName.split("\\.");
        String[] fwVersionParts = fwVersion.split("\\.");
        if ((fwNameParts.length >= 4) && (fwVersionParts.length >= 4)) {
            if (Integer.parseInt(fwNameParts[0]) > Integer.parseInt(fwVersionParts[0])) {
                return true;
            } else if ((Integer.parseInt(fwNameParts[0]) == Integer.parseInt(fwVersionParts[0])) && (Integer.parseInt(fwNameParts[1]) > Integer.parseInt(fwVersionParts[1]))) {
                return true;
            } else if ((Integer.parseInt(fwNameParts[0]) == Integer.parseInt(fwVersionParts[0])) && (Integer.parseInt(fwNameParts[1]) == Integer.parseInt(fwVersionParts[1]))
                    && (Integer.parseInt(fwNameParts[2]) > Integer.parseInt(fwVersionParts[2]))) {
                return true;
            } else if ((Integer.parseInt(fwNameParts[0]) == Integer.parseInt(fwVersionParts[0])) && (Integer.parseInt(fwNameParts[1]) == Integer.parseInt(fwVersionParts[1]))
                    && (Integer.parseInt(fwNameParts[2]) == Integer.parseInt(fwVersionParts[2])) && (fwNameParts[3].charAt(0) > fwVersionParts[3].charAt(0))) {
                return true;
            }
        }

        return false;
    }

    // 下载打印机固件
    private void downloadFw() {
        // Fetches the firmware binary with the apiService that downloadFwName assigned.
        Call<ResponseBody> call = apiService.downloadFw();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) { // 服务器请求成功
                    LogUtil.d(TAG, "server connected and has file");
                    // This callback runs on the main thread, so both the body read and the driver
                    // upload are moved to a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stays null if reading the body throws; the check below treats that
                            // the same as an empty download.
                            byte[] fwData = null;
                            try {
                                fwData = response.body().bytes();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if ((fwData == null) || (fwData.length == 0)) { // 下载打印机固件失败
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialogUtil.closeDialog(dialog);
                                        LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.firmware_upgrade_failed));
                                    }
                                });
                            } else { // 下载打印机固件成功
                                LogUtil.d(TAG, "fwData.length = " + fwData.length);
                                // The whole image goes to the printer in one call. A result of 0
                                // is reported with a send-success toast, and any other value with
                                // the upgrade-failed alert.
                                int result = PrinterDriver.upgradeFw(PrinterDevice.ipAddress, fwData);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialogUtil.closeDialog(dialog);
                                        if (result == 0) { // 固件数据发送成功
                                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.firmware_send_success, Toast.LENGTH_SHORT).show();
                                        } else { // 固件数据发送失败
                                            LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.firmware_upgrade_failed));
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                } else { // 服务器请求失败
                    // Unlike the other failures in this chain, a non-2xx status shows the
                    // server-error text rather than the upgrade-failed text.
                    LogUtil.d(TAG, "server connect failed");
                    LoadDialogUtil.closeDialog(dialog);
                    LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.server_request_failed));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.d(TAG, "download fw fail :" + t.getMessage());
                LoadDialogUtil.closeDialog(dialog);
                LoadDialogUtil.createAlertDialog(DeviceMaintenanceActivity.this, getString(R.string.firmware_upgrade_failed));
            }
        });
    }

    // 打印打印机信息页
    private void printPrinterInfoPage() {
        // Follows the same pattern as printHeadCorrect: a non-cancelable dialog, the driver call
        // on a new thread, and a toast on the UI thread chosen by whether the result is 0.
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.printing_printer_info_page));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = PrinterDriver.printPrinterInfoPage(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (result == 0) {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.print_printer_info_page_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.print_printer_info_page_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    // 打印网络信息页
    private void printNetworkInfoPage() {
        // Follows the same dialog, worker-thread and result-0 toast pattern as the other printer
        // actions.
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.printing_network_info_page));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = PrinterDriver.printNetworkInfoPage(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (result == 0) {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.print_network_info_page_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.print_network_info_page_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    // 打印示例页
    private void printDemoPage() {
        // Follows the same dialog, worker-thread and result-0 toast pattern as the other printer
        // actions.
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.printing_demo_page));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = PrinterDriver.printDemoPage(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (result == 0) {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.print_demo_page_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.print_demo_page_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reopens the single-choice picker with nozzleWetTimeIndex checked. Picking an item stores its
     * index, updates the text of row 1, closes the picker and sends the new time to the printer
     * straight away.
     */
    private void popNozzleWetTimeDialog() {
        nozzleWetTimeDialog.setTitle(R.string.nozzle_moisturize);
        nozzleWetTimeDialog.setSingleChoiceItems(nozzleWetTimeList, nozzleWetTimeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nozzleWetTimeIndex = which;
                valuesList[1] = nozzleWetTimeList[which];
                // The listener's dialog parameter hides the field, so this closes the picker and
                // not the loading dialog.
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                // Called only after the index is stored, because nozzleWetTiming reads
                // nozzleWetTimeIndex on its worker thread.
                nozzleWetTiming();
            }
        });
        nozzleWetTimeDialog.show();
    }

    // 喷头湿润计时
    private void nozzleWetTiming() {
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.nozzle_moisturize_setting));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Maps index 0, 1 and 2 to 1, 4 and 8. Any other index keeps 0, and that 0 is
                // still sent to the printer.
                int wetTime = 0;
                if (nozzleWetTimeIndex == 0) {
                    wetTime = 1;
                } else if (nozzleWetTimeIndex == 1) {
                    wetTime = 4;
                } else if (nozzleWetTimeIndex == 2) {
                    wetTime = 8;
                }
                final int result = PrinterDriver.nozzleWet(PrinterDevice.ipAddress, wetTime);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (result == 0) {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.nozzle_moisturize_set_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.nozzle_moisturize_set_fail, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Runs nozzle cleaning with the same dialog, worker-thread and result-0 toast pattern as the
     * other printer actions.
     */
    private void nozzleClean() {
        dialog = LoadDialogUtil.createLoadingDialog(DeviceMaintenanceActivity.this, getString(R.string.nozzle_cleaning));
        dialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = PrinterDriver.nozzleClean(PrinterDevice.ipAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadDialogUtil.closeDialog(dialog);
                        if (result == 0) {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.nozzle_clean_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceMaintenanceActivity.this, R.string.nozzle_clean_fail, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        }).start();


    }

    /**
     * Home closes the screen. Every item returns true, handled or not, so none is passed on for
     * further menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
