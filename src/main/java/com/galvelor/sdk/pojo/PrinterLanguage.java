/*
 * Wraps one int language code; a fresh instance holds 0, which the field comment names as the
 * English default.
 */
package com.galvelor.sdk.pojo;

import java.io.Serializable;

public class PrinterLanguage implements Serializable {
    //    默认打印机打印界面的语言，如果app本地识别到系统语言，能够展示该语言词条，则默认显示该语言；
//    否则默认显示0：英语，用户可通过切换“语言”选项以切换至其他语言。
    private int printerLanguage;

    public int getPrinterLanguage() {
        return printerLanguage;
    }

    public void setPrinterLanguage(int printerLanguage) {
        this.printerLanguage = printerLanguage;
    }
}
