/*
 * Lets the user pick images from the media store and passes them on to the next screen. onCreate
 * reads the options from the launching Intent, seeds selectedPaths and wires up the grid and the
 * folder label. loadImages then fills allImages and folders once, and showFolder(null) shows every
 * image. selectedPaths is shared by reference with ImageGridAdapter, so each toggle in multi mode
 * is followed by notifyDataSetChanged to redraw the check boxes. Taps go through selectImage,
 * which either toggles a selection or, in single mode, confirms straight away. confirm starts the
 * next screen and finishes this one.
 */
package com.zalrobex.cattleprinter.multi_image_selector;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.multi_image_selector.bean.Folder;
import com.zalrobex.cattleprinter.multi_image_selector.bean.ImageInfo;
import com.zalrobex.cattleprinter.ui.AlbumPrintActivity;
import com.zalrobex.cattleprinter.ui.ImageEditActivity;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择界面：媒体库中的图片按所在文件夹分组，方形网格显示，最多选中count张。
 * 确认后，无裁剪模块时选中的图片交给AlbumPrintActivity打印("selectPhotos")；
 * 有裁剪模块时选中的一张图片连同裁剪参数交给ImageEditActivity。
 */
public class MultiImageSelectorActivity extends BaseActivity {
    public static final String TAG = "MultiImageSelectorActivity";

    /** 最多可选的图片数，int */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    /** 是否多选，boolean */
    public static final String EXTRA_SELECT_MULTI = "select_multi";
    /** 默认选中的图片路径，ArrayList&lt;String&gt; */
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    /**
     * These are read once in onCreate. The other clip options stay in the Intent until confirm
     * reads them.
     */
    private int maxCount;
    private boolean multi;
    private String clipModule;

    /**
     * This same list object is handed to ImageGridAdapter, which reads it on every bind, so it is
     * only ever changed in place.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private final List<ImageInfo> allImages = new ArrayList<>();
    /**
     * Groups appear in the order their first image is met. With the newest-first query, the folder
     * holding the newest image comes first.
     */
    private final List<Folder> folders = new ArrayList<>();
    /** 当前显示的文件夹，null表示所有图片 */
    private Folder currentFolder;

    private ImageGridAdapter adapter;
    private TextView folderTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Falls back to 9 images and single selection when the extras are missing.
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        multi = intent.getBooleanExtra(EXTRA_SELECT_MULTI, false);
        clipModule = intent.getStringExtra("clip_module");
        ArrayList<String> defaultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        // Default paths are selected even if the media store does not list them, and they count
        // toward maxCount.
        if (defaultList != null) {
            selectedPaths.addAll(defaultList);
        }

        // Three columns; each cell's thumbnail is decoded at about a column's width.
        int thumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        // On a screen 1080 pixels wide, thumbSize is 360, so each thumbnail is decoded to fit 360
        // by 360.
        adapter = new ImageGridAdapter(this, selectedPaths, thumbSize);
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whichever list the adapter shows now, so positions map
                // correctly inside a folder view too.
                selectImage(adapter.getItem(position).path);
            }
        });

        folderTextView = findViewById(R.id.folderTextView);
        folderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFolderListDialog();
            }
        });

        // This runs synchronously in onCreate; showFolder(null) then puts the full list on the
        // grid.
        loadImages();
        showFolder(null);
    }

    /**
     * 从媒体库读取所有图片(新的在前)，并按所在目录分组。文件已不存在的记录跳过。
     */
    private void loadImages() {
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
        };
        // Newest first, which also sets each folder's cover and its image order.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves both lists empty, and the grid then shows nothing.
        if (cursor == null) {
            return;
        }
        try {
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int timeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            while (cursor.moveToNext()) {
                String path = cursor.getString(pathIndex);
                // Rows whose path is null or is no longer a regular file are skipped, so the lists
                // and folder counts cover only files that exist.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                // DATE_ADDED is in seconds.
                ImageInfo image = new ImageInfo(path, cursor.getString(nameIndex),
                        cursor.getLong(timeIndex) * 1000);
                // The image is added to allImages before the parent check, so an image whose path
                // has no parent still appears under all images.
                allImages.add(image);

                File folderFile = new File(path).getParentFile();
                if (folderFile == null) {
                    continue;
                }
                // This probe Folder is built only for the lookup: indexOf finds an existing group
                // through Folder.equals, and when none matches, the probe becomes the new group.
                Folder folder = new Folder();
                folder.name = folderFile.getName();
                folder.path = folderFile.getAbsolutePath();
                int index = folders.indexOf(folder);
                if (index >= 0) {
                    // Later images are appended, which keeps each folder's list newest first.
                    folders.get(index).images.add(image);
                } else {
                    // The first image met is the newest one, so it becomes the folder's cover.
                    folder.cover = image;
                    folder.images = new ArrayList<>();
                    folder.images.add(image);
                    folders.add(folder);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 显示一个文件夹的图片，null显示所有图片
     */
    private void showFolder(Folder folder) {
        // Remembered so the folder dialog can pre-check the current choice.
        currentFolder = folder;
        if (folder == null) {
            folderTextView.setText(R.string.picker_all_images);
            // The adapter gets this list itself, not a copy.
            adapter.setImages(allImages);
        } else {
            folderTextView.setText(folder.name);
            adapter.setImages(folder.images);
        }
        updateTitle();
    }

    private void popFolderListDialog() {
        // Slot 0 is all images, and folder i sits at slot i + 1. For example, with two folders,
        // names has three entries and tapping entry 2 opens folders.get(1).
        String[] names = new String[folders.size() + 1];
        names[0] = getString(R.string.picker_all_images) + " (" + allImages.size() + ")";
        for (int i = 0; i < folders.size(); i++) {
            Folder folder = folders.get(i);
            names[i + 1] = folder.name + " (" + folder.images.size() + ")";
        }
        // The mapping runs backwards the same way: the folder at index 0 in folders is checked as
        // entry 1.
        int checkedItem = currentFolder == null ? 0 : folders.indexOf(currentFolder) + 1;
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(names, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFolder(which == 0 ? null : folders.get(which - 1));
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 多选模式下点击切换选中状态，超过最多张数时提示；单选模式下点击即确认。
     */
    private void selectImage(String path) {
        if (!multi) {
            // Single mode replaces any default selection with the tapped image and confirms at
            // once.
            selectedPaths.clear();
            selectedPaths.add(path);
            confirm();
            return;
        }
        // Deselecting is allowed even at the limit, which only blocks additions. For example, with
        // maxCount 9 and nine selected, a tenth tap shows the toast and changes nothing.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (selectedPaths.size() >= maxCount) {
            Toast.makeText(this, getString(R.string.picker_amount_limit, maxCount),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            selectedPaths.add(path);
        }
        // The adapter reads selectedPaths on bind, so the grid must be redrawn for the check box
        // to change.
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        // For example, with 3 of 9 selected, picker_title is formatted with 3 and 9.
        setTitle(getString(R.string.picker_title, selectedPaths.size(), maxCount));
    }

    /**
     * 无裁剪模块：所有选中的图片去打印；有裁剪模块：第一张选中的图片去裁剪。
     * 本界面随后关闭，返回时回到启动选择器的界面。
     */
    private void confirm() {
        // Only the confirm menu item can get here with nothing selected, since a single-mode tap
        // always adds a path first. The toast asks for a picture and the screen stays open.
        if (selectedPaths.isEmpty()) {
            Toast.makeText(this, R.string.add_picture_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        if (clipModule == null) {
            intent = new Intent(this, AlbumPrintActivity.class);
            // A copy, so the list sent on does not change with this screen's selection.
            intent.putStringArrayListExtra("selectPhotos", new ArrayList<>(selectedPaths));
        } else {
            // The clip options were never stored in fields, so they are read back from the Intent
            // that started this screen and forwarded under the same keys.
            Intent extras = getIntent();
            intent = new Intent(this, ImageEditActivity.class);
            // Only the first selected path is used, so in multi mode with a clip module any
            // further selections are not passed on.
            intent.putExtra("image_path", selectedPaths.get(0));
            intent.putExtra("clip_image_type", extras.getStringExtra("clip_image_type"));
            intent.putExtra("clip_aspect_ratio", extras.getFloatExtra("clip_aspect_ratio", 0));
            intent.putExtra("clip_module", clipModule);
            intent.putExtra("clip_image_dir", extras.getSerializableExtra("clip_image_dir"));
        }
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_confirm_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up only closes the picker and passes nothing on.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.confirmItem) {
            confirm();
        }
        // This returns true for every item, including ones not handled here, so none goes on to
        // default handling.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the decoding thread so that queued thumbnail jobs do not run after the screen is
        // gone.
        adapter.release();
    }
}
