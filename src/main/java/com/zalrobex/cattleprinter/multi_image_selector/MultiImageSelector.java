/*
 * A builder that gathers picker options through chained setters; start then copies them into an
 * Intent for MultiImageSelectorActivity. The count, the multi flag and the default list travel
 * under the activity's EXTRA constants. The four clip options use literal keys, which the activity
 * reads back and forwards to ImageEditActivity. Each setter returns the same builder and validates
 * nothing.
 */
package com.zalrobex.cattleprinter.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择器的启动参数，start()打开MultiImageSelectorActivity。
 * 不设裁剪模块时，选中的图片交给AlbumPrintActivity打印；设了裁剪模块时，选中的一张图片交给
 * ImageEditActivity按给定宽高比裁剪，裁剪结果写入裁剪目录。
 */
public class MultiImageSelector {

    /**
     * These defaults match the activity's own fallbacks: 9 images and single selection.
     */
    private int mMaxCount = 9;
    private boolean mMulti = false;
    /**
     * This stays null unless origin is called, in which case the activity starts with nothing
     * selected.
     */
    private ArrayList<String> mOriginData;
    private String mClipModule;
    private String mClipImageType;
    private float mClipAspectRatio;
    private File mClipImageDir;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    /**
     * 本选择器不提供拍照入口：调用方都传false，拍照走各自的相机界面。
     */
    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    public MultiImageSelector count(int count) {
        mMaxCount = count;
        return this;
    }

    /**
     * 多选模式：点击图片切换选中状态，点确认结束；未调用时点击一张图片即结束选择。
     */
    public MultiImageSelector multi() {
        mMulti = true;
        return this;
    }

    /**
     * 默认选中的图片路径，null表示无
     */
    public MultiImageSelector origin(ArrayList<String> images) {
        mOriginData = images;
        return this;
    }

    /**
     * 裁剪模块："standard_print_module"或"certificate_print_module"，null表示不裁剪
     */
    public MultiImageSelector clipModule(String clipModule) {
        mClipModule = clipModule;
        return this;
    }

    public MultiImageSelector clipImageType(String clipImageType) {
        mClipImageType = clipImageType;
        return this;
    }

    /**
     * 裁剪框宽高比(宽 / 高)
     */
    public MultiImageSelector clipAspectRatio(float clipAspectRatio) {
        mClipAspectRatio = clipAspectRatio;
        return this;
    }

    /**
     * 裁剪后图片的存放目录
     */
    public MultiImageSelector clipImageDir(File clipImageDir) {
        mClipImageDir = clipImageDir;
        return this;
    }

    /**
     * The picker hands its result on itself (to AlbumPrintActivity or ImageEditActivity), so it is
     * started without a request code and nothing comes back to onActivityResult.
     */
    public void start(Activity activity) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, mMaxCount);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MULTI, mMulti);
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, mOriginData);
        intent.putExtra("clip_module", mClipModule);
        intent.putExtra("clip_image_type", mClipImageType);
        // This stays 0 when clipAspectRatio is never called.
        intent.putExtra("clip_aspect_ratio", mClipAspectRatio);
        // File is Serializable, so the directory travels as a serializable extra and is read back
        // with getSerializableExtra.
        intent.putExtra("clip_image_dir", mClipImageDir);
        activity.startActivity(intent);
    }
}
