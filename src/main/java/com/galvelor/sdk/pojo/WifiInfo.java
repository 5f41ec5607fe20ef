/*
 * Holds the printer's network settings for two roles: its own access point (sap fields) and its
 * connection to another network as a station (sta fields). Each role has an SSID, password, IPv4
 * address, gateway and subnet mask as strings, plus int mode and status codes. Every value is
 * stored as set, with no parsing or checks.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

/**
 * Serializable, so sapPwd and staPwd, held as plain strings, are written out with everything else.
 */
public class WifiInfo implements Serializable {
    //    0：sta模式；1：softap模式；2：监听模式--WPS等网络配置方式，与安卓编码保持一致）
    private int sapEnable;
    //   softap模式SSID
    private String sapSsid;
    //   softap模式密码
    private String sapPwd;
    //   softap模式下IPV4地址，保卫IP或固定IP，无法取得时IPV4为null
    private String sapIpv4;
    //  softap模式网关
    private String sapGateway;
    //    softap模式子网掩码
    private String sapSubnetMask;
    //    0-无线连接，1-有线连接
    private int staEnable;
    //    sta连接成功与否  1连接成功，0连接失败
    private int staStatus;
    //    sta模式SSID
    private String staSsid;
    //    sta模式密码
    private String staPwd;
    //    sta模式下IP地址，伴随DHCP或固定IP，
    //                无法取得时IPV4为null
    private String staIpv4;
    //    sta模式网关
    private String staGateway;
    //    sta模式子网掩码
    private String staSubnetMask;

    public int getSapEnable() {
        return sapEnable;
    }

    /**
     * Any int is stored; only 0, 1 and 2 are listed on the field.
     */
    public void setSapEnable(int sapEnable) {
        this.sapEnable = sapEnable;
    }

    public String getSapSsid() {
        return sapSsid;
    }

    public void setSapSsid(String sapSsid) {
        this.sapSsid = sapSsid;
    }

    public String getSapPwd() {
        return sapPwd;
    }

    public void setSapPwd(String sapPwd) {
        this.sapPwd = sapPwd;
    }

    public String getSapIpv4() {
        return sapIpv4;
    }

    /**
     * Kept as dotted text with no format check; null stands for an address that could not be
     * obtained.
     */
    public void setSapIpv4(String sapIpv4) {
        this.sapIpv4 = sapIpv4;
    }

    public String getSapGateway() {
        return sapGateway;
    }

    public void setSapGateway(String sapGateway) {
        this.sapGateway = sapGateway;
    }

    public String getSapSubnetMask() {
        return sapSubnetMask;
    }

    public void setSapSubnetMask(String sapSubnetMask) {
        this.sapSubnetMask = sapSubnetMask;
    }

    public int getStaEnable() {
        return staEnable;
    }

    /**
     * Independent of staStatus, so a wired link (1) can be stored alongside staStatus 0.
     */
    public void setStaEnable(int staEnable) {
        this.staEnable = staEnable;
    }

    public int getStaStatus() {
        return staStatus;
    }

    /**
     * A fresh object reads 0 here, the failed value, until this is set.
     */
    public void setStaStatus(int staStatus) {
        this.staStatus = staStatus;
    }

    public String getStaSsid() {
        return staSsid;
    }

    public void setStaSsid(String staSsid) {
        this.staSsid = staSsid;
    }

    public String getStaPwd() {
        return staPwd;
    }

    public void setStaPwd(String staPwd) {
        this.staPwd = staPwd;
    }

    public String getStaIpv4() {
        return staIpv4;
    }

    /**
     * Uses the same null convention as sapIpv4 when no address could be obtained.
     */
    public void setStaIpv4(String staIpv4) {
        this.staIpv4 = staIpv4;
    }

    public String getStaGateway() {
        return staGateway;
    }

    public void setStaGateway(String staGateway) {
        this.staGateway = staGateway;
    }

    public String getStaSubnetMask() {
        return staSubnetMask;
    }

    public void setStaSubnetMask(String staSubnetMask) {
        this.staSubnetMask = staSubnetMask;
    }
}
