/*
 * Holds a printer's identity and counters (model, serial number, firmware version, print count,
 * battery state and level), stored exactly as set.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

/**
 * Serializable, and reached through QueryResult.printerInfo.
 */
public class PrinterInfo implements Serializable {
    //    产品型号，如：X1000
    private String productModel;
    //    产品SN值
    private String serialNumber;
    //    固件版本号，如：x00009-001
    private String fwVersion;
    //    打印次数，如：6
    private int printedTimes;
    //    电池状态，0：停止充电，1：正在充电
    private int batteryStatus;
    //    电池电量，“XX”，如：98
    private int remainBattery;

    public String getProductModel() {
        return productModel;
    }

    /**
     * The three String fields start as null, not empty, until their setters run.
     */
    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getPrintedTimes() {
        return printedTimes;
    }

    public void setPrintedTimes(int printedTimes) {
        this.printedTimes = printedTimes;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Uses the same 0 and 1 coding as HomepageInfo.batteryStatus, per both field comments.
     */
    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public int getRemainBattery() {
        return remainBattery;
    }

    /**
     * Kept as a number, for example 98, rather than the quoted text form shown on the field.
     */
    public void setRemainBattery(int remainBattery) {
        this.remainBattery = remainBattery;
    }
}
