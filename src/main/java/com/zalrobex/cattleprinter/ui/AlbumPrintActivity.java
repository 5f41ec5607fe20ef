/*
 * Previews and prints a set of photos, several to a page, on a network printer. The photos come
 * either as a path list in the "selectPhotos" extra or as a single URI whose content is copied
 * into an album cache folder. updatePrintRange narrows them to all photos, the current one, or a
 * typed list, and recomputes the counts. getRealImageNumber maps a slot on a page to a photo
 * number, and getImage lays those photos out on one page bitmap. That bitmap serves both the 150
 * dpi preview and the pages that a background thread sends to the printer. imageCount, pageCount,
 * currentPageNumber and currentImageNumber are shared by navigation, range updates and rendering.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.List;

public class AlbumPrintActivity extends PrintActivity {
    private int imageCount; // 参与打印的照片数,随打印范围参数变化
    private int realImageCount; // 真实的照片总数,不受打印范围参数影响
    private int currentImageNumber; // 当前照片序号
    /**
     * Absolute photo paths; the numbers from getRealImageNumber are 1-based positions in this
     * list, and it stays null when a single-image URI could not be loaded.
     */
    private List<String> imagePaths;

    /**
     * Folder under the external cache that holds the copied single image; it is emptied both on
     * create and on destroy.
     */
    private File imageCacheDir;

    /**
     * 1-based photo numbers chosen by a specify-page range, kept in the typed order with
     * duplicates included; only updatePrintRange fills it.
     */
    private List<Integer> specifyPageNumbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Emptying the folder here clears files left by an earlier instance before a new copy is
        // made.
        imageCacheDir = new File(getExternalCacheDir() + File.separator + "album");
        FileUtil.mkDir(imageCacheDir);
        FileUtil.emptyDir(imageCacheDir);

        super.onCreate(savedInstanceState);
        tvTitle.setText(R.string.album_print);
        currentModule = "AlbumPrintModule";

        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPageNumber > 1) {
                    currentPageNumber -= 1;
                    // Example: with mNup 4, moving to page 3 looks up slot 9, the first slot of
                    // that page.
                    currentImageNumber = getRealImageNumber(mNup * (currentPageNumber - 1) + 1); // 取每页第一张图片的序号
                    updateUI();
                }
            }
        });

        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPageNumber < pageCount) {
                    currentPageNumber += 1;
                    currentImageNumber = getRealImageNumber(mNup * (currentPageNumber - 1) + 1); // 取每页第一张图片的序号
                    updateUI();
                }
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageCount is 0 after resetUI, so a failed range setting disables printing.
                if (pageCount > 0) {
                    sendDataToPrinter();
                }
            }
        });

        // 检查是否从照片选择页面调用打印
        imagePaths = getIntent().getStringArrayListExtra("selectPhotos");
        // Without a selection list, the activity was opened on a single image URI, whose content
        // is copied into the cache.
        if (imagePaths == null) {
            // 图片单张打印调用
            Uri uri = getIntent().getData();
            String fileName = FileUtil.getFileNameFromUri(this, uri);
            if (fileName != null) {
                // Keeping only the last name segment places the copy directly inside
                // imageCacheDir.
                fileName = new File(fileName).getName();
            }
            // An empty, "." or ".." name would point at the cache folder or its parent rather than
            // a file, so loading stops and imagePaths stays null.
            if (fileName == null || fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                LoadDialogUtil.createAlertDialog(this, getString(R.string.file_load_failed));
                return;
            }
            File file = new File(imageCacheDir, fileName);
            FileUtil.copyFile(this, uri, file);
            imagePaths = new ArrayList<>();
            imagePaths.add(file.getAbsolutePath());
        }

        realImageCount = imagePaths.size();
        imageCount = realImageCount;
        // pageCount starts equal to the photo count; updatePrintRange later divides it by mNup.
        pageCount = imageCount;
        currentPageNumber = 1;
        currentImageNumber = 1;

        updateUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is cleared after the base class has finished its own teardown.
        FileUtil.emptyDir(imageCacheDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 re-applies the range; any other result
        // leaves the counts unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            updatePrintRange();
        }
    }

    private void updatePrintRange() {
        // Reached when onCreate stopped on a bad file name: with nothing to print, the counter
        // shows 0/0 and printing is disabled.
        if (imagePaths == null) {
            resetUI();
            Toast.makeText(AlbumPrintActivity.this, R.string.set_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // 全部页
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.ALL_PAGE) {
            imageCount = realImageCount;
            // Example: 10 photos with mNup 4 give ceil(2.5) = 3 pages, the last one holding 2
            // photos.
            pageCount = (int) Math.ceil(1.0 * imageCount / mNup); // 计算多页总页数
            currentPageNumber = 1;
            // This is slot 1, so with back-to-front order it resolves to the last photo.
            currentImageNumber = getRealImageNumber((currentPageNumber - 1) * mNup + 1);
            updateUI();
        }
        // 当前页
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.CURRENT_PAGE) {
            // 只打印当前图片,图片数修正为1
            imageCount = 1;
            pageCount = 1;
            // currentImageNumber is left as it was, so the photo shown before the change becomes
            // the only one printed.
            currentPageNumber = 1;
            updateUI();
        }
        // 指定页
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.SPECIFY_PAGE) {
            specifyPageNumbers.clear();
            // Entries are single numbers or "a-b" ranges. They are parsed without trimming, so a
            // space as in "1, 3" makes parseInt throw and empties the whole list.
            String[] specifyArr = printParameter.getSpecifyPageNumber().split(",");
            try {
                for (String spec : specifyArr) {
                    if (spec.contains("-")) {
                        // "-3" splits into an empty first part and "3-" into a single part, so
                        // both end in an exception below.
                        String[] rank = spec.split("-");
                        int start = Integer.parseInt(rank[0]);
                        int end = Integer.parseInt(rank[1]);
                        // Ascending range: numbers below 1 are skipped, and the loop stops at the
                        // first number past the photo count, so with 3 photos "2-5" adds 2 and 3.
                        if (start <= end) {
                            while (start <= end) {
                                if (start <= realImageCount) {
                                    if (start > 0) {
                                        specifyPageNumbers.add(start);
                                    }
                                } else {
                                    break;
                                }
                                start += 1;
                            }
                        } else {
                            // Descending range: it is used only when its low end is within the
                            // photo count, and the start is clamped to that count. With 3 photos,
                            // "5-2" adds 3 and 2, while "9-5" adds nothing.
                            if (end <= realImageCount) {
                                while (start >= end) {
                                    if (start > realImageCount) {
                                        start = realImageCount;
                                    }
                                    if (start > 0) {
                                        specifyPageNumbers.add(start);
                                    }
                                    start -= 1;
                                }
                            }
                        }
                    } else {
                        // Single numbers outside 1..realImageCount are dropped silently; repeats
                        // such as "1,1" are kept, so that photo prints twice.
                        int number = Integer.parseInt(spec);
                        if (number > 0 && number <= realImageCount) {
                            specifyPageNumbers.add(number);
                        }
                    }
                }

            } catch (Exception e) {
                // A malformed entry, such as a number too large, voids the whole list.
                specifyPageNumbers.clear();
                e.printStackTrace();
            }

            // An empty list, whether from out-of-range entries or a parse failure, resets the
            // display and skips the success message.
            if (specifyPageNumbers.size() > 0) {
                imageCount = specifyPageNumbers.size();
                pageCount = (int) Math.ceil(1.0 * imageCount / mNup);
                currentPageNumber = 1;
                currentImageNumber = getRealImageNumber((currentPageNumber - 1) * mNup + 1);
                updateUI();
            } else {
                resetUI();
                Toast.makeText(AlbumPrintActivity.this, R.string.specified_page_number_out_range, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached by each range type that did not return early.
        Toast.makeText(AlbumPrintActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
    }

    private void updateUI() {
        // The preview is drawn at 150 dpi on both axes and grayed only when the black-and-white
        // option is set.
        boolean blackWhite = (printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE);
        Bitmap image = getImage(currentPageNumber, 150, 150, blackWhite);
        previewImageView.setImageBitmap(image);
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
    }

    private void resetUI() {
        // Zero pages blocks the print button and both page buttons, since neither page condition
        // can hold at 0/0.
        pageCount = 0;
        currentPageNumber = 0;
        previewImageView.setImageBitmap(null);
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
    }

    // 获取真实图片序号
    private int getRealImageNumber(int num) {
        // Maps a 1-based slot among imageCount slots to a 1-based photo number. For the current
        // page, every slot gives currentImageNumber. For specified pages, the list is read
        // forward, or backward when the order is back to front, so [4,7,9] gives 9 for slot 1. For
        // all pages, back to front turns slot 1 of 10 into photo 10.
        int number = 0;
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.CURRENT_PAGE) {
            number = currentImageNumber;
        }
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.SPECIFY_PAGE) {
            number = printParameter.getPageOrder() == PrintParameterEnums.PageOrderEnum.FRONT_TO_BACK ?
                    specifyPageNumbers.get(num - 1) : specifyPageNumbers.get(imageCount - num);
        }
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.ALL_PAGE) {
            number = printParameter.getPageOrder() == PrintParameterEnums.PageOrderEnum.FRONT_TO_BACK ?
                    num : (imageCount - num + 1);
        }
        return number;
    }

    /**
     * 获取单页图片
     *
     * @param pageNumber 页码
     * @param xDpi       横向分辨率
     * @param yDpi       纵向分辨率
     * @param blackWhite 是否黑白
     * @return 单页图片
     */
    private Bitmap getImage(int pageNumber, int xDpi, int yDpi, boolean blackWhite) {
        // Page pixels are millimetres / 25.4 * dpi; for example, 210 mm at 150 dpi gives 1240 px.
        int bitmapWidth = (int) ((newWidthMM / 25.4) * xDpi);
        int bitmapHeight = (int) ((newHeightMM / 25.4) * yDpi);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // 单页打印图片
        Canvas canvas = new Canvas(bitmap);
        // The grid comes from the nup setting, not from mNup. Two-up stacks two cells in one
        // column, four-up is 2x2, nine-up is 3x3, and any other value gives one cell.
        int nup = 1; // 单页层叠图片数
        int nupX = 1, nupY = 1;
        if (printParameter.getNup() == PrintParameterEnums.NupEnum.TWO) {
            nup = 2;
            nupY = 2;
        }
        if (printParameter.getNup() == PrintParameterEnums.NupEnum.FOUR) {
            nup = 4;
            nupX = 2;
            nupY = 2;
        }
        if (printParameter.getNup() == PrintParameterEnums.NupEnum.NINE) {
            nup = 9;
            nupX = 3;
            nupY = 3;
        }
        for (int i = 0; i < nup; i++) {
            // Slots are numbered across pages, so with nup 4, page 2 covers slots 5 to 8.
            int currentNumber = (pageNumber - 1) * nup + (i + 1); // 当前小图片序号
            // Slots past imageCount leave the rest of the last page blank.
            if (currentNumber > imageCount) {
                break;
            }

            // Cells fill row by row: with nupX 3, slot index 4 lands in column 1 of row 1.
            int currentX = i % nupX;
            int currentY = i / nupX;
            int subBitmapWidth, subBitmapHeight, startX, startY;
            if (printParameter.isBorderlessPrint()) {
                // Borderless cells split the whole page, and integer division can leave a few
                // unused pixels at the right and bottom edges.
                subBitmapWidth = bitmapWidth / nupX;
                subBitmapHeight = bitmapHeight / nupY;
                startX = subBitmapWidth * currentX;
                startY = subBitmapHeight * currentY;
            } else {
                // 除了四周边距的区域
                double marginX = PAPER_MARGIN_MM / 25.4 * xDpi; // 默认左右边距各5mm
                subBitmapWidth = (int) ((bitmapWidth - marginX * 2) / nupX);
                double marginY = PAPER_MARGIN_MM / 25.4 * yDpi; // 默认上下边距各5mm
                subBitmapHeight = (int) ((bitmapHeight - marginY * 2) / nupY);
                startX = (int) (marginX + subBitmapWidth * currentX);
                startY = (int) (marginY + subBitmapHeight * currentY);
            }

            int realNumber = getRealImageNumber(currentNumber);
            // realNumber is 1-based, hence the - 1; the cell size is passed along to the decoder.
            Bitmap subBitmap = BitmapUtil.getFitSampleBitmap(imagePaths.get(realNumber - 1), subBitmapWidth, subBitmapHeight);
            // A tall photo is turned for single-up landscape paper or for the two-up cells, which
            // are half the page height. A wide or square photo is turned for single-up portrait
            // paper or for the four- and nine-up grids. Because && binds tighter than ||, the
            // two-up and grid cases apply whatever the paper direction.
            if (subBitmap.getWidth() < subBitmap.getHeight()) {
                if (nup == 1 && printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE || nup == 2) {
                    subBitmap = BitmapUtil.rotateBitmap(subBitmap, 90);
                }
            } else {
                if (nup == 1 && printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT || nup == 4
                        || nup == 9) {
                    subBitmap = BitmapUtil.rotateBitmap(subBitmap, 90);
                }
            }

            Point point = getScaleImageSize(subBitmap.getWidth(), subBitmap.getHeight(), xDpi, yDpi,
                    nupX, nupY);
            LogUtil.d("PrintActivity", "scaleImageSize.x = " + point.x + "scaleImageSize.y = " + point.y);
            // A drawn size larger than the cell gives a negative offset, and the clip below crops
            // the overflow evenly on both sides.
            int originX = startX + (subBitmapWidth - point.x) / 2;
            int originY = startY + (subBitmapHeight - point.y) / 2;
            // save and restore keep each cell's clip from limiting the next cell.
            canvas.save();
            canvas.clipRect(new Rect(startX, startY, startX + subBitmapWidth, startY + subBitmapHeight));
            // A null source rect draws the whole photo, scaled into the destination rect.
            canvas.drawBitmap(subBitmap, null, new Rect(originX, originY, originX + point.x, originY + point.y), null);
            canvas.restore();
        }

        // Pages sent to the printer pass blackWhite as false, so only the preview is grayed here.
        return blackWhite ? convert2GrayBitmap(bitmap) : bitmap;
    }

    /**
     * Computes the drawn size of a photo in one cell: fitted inside the cell for normal printing,
     * and covering it for borderless printing, where getImage's clip crops the excess. Example: a
     * 1000x800 target and a 4000x3000 photo give 1000x750 normally but 1066x800 borderless.
     */
    private Point getScaleImageSize(int imageWidth, int imageHeight, int xDpi, int yDpi, int nupX, int nupY) {
        int printWidth = newWidthMM;
        int printHeight = newHeightMM;
        if (!printParameter.isBorderlessPrint()) { // 普通打印
            printWidth -= 10;
            printHeight -= 10;
        }
        // Sizes are first worked out at the smaller dpi, then stretched on the denser axis below.
        int minDpi = Math.min(xDpi, yDpi);
        int targetWidth = (int) (printWidth / 25.4 * minDpi) / nupX;
        int targetHeight = (int) (printHeight / 25.4 * minDpi) / nupY;
        float imageRatio = imageWidth * 1.0f / imageHeight;
        int finalWidth = targetWidth;
        int finalHeight = (int) (targetWidth / imageRatio);
        // The fit is width first; it switches to height when the height falls short (borderless,
        // so the cell stays covered) or runs over (normal, so the photo stays inside).
        boolean edge = printParameter.isBorderlessPrint() ? (finalHeight < targetHeight) : (finalHeight > targetHeight);
        if (edge) { // 改为按高度适配
            finalHeight = targetHeight;
            finalWidth = (int) (targetHeight * imageRatio);
        }
        // Example: xDpi 600 and yDpi 300 give a ratio of 2, so the width is doubled to count
        // pixels at the higher dpi.
        float targetRatio = xDpi * 1.0f / yDpi;
        if (targetRatio > 1.0f) {
            finalWidth = (int) (finalWidth * targetRatio);
        }
        if (targetRatio < 1.0f) {
            finalHeight = (int) (finalHeight / targetRatio);
        }

        return new Point(finalWidth, finalHeight);
    }

    private void sendDataToPrinter() {
        Dialog loadingDialog = LoadDialogUtil.createPrintingDialog(this, getString(R.string.printer_connecting));
        TextView tipTextView = loadingDialog.findViewById(R.id.tipTextView);
        // Canceling the progress dialog shows a non-cancelable canceling dialog and asks the
        // native layer to stop; the result checks for 1 below then close that dialog.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                printCancelDialog = LoadDialogUtil.createLoadingDialog(AlbumPrintActivity.this, getString(R.string.print_canceling));
                printCancelDialog.setCancelable(false);
                PrinterNativeClass.printCancel();
            }
        });

        // Printing runs off the UI thread, and every dialog, text and toast change is posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int copies = printParameter.getPrintCopy(); // 打印机打印份数
                int repeatTime = 1; // 打印重复次数
                int realPageCount = pageCount;
                // One-by-one output sends the whole page set once per copy, with the printer copy
                // count set to 1, so 3 pages and 2 copies become 6 job pages. Otherwise the pages
                // go once and the copy count goes to startJob.
                if (printParameter.getPaperOutputOrder() == PrintParameterEnums.PaperOutputOrderEnum.ONE_BY_ONE) {
                    realPageCount = pageCount * printParameter.getPrintCopy();
                    repeatTime = printParameter.getPrintCopy();
                    copies = 1;
                }
                // The job goes to the stored printer address on TCP port 9100, and here it is
                // opened before any page is sent.
                final int result = PrinterNativeClass.startJob(PrinterDevice.ipAddress, 9100, printQualityId, resolutionX,
                        resolutionY, realPageCount, copies, printColorId);
                // Negative results other than -2, -3 and -4 close the dialogs without an alert.
                if (result < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (result == -2) {
                                LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.ip_error));
                            }
                            if (result == -3) {
                                LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.printer_connect_failed));
                            }
                            if (result == -4) {
                                LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.data_send_failed));
                            }
                        }
                    });
                    return;
                }

                // 用户取消打印
                if (result == 1) {
                    // Only the canceling dialog is closed here, since canceling the progress
                    // dialog already dismissed it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(AlbumPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                while (repeatTime > 0) {
                    for (int pageNumber = 1; pageNumber <= pageCount; pageNumber++) {
                        final int pageNum = pageNumber;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tip shows the page within the current pass, so with
                                // one-by-one output it counts from 1 again for each copy.
                                tipTextView.setText(getString(R.string.data_sending, pageNum));
                            }
                        });
                        // The second argument is the running page number in the job: with 3 pages
                        // and 2 one-by-one copies, the first pass sends 6 - 6 + p = 1..3 and the
                        // second sends 6 - 3 + p = 4..6. Pages are drawn at the printer resolution
                        // on this worker thread.
                        final int pageResult = PrinterNativeClass.startPage(getImage(pageNumber, resolutionX, resolutionY, false), realPageCount -
                                        (pageCount * repeatTime) + pageNumber, paperSizeId, paperTypeId, paperWidth,
                                paperHeight);
                        if (pageResult < 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(loadingDialog);
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    if (pageResult == -1) {
                                        LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.image_error));
                                    }
                                    if (pageResult == -4) {
                                        LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.data_send_failed));
                                    }
                                    if (pageResult == -5) {
                                        LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.unsupport_image_format));
                                    }
                                    if (pageResult == -6) {
                                        LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.out_of_memory));
                                    }
                                }
                            });
                            // Returning here stops the remaining pages and skips printEnd.
                            return;
                        }
                        if (pageResult == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    Toast.makeText(AlbumPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                    }
                    repeatTime--;
                }

                // Reached only after every page of every pass was accepted.
                int endResult = PrinterNativeClass.printEnd(); // 结束打印
                if (endResult == -4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            LoadDialogUtil.createAlertDialog(AlbumPrintActivity.this, getString(R.string.data_send_failed));
                        }
                    });
                    return;
                }
                if (endResult == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(AlbumPrintActivity.this, R.string.data_send_success, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (endResult == 1) {//取消
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(AlbumPrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

}
