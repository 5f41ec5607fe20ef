/*
 * Converts shorts and ints to little-endian byte arrays and back, with byteToShort and byteToInt
 * reading their arguments lowest byte first so they reverse the two writers.
 */
package com.galvelor.sdk.utils;

public class DataTypeChangeUtils {
	
	// Byte order is little-endian: the low byte goes to index 0.
	public static byte[] shortToByteArray(short value){
        byte[] byteArray = new byte[2];
        for (int i = 0, offset = (byteArray.length - 1); i < byteArray.length; i++, offset--)
        {
            // The shift drops by eight bits per step while offset counts down, so for 0x1234, i=0
            // writes 0x12 to index 1 and i=1 writes 0x34 to index 0.
            byteArray[offset] = (byte) ((value >>> ((byteArray.length - 1 - i) * 8)) & 0xff);
        }
        return byteArray;
    }
	// Byte order is little-endian: the low byte goes to index 0.
	public static byte[] intToByteArray(int value){
        byte[] byteArray = new byte[4];
        for (int i = 0, offset = (byteArray.length - 1); i < byteArray.length; i++, offset--)
        {
            byteArray[offset] = (byte) ((value >>> ((byteArray.length - 1 - i) * 8)) & 0xff);
        }
        return byteArray;
    }
	public static int byteToInt(byte byte1,byte byte2,byte byte3, byte byte4){
		// Masking with 0xff keeps a negative byte from sign-extending over the higher bytes.
		return ((byte1 & 0xff) << 0) | ((byte2 & 0xff) << 8) | ((byte3 & 0xff) << 16) | ((byte4 & 0xff) << 24);
	}
	public static short byteToShort(byte byte1,byte byte2){
		return (short) ((byte1  & 0xff) | ((short)(byte2 & 0xff) << 8));
	}
}
