/*
 * Previews and prints a single photo whose file path and cache directory arrive in the launching
 * intent. getImage draws the photo onto a page-sized bitmap at a given dpi, rotating it to match
 * the paper direction and centring it at the size from getScaleImageSize. The preview uses 150
 * dpi, while the print job redraws at the printer resolution. sendDataToPrinter runs startJob,
 * startPage and printEnd in that order on a worker thread, posting each outcome to the UI thread.
 * Cancelling the progress dialog calls printCancel, which any of the three native calls can then
 * report by returning 1.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrintParameterEnums;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.base.PrintActivity;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.FileUtil;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.galvelor.sdk.PrinterNativeClass;

import java.io.File;

/**
 * Works on one page only: pageCount and currentPageNumber are never set above 1 here.
 */
public class PhotoPrintActivity extends PrintActivity {

    /** photo cache directory */
    private File picCacheDir;

    /** picture form user selected */
    private String photoPath;

    /**
     * The base onCreate must run first, since the title, print button and print parameters used
     * below come from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(R.string.photo_print);
        currentModule = "PhotoPrintModule";
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // send data to printer, like printing task
                if (pageCount > 0) {
                    // pageCount becomes 1 only when a photo path arrived, so without a photo the
                    // button does nothing.
                    sendDataToPrinter();
                }
            }
        });
        // Yields null when the extra is absent, which is why onDestroy checks it before emptying
        // the directory.
        picCacheDir = (File) getIntent().getSerializableExtra("picCacheDir");
        photoPath = getIntent().getStringExtra("photoPath");
        // isEmpty is true for both null and "", so no preview is drawn and printing stays disabled
        // for a missing path.
        if (!TextUtils.isEmpty(photoPath)) {
            pageCount = 1;
            currentPageNumber = 1;
            updateUI();
        }
    }

    /**
     * The preview is grayscale only for black-and-white printing; the print path always renders in
     * colour.
     */
    private void updateUI() {
        boolean grayScale = printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE;
        Bitmap image = getImage(150, 150, grayScale);
        previewImageView.setImageBitmap(image);
        // Shows, for example, "1/1".
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
    }

    /**
     * Page size in dots is millimetres / 25.4 * dpi, truncated, e.g. a 100 mm width at 150 dpi
     * gives 590.55, so 590 dots.
     */
    private Bitmap getImage(int xDpi, int yDpi, boolean grayScale) {
        // initialize bitmap as paper size
        int imageWidth = (int) (newWidthMM/25.4d * xDpi);
        int imageHeight = (int) (newHeightMM/25.4d * yDpi);
        // Pixels outside the drawn photo stay at their initial transparent value.
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int canvasOffsetX = 0;
        int canvasOffsetY = 0;
        // With borders, the drawable area shrinks by one margin on each side and the photo origin
        // moves in by one margin. At 150 dpi a 5 mm margin is 29.53 dots, so a 590-dot width
        // becomes 530 with offset 29.
        if (!printParameter.isBorderlessPrint()) {
            // leave a 5mm margin on each side
            double borderX = xDpi * (PAPER_MARGIN_MM / 25.4); // 5mm --> dots
            imageWidth = (int) (imageWidth - borderX * 2);
            double borderY = yDpi * (PAPER_MARGIN_MM / 25.4);
            imageHeight = (int) (imageHeight - 2 * borderY);
            canvasOffsetX = (int) borderX;
            canvasOffsetY = (int) borderY;
        }
        // scale photo
        Bitmap originBitmap = BitmapUtil.getFitSampleBitmap(photoPath, imageWidth, imageHeight);
        // adjust photo orientation
        if ((printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT && originBitmap.getWidth() > originBitmap.getHeight())
                || (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE && originBitmap.getWidth() < originBitmap.getHeight())) {
            originBitmap = BitmapUtil.rotateBitmap(originBitmap, 90);
        }
        // scale photo by photo size
        Point scaleImageSize = getScaleImageSize(originBitmap.getWidth(), originBitmap.getHeight(), xDpi, yDpi);
        LogUtil.d("PrintActivity", "scaleImageSize.x = " + scaleImageSize.x + "scaleImageSize.y = " + scaleImageSize.y);
        // photo offset
        int imageOffsetX = (imageWidth - scaleImageSize.x) / 2 + canvasOffsetX;
        int imageOffsetY = (imageHeight - scaleImageSize.y) / 2 + canvasOffsetY;
        canvas.save();
        // Limits drawing to the printable area, so an oversized borderless photo is cropped
        // equally on both sides and bordered margins stay empty.
        canvas.clipRect(new Rect(canvasOffsetX, canvasOffsetY, imageWidth + canvasOffsetX, imageHeight + canvasOffsetY));
        // A null source rect stretches the whole photo into the destination rect.
        canvas.drawBitmap(originBitmap, null, new Rect(imageOffsetX, imageOffsetY, imageOffsetX + scaleImageSize.x, imageOffsetY + scaleImageSize.y), null);
        canvas.restore();
        // gray scale
        if (grayScale) {
            // Converted after drawing, so the whole page, margins included, goes through the
            // conversion.
            bitmap = convert2GrayBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Returns the photo size in dots. It fits inside the printable area when bordered and fills it
     * (cropped later) when borderless.
     */
    private Point getScaleImageSize(int imageWidth, int imageHeight, int xDpi, int yDpi) {
        int printWidth = newWidthMM;
        int printHeight = newHeightMM;
        if (!printParameter.isBorderlessPrint()) {
            // Takes 10 mm off each dimension in whole millimetres, the same amount for either dpi.
            printWidth -= 10;
            printHeight -= 10;
        }
        int printX;
        int printY;
        // Both axes are first sized at the lower dpi; the higher-dpi axis is stretched afterwards.
        if (xDpi < yDpi) {
            printX = (int) (printWidth/25.4d * xDpi);
            printY = (int) (printHeight/25.4d * xDpi);
        } else {
            printX = (int) (printWidth/25.4d * yDpi);
            printY = (int) (printHeight/25.4d * yDpi);
        }

        // Example at 150x150 dpi with a 90x140 mm printable area: printX = 531 and printY = 826. A
        // 3000x4000 photo has ratio 0.75, giving height 531 / 0.75 = 708.
        float ratio = imageWidth * 1.0f / imageHeight;
        int resultWidth = printX;
        int resultHeight = (int) (resultWidth / ratio);
        // Bordered, 708 <= 826 keeps 531x708, fitting the width. Borderless, 708 < 826 switches to
        // 826 high and 619 wide, so the photo covers the area and its height fills it.
        if ((printParameter.isBorderlessPrint() && resultHeight < printY) ||(!printParameter.isBorderlessPrint() && resultHeight > printY)) {
            resultHeight = printY;
            resultWidth = (int) (resultHeight * ratio);
        }

        // With unequal dpi, e.g. 600x300, the ratio is 2 and the width computed at 300 dpi is
        // doubled to match the finer x axis.
        float scaleRatio = (float) xDpi / yDpi;
        if (scaleRatio > 1) {
            resultWidth = (int) (resultWidth * scaleRatio);
        }
        if (scaleRatio < 1) {
            resultHeight = (int) (resultHeight / scaleRatio);
        }
        return new Point(resultWidth, resultHeight);
    }

    /**
     * Handles only request code 1. It does not read the returned intent, so the refresh uses the
     * photoPath already held.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // photo selected result
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(photoPath)) {
                updateUI();
                Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.set_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Emptied only after the base teardown, and only when the intent supplied a directory.
        if (picCacheDir != null) {
            // clear the photo cache
            FileUtil.emptyDir(picCacheDir);
        }
    }


    /** print parameter and image data should be sent to printer */
    private void sendDataToPrinter() {
        // Show loading dialog
        final Dialog loadingDialog = LoadDialogUtil.createPrintingDialog(this, getString(R.string.printer_connecting));
        // Kept so the worker thread can later show the sending-progress text in the same dialog.
        final TextView tipTextView = loadingDialog.findViewById(R.id.tipTextView);
        // Cancelling dismisses the loading dialog and shows a non-cancellable one while
        // printCancel runs. The worker closes it once a native call returns 1.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                printCancelDialog = LoadDialogUtil.createLoadingDialog(PhotoPrintActivity.this, getString(R.string.print_canceling));
                printCancelDialog.setCancelable(false);
                PrinterNativeClass.printCancel();
            }
        });
        // The native job calls block, so they run off the UI thread; every dialog, toast or text
        // change is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Start a print job
                final int startJobResult = PrinterNativeClass.startJob(
                        PrinterDevice.ipAddress, 9100, printQualityId, resolutionX, resolutionY, pageCount, printParameter.getPrintCopy(), printColorId);
                // Only -2, -3 and -4 get an alert; any other negative code just closes the
                // dialogs.
                if (startJobResult < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (startJobResult == -2) { // invalid ip address
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.ip_error));
                            } else if (startJobResult == -3) { // connect to printer failed
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.printer_connect_failed));
                            } else if (startJobResult == -4) { // send data to printer failed
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.data_send_failed));
                            }
                        }
                    });
                    return;
                } else if(startJobResult == 1) { // print canceled
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(PhotoPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    // Any other non-negative result counts as a started job and the tip text
                    // switches to sending page 1.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipTextView.setText(getString(R.string.data_sending, 1));
                        }
                    });
                }

                // Provide print data for the job by page
                // The page image is rendered again at the printer resolution and in colour; the
                // printer applies the colour mode from printColorId.
                Bitmap bitmap = getImage(resolutionX, resolutionY, false); // print color
                // Sends the page at the printer resolution with fixed page number 1 and the paper
                // size, type and dimensions held by the base activity.
                final int startPageResult = PrinterNativeClass.startPage(
                        bitmap, 1, paperSizeId, paperTypeId, paperWidth, paperHeight);
                // Only -1, -4, -5 and -6 get an alert; other negative codes only close the
                // dialogs.
                if (startPageResult < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (startPageResult == -1) { // image error
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.image_error));
                            } else if (startPageResult == -4) { // send data to printer timeout
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.data_send_failed));
                            } else if (startPageResult == -5) { // unsupported image format
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.unsupport_image_format));
                            } else if (startPageResult == -6) { // out of memory
                                LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.out_of_memory));
                            }
                        }
                    });
                    return;
                } else if(startPageResult == 1) { // print canceled
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(PhotoPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // Complete the print job
                int printResult = PrinterNativeClass.printEnd();
                if (printResult == -4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            LoadDialogUtil.createAlertDialog(PhotoPrintActivity.this, getString(R.string.data_send_failed));
                        }
                    });
                } else if (printResult == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(PhotoPrintActivity.this, R.string.data_send_success, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (printResult == 1) {//取消
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(PhotoPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
