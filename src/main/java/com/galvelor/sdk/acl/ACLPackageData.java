/*
 * Builds the byte frame sent to the printer: a 6-byte header made from an ACLCommand's three
 * shorts, followed by the optional command data. Instances come only from packageData, because the
 * constructor is private.
 */
package com.galvelor.sdk.acl;

import com.galvelor.sdk.acl.aclpojo.ACLCommand;
import com.galvelor.sdk.utils.DataTypeChangeUtils;

/**
 * ACL数据包：6字节命令头（标识、命令类型、数据长度，小端）后接命令数据。
 * 打印机的16字节应答也是同样的头（数据长度为1），第7字节为结果。
 */
public class ACLPackageData {

    // 命令头长度
    public static final int HEADER_LEN = 6;

    // 整包数据
    private final byte[] data;

    private ACLPackageData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * 封装不带数据的命令
     */
    public static ACLPackageData packageData(ACLCommand cmd) {
        return packageData(cmd, null);
    }

    /**
     * 封装命令和指令数据
     *
     * @param cmd  命令头
     * @param data 指令数据，可为null
     */
    public static ACLPackageData packageData(ACLCommand cmd, byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        byte[] bytes = new byte[HEADER_LEN + dataLen];
        // The header fields go at offsets 0, 2 and 4, two bytes each, in the byte order that
        // DataTypeChangeUtils.shortToByteArray produces.
        System.arraycopy(DataTypeChangeUtils.shortToByteArray(cmd.getMarker()), 0, bytes, 0, 2);
        System.arraycopy(DataTypeChangeUtils.shortToByteArray(cmd.getCmdType()), 0, bytes, 2, 2);
        // The length field comes from cmd, not from data.length, so the caller must set it to
        // match the data.
        System.arraycopy(DataTypeChangeUtils.shortToByteArray(cmd.getDataLen()), 0, bytes, 4, 2);
        // With null or empty data, the frame is just the 6 header bytes.
        if (dataLen > 0) {
            System.arraycopy(data, 0, bytes, HEADER_LEN, dataLen);
        }
        return new ACLPackageData(bytes);
    }
}
