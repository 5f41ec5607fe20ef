package com.zalrobex.cattleprinter.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * An image another app opens with this one becomes page 1 of the album print and prints;
 * and the print errors a user meets on that screen (printer not there, printing cancelled).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumImportPrintTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    /** The running home screen receives the other app's ACTION_VIEW (singleTask: onNewIntent). */
    private static Intent openWithApp(Uri image) {
        SPUtil.put(app(), "sp_privacy", true);
        ActivityController<MainActivity> home = home();
        home.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(image, "image/png"));
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AlbumPrintActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(image, next.getData());
        return next;
    }

    @Test
    public void viewedImageIsPageOneAndPrints() throws Exception {
        printer = startPrinter("127.0.0.12", tmp.getRoot());
        File shared = bandedImage(tmp.newFile("holiday.png"), 200, 300, Color.GREEN, Color.MAGENTA);

        ActivityController<AlbumPrintActivity> controller =
                Robolectric.buildActivity(AlbumPrintActivity.class, openWithApp(Uri.fromFile(shared))).setup();
        AlbumPrintActivity screen = controller.get();
        try {
            assertEquals("1/1", pageCounter(screen));
            Bitmap preview = preview(screen);
            assertColourAt(Color.GREEN, preview, 0.5, 0.3);
            assertColourAt(Color.MAGENTA, preview, 0.5, 0.7);

            printAndWait(screen);

            List<File> pages = printedPages(new File(tmp.getRoot(), "out"));
            assertEquals(1, pages.size());
            BufferedImage page = ImageIO.read(pages.get(0));
            assertColourAt(Color.GREEN, page, 0.5, 0.3);
            assertColourAt(Color.MAGENTA, page, 0.5, 0.7);
            assertColourAt(Color.WHITE, page, 0.01, 0.5);
            assertEquals("1", printer.get("printed.pages"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void printingWithNothingListeningSaysTheConnectionFailed() throws Exception {
        SPUtil.put(app(), "sp_printer_ip", "127.0.0.12"); // this run's address, no printer on it
        File shared = bandedImage(tmp.newFile("a.png"), 20, 20, Color.RED);
        ActivityController<AlbumPrintActivity> controller =
                Robolectric.buildActivity(AlbumPrintActivity.class, openWithApp(Uri.fromFile(shared))).setup();
        AlbumPrintActivity screen = controller.get();
        screen.findViewById(R.id.printButton).performClick();
        String failed = screen.getString(R.string.printer_connect_failed);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30_000);
        controller.pause().stop().destroy();
    }

    @Test
    public void cancellingThePrintingDialogDropsTheJob() throws Exception {
        printer = startPrinter("127.0.0.12", tmp.getRoot());
        File shared = bandedImage(tmp.newFile("a.png"), 200, 300, Color.RED);
        ActivityController<AlbumPrintActivity> controller =
                Robolectric.buildActivity(AlbumPrintActivity.class, openWithApp(Uri.fromFile(shared))).setup();
        AlbumPrintActivity screen = controller.get();
        try {
            screen.findViewById(R.id.printButton).performClick();
            Dialog printing = ShadowDialog.getLatestDialog();
            waitUntil(printer::isPrinting, 30_000); // the printer has the job's header
            printing.cancel(); // the back key on the printing dialog
            Dialog cancelling = ShadowDialog.getLatestDialog();
            String cancelled = screen.getString(R.string.print_cancel_success);
            waitUntil(() -> cancelled.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 60_000);
            assertFalse(cancelling.isShowing());
            waitUntil(() -> !printer.isPrinting(), 10_000);
            assertEquals(0, printedPages(new File(tmp.getRoot(), "out")).size());
            assertEquals("0", printer.get("printed.pages"));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
