/*
 * Lets the user preview a document and print it on a network printer. The incoming URI is copied
 * into a private cache folder; a PDF opens directly, a text file is typeset into a PDF with iText,
 * and any other file is uploaded to a server for conversion, with the resulting PDF downloaded.
 * Every path ends in loadPdfFile, which opens one PdfRenderer that both the preview and the print
 * job draw from. The print range and page order map sheet slots to real PDF pages, and N-up
 * layouts compose several pages onto one bitmap sized from the paper's millimetres and a DPI.
 * Printing runs on a worker thread and sends one composed bitmap per sheet to a native job that
 * startJob opens and printEnd closes.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.RectangleReadOnly;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.FileInfo;
import com.zalrobex.cattleprinter.bean.PrintParameterEnums;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.base.PrintActivity;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.FileUtil;
import com.zalrobex.cattleprinter.util.LoadDialogUtil;
import com.zalrobex.cattleprinter.util.LogUtil;
import com.zalrobex.cattleprinter.util.RetrofitUtil;
import com.galvelor.sdk.PrinterNativeClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilePrintActivity extends PrintActivity {
    public static final String TAG = "FilePrintActivity";
    private int filePageCount;//待打印的文档页数(受打印范围影响)
    private int currentFilePageNum;//当前文档页码
    private int realFilePageCount;//文档真实页数(和mNup无关)
    /**
     * 1-based real page numbers in print order, parsed from the user's specification; it may hold
     * repeats and is read by getRealImageNumber only when the range is SPECIFY_PAGE.
     */
    private List<Integer> specifyPageNumbers = new ArrayList<Integer>();//指定打印的页码
    /**
     * Opened together with fileDescriptor in loadPdfFile and released together in
     * closePdfRenderer; it is null when no document is open, which updatePrintRange treats as a
     * failed setting.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Holds the copied source and every generated or downloaded PDF; it is emptied on creation and
     * on destroy.
     */
    private File fileCacheDir;
    private RetrofitUtil.ApiInterface apiService;
    /**
     * Non-null only when the source is a text file; the PDF is then re-typeset when settings
     * return, and single-page rotation follows different rules.
     */
    private String txtPath;
    /**
     * Each loading step overwrites this field, so later callbacks close whichever dialog was
     * created last.
     */
    private Dialog loadingDialog;
    /**
     * Only the first successful loadPdfFile resets the counters and draws the preview; reloads
     * after a settings change leave that to updatePrintRange.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cache folder is created and emptied before anything else, so a copy left from an
        // earlier run can't be picked up.
        fileCacheDir = new File(getExternalCacheDir() + File.separator + "file");
        FileUtil.mkDir(fileCacheDir);
        FileUtil.emptyDir(fileCacheDir);
        super.onCreate(savedInstanceState);
        tvTitle.setText(R.string.file_print);
        currentModule = "FilePrintModule";
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            //上一页
            @Override
            public void onClick(View v) {
                // Sheet numbers run from 1 to pageCount, so this button does nothing on the first
                // sheet.
                if (currentPageNumber > 1) {
                    // Nine slots mean nine page renders per preview, so this case runs on a worker
                    // thread behind a dialog that can't be cancelled; other layouts render
                    // directly on the UI thread.
                    if (mNup == 9) {
                        loadingDialog = LoadDialogUtil.createLoadingDialog(FilePrintActivity.this, getString(R.string.loading));
                        loadingDialog.setCancelable(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                currentPageNumber--;
                                // Records the real page in the first slot of the new sheet. For
                                // example, sheet 3 at 4-up starts at image 4*(3-1)+1 = 9.
                                // CURRENT_PAGE printing later uses this value.
                                currentFilePageNum = getRealImageNumber(mNup * (currentPageNumber - 1) + 1);
                                boolean blackAndWhite = printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE;
                                // The preview is rendered at 150 dpi on both axes; printing uses
                                // the printer's resolution instead.
                                final Bitmap bitmap = getImage(currentPageNumber, 150, 150, blackAndWhite);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialogUtil.closeDialog(loadingDialog);
                                        previewImageView.setImageBitmap(bitmap);
                                        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
                                    }
                                });
                            }
                        }).start();
                        // Skips the direct path below, because the worker finishes the update.
                        return;
                    }
                    currentPageNumber--;
                    currentFilePageNum = getRealImageNumber(mNup * (currentPageNumber - 1) + 1);
                    updateUI();
                }
            }
        });
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            //下一页
            @Override
            public void onClick(View v) {
                // Stops at the last sheet; as with the previous-page button, 9-up renders on a
                // worker thread.
                if (currentPageNumber < pageCount) {
                    if (mNup == 9) {
                        loadingDialog = LoadDialogUtil.createLoadingDialog(FilePrintActivity.this, getString(R.string.loading));
                        loadingDialog.setCancelable(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                currentPageNumber++;
                                currentFilePageNum = getRealImageNumber(mNup * (currentPageNumber - 1) + 1);
                                boolean blackAndWhite = printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE;
                                final Bitmap bitmap = getImage(currentPageNumber, 150, 150, blackAndWhite);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialogUtil.closeDialog(loadingDialog);
                                        previewImageView.setImageBitmap(bitmap);
                                        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
                                    }
                                });
                            }
                        }).start();
                        return;
                    }
                    currentPageNumber++;
                    currentFilePageNum = getRealImageNumber(mNup * (currentPageNumber - 1) + 1);
                    updateUI();
                }
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            //打印
            @Override
            public void onClick(View v) {
                // pageCount is 0 before a document loads and after resetUI, so printing is blocked
                // in those states.
                if (pageCount > 0) {
                    sendDataToPrinter();
                }
            }
        });
        // This dialog stays open across the whole load, including the network round trip for
        // converted files, and is closed by whichever step finishes or fails.
        loadingDialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.file_loading));
        loadingDialog.setCancelable(false);
        Uri fileUri = getIntent().getData();
        // Copying, text conversion and size checks run off the UI thread; each dialog or renderer
        // call is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null name means the URI couldn't be resolved, which is reported as a load
                // failure.
                String fileName = FileUtil.getFileNameFromUri(FilePrintActivity.this, fileUri);
                if (fileName == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_load_failed));
                        }
                    });
                    return;
                }
                LogUtil.d(TAG, "fileName = " + fileName);
                // Only the last path component of the reported name is kept, so directory parts in
                // the name can't place the copy elsewhere.
                File file = new File(fileCacheDir, new File(fileName).getName());
                // Catches names that still resolve outside the folder. For example, a name of ".."
                // makes the target the cache folder's parent, whose canonical path lacks the
                // folder prefix.
                if (!isInsideDir(fileCacheDir, file)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_load_failed));
                        }
                    });
                    return;
                }
                FileUtil.copyFile(FilePrintActivity.this, fileUri, file);
                final FileInfo fileInfo = changeToFileInfo(file);
                // Compares the formatted size text, so this matches only when formatFileSize
                // renders a zero length as "0 B".
                if ("0 B".equals(fileInfo.getSize())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.empty_file));
                        }
                    });
                    return;
                }
                // Anything that is neither .pdf nor .txt, matched case-insensitively, goes to the
                // server for conversion. The three checks are separate ifs, but their conditions
                // don't overlap.
                if (!fileInfo.getName().toLowerCase().endsWith(".pdf") && !fileInfo.getName().toLowerCase().endsWith(".txt")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Size is judged from the formatted text. Any GB value is refused, and
                            // an MB value is refused when its number is over 40 (e.g. 41.5 from
                            // "41.5 MB"); KB and B sizes pass.
                            if (fileInfo.getSize().contains("GB")) {
                                LoadDialogUtil.closeDialog(loadingDialog);
                                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_exceed_40mb_tips));
                                return;
                            }
                            if (fileInfo.getSize().contains("MB") && Double.parseDouble(fileInfo.getSize().split(" ")[0]) > 40) {
                                LoadDialogUtil.closeDialog(loadingDialog);
                                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_exceed_40mb_tips));
                                return;
                            }
                            // Runs on the UI thread and only enqueues the request; the loading
                            // dialog stays up until the upload or download callbacks close it.
                            uploadOfficeFile(fileInfo.getPath());
                        }
                    });
                }
                if (fileInfo.getName().toLowerCase().endsWith(".pdf")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            // A PDF needs no conversion and opens straight from the cached copy.
                            loadPdfFile(fileInfo.getPath());
                        }
                    });
                }
                if (fileInfo.getName().toLowerCase().endsWith(".txt")) {
                    txtPath = fileInfo.getPath();
                    // Conversion runs on this worker thread; a null result means iText failed and
                    // the cache was emptied.
                    final String pdfPath = convertTxtToPdf(txtPath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            if (TextUtils.isEmpty(pdfPath)) {
                                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_load_failed));
                            } else {
                                loadPdfFile(pdfPath);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Both paths are made canonical, which resolves ".." and links. The trailing separator stops a
     * sibling such as a folder named file2 from passing as inside file. An IOException during
     * canonicalisation counts as outside.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Packs the path, name, formatted size and time; onCreate reads the name for the type dispatch
     * and the size text for the empty and size-limit checks.
     */
    private FileInfo changeToFileInfo(File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setPath(file.getAbsolutePath());
        fileInfo.setName(file.getName());
        fileInfo.setSize(FileUtil.formatFileSize(file.length()));
        fileInfo.setLastModifyTime(FileUtil.formatTime(file.lastModified()));
        return fileInfo;
    }

    /**
     * Uploads the file as multipart form field fileupload under a random name. On success it
     * downloads the converted PDF, which is named after the same number.
     */
    private void uploadOfficeFile(String path) {
        final File file = new File(path);
        Random random = new Random();
        // nextInt(90000000) gives 0 to 89999999, so adding 10000000 yields an 8-digit number from
        // 10000000 to 99999999.
        final int randomNumber = random.nextInt(90000000) + 10000000;
        int lastDotIndex = file.getName().lastIndexOf(".");
        // Without a dot there is no extension to send, so the load fails here and the dialog is
        // closed.
        if (lastDotIndex == -1) {
            LoadDialogUtil.closeDialog(loadingDialog);
            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_load_failed));
            return;
        }
        // For example, report.docx with number 12345678 is sent as 12345678.docx; the original
        // name is not sent.
        String randomFileFullName = randomNumber + file.getName().substring(lastDotIndex);
        LogUtil.d(TAG, "filename : " + randomFileFullName);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("fileupload", randomFileFullName, RequestBody.create(MediaType.parse("multipart/form-data"), file));
        apiService = RetrofitUtil.getApiService();
        Call<ResponseBody> call = apiService.uploadOfficeFile(filePart);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit delivers these callbacks on the Android main thread, so dialogs are
                // touched directly.
                if (response.isSuccessful()) {
                    LogUtil.d(TAG, "server connected and upload success");
                    // Saved inside the cache as the original name plus .pdf, e.g. report.docx.pdf.
                    final String pdfPath = fileCacheDir + File.separator + file.getName() + ".pdf";
                    // The server path repeats the random number, so the downloaded PDF matches
                    // this upload.
                    downloadPdfFile("xprinter/pdf/" + randomNumber + ".pdf", pdfPath);
                } else {
                    LogUtil.d(TAG, "server connect failed");
                    LoadDialogUtil.closeDialog(loadingDialog);
                    LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.server_request_failed));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.d(TAG, "upload failure : " + t.getMessage());
                LoadDialogUtil.closeDialog(loadingDialog);
                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.no_network_tips));
            }
        });
    }

    /**
     * Fetches the server PDF at path and writes it to savaPath. apiService must already be set, as
     * uploadOfficeFile does before calling this.
     */
    private void downloadPdfFile(String path, final String savaPath) {
        Call<ResponseBody> call = apiService.downloadPdfFile(path);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    LogUtil.d(TAG, "server connected and has file");
                    // Writing the body to disk streams data, which must stay off the main thread
                    // where this callback runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean writtenToDisk = FileUtil.writeResponseBodyToDisk(response.body(), savaPath);
                            LogUtil.d(TAG, "file download was a success? " + writtenToDisk);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(loadingDialog);
                                    // A failed write shows the network message and leaves the
                                    // renderer unopened.
                                    if (!writtenToDisk) {
                                        LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.no_network_tips));
                                        return;
                                    }
                                    loadPdfFile(savaPath);
                                }
                            });
                        }
                    }).start();
                } else {
                    LogUtil.d(TAG, "server connect failed");
                    LoadDialogUtil.closeDialog(loadingDialog);
                    LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.server_request_failed));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.d(TAG, "download fail :" + t.getMessage());
                LoadDialogUtil.closeDialog(loadingDialog);
                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.no_network_tips));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK re-applies the print settings. A text source is re-typeset
        // first, because its PDF page size depends on the paper size and direction.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (txtPath != null) {
                    // The renderer on the old PDF is closed before convertTxtToPdf deletes and
                    // rewrites that same file and loadPdfFile replaces the fields.
                    closePdfRenderer();
                    loadingDialog = LoadDialogUtil.createLoadingDialog(this, getString(R.string.setting_up));
                    loadingDialog.setCancelable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String pdfPath = convertTxtToPdf(txtPath);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(loadingDialog);
                                    if (TextUtils.isEmpty(pdfPath)) {
                                        resetUI();
                                        LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_load_failed));
                                    } else {
                                        // firstLoad is already false here, so loadPdfFile only
                                        // refreshes realFilePageCount, and updatePrintRange then
                                        // rebuilds the counters and the preview.
                                        loadPdfFile(pdfPath);
                                        updatePrintRange();
                                    }
                                }
                            });
                        }
                    }).start();
                    return;
                }
                // A non-text source keeps its open PDF; only the range, N-up layout and order are
                // recomputed.
                updatePrintRange();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer and descriptor are released before the cache is emptied, so no file inside
        // it is still open.
        closePdfRenderer();
        FileUtil.emptyDir(fileCacheDir);
    }

    /**
     * Closes the renderer before its descriptor and nulls both, so a second call does nothing. It
     * holds the same lock as convertPdfToImg, so a page render in progress finishes before the
     * renderer goes away.
     */
    private synchronized void closePdfRenderer() {
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileDescriptor = null;
        }
    }

    /**
     * Renders the current sheet at 150 dpi on the calling thread, in grey when BLACK_WHITE is set,
     * and shows "sheet/total".
     */
    private void updateUI() {
        boolean blackAndWhite = printParameter.getPrintColor() == PrintParameterEnums.PrintColorEnum.BLACK_WHITE;
        Bitmap bitmap = getImage(currentPageNumber, 150, 150, blackAndWhite);
        previewImageView.setImageBitmap(bitmap);
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
    }

    /**
     * Zeroes both counters, so the page text reads 0/0 and the print button does nothing until a
     * later range applies.
     */
    private void resetUI() {
        pageCount = 0;
        currentPageNumber = 0;
        previewImageView.setImageBitmap(null);
        currentPageNumberTextView.setText(currentPageNumber + "/" + pageCount);
    }

    /**
     * Recomputes filePageCount, pageCount, the current sheet and the preview for the chosen print
     * range. It needs an open renderer, otherwise the preview is cleared and the setting reported
     * as failed. Each branch that doesn't return early ends with the success toast.
     */
    private void updatePrintRange() {
        if (pdfRenderer == null) {
            resetUI();
            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.set_failed));
            return;
        }
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.ALL_PAGE) {
            filePageCount = realFilePageCount;
            // Sheets are pages divided by pages per sheet, rounded up; for example, 10 pages at
            // 4-up give ceil(2.5) = 3 sheets.
            pageCount = (int) Math.ceil((double) filePageCount / (double) mNup);
            currentPageNumber = 1;
            currentFilePageNum = getRealImageNumber(mNup * (currentPageNumber - 1) + 1);
            updateUI();
        }
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.CURRENT_PAGE) {
            // currentFilePageNum comes from the sheet last viewed; a re-typeset text PDF can have
            // fewer pages than before, and this check catches that.
            if (currentFilePageNum > realFilePageCount) {
                resetUI();
                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.current_page_number_out_range));
                return;
            }
            // CURRENT_PAGE prints exactly one page on one sheet, and getRealImageNumber then
            // returns currentFilePageNum for it.
            filePageCount = 1;
            pageCount = 1;
            currentPageNumber = 1;
            updateUI();
        }
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.SPECIFY_PAGE) {
            specifyPageNumbers.clear();
            String input = printParameter.getSpecifyPageNumber();
            // Entries are split on commas with no trimming, so " 3" fails to parse. For example,
            // with 8 pages "1,3-5,9-7" yields [1,3,4,5,8,7].
            String[] pageRanges = input.split(",");
            try {
                for (String range : pageRanges) {
                    if (range.contains("-")) {
                        // An entry such as "-2" splits into an empty start, and "3-" splits into
                        // one part; both throw and end in the catch below.
                        String[] rangeParts = range.split("-");
                        int start = Integer.parseInt(rangeParts[0]);
                        int end = Integer.parseInt(rangeParts[1]);
                        // Ascending ranges add pages in order, skip 0, and stop at the first
                        // number past the end; for example, 6-12 on 8 pages adds 6, 7 and 8.
                        if (start <= end) {
                            for (int i = start; i <= end; i++) {
                                if (i > realFilePageCount) {
                                    break;
                                }
                                if (i > 0) {
                                    specifyPageNumbers.add(i);
                                }
                            }
                        } else {
                            // A descending range is dropped whole when its lower end is past the
                            // document. Otherwise a start past the end is clamped down, so 9-7 on
                            // 8 pages adds 8 then 7.
                            if (end > realFilePageCount) {
                                continue;
                            }
                            for (int i = start; i >= end; i--) {
                                if (i > realFilePageCount) {
                                    i = realFilePageCount;
                                }
                                if (i > 0) {
                                    specifyPageNumbers.add(i);
                                }
                            }
                        }
                    } else {
                        int specifyNumber = Integer.parseInt(range);
                        // Numbers outside 1 to realFilePageCount are dropped, and repeats are
                        // kept, so "2,2" prints page 2 twice.
                        if (specifyNumber > 0 && specifyNumber <= realFilePageCount) {
                            specifyPageNumbers.add(specifyNumber);
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed entry, such as a number too large, voids the whole list.
                specifyPageNumbers.clear();
                e.printStackTrace();
            }

            // An empty list, whether every entry was out of range or parsing failed, clears the
            // preview instead of applying the setting.
            if (specifyPageNumbers.size() <= 0) {
                resetUI();
                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.specified_page_number_out_range));
                return;
            }
            // filePageCount becomes the list length, which is what getRealImageNumber indexes
            // against.
            filePageCount = specifyPageNumbers.size();
            pageCount = (int) Math.ceil((double) filePageCount / (double) mNup);
            currentPageNumber = 1;
            currentFilePageNum = getRealImageNumber(mNup * (currentPageNumber - 1) + 1);
            updateUI();
        }
        Toast.makeText(this, R.string.set_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a 1-based image number, meaning a slot's position in the selected sequence, to a real
     * 1-based PDF page. ALL_PAGE back-to-front reverses the order, so image 1 of 10 is page 10.
     * SPECIFY_PAGE reads the list from the front, or in reverse at index filePageCount - n, so
     * image 1 of 6 takes the last entry.
     */
    private int getRealImageNumber(int imageNumber) {
        int realImageNumber = 0;
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.CURRENT_PAGE) {//当前页打印
            realImageNumber = currentFilePageNum;
        }
        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.SPECIFY_PAGE) {//指定页打印
            realImageNumber = printParameter.getPageOrder() == PrintParameterEnums.PageOrderEnum.FRONT_TO_BACK ?
                    specifyPageNumbers.get(imageNumber - 1) :
                    specifyPageNumbers.get(filePageCount - imageNumber);
        }

        if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.ALL_PAGE) {//全部打印
            realImageNumber = printParameter.getPageOrder() == PrintParameterEnums.PageOrderEnum.FRONT_TO_BACK ?
                    imageNumber :
                    filePageCount - imageNumber + 1;
        }
        return realImageNumber;
    }

    /**
     * Composes one sheet. The canvas is the paper size in pixels at the given DPI, split into a
     * cols-by-rows grid chosen by the N-up setting. Each slot's real page is rendered, rotated,
     * scaled, centred and clipped to its cell. Slots past filePageCount stay blank, and the
     * finished sheet may be greyed.
     */
    private Bitmap getImage(int pageNumber, int xDpi, int yDpi, boolean blackAndWhite) {
        // 创建PDF的Bitmap对象
        int pdfWidth = (int) (xDpi * (newWidthMM / 25.4));
        // Millimetres become pixels at 25.4 mm per inch; for example, 210 mm at 150 dpi gives
        // (int)(150*8.27) = 1240 px.
        int pdfHeight = (int) (yDpi * (newHeightMM / 25.4));
        Bitmap bitmap = Bitmap.createBitmap(pdfWidth, pdfHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int rows = 1;
        int cols = 1;
        int parts = 1;
        if (printParameter.getNup() == PrintParameterEnums.NupEnum.TWO) {//每张2页-绘制图片
            cols = 1;
            rows = 2;
            parts = 2;
        }
        if (printParameter.getNup() == PrintParameterEnums.NupEnum.FOUR) {//每张4页-绘制图片
            cols = 2;
            rows = 2;
            parts = 4;
        }
        if (printParameter.getNup() == PrintParameterEnums.NupEnum.NINE) {//每张9页-绘制图片
            cols = 3;
            rows = 3;
            parts = 9;
        }
        for (int i = 0; i < parts; i++) {
            // Slot i of sheet pageNumber holds image parts*(pageNumber-1)+i+1, so sheet 2 at 4-up
            // holds images 5 to 8; a short last sheet stops early.
            int imageNumber = parts * (pageNumber - 1) + (i + 1);
            if (imageNumber > filePageCount) {//超出范围
                break;
            }
            // Slots fill row by row, so at 4-up slot 3 sits at column 1, row 1.
            int x = i % cols;
            int y = i / cols;
            int partX;
            int partY;
            int partWidth;
            int partHeight;
            // Borderless cells divide the whole canvas; bordered cells first remove
            // PAPER_MARGIN_MM on each side, converted to pixels per axis.
            if (printParameter.isBorderlessPrint()) {
                // 计算每个部分的位置和大小
                partWidth = pdfWidth / cols;
                partHeight = pdfHeight / rows;
                partX = x * partWidth;
                partY = y * partHeight;
            } else {//有边打印
                double marginX = xDpi * (PAPER_MARGIN_MM / 25.4);
                double marginY = yDpi * (PAPER_MARGIN_MM / 25.4);
                partWidth = (int) ((pdfWidth - 2 * marginX) / cols);
                partHeight = (int) ((pdfHeight - 2 * marginY) / rows);
                partX = (int) (marginX + x * partWidth);
                partY = (int) (marginY + y * partHeight);
            }
            int realImageNumber = getRealImageNumber(imageNumber);
            // 获取PDF每一页的图片
            Bitmap srcBitmap = convertPdfToImg(realImageNumber, partWidth, partHeight);
            // Orientation is judged from the rendered bitmap, which convertPdfToImg keeps in the
            // page's own orientation.
            boolean isPortrait = srcBitmap.getWidth() < srcBitmap.getHeight();
            // With one page per sheet, the page is turned to match the chosen paper direction. For
            // a text source the only rotation is of a page wider than tall when LANDSCAPE is
            // chosen.
            if (parts == 1) {
                if (txtPath == null && printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE) {//横向
                    if (isPortrait) {
                        srcBitmap = BitmapUtil.rotateBitmap(srcBitmap, 90);
                    }
                } else if (txtPath == null && printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                    if (!isPortrait) {
                        srcBitmap = BitmapUtil.rotateBitmap(srcBitmap, 90);
                    }
                }
                if (txtPath != null && printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.LANDSCAPE) {//txt文件情况下 强制转置
                    if (!isPortrait) {
                        srcBitmap = BitmapUtil.rotateBitmap(srcBitmap, 90);
                    }
                }
            } else if (parts == 2) {
                if (isPortrait) {//每张2个时竖向图片旋转为横向
                    srcBitmap = BitmapUtil.rotateBitmap(srcBitmap, 90);
                }
            } else {//每张4/9个时横向图片旋转为竖向
                if (!isPortrait) {
                    srcBitmap = BitmapUtil.rotateBitmap(srcBitmap, 90);
                }
            }

            // The drawn size comes from the paper limits rather than the cell, so it can exceed
            // the cell; the clip below trims whatever spills over.
            Point size = getScaleImageSize(srcBitmap.getWidth(), srcBitmap.getHeight(), xDpi, yDpi, cols, rows);
            LogUtil.d(TAG, "scaleImageSize.x = " + size.x + "scaleImageSize.y = " + size.y);
            // Centring offsets go negative when the image is larger than the cell; for example, a
            // 700 px image in a 600 px cell starts 50 px before the cell edge.
            int cropX = partX + (partWidth - size.x) / 2;
            int cropY = partY + (partHeight - size.y) / 2;

            // 保存当前画布状态
            canvas.save();
            // 创建一个裁剪区域
            canvas.clipRect(new Rect(partX, partY, partX + partWidth, partY + partHeight));
            // 将图片居中绘制到裁剪区域中
            canvas.drawBitmap(srcBitmap, null, new Rect(cropX, cropY, cropX + size.x, cropY + size.y), null);
            // 恢复画布状态
            canvas.restore();
        }
        // Grey conversion happens once on the finished sheet; the print path passes false and
        // sends printColorId to the printer instead.
        if (blackAndWhite) {
            bitmap = convert2GrayBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Sizes a page image for one cell. It fits the image's aspect ratio to a cell limit derived
     * from the paper millimetres at the smaller DPI, then stretches along the higher-DPI axis.
     * When borderless it fills the cell; otherwise it fits inside it.
     */
    private Point getScaleImageSize(int bitmapWidth, int bitmapHeight, int xDpi, int yDpi, int cols, int rows) {
        //图片在纸上最大绘制范围
        int maxPaintW = newWidthMM;
        int maxPaintH = newHeightMM;
        if (!printParameter.isBorderlessPrint()) {
            maxPaintW = maxPaintW - 10;
            maxPaintH = maxPaintH - 10;
        }
        float dpiF = Math.min(xDpi, yDpi);
        // For example, 200 mm at 300 dpi in 2 columns gives (int)(7.87*300)/2 = 1181 px.
        int mLimitWidth = (int) ((maxPaintW / 25.4) * dpiF) / cols;
        int mLimitHeight = (int) ((maxPaintH / 25.4) * dpiF) / rows;
        float proportion = bitmapWidth * 1.0f / bitmapHeight;
        int cutBitmapWidth_cal = mLimitWidth;
        int cutBitmapHeight_cal = (int) (mLimitWidth / proportion);
        // Borderless scales up to cover the cell when a width fit leaves it short: a 1000x500
        // image in a 1000x800 limit becomes 1600x800. Bordered printing instead scales down to fit
        // when the width fit is too tall.
        if (printParameter.isBorderlessPrint()) {//无边打印
            if (cutBitmapHeight_cal < mLimitHeight) {
                cutBitmapWidth_cal = (int) (mLimitHeight * proportion);
                cutBitmapHeight_cal = mLimitHeight;
            }
        } else {//有边打印
            if (cutBitmapHeight_cal > mLimitHeight) {
                cutBitmapWidth_cal = (int) (mLimitHeight * proportion);
                cutBitmapHeight_cal = mLimitHeight;
            }
        }
        // The limits were computed at the smaller DPI, so the higher-DPI axis is scaled up by the
        // ratio. For example, 600x300 dpi doubles the width, which keeps the physical aspect on
        // non-square pixels.
        float pdfProportion = (xDpi * 1.0f) / (yDpi * 1.0f);
        if (pdfProportion > 1) {
            cutBitmapWidth_cal *= pdfProportion;
        }
        if (pdfProportion < 1) {
            cutBitmapHeight_cal /= pdfProportion;
        }
        return new Point(cutBitmapWidth_cal, cutBitmapHeight_cal);
    }

    /**
     * Opens the PDF read-only into the shared renderer fields and records its page count. On any
     * error it shows a load failure and releases whatever was opened.
     */
    private void loadPdfFile(String path) {
        try {
            // The old descriptor and renderer are overwritten here, so a caller reopening a file
            // closes them first, as onActivityResult does.
            fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            realFilePageCount = pdfRenderer.getPageCount();
            if (firstLoad) {
                firstLoad = false;
                filePageCount = realFilePageCount;
                // pageCount is set to the page count, as for one page per sheet, until
                // updatePrintRange applies the settings.
                pageCount = realFilePageCount;
                currentPageNumber = 1;
                currentFilePageNum = 1;
                updateUI();//初始化预览页
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.file_load_failed));
            closePdfRenderer();
        }
    }

    // The print thread renders pages while the screen may too, and only one page may be open at
    // a time; this and closePdfRenderer hold the activity's lock.
    private synchronized Bitmap convertPdfToImg(int pageNumber, int width, int height) {
        // pageNumber is 1-based while openPage is 0-based; the page is closed again before
        // returning.
        PdfRenderer.Page page = pdfRenderer.openPage(pageNumber - 1);
        // 获取PDF页面的宽度和高度
        int pageWidth = page.getWidth();
        LogUtil.d(TAG, "pageWidth = " + pageWidth);
        int pageHeight = page.getHeight();
        LogUtil.d(TAG, "pageHeight = " + pageHeight);

        // Swaps the target box when the page and box orientations differ, so the page renders in
        // its own orientation and getImage rotates it later. For example, a 612x792 page with a
        // 1000x800 box targets 800x1000.
        if ((pageWidth > pageHeight && width < height) || (pageWidth < pageHeight && width > height)) {//页面方向与目标区域方向不一致时交换宽高
            int t = width;
            width = height;
            height = t;
        }

        // Then it fits inside the box, keeping the page's aspect: 800/(612/792) = 1035 exceeds
        // 1000, so the width becomes (int)(1000*0.773) = 772, giving 772x1000.
        float widthRatio = (pageWidth * 1.0f) / (pageHeight * 1.0f);
        int suitableHeight = (int) (width / widthRatio);
        if (suitableHeight > height) {
            width = (int) (height * widthRatio);
        } else {
            height = suitableHeight;
        }

        // 创建PDF每一页的Bitmap对象
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap is filled white first, so areas the page draws nothing on come out white
        // rather than transparent.
        bitmap.eraseColor(Color.WHITE);
        // 渲染PDF页面的内容到Bitmap中
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        page.close(); // 关闭当前页面
        return bitmap;
    }

    /**
     * Typesets a text file into a PDF in the cache, named after the file plus .pdf, with one
     * paragraph per line in a 12 pt font and a page size chosen from the paper size and direction.
     * Returns the PDF path, or null after emptying the whole cache folder on any failure.
     */
    private String convertTxtToPdf(String txtFilePath) {
        File textFile = new File(txtFilePath);
        // Reading below uses this detected charset rather than the platform default.
        String charset = new FileUtil().getCharset(textFile);
        LogUtil.d(TAG, "charset = " + charset);
        String pdfPath = fileCacheDir + File.separator + textFile.getName() + ".pdf";
        File pdfFile = new File(pdfPath);
        // A PDF from an earlier conversion of the same file is deleted, so the writer starts from
        // an empty file.
        if (pdfFile.exists()) {
            pdfFile.delete();
        }
        BufferedReader reader = null;
        try {
            // STSong-Light with the UniGB-UCS2-H encoding is iText's built-in Chinese font, so
            // Chinese text renders without embedding a font file.
            BaseFont baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
            Font pdfFont = new Font(baseFont, 12, Font.NORMAL);
            Document pdfDocument = null;
            // Each landscape choice swaps the portrait dimensions. The default case covers every
            // other paper size, using Document's default page or a fixed landscape rectangle.
            switch (printParameter.getPaperSize()) {
                case A5:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document(PageSize.A5);
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(595, 420));
                    }
                    break;
                case B5:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document(new RectangleReadOnly(515, 728));
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(728, 515));
                    }
                    break;
                case LTR:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document(PageSize.LETTER);
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(792, 612));
                    }
                    break;
                case INCH_4x6:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document(new RectangleReadOnly(289, 431));
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(431, 289));
                    }
                    break;
                case INCH_5x7:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document(new RectangleReadOnly(360, 505));
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(505, 360));
                    }
                    break;
                case INCH_8x10:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document(new RectangleReadOnly(575, 720));
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(720, 575));
                    }
                    break;
                default:
                    if (printParameter.getPaperDirection() == PrintParameterEnums.PaperDirectionEnum.PORTRAIT) {//纵向
                        pdfDocument = new Document();
                    } else {//横向
                        pdfDocument = new Document(new RectangleReadOnly(842, 595));
                    }
                    break;
            }
            // The writer must be attached before open(), and close() finishes writing the file; an
            // exception skips close and reaches the catch.
            PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfFile));
            pdfDocument.open();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), charset));
            String line;
            // Each line read becomes its own paragraph, and iText wraps lines too long for the
            // page.
            while ((line = reader.readLine()) != null) {
                Paragraph paragraph = new Paragraph(line, pdfFont);
                pdfDocument.add(paragraph);
            }
            pdfDocument.close();
            return pdfPath;
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the whole cache folder, the copied source text included.
            FileUtil.emptyDir(fileCacheDir);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Runs a print job on a worker thread: startJob opens the job with the sheet and copy counts,
     * startPage sends one composed sheet at the printer's resolution, and printEnd closes the job.
     * Native results become dialogs or toasts on the UI thread. Cancelling the dialog asks the
     * native side to stop, which is reported back as result 1.
     */
    private void sendDataToPrinter() {
        // Kept local, so it doesn't replace the loading dialog stored in the field.
        final Dialog loadingDialog = LoadDialogUtil.createPrintingDialog(this, getString(R.string.printer_connecting));
        final TextView tipTextView = loadingDialog.findViewById(R.id.tipTextView);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling only requests a stop; the cancel dialog stays until a later native
                // call returns 1 or an error.
                printCancelDialog = LoadDialogUtil.createLoadingDialog(FilePrintActivity.this, getString(R.string.print_canceling));
                printCancelDialog.setCancelable(false);
                PrinterNativeClass.printCancel();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                int printCopy = printParameter.getPrintCopy();
                int printPagesCount = pageCount;
                int printOneByOneCount = 1;
                // One-by-one output prints whole collated copies. The printer gets a copy count of
                // 1 and pageCount times copies sheets, and the loop below sends each copy itself;
                // otherwise each sheet is sent once and the printer repeats it printCopy times.
                if (printParameter.getPaperOutputOrder() == PrintParameterEnums.PaperOutputOrderEnum.ONE_BY_ONE) {
                    printPagesCount = pageCount * printParameter.getPrintCopy();
                    printOneByOneCount = printParameter.getPrintCopy();
                    printCopy = 1;
                }
                //打开端口连接打印机
                final int startJobResult = PrinterNativeClass.startJob(PrinterDevice.ipAddress, 9100, printQualityId, resolutionX, resolutionY, printPagesCount, printCopy, printColorId);

                // Negative codes are errors; -2, -3 and -4 get messages, and any other negative
                // code only closes the dialogs.
                if (startJobResult < 0) {//打印错误
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            if (startJobResult == -2) {//打印机IP地址错误
                                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.ip_error));
                            } else if (startJobResult == -3) {//打印机连接失败
                                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.printer_connect_failed));
                            } else if (startJobResult == -4) {//数据发送失败
                                LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.data_send_failed));
                            }
                        }
                    });
                    return;
                }

                // 1 means the user's cancel took effect before any sheet was sent.
                if (startJobResult == 1) {
                    //打印取消成功
                    FilePrintActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(FilePrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // i counts copies down, and each sheet goes out as index printPagesCount -
                // pageCount*i + j. For example, 2 sheets and 3 copies give 1,2 then 3,4 then 5,6,
                // and a single pass gives just j. Sheets are composed by getImage at resolutionX
                // by resolutionY without greying.
                for (int i = printOneByOneCount; i > 0; i--) {//逐份输出
                    for (int j = 1; j <= pageCount; j++) {//打印每一页
                        final int currentPageNum = j;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tipTextView.setText(getString(R.string.data_sending, currentPageNum));
                            }
                        });
                        //将图片传送到打印机进行打印
                        final int startPageResult = PrinterNativeClass.startPage(getImage(j, resolutionX, resolutionY, false), printPagesCount - pageCount * i + j, paperSizeId, paperTypeId, paperWidth, paperHeight);
                        // A negative result ends the job here; -1, -4, -5 and -6 get messages.
                        if (startPageResult < 0) {//打印错误
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(loadingDialog);
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    if (startPageResult == -1) {//图像错误
                                        LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.image_error));
                                    } else if (startPageResult == -4) {//数据发送失败
                                        LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.data_send_failed));
                                    } else if (startPageResult == -5) {//不支持的图像格式
                                        LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.unsupport_image_format));
                                    } else if (startPageResult == -6) {//内存不足
                                        LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.out_of_memory));
                                    }
                                }
                            });
                            return;
                        }

                        // 1 means a pending cancel took effect mid-job; the printing dialog was
                        // already dismissed when it was cancelled.
                        if (startPageResult == 1) {//取消打印
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadDialogUtil.closeDialog(printCancelDialog);
                                    Toast.makeText(FilePrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                    }
                }

                //结束打印任务
                int printEndResult = PrinterNativeClass.printEnd();
                // -4 from printEnd means the closing data didn't reach the printer.
                if (printEndResult == -4) {//数据发送失败
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            LoadDialogUtil.createAlertDialog(FilePrintActivity.this, getString(R.string.data_send_failed));
                        }
                    });
                    return;
                }

                // 0 means the whole job was sent, so both dialogs close and success is shown.
                if (printEndResult == 0) {
                    //打印成功
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(loadingDialog);
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(FilePrintActivity.this, R.string.data_send_success, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (printEndResult == 1) {//取消
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialogUtil.closeDialog(printCancelDialog);
                            Toast.makeText(FilePrintActivity.this, R.string.print_cancel_success, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
