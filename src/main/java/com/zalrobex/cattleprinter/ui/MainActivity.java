/*
 * Runs the home screen: it turns button taps into navigation to the print screens, the printer
 * search and the system settings, and it shows the live printer state. The chosen printer's name
 * and IP are kept in SPUtil and copied into the static PrinterDevice fields. A background loop
 * reads those fields and queries the printer every 3 seconds, then draws battery, ink and status
 * on the UI thread. Polling and the handling of shared files wait for privacy consent, and the
 * lifecycle callbacks pause and resume polling through a volatile flag. A language broadcast swaps
 * mContext and relabels the texts in place, reusing the cached printerStatus and errorCode.
 */
package com.zalrobex.cattleprinter.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.multi_image_selector.MultiImageSelector;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.ui.personal_center.PersonalCenterActivity;
import com.zalrobex.cattleprinter.ui.personal_center.PrivacyPolicyActivity;
import com.zalrobex.cattleprinter.ui.personal_center.UserAgreementActivity;
import com.zalrobex.cattleprinter.ui.settings.BluetoothScanActivity;
import com.zalrobex.cattleprinter.ui.settings.SettingsActivity;
import com.zalrobex.cattleprinter.ui.view.BatteryView;
import com.zalrobex.cattleprinter.ui.view.InkView;
import com.zalrobex.cattleprinter.ui.view.PrinterStatusView;
import com.zalrobex.cattleprinter.ui.view.PrivacyDialog;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.FileUtil;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.zalrobex.cattleprinter.util.SPUtil;
import com.zalrobex.cattleprinter.util.language.LanguageUtil;
import com.galvelor.sdk.PrinterDriver;
import com.galvelor.sdk.pojo.DeviceInfo;
import com.galvelor.sdk.pojo.HomepageInfo;
import com.galvelor.sdk.pojo.QueryResult;

import java.io.File;
import java.util.List;

import me.jessyan.autosize.AutoSizeConfig;

/**
 * @ClassName MainActivity
 * @Description 程序主入口界面，负责UI显示和界面跳转，以及权限的申请
 */
public class MainActivity extends BaseActivity {

    /**
     * Log tag passed to every LogUtil call in this class.
     */
    public static final String TAG = "MainActivity";

    /**
     * SPUtil key for the stored Boolean consent flag. checkPrivacy reads it, and both privacy
     * dialog buttons write it.
     */
    private final static String SP_PRIVACY = "sp_privacy";
    /**
     * SPUtil key for the chosen printer's service name. onCreate reads it and a choice in the
     * printer list writes it.
     */
    private final static String SP_PRINTER_NAME = "sp_printer_name";
    /**
     * SPUtil key for the chosen printer's IP address. It is saved together with the name so the
     * pair stays consistent across launches.
     */
    private final static String SP_PRINTER_IP = "sp_printer_ip";

    /**
     * Set by showCameraAction before the camera starts. onActivityResult forwards it to
     * PhotoPrintActivity as the "picCacheDir" extra.
     */
    private File photoCacheDir;
    /**
     * Target file the camera app writes into. It is forwarded by path on success and deleted when
     * the capture returns anything other than RESULT_OK.
     */
    private File photoFile;

    /**
     * Filled by the search thread in addPrinter and then handed to popPrinterListDialog on the UI
     * thread. Each search replaces it, and it holds whatever the last searchPrinters call
     * returned.
     */
    private List<DeviceInfo> deviceInfoList; // 发现的打印机列表
    /**
     * One builder is reused for every showing. popPrinterListDialog resets the title, items and
     * positive button each time, and that button's handler shows it again.
     */
    private AlertDialog.Builder printerListDialog; // 弹出打印机列表

    /**
     * Starts as this activity. LanguageChangeReceiver replaces it with a context from
     * LanguageUtil, so every later getString made through it returns text in the new language
     * without recreating the activity.
     */
    private Context mContext;
    /**
     * Rationale dialog shown while a permission prompt is open. Only the latest one is referenced,
     * and onRequestPermissionsResult closes it before handling any request code.
     */
    private Dialog topDialog; // 获取动态权限的弹窗

    /**
     * The five print buttons are kept as fields so LanguageChangeReceiver can relabel them after a
     * language switch.
     */
    private Button photoPrintButton;
    private Button standardPhotoButton;
    private Button fileButton; // 文件打印按钮
    private Button albumButton;
    private Button certificatePrintButton;
    /**
     * Registered in onCreate and unregistered in onDestroy. These two calls must stay paired, or
     * the unregister fails or the receiver outlives the activity.
     */
    private LanguageChangeReceiver languageChangeReceiver;

    /**
     * Written only on the UI thread, inside the poll callback. The receiver reads it to redraw the
     * label in a new language. Values other than -1, 1, 2 or 3 are stored, but no branch changes
     * the indicator or the text for them.
     */
    private int printerStatus = -1; // 获取打印机状态,-1-离线,1-在线,2-打印,3-错误
    /**
     * Refreshed only when the polled status is 3, so after a recovery it keeps the last error
     * until the next error poll.
     */
    private int errorCode;
    /**
     * Shows the chosen printer's name. onCreate sets it when a name is stored, and the list
     * selection sets it again. The receiver overwrites it with "not connected" text only while no
     * name is chosen.
     */
    private TextView connectTipsTextView;
    private PrinterStatusView printerStatusView; // 打印机状态指示
    private TextView printerStatusTextView; // 打印机状态文本
    private BatteryView batteryView; // 剩余电量
    private TextView remainBatteryTextView; // 剩余电量百分比

    /**
     * Each ink view receives a status and a percent from HomepageInfo. A failed query zeroes both.
     */
    private InkView cyanInkView; // 青色墨水视图
    private InkView magentaInkView; // 品红色墨水视图
    private InkView yellowInkView; // 黄色墨水视图
    private InkView blackInkView; // 黑色墨水视图

    /**
     * Taken from the launch intent in onCreate or from onNewIntent. It is acted on only once
     * consent exists, either at once or when the privacy dialog's enter button is pressed.
     */
    private Uri importUri; // 其它应用传入的文件Uri
    /**
     * Not persisted, so the Office notice appears on the first file tap of each new activity
     * instance.
     */
    private boolean popInternetDialog = true; // 是否弹出需要连接互联网才能打印Office文档
    /**
     * Volatile because the main thread writes it in lifecycle and consent callbacks while the poll
     * thread reads it on every loop pass.
     */
    private volatile boolean autoQueryPrinterInfo = false; // 是否可以自动获取打印机信息
    /**
     * In-memory copy of the stored consent. onRestart uses it to decide whether to resume polling,
     * and onNewIntent uses it to decide whether to route a shared URI.
     */
    private boolean isCheckPrivacy = false; // 是否已经同意协议，若没同意则无法使用应用

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long backPressFirstTime = 0; // 按返回键第一次的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate()");

        // restart() comes before super.onCreate and setContentView, and stop(this) comes after
        // them, so the layout is built while AutoSizeConfig is active and it is then stopped for
        // this activity.
        AutoSizeConfig.getInstance().restart();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AutoSizeConfig.getInstance().stop(this);

        // 全屏布局并使用浅色状态栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Must be set before any click handler or the poller calls mContext.getString.
        mContext = this;
        languageChangeReceiver = new LanguageChangeReceiver();
        // 注册广播去监听语言有没有发生改变
        IntentFilter intentFilter = new IntentFilter("com.zalrobex.cattleprinter.languagechange");
        // Listens for the app's own language-change action. The receiver runs on the main thread,
        // so it can touch views directly.
        registerReceiver(languageChangeReceiver, intentFilter);

        photoPrintButton = findViewById(R.id.photoPrintButton);
        standardPhotoButton = findViewById(R.id.standardPhotoButton);
        connectTipsTextView = findViewById(R.id.connectTipsTextView);
        printerStatusView = findViewById(R.id.printerStatusView);
        printerStatusTextView = findViewById(R.id.printerStatusTextView);
        batteryView = findViewById(R.id.batteryView);
        remainBatteryTextView = findViewById(R.id.remainBatteryTextView);
        // Holo light theme. The builder is created once here and reused by popPrinterListDialog.
        printerListDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        cyanInkView = findViewById(R.id.cyanInkView);
        magentaInkView = findViewById(R.id.magentaInkView);
        yellowInkView = findViewById(R.id.yellowInkView);
        blackInkView = findViewById(R.id.blackInkView);

        // A printer search starts only while Wi-Fi is enabled. Otherwise a dialog is shown whose
        // button opens the system Wi-Fi settings.
        ImageButton addImageButton = findViewById(R.id.addImageButton);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getWifiStatus()) {
                    addPrinter();
                } else {
                    // setAllCaps(false) is applied after show() because AlertDialog.getButton
                    // returns the button only once the dialog has been created.
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(mContext.getString(R.string.wifi_not_open_tips1))
                            // message of dialog
                            .setPositiveButton(mContext.getString(R.string.got_it),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // i : which button
                                            startActivity(new Intent(
                                                    Settings.ACTION_WIFI_SETTINGS));
                                        }
                                    }).show().getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                }
            }
        });

        // Same behaviour as addImageButton: a Wi-Fi check, then either addPrinter or the Wi-Fi
        // settings hint.
        ImageButton addPrinterImageButton = findViewById(R.id.addPrinterImageButton);
        addPrinterImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getWifiStatus()) {
                    addPrinter();
                } else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(mContext.getString(R.string.wifi_not_open_tips1))
                            // message of dialog
                            .setPositiveButton(mContext.getString(R.string.got_it),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // i : which button
                                            startActivity(new Intent(
                                                    Settings.ACTION_WIFI_SETTINGS));
                                        }
                                    }).show().getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                }
            }
        });

        ImageButton settingsImageButton = findViewById(R.id.settingsImageButton);
        settingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        ImageButton myImageButton = findViewById(R.id.myImageButton);
        myImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PersonalCenterActivity.class);
                startActivity(intent);
            }
        });

        // The first tap in this activity instance shows the internet notice first, and later taps
        // open the document picker directly.
        fileButton = findViewById(R.id.fileButton);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popInternetDialog) {
                    // The flag is cleared before the dialog appears. If the notice is dismissed
                    // without pressing its button, the picker does not open and the next tap opens
                    // it directly.
                    popInternetDialog = false;
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(mContext.getString(R.string.office_documents_require_internet_tips))
                            .setPositiveButton(mContext.getString(R.string.got_it),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openFileSelector();
                                        }
                                    }).show().getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                } else {
                    openFileSelector();
                }
            }
        });

        albumButton = findViewById(R.id.albumButton);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission uses request code 2, which case 2 of
                // onRequestPermissionsResult handles. The rationale dialog is created just before
                // the request so that callback can close it.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    topDialog = DisplayUtil.createTopDialog(MainActivity.this,
                            mContext.getString(R.string.storage_permission_rationale2));
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    startMultiImageSelector();
                }
            }
        });

        // Camera permission uses request code 3. Once it is granted, here or in
        // onRequestPermissionsResult, showCameraAction launches the capture.
        photoPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    topDialog = DisplayUtil.createTopDialog(MainActivity.this,
                            mContext.getString(R.string.camera_permission_rationale));
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.CAMERA}, 3);
                } else {
                    showCameraAction();
                }
            }
        });

        certificatePrintButton = findViewById(R.id.certificatePrintButton);
        certificatePrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CertificateTypeActivity.class);
                startActivity(intent);
            }
        });

        standardPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, StandardSizeActivity.class);
                startActivity(intent);
            }
        });

        // SPUtil.get returns the stored value typed after the default, hence the cast to String.
        // When nothing is stored the name is empty and the label keeps its layout text.
        PrinterDevice.name = (String) SPUtil.get(this, SP_PRINTER_NAME, "");
        LogUtil.d(TAG, "selectedPrinter name = " + PrinterDevice.name);
        if (!TextUtils.isEmpty(PrinterDevice.name)) {
            connectTipsTextView.setText(PrinterDevice.name);
        }
        // When no IP is stored, the default string is used as the address the poller queries until
        // a printer is picked.
        PrinterDevice.ipAddress = (String) SPUtil.get(this, SP_PRINTER_IP, "192.168.0.0");
        LogUtil.d(TAG, "selectedPrinter ipAddress = " + PrinterDevice.ipAddress);
        // The loop starts here regardless of consent. It waits until checkPrivacy or the consent
        // button sets autoQueryPrinterInfo.
        repeatQueryPrinterInfo();

        // Captured before checkPrivacy because checkPrivacy may route it immediately when consent
        // was given earlier.
        importUri = getIntent().getData();
        checkPrivacy();
    }

    // 打开文件选择器
    private void openFileSelector() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = {"application/msword", // doc
                // docx
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel", // xls
                // xlsx
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-powerpoint", // ppt
                // pptx
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/pdf", "text/plain"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // Request code 2 makes onActivityResult forward the chosen document URI to
        // FilePrintActivity.
        startActivityForResult(intent, 2);
    }

    // 从其它应用分享的方式到本应用
    private void startActivityFromOutside() {
        // Routes by the URI path's extension, compared in lower case. For example,
        // ".../IMG_01.JPG" lowercases to ".../img_01.jpg", which ends in ".jpg", so it goes to
        // AlbumPrintActivity. A path with any other ending, including none, goes to
        // FilePrintActivity.
        String path = importUri.getPath();
        if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")
                || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".png")) {
            Intent intent = new Intent(this, AlbumPrintActivity.class);
            intent.setData(importUri);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, FilePrintActivity.class);
            intent.setData(importUri);
            startActivity(intent);
        }
    }

    // 检查是否已经同意了隐私政策
    private void checkPrivacy() {
        // With no stored value the default false applies, so a first launch always shows the
        // privacy dialog.
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);
        if (!isCheckPrivacy) {
            showPrivacy();
        } else {
            // Consent already given: polling is enabled, and a URI shared at launch is routed
            // straight away.
            autoQueryPrinterInfo = true;
            if (importUri != null) {
                startActivityFromOutside();
            }
        }
    }

    // 弹出隐私政策协议
    private void showPrivacy() {
        // The three views come from the dialog's own layout. show() is called before the window
        // width is changed, as the width rule below requires.
        PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tv_privacy_tips = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
        TextView btnExit = (TextView) dialog.findViewById(R.id.btn_exit);
        TextView btnEnter = (TextView) dialog.findViewById(R.id.btn_enter);
        dialog.show();

        String privacyTips = getResources().getString(R.string.privacy_tips);
        String userAgreement = getResources().getString(R.string.user_agreement);
        String privacyPolicy = getResources().getString(R.string.privacy_policy);
        // indexOf finds each link phrase inside the full tip text. For example, if the tip is
        // "Read User Agreement" and the phrase is "User Agreement", the index is 5 and the span
        // covers 5 to 19.
        int indexOfUser = privacyTips.indexOf(userAgreement);
        int indexOfPolicy = privacyTips.indexOf(privacyPolicy);
        SpannableString spannableString = new SpannableString(privacyTips);

        // Tapping this span opens UserAgreementActivity. Spans react to taps only because
        // LinkMovementMethod is set on the TextView below.
        ClickableSpan userClick = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(MainActivity.this, UserAgreementActivity.class);
                startActivity(intent);
            }
        };
        // SPAN_EXCLUSIVE_INCLUSIVE only affects later edits at the span's end. The text is never
        // edited, so the span covers exactly the phrase.
        spannableString.setSpan(userClick, indexOfUser, indexOfUser + userAgreement.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan policyClick = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        };
        spannableString.setSpan(policyClick, indexOfPolicy, indexOfPolicy + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The blue colour spans use the same ranges as the clickable spans, so the visible link
        // matches the tappable area.
        ForegroundColorSpan foregroundUser = new ForegroundColorSpan(getResources().getColor(R.color.blue));
        spannableString.setSpan(foregroundUser, indexOfUser, indexOfUser + userAgreement.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan foregroundPrivacy = new ForegroundColorSpan(getResources().getColor(R.color.blue));
        spannableString.setSpan(foregroundPrivacy, indexOfPolicy, indexOfPolicy + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // A transparent highlight stops the TextView from drawing a coloured background on a link
        // while it is pressed.
        tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
        tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privacy_tips.setText(spannableString);
        // 获取布局属性
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 设置对话框宽度为屏幕宽的0.8倍，需在dialog.show()之后设置
        params.width = (int) (DisplayUtil.getScreenWidthAndHeight(this).x * 0.8);
        // 设置对话框的属性, 即 LayoutParams
        dialog.getWindow().setAttributes(params);

        // Declining stores false and closes the activity. The next launch reads false and shows
        // the dialog again.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss(); // 关闭对话框
                isCheckPrivacy = false;
                SPUtil.put(MainActivity.this, SP_PRIVACY, isCheckPrivacy);
                finish(); // 关闭activity
            }
        });
        // Accepting stores true, enables polling and routes any pending shared URI. It reads
        // importUri at tap time, so a URI delivered through onNewIntent while the dialog is open
        // is the one used.
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss(); // 关闭对话框
                isCheckPrivacy = true;
                SPUtil.put(MainActivity.this, SP_PRIVACY, isCheckPrivacy);
                autoQueryPrinterInfo = true;
                if (importUri != null) {
                    startActivityFromOutside();
                }
            }
        });
    }

    // 重复查询打印机的状态信息
    private void repeatQueryPrinterInfo() {
        // The loop is started once per onCreate and ends once the activity is destroyed; pausing is
        // done only through autoQueryPrinterInfo, which onStop clears and onRestart, checkPrivacy
        // and the privacy accept button set, so no query runs before the user has agreed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // isDestroyed() is checked once per pass, so after destruction the thread exits at
                // the end of its current query and sleep.
                while (!isDestroyed()) {
                    // While the flag is false, a pass makes no query and only sleeps.
                    if (autoQueryPrinterInfo) {
                        LogUtil.d(TAG, "Querying Homepage Info......");
                        // A blocking call run on this worker thread. Its result is held in a local
                        // so the posted UI runnable can read it.
                        QueryResult queryResult = PrinterDriver
                                .queryHomepageInfo(PrinterDevice.ipAddress);
                        // View changes are posted to the main thread, the only thread allowed to
                        // modify views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A result of 0 means success and fills every view from
                                // HomepageInfo. Any other result shows the offline state.
                                if (queryResult.getResult() == 0) {
                                    HomepageInfo homepageInfo = queryResult.getHomepageInfo();
                                    batteryView.setPower(homepageInfo.getRemainBattery());
                                    remainBatteryTextView.setText(homepageInfo.getRemainBattery() + "%");
                                    cyanInkView.setInkStatus(homepageInfo.getCyanStatus());
                                    cyanInkView.setInkValue(homepageInfo.getCyanPercent());
                                    magentaInkView.setInkStatus(homepageInfo.getMagentaStatus());
                                    magentaInkView.setInkValue(homepageInfo.getMagentaPercent());
                                    yellowInkView.setInkStatus(homepageInfo.getYellowStatus());
                                    yellowInkView.setInkValue(homepageInfo.getYellowPercent());
                                    blackInkView.setInkStatus(homepageInfo.getKeyStatus());
                                    blackInkView.setInkValue(homepageInfo.getKeyPercent());
                                    // The status is cached so the language receiver can redraw the
                                    // same label without another query.
                                    printerStatus = homepageInfo.getDeviceStatus();
                                    // Status 1 is green "online", status 2 is blue "print" and
                                    // status 3 is red with an error text. These branches and the
                                    // -1 case must stay in step with LanguageChangeReceiver.
                                    if (printerStatus == 1) {
                                        printerStatusView.setViewColor(getColor(R.color.green));
                                        printerStatusTextView.setText(mContext.getString(R.string.online));
                                        printerStatusTextView.setTextColor(getColor(R.color.green));
                                    } else if (printerStatus == 2) {
                                        printerStatusView.setViewColor(getColor(R.color.blue));
                                        printerStatusTextView.setText(mContext.getString(R.string.print));
                                        printerStatusTextView.setTextColor(getColor(R.color.blue));
                                    } else if (printerStatus == 3) {
                                        printerStatusView.setViewColor(getColor(R.color.red));
                                        printerStatusTextView.setTextColor(getColor(R.color.red));
                                        // The error code is stored only in the error state. The
                                        // message table below is repeated in the receiver, so a
                                        // new code must be added in both places.
                                        errorCode = homepageInfo.getErrorCode();
                                        // For example, errorCode 34 selects paper_jam_middle and
                                        // 131 selects motor_reach_flash_spray_position_fail. An
                                        // unlisted value such as 17 falls to unknown_error, the
                                        // same text as code 1.
                                        if (errorCode == 0) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.no_error));
                                        } else if (1 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.unknown_error));
                                        } else if (16 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.paper_shortage));
                                        } else if (32 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.paper_mismatch));
                                        } else if (33 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.paper_jam_feed));
                                        } else if (34 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.paper_jam_middle));
                                        } else if (35 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.paper_jam_output));
                                        } else if (36 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.paper_jam_double_sided));
                                        } else if (48 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.ink_cartridge_not_installed));
                                        } else if (49 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.ink_cartridge_mismatch));
                                        } else if (50 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.ink_cartridge_exhaust));
                                        } else if (51 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.ink_cartridge_error));
                                        } else if (52 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.ink_cartridge_open));
                                        } else if (64 == errorCode) {
                                            printerStatusTextView.setText(
                                                    mContext.getString(R.string.print_head_recoverable_error));
                                        } else if (80 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.print_data_error));
                                        } else if (128 == errorCode) {
                                            printerStatusTextView.setText(
                                                    mContext.getString(R.string.print_head_communication_fail));
                                        } else if (129 == errorCode) {
                                            printerStatusTextView.setText(
                                                    mContext.getString(R.string.print_head_malfunction));
                                        } else if (130 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.motor_return_fail));
                                        } else if (131 == errorCode) {
                                            printerStatusTextView.setText(mContext
                                                    .getString(R.string.motor_reach_flash_spray_position_fail));
                                        } else if (132 == errorCode) {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.feed_motor_malfunction));
                                        } else if (133 == errorCode) {
                                            printerStatusTextView.setText(
                                                    mContext.getString(R.string.carriage_motor_malfunction));
                                        } else {
                                            printerStatusTextView
                                                    .setText(mContext.getString(R.string.unknown_error));
                                        }
                                    }
                                } else {
                                    // Every view is reset to zero or grey and printerStatus
                                    // becomes -1, so a later language switch also shows "offline".
                                    batteryView.setPower(0);
                                    remainBatteryTextView.setText("0%");
                                    cyanInkView.setInkStatus(0);
                                    cyanInkView.setInkValue(0);
                                    magentaInkView.setInkStatus(0);
                                    magentaInkView.setInkValue(0);
                                    yellowInkView.setInkStatus(0);
                                    yellowInkView.setInkValue(0);
                                    blackInkView.setInkStatus(0);
                                    blackInkView.setInkValue(0);
                                    printerStatus = -1;
                                    printerStatusView.setViewColor(getColor(R.color.gray));
                                    printerStatusTextView.setText(mContext.getString(R.string.offline));
                                    printerStatusTextView.setTextColor(getColor(R.color.gray));
                                }
                            }
                        });
                    }
                    // Sleeps 3000 ms after every pass, whether or not it queried. An interrupt is
                    // only printed and the loop continues.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent()");

        super.onNewIntent(intent);

        // Replaces any earlier URI. An intent without data starts a printer search directly. A
        // shared URI is routed now only if consent exists, and otherwise it waits for the privacy
        // dialog's enter button.
        importUri = intent.getData();
        if (importUri == null) {
            // 普通启动
            addPrinter();
        } else {
            // 其它应用分享到本应用
            if (isCheckPrivacy) {
                startActivityFromOutside();
            }
        }
    }

    @Override
    protected void onRestart() {
        LogUtil.d(TAG, "onRestart()");

        super.onRestart();

        // 已同意协议时恢复自动查询打印机信息
        if (isCheckPrivacy) {
            // onStop cleared the flag. Polling resumes only if consent exists, so a restart can
            // never begin queries before agreement.
            autoQueryPrinterInfo = true;
        }
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop()");

        super.onStop();
        // Pauses polling while the activity is not visible. The loop thread keeps running and
        // sleeps until the flag is set again.
        autoQueryPrinterInfo = false;

    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");

        // 销毁时释放资源
        unregisterReceiver(languageChangeReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms close the activity. For example, a press at 10000 ms gives
        // 10000 − 0 > 2000, so a toast shows and 10000 is stored. A press at 11500 gives 1500 and
        // the activity finishes, while a press at 12500 gives 2500, shows the toast again and
        // restarts the window.
        if (System.currentTimeMillis() - backPressFirstTime > 2000) {
            // The app label is passed as the format argument of the exit_app string.
            Toast.makeText(this, mContext.getString(R.string.exit_app, "CattlePrinter"), Toast.LENGTH_SHORT).show();
            backPressFirstTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    // 添加打印机
    private void addPrinter() {
        // The loading dialog cannot be cancelled, so it stays until the search thread posts back
        // and closes it.
        Dialog searchPrinterDialog = LoadDialogUtil.createLoadingDialog(this,
                mContext.getString(R.string.searching_printer));
        searchPrinterDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // region 获取打印机列表
                // 启动打印机搜索
                for (int i = 0; i < 8; i++) {
                    deviceInfoList = PrinterDriver.searchPrinters(MainActivity.this);
                    if (deviceInfoList != null && deviceInfoList.size() > 0) {
                        break;
                    }
                }
                // endregion
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog is closed before the list is shown, both on the UI
                        // thread.
                        LoadDialogUtil.closeDialog(searchPrinterDialog);
                        popPrinterListDialog(deviceInfoList);
                    }
                });

            }
        }).start();
    }

    // 弹出打印机列表
    private void popPrinterListDialog(List<DeviceInfo> deviceInfoList) {
        // One entry per discovered device, labelled with its service name, so the positions in
        // printerList match deviceInfoList.
        String[] printerList = new String[deviceInfoList.size()];
        // -1 shows the list with nothing checked, which happens when the saved printer is not
        // among the results.
        int checkedItem = -1;
        for (int i = 0; i < deviceInfoList.size(); i++) {
            DeviceInfo deviceInfo = deviceInfoList.get(i);
            printerList[i] = deviceInfo.getServiceName();
            // Both name and IP must match to preselect an entry. A printer with the saved name but
            // a new address is shown unchecked.
            if (printerList[i].equals(PrinterDevice.name)
                    && deviceInfo.getIpAddress().equals(PrinterDevice.ipAddress)) {
                checkedItem = i;
            }
        }
        printerListDialog.setTitle(mContext.getString(R.string.add_printer));
        printerListDialog.setSingleChoiceItems(printerList, checkedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d(TAG, "checkedItem = " + which);
                        // Picking an entry updates the shared PrinterDevice fields, so the next
                        // poll queries the new IP. Both values are also persisted for later
                        // launches.
                        PrinterDevice.ipAddress = deviceInfoList.get(which).getIpAddress();
                        PrinterDevice.name = printerList[which];
                        connectTipsTextView.setText(PrinterDevice.name);
                        SPUtil.put(MainActivity.this, SP_PRINTER_NAME, PrinterDevice.name);
                        SPUtil.put(MainActivity.this, SP_PRINTER_IP, PrinterDevice.ipAddress);
                        dialog.dismiss();
                    }
                });
        // This path needs location (GPS provider) and Wi-Fi both enabled, then
        // ACCESS_FINE_LOCATION (request code 4), before BluetoothScanActivity opens.
        printerListDialog.setPositiveButton(mContext.getString(R.string.set_printer_network),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d(TAG, "点击了其它打印机");
                        if (getLocationStatus() && getWifiStatus()) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                topDialog = DisplayUtil.createTopDialog(MainActivity.this,
                                        mContext.getString(R.string.location_permission_rationale));
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
                            } else {
                                startActivity(new Intent(MainActivity.this, BluetoothScanActivity.class));
                            }
                        } else {
                            // Pressing the positive button closes the list, so it is shown again
                            // before any hint dialogs. With both services off, two hint dialogs
                            // stack on top of it.
                            printerListDialog.show();
                            if (!getLocationStatus()) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(mContext.getString(R.string.location_not_open_tips))
                                        // message of dialog
                                        .setPositiveButton(mContext.getString(R.string.got_it),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // i : which button
                                                        startActivity(new Intent(
                                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                                    }
                                                }).show().getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            }
                            if (!getWifiStatus()) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(mContext.getString(R.string.wifi_not_open_tips2))
                                        // message of dialog
                                        .setPositiveButton(mContext.getString(R.string.got_it),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // i : which button
                                                        startActivity(new Intent(
                                                                Settings.ACTION_WIFI_SETTINGS));
                                                    }
                                                }).show().getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            }
                        }
                    }
                });
        printerListDialog.show();
    }

    // 获取位置（定位）状态是否打开
    private boolean getLocationStatus() {
        // Only the GPS provider counts. A device with only network location on is treated as
        // having location off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS是否正常启动
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // 获取WiFi状态是否打开
    public boolean getWifiStatus() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Reports whether the Wi-Fi radio is enabled, not whether it is connected to a network.
        return wifiManager.isWifiEnabled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The rationale dialog is closed first for every request code. Each request asks for one
        // permission, so only grantResults[0] is checked, and an empty array, which Android
        // returns when the prompt is cancelled, counts as denied.
        DisplayUtil.closeTopDialog(topDialog);
        switch (requestCode) {
            case 3: // 拍照权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCameraAction();
                } else {
                    Toast.makeText(this, mContext.getString(R.string.permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Storage permission code 2. It is the same number as the document picker's activity
            // request code, but the two arrive through different callbacks.
            case 2: // 存储权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMultiImageSelector();
                } else {
                    Toast.makeText(this, mContext.getString(R.string.permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Location permission code 4 comes from the printer list's positive button. Granting
            // it continues to BluetoothScanActivity.
            case 4: // 定位权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, BluetoothScanActivity.class));
                } else {
                    Toast.makeText(this, mContext.getString(R.string.permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    // 照片或文档的后继处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // region 拍照
        if (requestCode == 1) { // 拍照返回操作
            // Camera request 1. On success the directory travels as a Serializable File extra and
            // the photo as a path string.
            if (resultCode == RESULT_OK) {
                String photoPath = photoFile.getAbsolutePath();
                Intent intent = new Intent(this, PhotoPrintActivity.class);
                intent.putExtra("picCacheDir", photoCacheDir);
                intent.putExtra("photoPath", photoPath);
                startActivity(intent);
            } else {
                // On cancel or failure the camera target file is removed, so the cache directory
                // holds no stale photo.
                if (photoFile != null && photoFile.exists()) {
                    photoFile.delete();
                }
            }
        }
        // endregion

        // region 打开文档选择器返回
        // 对选择的文档类型进行打印
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri documentUri = data.getData();
            Intent intent = new Intent(this, FilePrintActivity.class);
            intent.setData(documentUri);
            startActivity(intent);
        }
        // endregion
    }

    // 启动MultiImageSelector
    private void startMultiImageSelector() {
        // Configures MultiImageSelector through a chain of setter calls and then launches it from
        // this activity. The clip settings are left at null or 0.
        MultiImageSelector selector = MultiImageSelector.create();
        selector.showCamera(false); // 不显示拍照
        selector.count(9); // 最多选择9张图片
        selector.multi(); // 多选模式
        selector.origin(null); // 无默认选中图片
        selector.clipModule(null);
        selector.clipImageType(null);
        selector.clipAspectRatio(0);
        selector.clipImageDir(null);
        selector.start(this);
    }

    // 显示相机动作
    private void showCameraAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no app can handle ACTION_IMAGE_CAPTURE. In that case a
        // toast is shown instead of launching.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File dir = new File(getExternalCacheDir() + File.separator + "photo_print");
            photoCacheDir = dir;
            FileUtil.mkDir(dir);
            // The directory is emptied before each capture and the file name is fixed, so it holds
            // only the newly taken photo.jpg.
            FileUtil.emptyDir(dir);
            photoFile = new File(dir, "photo.jpg");
            // 传递路径，兼容Android 7.0
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, "com.zalrobex.cattleprinter.fileprovider", photoFile);
            } else {
                fileUri = Uri.fromFile(photoFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Request code 1 sends the result to the camera branch of onActivityResult.
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, R.string.mis_msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner class so it can reach this activity's views and cached printer state. It relabels
     * the screen in place instead of recreating the activity.
     */
    private class LanguageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The target language arrives as the "newLanguage" extra of the broadcast.
            String newLanguage = intent.getStringExtra("newLanguage");
            // 获取新的上下文
            mContext = LanguageUtil.attachBaseContext(context, newLanguage);
            // Below Android N the app's language is also changed through
            // LanguageUtil.changeAppLanguage, in addition to the new context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                LanguageUtil.changeAppLanguage(mContext, newLanguage);
            }
            // A chosen printer's name is not translated, so the label is reset only while no name
            // is stored.
            if (TextUtils.isEmpty(PrinterDevice.name)) {
                connectTipsTextView.setText(mContext.getString(R.string.printer_not_connected));
            }
            // Only the text is redrawn from the cached status and error code. The colours stay as
            // the last poll set them, since they do not depend on the language.
            if (printerStatus == -1) {
                printerStatusTextView.setText(mContext.getString(R.string.offline));
            } else if (printerStatus == 1) {
                printerStatusTextView.setText(mContext.getString(R.string.online));
            } else if (printerStatus == 2) {
                printerStatusTextView.setText(mContext.getString(R.string.print));
            } else if (printerStatus == 3) { // 错误
                // Same code-to-string table as the poll callback. For example, errorCode 50 shows
                // ink_cartridge_exhaust and any unlisted code shows unknown_error.
                if (errorCode == 0) {
                    printerStatusTextView.setText(mContext.getString(R.string.no_error));
                } else if (1 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.unknown_error));
                } else if (16 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.paper_shortage));
                } else if (32 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.paper_mismatch));
                } else if (33 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.paper_jam_feed));
                } else if (34 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.paper_jam_middle));
                } else if (35 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.paper_jam_output));
                } else if (36 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.paper_jam_double_sided));
                }
                // 墨盒错误
                else if (48 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.ink_cartridge_not_installed));
                } else if (49 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.ink_cartridge_mismatch));
                } else if (50 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.ink_cartridge_exhaust));
                } else if (51 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.ink_cartridge_error));
                } else if (52 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.ink_cartridge_open));
                }
                // 打印头错误
                else if (64 == errorCode) {
                    printerStatusTextView
                            .setText(mContext.getString(R.string.print_head_recoverable_error));
                } else if (80 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.print_data_error));
                } else if (128 == errorCode) {
                    printerStatusTextView
                            .setText(mContext.getString(R.string.print_head_communication_fail));
                } else if (129 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.print_head_malfunction));
                }
                // 马达故障
                else if (130 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.motor_return_fail));
                } else if (131 == errorCode) {
                    printerStatusTextView
                            .setText(mContext.getString(R.string.motor_reach_flash_spray_position_fail));
                } else if (132 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.feed_motor_malfunction));
                } else if (133 == errorCode) {
                    printerStatusTextView.setText(mContext.getString(R.string.carriage_motor_malfunction));
                } else {
                    printerStatusTextView.setText(mContext.getString(R.string.unknown_error));
                }
            }

            // 更新所有文本
            certificatePrintButton.setText(mContext.getString(R.string.certificate_print));
            // Each button takes its text from mContext, so the labels follow the language that was
            // just applied.
            photoPrintButton.setText(mContext.getString(R.string.photo_print));
            fileButton.setText(mContext.getString(R.string.file_print));
            albumButton.setText(mContext.getString(R.string.album_print));
            standardPhotoButton.setText(mContext.getString(R.string.standard_photo_print));
        }
    }
}
