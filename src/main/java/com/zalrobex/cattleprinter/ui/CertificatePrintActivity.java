/*
 * Builds a print page from one or two certificate images and sends it to a network printer. The
 * image paths, certificate kind and two aspect values arrive in the launching Intent. When paths
 * are present, updateUI renders a preview through getImage. getImage asks getCertificateUpA4 to
 * lay the photos on a portrait page bitmap, then rotates, scales and centres that page inside the
 * target paper. The print button runs sendDataToPrinter, which renders the same page again at the
 * printer's resolution on a worker thread and drives the native job through start, one page and
 * end, reporting each outcome on the UI thread.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrintParameterEnums;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.base.PrintActivity;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.galvelor.sdk.PrinterNativeClass;

import java.util.ArrayList;

/**
 * <p>证件打印</p>
 */
public class CertificatePrintActivity extends PrintActivity {
    /**
     * Selects the layout in getCertificateUpA4; a value matching none of its branches leaves the
     * target width and height at 0.
     */
    private String certificateType;//证件类型
    /**
     * Only tested against zero: any non-zero value makes a combination's first image use the first
     * size branch.
     */
    private float aspectRatio;//组合证件 :民用
    /**
     * Compared with one exact float constant to choose between two sizes for combination images.
     */
    private float aspectRatio2;//组合证件 :公用

    /**
     * Only the first two entries are ever read; null or empty means nothing was selected, so
     * onCreate does not set pageCount to 1.
     */
    private ArrayList<String> certificatePaths;//图片路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(R.string.certificate_print);
        currentModule="CertificatePrintModule";
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this class pageCount is raised to 1 only when image paths exist, so a click
                // without a selection does nothing.
                if (pageCount > 0) {
                    sendDataToPrinter();//发送数据到打印机
                }
            }
        });
        Intent intent = getIntent();
        certificateType = intent.getStringExtra("certificate_type");
        // A missing extra yields 0, which sends a combination's first image to the aspectRatio2
        // branch.
        aspectRatio = intent.getFloatExtra("certificate_aspect_ratio", 0);
        aspectRatio2 = intent.getFloatExtra("certificate_aspect_ratio2", 0);

        //值非空的话，已成功选择证件文件路径
        certificatePaths = intent.getStringArrayListExtra("certificatePaths");
        if (certificatePaths != null && certificatePaths.size() > 0) {
            // Every image goes on one page, so the count set here is 1.
            pageCount = 1;
            currentPageNumber = 1;
            updateUI();
        }
    }

    /**
     * 获取打印内容位图
     *
     * @param docDpiX   传入的水平方向的分辨率（像素）
     * @param docDpiY   传入的垂直方向的分辨率（像素）
     * @param onlyBlack true：只有黑白两色
     */
    private Bitmap getImage(int docDpiX, int docDpiY, boolean onlyBlack) {
        //新建要打印内容的位图，参数单位为像素，并使用RGB_8888类型的位图
        int newWidthPd = (int) (newWidthMM / 25.4 * docDpiX);
        int newHeightPd = (int) (newHeightMM / 25.4 * docDpiY);
        // Millimetres become pixels at 25.4 mm per inch; for example, 210 mm at 150 dpi gives 210
        // / 25.4 * 150 = 1240.1, truncated to 1240 pixels.
        Bitmap bitmap = Bitmap.createBitmap(newWidthPd, newHeightPd, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //根据文档的DPI调整证件照的尺寸
        int square = Math.min(docDpiX, docDpiY);
        // The portrait page is built at the smaller resolution on both axes; getScaleImageSize
        // later stretches it back to the device's uneven resolution.
        Bitmap certificateBitmap = getCertificateUpA4(square, square);
        // Null when a photo cannot be loaded; the caller then receives null as well.
        if (certificateBitmap == null) {
            return null;
        }

        //打印方向为风景画，则将位图旋转90度
        if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE) {
            // Turns the portrait layout sideways so it fills landscape paper.
            certificateBitmap = BitmapUtil.rotateBitmap(certificateBitmap, 90);
        }

        //缩放位图，使符合要打印文档的标准，并且不变形
        Point scaleImageSize = getScaleImageSize(certificateBitmap.getWidth(), certificateBitmap.getHeight(), docDpiX, docDpiY);

        //计算起始绘制x轴坐标和起始绘制y轴坐标,并绘制在要打印内容的位图正中央
        int startX = (newWidthPd - scaleImageSize.x) / 2;
        int startY = (newHeightPd - scaleImageSize.y) / 2;
        //定义要在打印内容位图上绘制的矩形区域，缩放并显示在该位图的矩形中
        Rect destRect = new Rect(startX, startY, startX + scaleImageSize.x, startY + scaleImageSize.y);
        canvas.drawBitmap(certificateBitmap, null, destRect, null);//通过画布将所选图片绘制在要打印内容的位图上
        if (onlyBlack) {//若只有黑白两色
            // Only the preview asks for gray; sendDataToPrinter passes false.
            bitmap = convert2GrayBitmap(bitmap);//将要打印内容的彩色位图转化为黑白位图
        }
        return bitmap;
    }

    /**
     * 缩放位图，使符合要打印文档的标准，并且不变形
     *
     * @param realWidth   真实的宽度
     * @param realHeight  真实的高度
     * @param docDpiX     传入的水平方向的分辨率（像素）
     * @param docDpiY     传入的垂直方向的分辨率（像素）
     */
    private Point getScaleImageSize(int realWidth, int realHeight, int docDpiX, int docDpiY) {
        //根据文档的DPI调整证件照的尺寸，要求缩放后证件照片长宽比例等于原长宽比
        int square = Math.min(docDpiX, docDpiY);
        // Largest box, in pixels at the smaller resolution, that the target paper offers.
        int maxWidth = (int) (newWidthMM / 25.4 * square);
        int maxHeight = (int) (newHeightMM / 25.4 * square);
        // Fits the image into that box keeping its proportions: newWidth is really the height the
        // full box width would need. Example: box 1000x1400 and image 2000x1000 give scale 2 and
        // 500, which fits, so the result is 1000x500; a 1000x2000 image gives 2000, too tall, so
        // height is capped at 1400 and width becomes 700.
        float scale = realWidth * 1.0f / realHeight;
        int newWidth = (int) (maxWidth / scale);
        if (newWidth > maxHeight) {
            newWidth = maxHeight;
            maxWidth = (int) (newWidth * scale);
        } else {
            maxHeight = newWidth;
        }


        // Undoes the square-resolution assumption: at 300x150 dpi the ratio is 2, so a 1000x500
        // fit becomes 2000x500 pixels, which prints with the same physical proportions. Equal
        // resolutions leave the size unchanged.
        float scaleWdition = docDpiX * 1.0f / docDpiY;//横向缩放比列
        if (scaleWdition > 1) {
            maxWidth = (int) (maxWidth * scaleWdition);
        }

        if (scaleWdition < 1) {
            maxHeight = (int) (maxHeight / scaleWdition);
        }

        return new Point(maxWidth, maxHeight);
    }

    /**
     * 获取证件照竖向A4纸的位图
     *
     * @param docDpiX   传入的水平方向的分辨率（像素）
     * @param docDpiY   传入的垂直方向的分辨率（像素）
     */
    private Bitmap getCertificateUpA4(int docDpiX, int docDpiY) {
        // Page size in inches times resolution gives pixels; each certificate size below is
        // converted the same way and truncated to whole pixels.
        int paperW = (int) (8.267716535433072D * docDpiX);
        int paperH = (int) (11.692913385826772D * docDpiY);

        int newWidth = 0;
        int newHeight = 0;
        boolean isCombinationCertificate = false;
        // Sizes for the first image depend on the certificate kind; comparing from the constant
        // side means a null certificateType simply matches nothing.
        if ("common_certificates".equals(certificateType)) {
            newWidth = (int) (3.37007874015748D * docDpiX);
            newHeight = (int) (2.125984251968504D * docDpiY);
        } else if ("household_registration_book".equals(certificateType)) {
            newWidth = (int) (5.62992125984252D * docDpiX);
            newHeight = (int) (4.133858267716536D * docDpiY);
        } else if ("motor_vehicle_certificate".equals(certificateType)) {
            newWidth = (int) (3.4645669291338583D * docDpiX);
            newHeight = (int) (2.362204724409449D * docDpiY);
        } else if ("business_license".equals(certificateType)) {//营业执照
            newWidth = (int) (7.874015748031496D * docDpiX);
            newHeight = (int) (11.10236220472441D * docDpiY);
        } else if ("combination_certificate".equals(certificateType)) {//组合证件照
            isCombinationCertificate = true;
        }

        // A combination can pair two differently sized cards: the first size comes from
        // aspectRatio when it is non-zero, otherwise from the same aspectRatio2 test used for the
        // second image.
        if (isCombinationCertificate) {//组合证件，需要重新设值
            if (aspectRatio != 0) {//民用
                newWidth = (int) (3.37007874015748D * docDpiX);
                newHeight = (int) (2.125984251968504D * docDpiY);
            } else {
                if (aspectRatio2 == 1.3619047f) {//公用1
                    newWidth = (int) (5.62992125984252D * docDpiX);
                    newHeight = (int) (4.133858267716536D * docDpiY);
                } else {//公用2
                    newWidth = (int) (3.4645669291338583D * docDpiX);
                    newHeight = (int) (2.362204724409449D * docDpiY);
                }
            }
        }
        //根据新长宽获取第一张图片
        Bitmap firstBitmap = BitmapUtil.getFitSampleBitmap(certificatePaths.get(0), newWidth, newHeight);
        if (firstBitmap == null) {
            return null;
        }
        firstBitmap = BitmapUtil.zoomBitmap(firstBitmap, newWidth, newHeight);
        // One path uses the single-image layout; otherwise only the second path is added, and any
        // later paths are never read.
        if (certificatePaths.size() == 1) {//只有一张证件
            return drawCertificateUpPaper(firstBitmap, paperW, paperH);
        }
        //有多张证件
        if (isCombinationCertificate) {//组合证件，需要重新设值
            if (aspectRatio2 == 1.3619047f) {//公用1
                newWidth = (int) (5.62992125984252D * docDpiX);
                newHeight = (int) (4.133858267716536D * docDpiY);
            } else {//公用2
                newWidth = (int) (3.4645669291338583D * docDpiX);
                newHeight = (int) (2.362204724409449D * docDpiY);
            }
        }
        //根据新长宽获取第二张图片
        Bitmap secondBitmap = BitmapUtil.getFitSampleBitmap(certificatePaths.get(1), newWidth, newHeight);
        if (secondBitmap == null) {
            return null;
        }
        secondBitmap = BitmapUtil.zoomBitmap(secondBitmap, newWidth, newHeight);
        return drawCertificateUpPaper(firstBitmap, secondBitmap, paperW, paperH);
    }

    /**
     * 绘制证件位图到A4纸上（一张证件）
     * @param certificateBitmap 单个证件位图
     * @param paperW            纸的宽度
     * @param paperH            纸的高度
     */
    private Bitmap drawCertificateUpPaper(Bitmap certificateBitmap, int paperW, int paperH) {
        // The card is centred both ways on a page-sized canvas; pixels it does not cover stay
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(paperW, paperH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (certificateBitmap != null) {
            int certificateW = certificateBitmap.getWidth();
            int certificateH = certificateBitmap.getHeight();
            canvas.drawBitmap(certificateBitmap, (paperW - certificateW) / 2f, (paperH - certificateH) / 2f, null);
        }
        return bitmap;
    }

    /**
     * 绘制证件位图到A4纸上（一面一张）
     * @param certificateBitmap1 第一个证件位图
     * @param certificateBitmap2 第二个证件位图
     * @param paperW             纸的宽度
     * @param paperH             纸的高度
     */
    private Bitmap drawCertificateUpPaper(Bitmap certificateBitmap1, Bitmap certificateBitmap2, int paperW, int paperH) {
        Bitmap bitmap = Bitmap.createBitmap(paperW, paperH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // If either bitmap is null the page comes back blank.
        if (certificateBitmap1 != null && certificateBitmap2 != null) {
            int certificateW1 = certificateBitmap1.getWidth();
            int certificateH1 = certificateBitmap1.getHeight();
            int certificateW2 = certificateBitmap2.getWidth();
            int certificateH2 = certificateBitmap2.getHeight();
            // Vertical free space is split into three equal gaps: above, between and below.
            // Example: a page 1753 high with images 300 and 400 high leaves 1053, so gaps of 351
            // put the first at y = 351 and the second at 351 * 2 + 300 = 1002.
            canvas.drawBitmap(certificateBitmap1, (paperW - certificateW1) / 2f, (paperH - certificateH1 - certificateH2) / 3f, null);
            canvas.drawBitmap(certificateBitmap2, (paperW - certificateW2) / 2f, (paperH - certificateH1 - certificateH2) / 3f * 2f + certificateH1, null);
        }
        return bitmap;
    }

    /**
     * 更新UI显示
     */
    private void updateUI() {
        // The preview uses a fixed 150x150 dpi and turns gray when the chosen colour is black and
        // white.
        Bitmap bitmap = getImage(150, 150, printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE);
        previewImageView.setImageBitmap(bitmap);
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);//更新当前页数
    }

    /**
     * 将打印任务的页数据发送至打印机
     */
    private void sendDataToPrinter() {
        // Shown before the worker starts; its tip text later reports the page being sent.
        Dialog loadingDialog = LoadDialogUtil.createPrintingDialog(this, getString(R.string.printer_connecting));//等待框
        TextView tipTextView = (TextView) loadingDialog.findViewById(R.id.tipTextView);//获取加载框中的提示TextView
        //对话框取消时取消打印
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //生成用于打印取消时的提示等待对话框
                printCancelDialog = LoadDialogUtil.createLoadingDialog(CertificatePrintActivity.this, getString(R.string.print_canceling));
                // Not cancellable, so it stays up until the worker reports how the job ended.
                printCancelDialog.setCancelable(false);
                // Asks the native layer to stop; the native calls document 1 as a cancel result,
                // and those branches close printCancelDialog.
                PrinterNativeClass.printCancel();
            }
        });

        // The printer calls run off the UI thread; every dialog, toast and view change is posted
        // back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 初始化打印任务
                 * @ip 指定打印机的IP
                 * @port 指定打印机的端口：9100
                 * @param printQuality 打印质量id
                 * @param resolutionX 分辨率X方向
                 * @param resolutionY 分辨率Y方向
                 * @param totalPage 总页数
                 * @param printCopies 打印份数
                 * @param colorMode 颜色模式id
                 * @return -2：地址格式有误 -3：连接失败 -4：数据发送失败 1：打印取消
                 */
                int startJobResult = PrinterNativeClass.startJob(PrinterDevice.ipAddress, 9100, printQualityId, resolutionX, resolutionY, pageCount, printParameter.getPrintCopy(), printColorId);
                // Negative codes abort the job; a negative code without a matching message just
                // closes the dialogs.
                if (startJobResult < 0) {//启动工作失败
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (startJobResult == -2) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.ip_error));
                            } else if (startJobResult == -3) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.printer_connect_failed));
                            } else if (startJobResult == -4) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.data_send_failed));
                            }
                        }
                    });
                    return;
                } else if (startJobResult == 1) {//取消
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(CertificatePrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                //提示正在发送第1页的数据
                CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tipTextView.setText(getString(R.string.data_sending, 1));
                    }
                });
                /**
                 * 发送一页数据到打印机
                 * @param bitmap 要打印文档的位图形式
                 * @param paperSizeIndex 打印的纸张大小id
                 * @param paperTypeIndex 打印的纸张类型id
                 * @param customPaperWidth 纸张宽度
                 * @param customPaperHeight 纸张高度
                 * @return -1：图片有误 -4：数据发送失败 -5：不支持的图片格式 -6：内存溢出 1：打印取消
                 */
                int startPageResult = PrinterNativeClass.startPage(getImage(resolutionX, resolutionY, false), 1, paperSizeId, paperTypeId, paperWidth, paperHeight);
                // The page is rendered again, at the printer's resolution and in colour, and sent
                // as page 1 with the paper size, type and dimensions from the settings; failure
                // codes map to alerts as they do for startJob.
                if (startPageResult < 0) {//页数据发送失败
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (startPageResult == -1) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.image_error));
                            } else if (startPageResult == -4) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.data_send_failed));
                            } else if (startPageResult == -5) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.unsupport_image_format));
                            } else if (startPageResult == -6) {
                                LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.out_of_memory));
                            }
                        }
                    });
                    return;
                } else if (startPageResult == 1) {//取消
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(CertificatePrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                //结束打印任务
                int printEnd = PrinterNativeClass.printEnd();
                // -4 is a send failure, 0 success and 1 a cancel; each closes the dialogs left open.
                if (printEnd == -4) {//发送数据失败
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            LoadDialogUtil.createAlertDialog(CertificatePrintActivity.this, getString(R.string.data_send_failed));
                        }
                    });
                } else if (printEnd == 0) {//发送数据成功
                    // Success is reported only after printEnd, once the job has been closed.
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(CertificatePrintActivity.this, R.string.data_send_success, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (printEnd == 1) {//取消
                    CertificatePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(CertificatePrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the settings screen; the paths stored in onCreate are redrawn so
        // changed print settings show in the preview, and the returned Intent is not read.
        if (requestCode == 1 && resultCode == RESULT_OK) { //设置界面返回，且包含了证件图片路径
            if(certificatePaths!=null&&certificatePaths.size()>0){
                updateUI();
                Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, R.string.set_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
