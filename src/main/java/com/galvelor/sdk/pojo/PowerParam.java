/*
 * Holds power-saving settings. savePower alone carries both the switch and the sleep minutes, so
 * 10 means enabled with a 10-minute sleep, while sleepTime is stored separately.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

public class PowerParam implements Serializable {
    //    -1关闭省电模式，其他值——启用省电模式，且自动睡眠时间即为该值（单位为分钟）
    private int savePower;
    //    自动睡眠时间
    private int sleepTime;

    public int getSavePower() {
        return savePower;
    }

    public void setSavePower(int savePower) {
        this.savePower = savePower;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }
}
