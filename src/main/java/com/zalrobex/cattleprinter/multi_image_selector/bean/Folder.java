/*
 * Holds one photo folder's name, path, cover image and image list; equality is decided by path
 * alone, using TextUtils.equals.
 */
package com.zalrobex.cattleprinter.multi_image_selector.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * 照片文件夹对象
 *
 */
public class Folder {
    public String name; // 当前文件夹的名字
    public String path; // 当前文件夹路径
    public ImageInfo cover; // 当前文件夹封面图片
    public List<ImageInfo> images; // 当前文件夹的图片列表

    @Override
    public boolean equals(Object o) {
        // A non-Folder argument fails the cast and falls back to Object's identity check.
        try {
            Folder other = (Folder) o;
            return TextUtils.equals(other.path, path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

}
