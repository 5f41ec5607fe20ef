package com.galvelor.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvelor.sdk.pojo.PrinterState;
import com.zalrobex.cattleprinter.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** PrinterNativeClass.getPrinterState, an SDK call with no screen, during a print job. */
@RunWith(RobolectricTestRunner.class)
public class PrinterStateTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stateFollowsTheJobAndStopsReportingWhenItIsDone() throws Exception {
        StandInPrinter printer = startPrinter("127.0.0.12", tmp.getRoot());
        try {
            PrinterNativeClass.reportPrinterState(true);
            // as the print screens call it: ip, port, quality, dpi x/y, pages, copies, colour
            assertEquals(0, PrinterNativeClass.startJob("127.0.0.12", 9100, 0, 600, 600, 1, 2, 0));
            waitUntil(printer::isPrinting, 10_000); // the printer has the job's header
            PrinterState state = PrinterNativeClass.getPrinterState();
            assertEquals(2, state.getDeviceStatus()); // printing
            assertEquals(0, state.getJobStatus()); // normal
            int job = state.getJobId();
            assertEquals("job" + job, state.getJobName());

            Bitmap page = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.BLUE);
            assertEquals(0, PrinterNativeClass.startPage(page, 1, 1, 0, 4960, 7015));
            state = PrinterNativeClass.getPrinterState();
            assertEquals(2, state.getDeviceStatus());
            assertEquals(1, state.getPageId());
            assertEquals(2, state.getPrintingCopies());

            // the state comes from the printer: its error and its inks, during the job
            printer.set("device.status", "ERROR");
            printer.set("device.code", "41");
            printer.set("ink.type", "CMY");
            printer.set("ink.c.status", "ZERO");
            printer.set("ink.c.percent", "0");
            printer.set("ink.m.status", "ERROR");
            printer.set("ink.m.percent", "33");
            printer.set("ink.y.status", "LOW");
            printer.set("ink.y.percent", "7");
            state = PrinterNativeClass.getPrinterState();
            assertEquals(3, state.getDeviceStatus());
            assertEquals(41, state.getErrorCode());
            assertEquals(1, state.getInkType());
            assertEquals(2, state.getCyanStatus());
            assertEquals(0, state.getCyanPercent());
            assertEquals(3, state.getMagentaStatus());
            assertEquals(33, state.getMagentaPercent());
            assertEquals(1, state.getYellowStatus());
            assertEquals(7, state.getYellowPercent());
            assertEquals(0, state.getKeyStatus());
            assertEquals(90, state.getKeyPercent());
            assertEquals(1, state.getPageId());
            printer.set("device.status", "READY");

            assertEquals(0, PrinterNativeClass.printEnd());
            state = PrinterNativeClass.getPrinterState();
            assertEquals(1, state.getDeviceStatus()); // ready
            assertEquals(2, state.getJobStatus()); // done
            assertEquals(job, state.getJobId());
            // a finished job ends the report
            assertNull(PrinterNativeClass.getPrinterState());
            assertEquals(1, printedPages(new File(tmp.getRoot(), "out")).size());
            assertEquals("2", printer.get("printed.pages"));
        } finally {
            PrinterNativeClass.reportPrinterState(false);
            printer.stop();
        }
    }
}
