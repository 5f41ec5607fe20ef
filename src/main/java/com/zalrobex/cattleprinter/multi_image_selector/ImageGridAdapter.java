/*
 * Feeds a GridView with image cells. getView ticks each cell's check box when the caller's
 * selectedPaths list holds the image's path, and shows the thumbnail from an in-memory LRU cache.
 * On a cache miss, a single background thread decodes the file at thumbSize. The result is posted
 * to the main thread, stored in the cache and set on the cell only if the cell still shows that
 * path. The caller owns the selection list and must call notifyDataSetChanged after changing it.
 * release stops the decoding thread.
 */
package com.zalrobex.cattleprinter.multi_image_selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.multi_image_selector.bean.ImageInfo;
import com.zalrobex.cattleprinter.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片网格的Adapter：方形格子显示缩略图，右上角的勾选框表示是否选中。
 * 缩略图在后台线程解码并缓存，解码完成时格子仍显示同一图片才设置上去。
 */
public class ImageGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * setImages replaces this wholesale, and the adapter keeps the list object it is given, not a
     * copy.
     */
    private List<ImageInfo> images = new ArrayList<>();
    private final List<String> selectedPaths;
    private final int thumbSize;

    /**
     * A single thread, so thumbnails decode one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Sized in KB: an eighth of the heap holds the thumbnails.
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // The unit must match the kilobyte budget above. For example, a 300 by 300
                    // thumbnail at 4 bytes per pixel is 360000 bytes, counted as 351.
                    return value.getByteCount() / 1024;
                }
            };

    /**
     * @param selectedPaths 选中图片的路径列表，由选择界面维护
     * @param thumbSize     缩略图边长(像素)
     */
    public ImageGridAdapter(Context context, List<String> selectedPaths, int thumbSize) {
        this.context = context;
        this.selectedPaths = selectedPaths;
        this.thumbSize = thumbSize;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * 停止缩略图解码，界面销毁时调用
     */
    public void release() {
        // shutdownNow interrupts the running decode and drops queued ones. getView checks
        // isShutdown, so no new work is submitted after this.
        executor.shutdownNow();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public ImageInfo getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The holder is stored on the cell view with setTag, so a recycled cell skips the findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_image, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = convertView.findViewById(R.id.imageView);
            viewHolder.checkBox = convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final String path = getItem(position).path;
        // This is recomputed on every bind, so a recycled cell never keeps the previous image's
        // check mark.
        viewHolder.checkBox.setChecked(selectedPaths.contains(path));

        final ImageView imageView = viewHolder.imageView;
        // The path tag records which image the cell shows now. The decode callback compares
        // against it before setting the bitmap.
        imageView.setTag(path);
        Bitmap bitmap = cache.get(path);
        // On a miss this sets null, clearing the bitmap left over from the cell's earlier image
        // while the decode runs.
        imageView.setImageBitmap(bitmap);
        // Once the executor is shut down, a miss leaves the cell blank and queues nothing.
        if (bitmap == null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap thumb = BitmapUtil.getFitSampleBitmap(path, thumbSize, thumbSize);
                    // A failed decode caches nothing, so the next bind of this path tries again.
                    if (thumb == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The thumbnail is cached even when the cell has moved on, so
                            // scrolling back to the image finds it.
                            cache.put(path, thumb);
                            // The cell may have been recycled for another image meanwhile.
                            if (path.equals(imageView.getTag())) {
                                imageView.setImageBitmap(thumb);
                            }
                        }
                    });
                }
            });
        }
        return convertView;
    }
}
