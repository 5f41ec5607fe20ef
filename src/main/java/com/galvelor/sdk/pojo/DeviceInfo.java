/*
 * A plain holder for one printer found by the mDNS search: its service type and name, plus the IP
 * address and port used to reach it. PrinterDriver.searchPrinters returns a list of these.
 */
package com.galvelor.sdk.pojo;

/**
 * A printer found over mDNS: service type and name, address and port.
 */
public class DeviceInfo {
    //服务类型
    private String serviceType;
    //服务名称，如：X1000-XXXX
    private String serviceName;
    //IP地址
    private String ipAddress;
    //端口
    private int port;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * The port is 0 until setPort runs.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
