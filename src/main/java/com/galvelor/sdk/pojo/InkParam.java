/*
 * Carries only cartridge data: a type code, plus a status and a percent for each of cyan, magenta,
 * yellow and key, all ints stored exactly as set.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

/**
 * Serializable, and held by QueryResult through inkParam.
 */
public class InkParam implements Serializable {
    //墨盒类型  0三彩  1黑墨
    private int inkType;

    /**
     * These fields share names with the ink fields of HomepageInfo and PrinterState, whose
     * comments give statuses 0-2 and percents 0-100; no range is checked here.
     */
    private int cyanStatus;
    /**
     * Reads 0 until set, the same as a real empty reading, so an unset percent cannot be told
     * apart from one.
     */
    private int cyanPercent;
    private int magentaStatus;
    private int magentaPercent;
    private int yellowStatus;
    private int yellowPercent;
    private int keyStatus;
    private int keyPercent;

    public int getInkType() {
        return inkType;
    }

    public void setInkType(int inkType) {
        this.inkType = inkType;
    }

    public int getCyanStatus() {
        return cyanStatus;
    }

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
