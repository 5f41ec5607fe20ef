/*
 * Bundles the reply to a query: an int result plus one holder each for power, ink, printer info,
 * Wi-Fi, language and homepage data. Each holder is null until its setter is called, so readers
 * must check the one they need.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

/**
 * Serializable, and every holder type it references is Serializable too, so a whole result
 * serializes together.
 */
public class QueryResult implements Serializable {
    /**
     * No result codes are defined here; it defaults to 0.
     */
    private int result;
    /**
     * Setters keep the given object itself, so later changes to that object show through this
     * result.
     */
    private PowerParam powerParam;
    private InkParam inkParam;
    private PrinterInfo printerInfo;
    private WifiInfo wifiInfo;
    //    默认打印机打印界面的语言，如果app本地识别到系统语言，能够展示该语言词条，则默认显示该语言；
//                否则默认显示0：英语，用户可通过切换“语言”选项以切换至其他语言。
    private PrinterLanguage printerLanguage;
    //首页信息
    private HomepageInfo homepageInfo;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public PowerParam getPowerParam() {
        return powerParam;
    }

    public void setPowerParam(PowerParam powerParam) {
        this.powerParam = powerParam;
    }

    public InkParam getInkParam() {
        return inkParam;
    }

    public void setInkParam(InkParam inkParam) {
        this.inkParam = inkParam;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    public PrinterLanguage getPrinterLanguage() {
        return printerLanguage;
    }

    public void setPrinterLanguage(PrinterLanguage printerLanguage) {
        this.printerLanguage = printerLanguage;
    }

    public HomepageInfo getHomepageInfo() {
        return homepageInfo;
    }

    public void setHomepageInfo(HomepageInfo homepageInfo) {
        this.homepageInfo = homepageInfo;
    }
}
