/*
 * Holds one home-screen status snapshot of the printer as plain ints: device state and error code,
 * battery state and level, cartridge type, and a status plus a percent for cyan, magenta, yellow
 * and key ink. Each setter stores its argument unchanged and each getter returns it, with no
 * checks or derived values. A fresh instance reads 0 throughout, which the field comments map to
 * offline, no error and not charging.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

/**
 * Serializable, and reached through QueryResult.homepageInfo.
 */
public class HomepageInfo implements Serializable {
    /*打印机状态*/
    //0-打印机离线，1-打印间闲置，2-打印机打印中
    private int deviceStatus;
    //错误码,0-正常
    private int errorCode;
    /*电池状态*/
    //0-未充电，1-充电中
    private int batteryStatus;
    //   0-100
    private int remainBattery;
    /*墨盒信息*/
    //0-单墨盒(三彩&黑墨混用)，1-双墨盒(三彩&黑墨分开)
    private int inkType;
    // 0-正常，1-缺墨，2-不存在
    private int cyanStatus;
    // 0-100
    private int cyanPercent;
    // 0-正常，1-缺墨，2-不存在
    private int magentaStatus;
    // 0-100
    private int magentaPercent;
    // 0-正常，1-缺墨，2-不存在
    private int yellowStatus;
    // 0-100
    private int yellowPercent;
    // 0-正常，1-缺墨，2-不存在
    private int keyStatus;
    // 0-100
    private int keyPercent;

    public int getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Any int is kept, including values outside the three codes listed on the field.
     */
    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Only 0 is given a meaning on the field; other codes are stored as received.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public int getRemainBattery() {
        return remainBattery;
    }

    /**
     * No clamping: 105 or -1 is stored as given, so code that shows a 0-100 gauge must bound it.
     */
    public void setRemainBattery(int remainBattery) {
        this.remainBattery = remainBattery;
    }

    public int getInkType() {
        return inkType;
    }

    public void setInkType(int inkType) {
        this.inkType = inkType;
    }

    public int getCyanStatus() {
        return cyanStatus;
    }

    /**
     * A colour's status and percent are separate fields; setting status 2 (absent) leaves its
     * percent untouched.
     */
    public void setCyanStatus(int cyanStatus) {
        this.cyanStatus = cyanStatus;
    }

    public int getCyanPercent() {
        return cyanPercent;
    }

    public void setCyanPercent(int cyanPercent) {
        this.cyanPercent = cyanPercent;
    }

    public int getMagentaStatus() {
        return magentaStatus;
    }

    public void setMagentaStatus(int magentaStatus) {
        this.magentaStatus = magentaStatus;
    }

    public int getMagentaPercent() {
        return magentaPercent;
    }

    public void setMagentaPercent(int magentaPercent) {
        this.magentaPercent = magentaPercent;
    }

    public int getYellowStatus() {
        return yellowStatus;
    }

    public void setYellowStatus(int yellowStatus) {
        this.yellowStatus = yellowStatus;
    }

    public int getYellowPercent() {
        return yellowPercent;
    }

    public void setYellowPercent(int yellowPercent) {
        this.yellowPercent = yellowPercent;
    }

    public int getKeyStatus() {
        return keyStatus;
    }

    public void setKeyStatus(int keyStatus) {
        this.keyStatus = keyStatus;
    }

    public int getKeyPercent() {
        return keyPercent;
    }

    public void setKeyPercent(int keyPercent) {
        this.keyPercent = keyPercent;
    }
}
