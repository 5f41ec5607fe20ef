/*
 * Plain data holder for one media-library picture; the constructor copies the three values into
 * public fields that stay writable.
 */
package com.zalrobex.cattleprinter.multi_image_selector.bean;

/**
 * 图片信息对象：媒体库中的一张图片
 */
public class ImageInfo {
    public String path; // 图片文件路径
    public String name; // 图片文件名
    public long time; // 加入媒体库的时间(毫秒)

    public ImageInfo(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
