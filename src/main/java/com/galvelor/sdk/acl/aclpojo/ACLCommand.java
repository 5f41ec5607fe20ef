/*
 * Holds the three 16-bit header fields that ACLPackageData.packageData writes, in this order, into
 * a frame. Each field is 0 until its setter runs.
 */
package com.galvelor.sdk.acl.aclpojo;

/**
 * ACL命令头：标识、命令类型、数据长度，各占2字节（小端）
 */
public class ACLCommand {

    // 标识
    private short marker;

    // 命令类型
    private short cmdType;

    // 命令数据长度
    private short dataLen;

    public short getMarker() {
        return marker;
    }

    public void setMarker(short marker) {
        this.marker = marker;
    }

    public short getCmdType() {
        return cmdType;
    }

    public void setCmdType(short cmdType) {
        this.cmdType = cmdType;
    }

    public short getDataLen() {
        return dataLen;
    }

    public void setDataLen(short dataLen) {
        this.dataLen = dataLen;
    }
}
