/*
 * Holds one printer's address and name in process-wide mutable static fields.
 */
package com.zalrobex.cattleprinter.bean;

public class PrinterDevice {
    public static String ipAddress = "192.168.0.0";
    public static String name="";
}
