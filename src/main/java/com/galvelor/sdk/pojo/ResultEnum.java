package com.galvelor.sdk.pojo;

/**
 * Result codes of Client's exchanges with the printer: 0 is success, every failure is a distinct
 * negative value.
 */
public enum ResultEnum {
    //解析数据成功
    SERVER_PARSING_DATA_SUCCESS(0),
    //连接打印机失败
    SERVER_CONNECT_FAIL(-1),
    //连接中断
    SERVER_CONNECT_BREAK(-2),
    //数据发送失败
    DATA_SEND_FAIL(-3),
    //打印机无应答
    SERVER_RESPONSE_FAIL(-4),
    //解析数据失败
    SERVER_PARSING_DATA_FAIL(-5);

    private final int value;

    ResultEnum(int value) {
        this.value = value;
    }

    /**
     * Compare ints with getValue(), not ordinal(). SERVER_CONNECT_FAIL has ordinal 1 but value -1.
     */
    public int getValue() {
        return value;
    }
}
