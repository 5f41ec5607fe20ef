/*
 * A plain holder for one file as shown in a list: its name and path, with the size and
 * last-modified time already formatted as display text. Every field stays null until its setter
 * runs.
 */
package com.zalrobex.cattleprinter.bean;

/**
 * 文件信息
 */
public class FileInfo {
    // 文件名
    private String name;
    // 文件路径
    private String path;
    // 格式化后的大小，如 "12.3 MB"
    private String size;
    // 格式化后的最后修改时间
    private String lastModifyTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setLastModifyTime(String lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
}
