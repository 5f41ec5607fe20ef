/*
 * Connects an Android app to a printer through a native library and through the shared BLEManager
 * Bluetooth singleton. Status comes back from native code as one text block that is split on
 * "@PJL". Each record runs through four parsers that fill a single PrinterState. The native status
 * report is closed when the block is unusable, or when the device is not printing and the job is
 * not normal. Scanning, connecting and Wi-Fi setup all block the calling thread with fixed sleeps
 * of 3 to 10 seconds, so they belong off the main thread.
 */
package com.galvelor.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvelor.sdk.acl.ACLPackageData;
import com.galvelor.sdk.acl.aclpojo.ACLCommand;
import com.galvelor.sdk.ble.BLEManager;
import com.galvelor.sdk.pojo.PrinterState;
import com.galvelor.sdk.utils.DataTypeChangeUtils;

import java.util.ArrayList;
import java.util.List;

public class PrinterNativeClass {

    public static final String TAG = "PrinterNativeClass";

    static {
        // Runs once, on first use of the class, so the native methods are bound before any of them
        // is called; if the library cannot be loaded, class initialisation fails.
        System.loadLibrary("xprint");
    }

    /**
     * 获取打印机状态的JNI接口
     */
    private native static String getPrinterStateFromJNI();

    public native static void reportPrinterState(boolean on);

    private native static void closePrinterStateReport();

    /**
     * 获取打印机状态
     *
     * @return PrinterState对象
     */
    public static PrinterState getPrinterState() {
        String printerStateString = getPrinterStateFromJNI();
        Log.d(TAG, "printerStateString = " + printerStateString);
        // A null from native code yields null without closing the status report.
        if (printerStateString == null) {
            return null;
        }
        // Text without any "@PJL" marker is not a status block, so the report is closed and the
        // caller gets null.
        if (!printerStateString.contains("@PJL")) {
            closePrinterStateReport();
            return null;
        }
        PrinterState printerState = new PrinterState();
        // Each parser checks for its own key and ignores records without it. When two records set
        // the same field, the later one wins.
        for (String record : printerStateString.split("@PJL")) {
            analyzeDeviceStatus(record, printerState);
            analyzeJobStatus(record, printerState);
            analyzePageStatus(record, printerState);
            analyzeConsumableStatus(record, printerState);
        }
        // 设备不在打印中且作业不是正常状态时关闭状态上报
        if (printerState.getDeviceStatus() != 2
                && printerState.getJobStatus() != 0) {
            // Closes only when both hold. For example, READY (1) with a DONE job (2) closes, while
            // PRINT (2) with any job, or READY with a NORMAL job (0), keeps reporting.
            closePrinterStateReport();
        }

        return printerState;
    }

    /**
     * 解析打印机设备状态
     *
     * @param record
     * @param printerState
     */
    private static void analyzeDeviceStatus(String record, PrinterState printerState) {
        // Expects "DEVICE STATUS=<word>,CODE=<n>\r\n". For example, "DEVICE
        // STATUS=READY,CODE=0\r\n" gives status 1 and error code 0. A word outside
        // INIT/READY/PRINT/ERROR leaves the earlier status. The code is read up to the first CRLF,
        // so a record without one, or with a non-numeric code, throws out of getPrinterState.
        if (record.contains("DEVICE STATUS=") && record.contains(",CODE=")) {
            String deviceStatus = record.substring(record.indexOf("DEVICE STATUS=") + "DEVICE STATUS=".length(), record.indexOf(",CODE="));
            if ("INIT".equals(deviceStatus)) {
                printerState.setDeviceStatus(0);
            }
            if ("READY".equals(deviceStatus)) {
                printerState.setDeviceStatus(1);
            }
            if ("PRINT".equals(deviceStatus)) {
                printerState.setDeviceStatus(2);
            }
            if ("ERROR".equals(deviceStatus)) {
                printerState.setDeviceStatus(3);
            }
            printerState.setErrorCode(Integer.parseInt(record.substring(record.indexOf(",CODE=") + ",CODE=".length(), record.indexOf("\r\n"))));
        }
    }

    /**
     * 解析打印机作业状态
     *
     * @param record
     * @param printerState
     */
    private static void analyzeJobStatus(String record, PrinterState printerState) {
        // Expects "JOB STATUS=<word>,ID=<n>,NAME=<text>\r\n". For example, "JOB
        // STATUS=DONE,ID=12,NAME=report\r\n" gives job status 2, id 12 and name "report". NORMAL,
        // CANCEL and DONE map to 0, 1 and 2, and any other word leaves the status unchanged.
        if (record.contains("JOB STATUS=") && record.contains(",ID=") && record.contains(",NAME=")) {
            String jobStatus = record.substring(record.indexOf("JOB STATUS=") + "JOB STATUS=".length(), record.indexOf(",ID="));
            if ("NORMAL".equals(jobStatus)) {
                printerState.setJobStatus(0);
            }
            if ("CANCEL".equals(jobStatus)) {
                printerState.setJobStatus(1);
            }
            if ("DONE".equals(jobStatus)) {
                printerState.setJobStatus(2);
            }
            printerState.setJobId(Integer.parseInt(record.substring(record.indexOf(",ID=") + ",ID=".length(), record.indexOf(",NAME="))));
            printerState.setJobName(record.substring(record.indexOf(",NAME=") + ",NAME=".length(), record.indexOf("\r\n")));
        }
    }

    /**
     * 解析打印机页状态
     *
     * @param record
     * @param printerState
     */
    private static void analyzePageStatus(String record, PrinterState printerState) {
        // Expects "PAGE STATUS=<word>,ID=<n>,COPIES=<n>\r\n". For example, "PAGE
        // STATUS=NORMAL,ID=3,COPIES=2\r\n" gives page status 0, page id 3 and 2 copies. The ",ID="
        // key is also used by job records, so each record must hold only one kind.
        if (record.contains("PAGE STATUS=") && record.contains(",ID=") && record.contains(",COPIES=")) {
            String pageStatus = record.substring(record.indexOf("PAGE STATUS=") + "PAGE STATUS=".length(), record.indexOf(",ID="));
            if ("NORMAL".equals(pageStatus)) {
                printerState.setPageStatus(0);
            }
            if ("CANCEL".equals(pageStatus)) {
                printerState.setPageStatus(1);
            }
            if ("DONE".equals(pageStatus)) {
                printerState.setPageStatus(2);
            }
            printerState.setPageId(Integer.parseInt(record.substring(record.indexOf(",ID=") + ",ID=".length(), record.indexOf(",COPIES="))));
            printerState.setPrintingCopies(Integer.parseInt(record.substring(record.indexOf(",COPIES=") + ",COPIES=".length(), record.indexOf("\r\n"))));
        }
    }

    /**
     * 解析打印机耗材状态
     *
     * @param record
     * @param printerState
     */
    private static void analyzeConsumableStatus(String record, PrinterState printerState) {
        if (record.contains("CONSUMABLE STATUS")) {

            // Ink type is 0 for CMYK, 1 for CMY and 2 for MONO. A record naming none of them keeps
            // the previous type.
            if (record.contains("CMYK,")) {
                printerState.setInkType(0);
            } else if (record.contains("CMY,")) {
                printerState.setInkType(1);
            } else if (record.contains("MONO,")) {
                printerState.setInkType(2);
            }

            // Splitting on "]" leaves one "[X=<status>,PERCENT=<n>" entry per piece, and the
            // percent runs to the end of that piece. For example, "[C=LOW,PERCENT=15]" gives cyan
            // status 1 and cyan percent 15. Statuses map NORMAL, LOW, ZERO and ERROR to 0 to 3.
            // Pieces matching no colour, such as the trailing text after the last "]", are
            // skipped.
            for (String ink : record.split("]")) {

                if (ink.contains("[C=") && ink.contains(",PERCENT=")) {
                    String inkStatus = ink.substring(ink.indexOf("[C=") + "[C=".length(), ink.indexOf(",PERCENT="));
                    if ("NORMAL".equals(inkStatus)) {
                        printerState.setCyanStatus(0);
                    }
                    if ("LOW".equals(inkStatus)) {
                        printerState.setCyanStatus(1);
                    }
                    if ("ZERO".equals(inkStatus)) {
                        printerState.setCyanStatus(2);
                    }
                    if ("ERROR".equals(inkStatus)) {
                        printerState.setCyanStatus(3);
                    }
                    printerState.setCyanPercent(Integer.parseInt(ink.substring(ink.indexOf(",PERCENT=") + ",PERCENT=".length(), ink.length())));

                } else if (ink.contains("[M=") && ink.contains(",PERCENT=")) {
                    String inkStatus = ink.substring(ink.indexOf("[M=") + "[M=".length(), ink.indexOf(",PERCENT="));
                    if ("NORMAL".equals(inkStatus)) {
                        printerState.setMagentaStatus(0);
                    }
                    if ("LOW".equals(inkStatus)) {
                        printerState.setMagentaStatus(1);
                    }
                    if ("ZERO".equals(inkStatus)) {
                        printerState.setMagentaStatus(2);
                    }
                    if ("ERROR".equals(inkStatus)) {
                        printerState.setMagentaStatus(3);
                    }
                    printerState.setMagentaPercent(Integer.parseInt(ink.substring(ink.indexOf(",PERCENT=") + ",PERCENT=".length(), ink.length())));

                } else if (ink.contains("[Y=") && ink.contains(",PERCENT=")) {
                    String inkStatus = ink.substring(ink.indexOf("[Y=") + "[Y=".length(), ink.indexOf(",PERCENT="));
                    if ("NORMAL".equals(inkStatus)) {
                        printerState.setYellowStatus(0);
                    }
                    if ("LOW".equals(inkStatus)) {
                        printerState.setYellowStatus(1);
                    }
                    if ("ZERO".equals(inkStatus)) {
                        printerState.setYellowStatus(2);
                    }
                    if ("ERROR".equals(inkStatus)) {
                        printerState.setYellowStatus(3);
                    }
                    printerState.setYellowPercent(Integer.parseInt(ink.substring(ink.indexOf(",PERCENT=") + ",PERCENT=".length(), ink.length())));

                } else if (ink.contains("[K=") && ink.contains(",PERCENT=")) {
                    // K entries are stored through the key-colour fields, using the same status
                    // mapping.
                    String inkStatus = ink.substring(ink.indexOf("[K=") + "[K=".length(), ink.indexOf(",PERCENT="));
                    if ("NORMAL".equals(inkStatus)) {
                        printerState.setKeyStatus(0);
                    }
                    if ("LOW".equals(inkStatus)) {
                        printerState.setKeyStatus(1);
                    }
                    if ("ZERO".equals(inkStatus)) {
                        printerState.setKeyStatus(2);
                    }
                    if ("ERROR".equals(inkStatus)) {
                        printerState.setKeyStatus(3);
                    }
                    printerState.setKeyPercent(Integer.parseInt(ink.substring(ink.indexOf(",PERCENT=") + ",PERCENT=".length(), ink.length())));

                }
            }
        }

    }

    public native static int startJob(String jobName, int paperType, int density, int colorType,
                                      int colorAccuracy, int jobSize, int LCPPI, int copies);

    public native static int startPage(Bitmap bitmap, int printMode, int rotateType, int pageSize,
                                       int torn, int quality);

    public native static int printEnd();

    public native static void printCancel();

    /***********************************
     * 公用接口
     ********************************/
    /**
     * 扫描蓝牙
     *
     * @param ctx Activity
     * @return 蓝牙打印机设备列表
     */
    public static List<BluetoothDevice> startScan(Context ctx) {

        BLEManager manger = BLEManager.getInstance();
        // A failed init or disabled Bluetooth returns null rather than an empty list, so callers
        // must check for null.
        if (!manger.initBle(ctx)) {
            return null;
        }
        if (!manger.isEnable()) {
            return null;
        }

        manger.startDiscoveryDevice();

        /*************** 等待扫描打印机10秒钟 ****************/
        try {
            // The caller is blocked for 10 seconds while discovery fills manger.bluetoothDevices.
            // An interrupt only prints the trace and ends the wait early, so fewer devices may be
            // found.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        manger.stopDiscoveryDevice();

        // A new ArrayList gives the caller a snapshot that later discovery does not change.
        return new ArrayList<>(manger.bluetoothDevices);
    }

    /**
     * 连接蓝牙打印机
     *
     * @param ctx    Activity
     * @param device 蓝牙设备
     * @return 0 连接成功 -1 连接失败
     */
    public static int connectBluetooth(Context ctx, BluetoothDevice device) {
        BLEManager manger = BLEManager.getInstance();
        // Discovery is stopped before connecting.
        if (manger.isDiscovery()) {
            manger.stopDiscoveryDevice();
        }

        // A null from connectBleDevice means the connection attempt could not start.
        if (manger.connectBleDevice(ctx, device) == null) {
            return -1;
        }

        try {
            // connectState is read after a fixed 10-second wait. A value of -1 or 0 reports
            // failure, and on 0 the pending link is also torn down. Any other value counts as
            // connected.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (manger.connectState == -1) {
            return -1;
        } else if (manger.connectState == 0) {
            manger.disConnectDevice();
            return -1;
        }
        return 0;
    }

    /**
     * 关闭连接到设备的通道
     */
    public static void disconnectBluetooth() {
        BLEManager manger = BLEManager.getInstance();
        manger.disConnectDevice();
    }

    // ACL通信协议相关数据
    // 标识
    private static final short ACL_CMD_MARKER = 0xAC;

    // wifi查询命令类型
    private static final short ACL_CMD_WIFI_QUERY = 23;

    // wifi配置命令类型
    private static final short ACL_CMD_WIFI_CONFIG = 24;

    /**
     * 查询打印机网络状态
     *
     * @return -1 程序错误, 0 未连接网络, 1 已连接网络
     */
    public static int checkPrinterNetworkState() {
        BLEManager manger = BLEManager.getInstance();

        // 构建wifi查询命令
        ACLCommand cmd = new ACLCommand();
        cmd.setMarker(ACL_CMD_MARKER);
        cmd.setCmdType(ACL_CMD_WIFI_QUERY);
        // The query carries no payload, so the package is built from the command alone.
        cmd.setDataLen((short) 0);


        ACLPackageData packageData = ACLPackageData.packageData(cmd);

        // 发送wifi状态查询命令
        if (!manger.sendMessage(packageData)) {
            return -1;
        }

        try {
            // After a fixed 5 seconds, the method reads the last reply BLEManager stored in
            // readValue. A stale reply from another command fails the type check below.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] bytes = manger.readValue;
        if (bytes == null) {
            return -1;
        }

        // Only a 16-byte reply is accepted, with bytes 2–3 decoding to command type 23 and bytes
        // 4–5 decoding to 1. Byte 6 then gives the result: 1 means connected, 0 means not
        // connected, and anything else gives -1.
        if (bytes.length != 16 ||
                DataTypeChangeUtils.byteToShort(bytes[2], bytes[3]) != ACL_CMD_WIFI_QUERY ||
                DataTypeChangeUtils.byteToShort(bytes[4], bytes[5]) != 1) {
            return -1;
        }

        if (bytes[6] == 1) {
            return 1;
        }

        if (bytes[6] == 0) {
            return 0;
        }

        return -1;

    }

    /**
     * 配置打印机网络
     *
     * @param SSID     无线的ssid名称
     * @param password 无线的密码
     * @return -1 程序错误, 0 配置失败, 1 配置成功
     */
    public static int configPrinterNetwork(String SSID, String password) {
        // Missing input counts as a configuration failure (0), not a program error (-1).
        if (SSID == null || SSID.length() == 0 || password == null || password.length() == 0) {
            return 0;
        }

        BLEManager manger = BLEManager.getInstance();

        // 构建wifi配置命令
        // 指令数据： 前64字节为SSID，后64字节为password
        ACLCommand cmd = new ACLCommand();
        cmd.setMarker(ACL_CMD_MARKER);
        cmd.setCmdType(ACL_CMD_WIFI_CONFIG);
        // 128 bytes holds two fixed 64-byte fields, one for the SSID and one for the password.
        cmd.setDataLen((short) 128);

        // Bytes use the platform default charset; a value that does not fit its 64-byte field is
        // a configuration failure, as empty ones are.
        byte[] ssidBytes = SSID.getBytes();
        byte[] passwordBytes = password.getBytes();
        if (ssidBytes.length > 64 || passwordBytes.length > 64) {
            return 0;
        }

        // The buffer starts zero-filled, so shorter values are padded with zeros. For example, the
        // SSID "home" fills bytes 0–3, bytes 4–63 stay 0, and the password starts at byte 64.
        byte[] bytes = new byte[128];
        System.arraycopy(ssidBytes, 0, bytes, 0, ssidBytes.length);
        System.arraycopy(passwordBytes, 0, bytes, 64, passwordBytes.length);

        // 封装命令和指令数据
        ACLPackageData packageData = ACLPackageData.packageData(cmd, bytes);

        // 发送wifi配置命令
        if (!manger.sendMessage(packageData)) {
            return -1;
        }

        // 每3秒去读取结果, 等最多30秒
        int secondsLeft = 30;
        // Polls at most 10 times, since 30 seconds counted down by 3 reaches 0 after the tenth
        // wait.
        while (secondsLeft > 0) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // The caller cancels: the flag stays set for it and the wait ends as a program error.
                Thread.currentThread().interrupt();
                return -1;
            }
            secondsLeft = secondsLeft - 3;
            // A null reply aborts with -1. An empty reply means the result is not ready, so
            // readMessage asks for another read and the loop waits again.
            bytes = manger.readValue;
            if (bytes == null) {
                return -1;
            }

            // 如果wifi还没有配置成功，则再次读取数据
            if (bytes.length == 0) {
                if (!manger.readMessage()) {
                    return -1;
                }
                continue;
            }

            // The first non-empty reply ends the loop. It needs the same 16-byte shape as the
            // query but with type 24, and byte 6 gives 0 for failure, 1 for success, and -1 for
            // anything else.
            if (bytes.length != 16 ||
                    DataTypeChangeUtils.byteToShort(bytes[2], bytes[3]) != ACL_CMD_WIFI_CONFIG ||
                    DataTypeChangeUtils.byteToShort(bytes[4], bytes[5]) != 1) {
                return -1;
            }

            if (bytes[6] == 0) {
                return 0;
            }

            if (bytes[6] == 1) {
                return 1;
            }
            return -1;
        }

        // Reached only when all 10 polls saw an empty reply.
        return -1;

    }
}
