/*
 * Tiles copies of one standard-size photo in a grid on a page-sized bitmap and shows it as a 150
 * DPI preview. It also sends the page at printer resolution to a network printer through
 * PrinterNativeClass. onCreate reads the photo path and size name, and only when both are
 * non-empty does it set one page and render the preview. getImage draws the page at 300 DPI
 * through get300DpiImage and rescales it to the requested DPI, serving both preview and print.
 * sendDataToPrinter runs startJob, startPage and printEnd in order on a worker thread and reports
 * each result on the UI thread; cancelling its dialog calls printCancel.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrintParameterEnums;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.base.PrintActivity;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.galvelor.sdk.PrinterNativeClass;

public class StandardPrintActivity extends PrintActivity {
    /**
     * Path of the photo to tile, read from the standardPhotoPath extra.
     */
    private String standardPhotoPath;
    /**
     * Size name compared in get300DpiImage to choose the photo's pixel size.
     */
    private String standardSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(R.string.standard_photo_print);
        currentModule = "StandardPrintModule";
        //打印按钮注册
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageCount stays 0 unless both extras were present, so printing without a photo
                // does nothing.
                if (pageCount > 0) {
                    sendDataToPrinter();
                }
            }
        });
        Intent intent = getIntent();
        standardSize = intent.getStringExtra("standardSize");
        standardPhotoPath = intent.getStringExtra("standardPhotoPath");
        if (!TextUtils.isEmpty(standardPhotoPath) && !TextUtils.isEmpty(standardSize)) {
            // One page only: all copies of the photo go on a single sheet.
            pageCount = 1;
            currentPageNumber = 1;
            updateUI();
        }
    }

    private void updateUI() {
        // 150 DPI suffices for the preview; gray conversion applies only when black-and-white
        // printing is selected.
        Bitmap bitmap = getImage(150, 150,
                printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE);
        previewImageView.setImageBitmap(bitmap);
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
    }

    //获取打印图片
    private Bitmap getImage(int bitmapDPIX, int bitmapDPIY, boolean grayDithering) {
        //创建指定高精度(300DPI)的图像
        Bitmap bmp = get300DpiImage(grayDithering);
        if (bmp == null) {
            return null;
        }
        //转换成实际打印尺寸对应的位图
        int realWidth = (int) (newWidthMM / 25.4 * bitmapDPIX);
        int realHeight = (int) (newHeightMM / 25.4 * bitmapDPIY);
        // The 300 DPI page already has newWidthMM by newHeightMM orientation, even in landscape,
        // so only the scale differs; the zoom is skipped when sizes already match.
        if (bmp.getWidth() != realWidth || bmp.getHeight() != realHeight) {
            bmp = BitmapUtil.zoomBitmap(bmp, realWidth, realHeight);
        }
        return bmp;
    }

    private Bitmap get300DpiImage(boolean grayDithering) {
        // At 300 DPI a 101.6 x 152.4 mm page gives 1200 x 1800 px.
        int bmpWidth = (int) (newWidthMM / 25.4 * 300.0);
        int bmpHeight = (int) (newHeightMM / 25.4 * 300.0);
        // In landscape the grid is laid out on the swapped canvas, along the long edge, and the
        // result is rotated back at the end.
        if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE) {
            int t = bmpHeight;
            bmpHeight = bmpWidth;
            bmpWidth = t;
        }
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        //标准相片实际的尺寸(像素)
        int standardPhotoWidth = 295;
        // Sizes are pixels on the 300 DPI canvas; a size string not matched below falls back to
        // 295 x 413, about 25 x 35 mm.
        int standardPhotoHeight = 413;
        if ("二寸".equals(standardSize)) {
            standardPhotoWidth = 413;
            standardPhotoHeight = 578;
        } else if ("小一寸".equals(standardSize)) {
            standardPhotoWidth = 259;
            standardPhotoHeight = 377;
        } else if ("小二寸".equals(standardSize)) {
            standardPhotoWidth = 413;
            standardPhotoHeight = 531;
        } else if ("大一寸".equals(standardSize)) {
            standardPhotoWidth = 389;
            standardPhotoHeight = 566;
        } else if ("大二寸".equals(standardSize)) {
            standardPhotoWidth = 413;
            standardPhotoHeight = 625;
        }
        //加载拍照照片
        Bitmap bitmap = BitmapUtil.getFitSampleBitmap(standardPhotoPath, standardPhotoWidth, standardPhotoHeight);
        LogUtil.d("StandardPrintActivity", "standardPhotoWidth = " + standardPhotoWidth + ", standardPhotoHeight = " + standardPhotoHeight);
        // A null decode aborts the layout, so getImage returns null as well.
        if (bitmap != null) {
            LogUtil.d("StandardPrintActivity", "standardPhotoBmp.width = " + bitmap.getWidth() + ", standardPhotoBmp.height = " + bitmap.getHeight());
            //按照标准照片尺寸拉伸照片
            bitmap = BitmapUtil.zoomBitmap(bitmap, standardPhotoWidth, standardPhotoHeight);
            if (grayDithering) {
                bitmap = convert2GrayBitmap(bitmap);
            }
            //纸张边距
            int pagePadding = 59;
            //照片之间的间隔
            int photoPadding = 110 / 5;
            //计算每一行可以贴的标准证件照数量
            int pilesCount = (bmpWidth - 2 * pagePadding) / (standardPhotoWidth + photoPadding);
            //计算可以纵向贴的标准证件照数量
            int verticalPilesCount = (bmpHeight - 2 * pagePadding) / (standardPhotoHeight + photoPadding);
            //计算纸张边距，使照片居中显示
            float hStart = photoPadding / 2 + (bmpWidth - pilesCount * (standardPhotoWidth + photoPadding)) / 2f;
            // Centring: leftover space is split on both sides, plus half a gap because each cell
            // carries its gap on the right. photoPadding / 2 is integer division, 22 / 2 = 11.
            // With the numbers above, hStart = 11 + (1200 - 951) / 2 = 135.5, and the last photo
            // ends at 1064.5, leaving 135.5 px on each side.
            float vStart = photoPadding / 2 + (bmpHeight - verticalPilesCount * (standardPhotoHeight + photoPadding)) / 2f;
            float startX = hStart;
            float startY = vStart;
            // Draws verticalPilesCount rows of pilesCount copies; if either count is 0, e.g. a
            // photo larger than the page, nothing is drawn and the page stays blank.
            for (int i = 0; i < verticalPilesCount; i++) {
                for (int j = 0; j < pilesCount; j++) {
                    canvas.drawBitmap(bitmap, startX, startY, null);
                    startX += standardPhotoWidth + photoPadding;
                }
                startX = hStart;
                startY += standardPhotoHeight + photoPadding;
            }
        } else {
            return null;
        }
        if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE) {
            //旋转90度
            bmp = BitmapUtil.rotateBitmap(bmp, 90.0f);
        }
        return bmp;
    }

    //发送数据到打印机
    private void sendDataToPrinter() {
        final Dialog loadingDialog = LoadDialogUtil.createPrintingDialog(this, getString(R.string.printer_connecting));
        final TextView tipTextView = (TextView) loadingDialog.findViewById(R.id.tipTextView);
        //打印取消按钮监听
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //弹出取消界面
                printCancelDialog = LoadDialogUtil.createLoadingDialog(StandardPrintActivity.this, getString(R.string.print_canceling));
                printCancelDialog.setCancelable(false);
                PrinterNativeClass.printCancel();
            }
        });
        // The native calls run on a worker thread, and each outcome is posted back to the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //启动打印任务
                final int startJobResult = PrinterNativeClass.startJob(PrinterDevice.ipAddress, 9100
                        , printQualityId, resolutionX, resolutionY, pageCount
                        , printParameter.getPrintCopy(), printColorId);
                // Negative results are errors: -2, -3 and -4 get specific alerts, and other
                // negative values only close the dialogs.
                if (startJobResult < 0) {
                    //打印任务启动错误
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (startJobResult == -2) {
                                LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.ip_error));
                            } else if (startJobResult == -3) {
                                LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.printer_connect_failed));
                            } else if (startJobResult == -4) {
                                LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.data_send_failed));
                            }
                        }
                    });
                } else if (startJobResult == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(StandardPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Any other non-negative result continues the job: the tip switches to the
                    // sending message, and the page is rendered on this worker thread at the
                    // printer's resolution without gray conversion.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //切换到发送数据界面
                            tipTextView.setText(getString(R.string.data_sending, 1));
                        }
                    });
                    //拼接打印图片
                    Bitmap printBitmap = getImage(resolutionX, resolutionY, false);
                    //数据开始传输
                    final int startPageResult = PrinterNativeClass.startPage(printBitmap, 1
                            , paperSizeId, paperTypeId, paperWidth, paperHeight);
                    //判断错误
                    if (startPageResult < 0) {
                        //数据传输错误
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Page errors -1, -4, -5 and -6 get specific alerts; other
                                // negative values only close the dialogs.
                                LoadDialogUtil.closeDialog(loadingDialog);
                                LoadDialogUtil.closeDialog(printCancelDialog);
                                if (startPageResult == -1) {
                                    LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.image_error));
                                } else if (startPageResult == -4) {
                                    LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.data_send_failed));
                                } else if (startPageResult == -5) {
                                    LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.unsupport_image_format));
                                } else if (startPageResult == -6) {
                                    LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.out_of_memory));
                                }
                            }
                        });
                    } else if (startPageResult == 1) {
                        // Cancelled during the page transfer; handled like a cancelled job start.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialogUtil.closeDialog(printCancelDialog);
                                Toast.makeText(StandardPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        //结束打印作业
                        int endPageResult = PrinterNativeClass.printEnd();
                        // printEnd results: -4 is shown as a send failure, 0 as success, 1 as
                        // cancellation.
                        if (endPageResult == -4) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(loadingDialog);
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    LoadDialogUtil.createAlertDialog(StandardPrintActivity.this, getString(R.string.data_send_failed));
                                }
                            });
                        } else if (endPageResult == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(loadingDialog);
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    Toast.makeText(StandardPrintActivity.this, R.string.data_send_success, Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (endPageResult == 1) {//取消
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    Toast.makeText(StandardPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK re-renders the preview with the current print settings,
        // provided the photo path and size are still set.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (!TextUtils.isEmpty(standardPhotoPath) && !TextUtils.isEmpty(standardSize)) {
                updateUI();
                Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.set_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
