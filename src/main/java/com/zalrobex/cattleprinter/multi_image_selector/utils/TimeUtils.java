/*
 * Turns millisecond timestamps into date strings with SimpleDateFormat, and dates a photo file by
 * its last-modified time.
 */
package com.zalrobex.cattleprinter.multi_image_selector.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String timeFormat(long time, String format) {
        // A fresh formatter is made on each call, and dates are taken in the device's default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.CHINA);
        return dateFormat.format(new Date(time));
    }
    
    /**
     * 格式化照片日期
     */
    public static String formatPhotoDate(long time) {
    	return timeFormat(time, "yyyy-MM-dd");
    }

    /**
     * 格式化照片日期
     */
    public static String formatPhotoDate(String path) {
        File file = new File(path);
        if (file.exists()) {
            long time = file.lastModified();
            return formatPhotoDate(time);
        }
        // A missing path gets this fixed epoch date rather than null.
        return "1970-01-01";
    }
    
}
