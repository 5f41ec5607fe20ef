/*
 * Turns each screen action into one exchange with a printer at the given address. The query
 * methods wrap a fixed block of @PJL XQUERY lines with XSLPackageData.packageQueryCmd and hand it
 * to the Client method for that block, which returns a QueryResult. The command methods wrap one
 * @PJL XSET line with packageSetCmd and pass on the int that Client.sendSetCmd returns.
 * searchPrinters instead runs an MdnsManager for a fixed window and copies what it collected. Only
 * constants are kept, so the methods need no particular call order.
 */
package com.galvelor.sdk;

import android.content.Context;

import com.galvelor.sdk.communication.Client;
import com.galvelor.sdk.mdns.MdnsManager;
import com.galvelor.sdk.pojo.DeviceInfo;
import com.galvelor.sdk.pojo.QueryResult;
import com.galvelor.sdk.xsl.XSLPackageData;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK facade the screens call: printer search over mDNS, XQUERY queries and XSET commands over
 * port 9100 (through Client), and the firmware upgrade. Every call blocks, so it must run off the
 * UI thread.
 */
public class PrinterDriver {

    // 搜索打印机时等待应答的时间（毫秒）
    private static final long SEARCH_WAIT_MS = 3000;

    // XQUERY内容：每个键一行，打印机按键应答对应的@PJL行
    private static final String QUERY_HOMEPAGE_INFO = "@PJL XQUERY DEVICE STATUS\r\n"
            + "@PJL XQUERY CONSUMABLE INFO\r\n"
            + "@PJL XQUERY BATTERY STATUS\r\n";
    /**
     * Each key sits on its own CRLF-terminated line, so the block is sent as one request. BATTERY
     * STATUS also appears in the homepage block, because each block stands alone.
     */
    private static final String QUERY_PRINTER_INFO = "@PJL XQUERY PRODUCT MODEL\r\n"
            + "@PJL XQUERY SERIAL NUMBER\r\n"
            + "@PJL XQUERY FIRMWARE VERSION\r\n"
            + "@PJL XQUERY PRINTED TIMES\r\n"
            + "@PJL XQUERY BATTERY STATUS\r\n";
    /**
     * This single-key block is the whole payload of queryInkParam.
     */
    private static final String QUERY_INK_PARAM = "@PJL XQUERY CONSUMABLE INFO\r\n";
    /**
     * The keys are grouped by mode, SAP first and then STA: the enable flag, the configuration and
     * the IPv4 address, plus the link state for STA.
     */
    private static final String QUERY_WIFI_INFO = "@PJL XQUERY WIFI SAP ENABLE\r\n"
            + "@PJL XQUERY WIFI SAP CFG\r\n"
            + "@PJL XQUERY WIFI SAP IPV4\r\n"
            + "@PJL XQUERY WIFI STA ENABLE\r\n"
            + "@PJL XQUERY WIFI STA CFG\r\n"
            + "@PJL XQUERY WIFI STA IPV4\r\n"
            + "@PJL XQUERY WIFI STA LINKED\r\n";

    // XSET内容
    private static final String SET_HEAD_CORRECT = "@PJL XSET HEAD CORRECT=ON\r\n";
    private static final String SET_NOZZLE_CLEAN = "@PJL XSET NOZZLE CLEAN=ON\r\n";
    /**
     * This is only a prefix. nozzleWet appends the hour count and the CRLF terminator.
     */
    private static final String SET_NOZZLE_WET_TIME = "@PJL XSET NOZZLE WET TIME=";
    /**
     * The three INTERNAL PAGE commands differ only after the '=', which picks the page the printer
     * prints.
     */
    private static final String SET_DEMO_PAGE = "@PJL XSET INTERNAL PAGE=DEMO\r\n";
    private static final String SET_PRINTER_INFO_PAGE = "@PJL XSET INTERNAL PAGE=PRINTER INFO\r\n";
    private static final String SET_NETWORK_INFO_PAGE = "@PJL XSET INTERNAL PAGE=NETWORK INFO\r\n";

    /**
     * 搜索打印机：启动mDNS扫描，等待应答后停止
     *
     * @param context Context
     * @return 发现的打印机列表，没有时为空列表
     */
    public static List<DeviceInfo> searchPrinters(Context context) {
        // Each search builds its own manager and discards it once its list has been copied.
        MdnsManager mdnsManager = new MdnsManager(context);
        mdnsManager.start();
        try {
            // Replies are collected only during this 3000 ms window, so a printer that answers
            // later is not in the result.
            Thread.sleep(SEARCH_WAIT_MS);
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short. The manager is still stopped and whatever
            // arrived so far is returned.
            e.printStackTrace();
        }
        // The manager is stopped before the copy is taken. The returned ArrayList is a separate
        // list, so later changes to the manager's list do not reach the caller.
        mdnsManager.stop();
        return new ArrayList<>(mdnsManager.deviceInfoList);
    }

    /**
     * 查询首页信息：设备状态、耗材、电池
     */
    public static QueryResult queryHomepageInfo(String printerIp) {
        // Each query has its own Client method, matched to the keys it sends. Here the status,
        // consumable and battery block goes to sendQueryHomepageInfoCmd.
        return Client.sendQueryHomepageInfoCmd(printerIp, XSLPackageData.packageQueryCmd(QUERY_HOMEPAGE_INFO));
    }

    /**
     * 查询本机信息：型号、序列号、固件版本、打印次数、电池
     */
    public static QueryResult queryPrinterInfo(String printerIp) {
        return Client.sendQueryPrinterInfoCmd(printerIp, XSLPackageData.packageQueryCmd(QUERY_PRINTER_INFO));
    }

    /**
     * 查询耗材信息
     */
    public static QueryResult queryInkParam(String printerIp) {
        return Client.sendQueryInkParamCmd(printerIp, XSLPackageData.packageQueryCmd(QUERY_INK_PARAM));
    }

    /**
     * 查询网络信息：SAP和STA
     */
    public static QueryResult queryWifiInfo(String printerIp) {
        return Client.sendQueryWifiInfoCmd(printerIp, XSLPackageData.packageQueryCmd(QUERY_WIFI_INFO));
    }

    /**
     * 打印头校正
     *
     * @return 0 成功，其他为ResultEnum的失败值
     */
    public static int printHeadCorrect(String printerIp) {
        // Every XSET method takes the same two steps: packageSetCmd wraps the text, then
        // sendSetCmd sends it and its int result is passed through unchanged.
        return Client.sendSetCmd(printerIp, XSLPackageData.packageSetCmd(SET_HEAD_CORRECT));
    }

    /**
     * 喷头清洗
     */
    public static int nozzleClean(String printerIp) {
        return Client.sendSetCmd(printerIp, XSLPackageData.packageSetCmd(SET_NOZZLE_CLEAN));
    }

    /**
     * 设置喷头湿润时间
     *
     * @param hours 小时数：1、4或8
     */
    public static int nozzleWet(String printerIp, int hours) {
        // Worked example: hours 4 gives the line "@PJL XSET NOZZLE WET TIME=4" plus CRLF. Any int
        // is written as-is, so keeping to 1, 4 or 8 is up to the caller.
        return Client.sendSetCmd(printerIp, XSLPackageData.packageSetCmd(SET_NOZZLE_WET_TIME + hours + "\r\n"));
    }

    /**
     * 打印演示页
     */
    public static int printDemoPage(String printerIp) {
        return Client.sendSetCmd(printerIp, XSLPackageData.packageSetCmd(SET_DEMO_PAGE));
    }

    /**
     * 打印打印机信息页
     */
    public static int printPrinterInfoPage(String printerIp) {
        return Client.sendSetCmd(printerIp, XSLPackageData.packageSetCmd(SET_PRINTER_INFO_PAGE));
    }

    /**
     * 打印网络信息页
     */
    public static int printNetworkInfoPage(String printerIp) {
        return Client.sendSetCmd(printerIp, XSLPackageData.packageSetCmd(SET_NETWORK_INFO_PAGE));
    }

    /**
     * 固件升级：发送固件数据，打印机不应答
     *
     * @return 0 数据已发送，其他为ResultEnum的失败值
     */
    public static int upgradeFw(String printerIp, byte[] fwData) {
        // The firmware bytes go straight to Client with no XSL wrapper, unlike the other calls
        // here.
        return Client.sendFirmwareData(printerIp, fwData);
    }
}
