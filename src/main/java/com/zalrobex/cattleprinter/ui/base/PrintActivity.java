/*
 * Base print-preview screen that sets up the toolbar, sizes the preview image to the paper's
 * aspect ratio and lets the user pinch-zoom it. The options menu opens PrintSettingsActivity with
 * the current PrintParameter and currentModule under request code 1. When that screen returns OK,
 * onActivityResult turns the chosen enums into the numeric ids, resolutions and pixel sizes kept
 * in the protected fields, then refits the preview width. The page-number views and buttons are
 * only bound here. Two helpers save a bitmap to external storage and make a grayscale copy.
 */
package com.zalrobex.cattleprinter.ui.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrintParameter;
import com.zalrobex.cattleprinter.bean.PrintParameterEnums;
import com.zalrobex.cattleprinter.ui.PrintSettingsActivity;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 文件名：PrintActivity
 * 功能：打印预览基类
 */
public class PrintActivity extends BaseActivity {

    public static final String TAG = "PrintActivity";
    // 最大打印效果预览边距
    public static final int PREVIEW_MARGIN = 10;
    // 去白边时，图片宽度和高度在纸张宽度和高度的基础上加的值（单位：mm）
    public static final int PAPER_SIZE_ADD_MM = 4;
    // 四边边距
    public static final int PAPER_MARGIN_MM = 5;
    // 标题
    protected TextView tvTitle;
    // 打印预览图
    protected ImageView previewImageView;
    // 打印预览图布局参数
    protected ViewGroup.LayoutParams previewLayoutParams;
    // 当前页码文本
    protected TextView currentPageNumberTextView;
    // 当前页码
    protected int currentPageNumber;
    // 页数
    protected int pageCount;
    // 上一页按钮
    protected Button previousPageButton;
    // 下一页按钮
    protected Button nextPageButton;
    // 打印取消对话框
    protected Dialog printCancelDialog;
    // 打印按钮
    protected RelativeLayout printButton;
    // 打印参数
    protected PrintParameter printParameter;
    // 纸张大小id
    protected int paperSizeId = 1;// A4
    // 新的宽度
    protected int newWidthMM = 210;
    // 新的高度
    protected int newHeightMM = 297;
    // 打印质量
    protected int printQualityId = 0;
    // X轴分辨率
    protected int resolutionX = 600;
    // Y轴分辨率
    protected int resolutionY = 600;
    // 纸张类型
    protected int paperTypeId = 0;
    // 打印颜色
    protected int printColorId = 0;
    // 纸张宽度
    protected int paperWidth = 4960;
    // 纸张高度
    protected int paperHeight = 7015;
    // Nup版式
    protected int mNup = 1;
    // 当前模块
    protected String currentModule;

    /**
     * The preview sizing below reads newWidthMM and newHeightMM, so it uses the A4 field defaults
     * until a settings result arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        tvTitle = findViewById(R.id.tv_title);

        // These defaults (standard quality, color, plain paper, A4, one-up, not borderless) match
        // the field defaults above, so the ids and sizes agree before any settings are returned.
        printParameter = new PrintParameter(PrintParameterEnums.PrintQualityEnum.STANDARD,
                PrintParameterEnums.PrintColorEnum.COLOR,
                PrintParameterEnums.PaperTypeEnum.PLAIN_PAPER,
                PrintParameterEnums.PaperSizeEnum.A4,
                PrintParameterEnums.PaperDirectionEnum.PORTRAIT,
                PrintParameterEnums.PrintRangeEnum.ALL_PAGE, "", 1,
                PrintParameterEnums.PaperOutputOrderEnum.ONE_BY_ONE,
                PrintParameterEnums.PageOrderEnum.FRONT_TO_BACK,
                PrintParameterEnums.NupEnum.ONE, false);

        Point screenWidthAndHeight = DisplayUtil.getScreenWidthAndHeight(this);
        previewImageView = findViewById(R.id.previewImageView);
        previewLayoutParams = previewImageView.getLayoutParams();
        // The preview height is taken from the screen width minus 10 dp on each side; a 1080 px
        // wide screen at a density of 3 gives 1080 - 60 = 1020 px.
        previewLayoutParams.height = screenWidthAndHeight.x - DisplayUtil.dp2px(this, PREVIEW_MARGIN * 2);
        // The width keeps the paper's aspect ratio: for A4, 210 / 297 * 1020 ≈ 721 px.
        previewLayoutParams.width = (int) ((newWidthMM * 1f) / newHeightMM * previewLayoutParams.height);
        previewImageView.setLayoutParams(previewLayoutParams);

        // 放大缩小操作
        previewImageView.setOnTouchListener(new View.OnTouchListener() {
            // 状态 NONE：0，ZOOM：2
            int mode = 0;
            // 缩放开始距离
            float lastDistance;
            // 缩放比例
            float scale = 1f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Zooming is tracked only while a second finger is down: mode is 2 between
                // ACTION_POINTER_DOWN and ACTION_POINTER_UP, and moves outside that window are
                // ignored.
                switch (event.getActionMasked()) {
                    // 多点按下
                    case MotionEvent.ACTION_POINTER_DOWN:
                        LogUtil.d(TAG, "双指按下");
                        mode = 2;
                        // The starting distance is the base for the first relative change in
                        // ACTION_MOVE.
                        lastDistance = getDistance(event);
                        break;
                    // 滑动事件
                    case MotionEvent.ACTION_MOVE:
                        LogUtil.d(TAG, "手指滑动");
                        if (mode == 2) {
                            float distance = getDistance(event);
                            // The scale grows by the relative change in finger distance; going
                            // from 200 to 220 px adds 0.1, for example 1.0 to 1.1.
                            scale += (distance - lastDistance) / lastDistance;
                            LogUtil.d(TAG, "scale = " + scale);
                            // The scale is clamped to the range 1 to 6, so the preview never
                            // shrinks below its laid-out size.
                            if (scale < 1f) {
                                scale = 1f;
                            }
                            if (scale > 6f) {
                                scale = 6f;
                            }
                            previewImageView.setScaleX(scale);
                            previewImageView.setScaleY(scale);
                            // Storing the new distance makes each move event apply only the change
                            // since the previous event.
                            lastDistance = distance;
                        }
                        break;
                    // ACTION_POINTER_UP多点时一根手指抬起
                    case MotionEvent.ACTION_POINTER_UP:
                        LogUtil.d(TAG, "双指抬起");
                        // Lifting one finger ends zooming, but the current scale stays on the
                        // view.
                        mode = 0;
                        break;
                }
                // Returning true consumes every touch event, so the view keeps receiving the whole
                // gesture.
                return true;
            }

            // 计算两点之间距离
            private float getDistance(MotionEvent event) {
                // Only pointers 0 and 1 are measured, so any third finger does not affect the
                // zoom.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
        });
        currentPageNumberTextView = findViewById(R.id.currentPageNumberTextView);
        previousPageButton = findViewById(R.id.previousPageButton);
        nextPageButton = findViewById(R.id.nextPageButton);
        printButton = findViewById(R.id.printButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu,this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        } else if (id == R.id.printSettingsItem) {
            // 启动打印设置界面
            Intent intent = new Intent(this, PrintSettingsActivity.class);
            // The result for request code 1 is handled in onActivityResult.
            intent.putExtra("printParameter", printParameter);
            intent.putExtra("currentModule", currentModule);
            startActivityForResult(intent, 1);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled settings screen or any other request leaves every field unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            printParameter = data.getParcelableExtra("printParameter");
            // The Nup enum is mapped to pages per sheet, and any value other than TWO, FOUR or
            // NINE falls back to 1.
            if (printParameter.getNup() == PrintParameterEnums.NupEnum.TWO) {
                mNup = 2;
            } else if (printParameter.getNup() == PrintParameterEnums.NupEnum.FOUR) {
                mNup = 4;
            } else if (printParameter.getNup() == PrintParameterEnums.NupEnum.NINE) {
                mNup = 9;
            } else {
                mNup = 1;
            }
            // 打印彩色
            if (printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.COLOR) {
                printColorId = 0;
            } else if (printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.COLOR_MIXED_BLACK) {
                printColorId = 1;
            } else {
                printColorId = 2;
            }
            // 纸张类型
            if (printParameter.getPaperType() == PrintParameterEnums.PaperTypeEnum.PHOTO_PAPER) {
                paperTypeId = 1;
            } else {
                paperTypeId = 0;
            }
            // 打印质量
            switch (printParameter.getPrintQuality()) {
                case DRAFT:
                    printQualityId = 1;
                    resolutionX = 300;
                    resolutionY = 600;
                    break;
                case STANDARD:
                    printQualityId = 0;
                    resolutionX = 600;
                    resolutionY = 600;
                    break;
                case HIGH:
                    printQualityId = 3;
                    resolutionX = 600;
                    resolutionY = 600;
                    break;
                case PHOTO:
                    printQualityId = 2;
                    resolutionX = 600;
                    resolutionY = 1200;
                    break;
                default:
                    break;
            }
            // 纸张大小
            switch (printParameter.getPaperSize()) {
                case A4:
                    paperSizeId = 1;
                    newWidthMM = 210;
                    newHeightMM = 297;
                    break;
                case LTR:
                    paperSizeId = 2;
                    newWidthMM = 216;
                    newHeightMM = 279;
                    break;
                case B5:
                    paperSizeId = 8;
                    newWidthMM = 182;
                    newHeightMM = 257;
                    break;
                case A5:
                    paperSizeId = 5;
                    newWidthMM = 148;
                    newHeightMM = 210;
                    break;
                case INCH_4x6:
                    paperSizeId = 0;
                    newWidthMM = 102;
                    newHeightMM = 152;
                    break;
                case INCH_5x7:
                    paperSizeId = 0;
                    newWidthMM = 127;
                    newHeightMM = 178;
                    break;
                case INCH_8x10:
                    paperSizeId = 0;
                    newWidthMM = 203;
                    newHeightMM = 254;
                    break;
                default:
                    break;
            }
            // 计算宽度和高度
            paperWidth = (int) ((newWidthMM / 25.4) * resolutionX);
            paperHeight = (int) ((newHeightMM / 25.4) * resolutionY);
            // The borderless margin is added after the pixel size is computed, so it changes only
            // the preview's aspect ratio: A4 becomes 214 x 301 mm.
            if (printParameter.isBorderlessPrint()) {
                newWidthMM += PAPER_SIZE_ADD_MM;
                newHeightMM += PAPER_SIZE_ADD_MM;
            }
            // Only the width is recomputed; the height set in onCreate stays fixed.
            previewLayoutParams.width = (int) ((newWidthMM * 1f) / newHeightMM * previewLayoutParams.height);
            LogUtil.d(TAG, "preview.width = " + previewLayoutParams.width);
            LogUtil.d(TAG, "preview.height = " + previewLayoutParams.height);
            previewImageView.setLayoutParams(previewLayoutParams);
        }
    }

    /**
     * 保存图片
     */
    protected void saveBmp(Bitmap mBitmap, int index) {
        // The file goes to the root of external storage with the name "cattle" plus the index and
        // a .jpg ending, and any existing file of that name is the target.
        String filePath = Environment.getExternalStorageDirectory()
                + File.separator + "cattle" + index + ".jpg";
        try {
            BitmapUtil.saveBitmap(mBitmap, filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片灰度化
     */
    protected Bitmap convert2GrayBitmap(Bitmap originalBitmap) {
        // A null input returns null without allocating anything.
        if (null == originalBitmap) {
            return null;
        }
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // The gray image is drawn into a new bitmap of the same size, so the original bitmap is
        // left unchanged.
        Bitmap grayBitmap = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps each pixel's color to its luminance, which yields the gray result.
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(
                colorMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        return grayBitmap;
    }
}
