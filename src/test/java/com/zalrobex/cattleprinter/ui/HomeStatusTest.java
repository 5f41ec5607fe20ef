/*
 * Drives the home screen against a StandInPrinter on a loopback address and checks that the status
 * text, battery percentage and four ink bars follow what the printer reports, then fall back to
 * offline and zero once it stops. The test changes values through printer.set and reads them back
 * by polling the views with waitUntil, since the screen refreshes on its own thread. Drawn levels
 * are measured by rendering a view into a bitmap and counting opaque pixels along one line. The
 * second test counts threads whose stacks run MainActivity's inner classes to show that destroying
 * the screen ends its polling.
 */
package com.zalrobex.cattleprinter.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;

/** The home screen polls the printer every 3 s for its status, battery and inks. */
@RunWith(RobolectricTestRunner.class)
public class HomeStatusTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    /**
     * Runs even when an assertion fails midway; printer stays null in tests that never start one.
     */
    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    @Test
    public void statusBatteryAndInksFollowThePrinterThenOfflineAndZeros() throws Exception {
        printer = startPrinter("127.0.0.11", tmp.getRoot());
        MainActivity home = launchHome();
        TextView status = home.findViewById(R.id.printerStatusTextView);
        TextView percent = home.findViewById(R.id.remainBatteryTextView);

        // Battery and inks are only read once the status shows online, so at least one poll has
        // reached the printer.
        waitUntil(() -> shows(status, R.string.online), 10000);
        assertEquals("80%", percent.getText().toString());
        // Three points either way, so a drawn bar anywhere from 77 to 83 passes for 80.
        assertEquals(80, batteryPercentDrawn(home.findViewById(R.id.batteryView)), 3);
        assertInksDrawn(home, 80, 65, 15, 90);

        printer.set("device.status", "PRINT");
        waitUntil(() -> shows(status, R.string.print), 10000);

        printer.set("device.status", "ERROR");
        // The code is set after the status, and waitUntil keeps polling past any refresh that sees
        // ERROR alone until the paper-jam text appears.
        printer.set("device.code", "33");
        waitUntil(() -> shows(status, R.string.paper_jam_feed), 10000);
        assertEquals(app().getColor(R.color.red), status.getCurrentTextColor());

        // the printer goes away: offline, and battery and inks back to zero
        printer.stop();
        waitUntil(() -> shows(status, R.string.offline), 10000);
        assertEquals("0%", percent.getText().toString());
        // No tolerance here, so not one pixel of the charge bar may stay painted once offline.
        assertEquals(0, batteryPercentDrawn(home.findViewById(R.id.batteryView)));
        assertInksDrawn(home, 0, 0, 0, 0);
    }

    @Test
    public void closingTheHomeScreenEndsItsPollingThread() {
        // Taken before the screen exists, so threads from earlier tests do not upset the
        // comparison.
        int before = pollingThreads();
        ActivityController<MainActivity> home = home();
        waitUntil(() -> pollingThreads() == before + 1, 5000);
        home.pause().stop().destroy();
        waitUntil(() -> pollingThreads() == before, 10000);
    }

    // live threads running a loop of MainActivity's
    private static int pollingThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // The '$' matches inner and anonymous classes of MainActivity; the break makes
                // each thread count once, however many such frames its stack holds.
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static boolean shows(TextView view, int stringId) {
        return app().getString(stringId).equals(view.getText().toString());
    }

    private static void assertInksDrawn(MainActivity home, int c, int m, int y, int k) {
        assertEquals(c, inkPercentDrawn(home.findViewById(R.id.cyanInkView)), 3);
        assertEquals(m, inkPercentDrawn(home.findViewById(R.id.magentaInkView)), 3);
        assertEquals(y, inkPercentDrawn(home.findViewById(R.id.yellowInkView)), 3);
        assertEquals(k, inkPercentDrawn(home.findViewById(R.id.blackInkView)), 3);
    }

    // share of the bar's inside (within its 4 px frame) painted, down the middle column
    private static int inkPercentDrawn(View ink) {
        Bitmap b = draw(ink);
        int top = 4;
        int bottom = b.getHeight() - 4;
        int painted = 0;
        // Rows from 4 up to height minus 4; a 100 px bar gives 92 rows, and 46 rows with alpha
        // above 128 round to 50.
        for (int y = top; y < bottom; y++) {
            painted += Color.alpha(b.getPixel(b.getWidth() / 2, y)) > 128 ? 1 : 0;
        }
        return Math.round(100f * painted / (bottom - top));
    }

    // share of the battery's 54 px charge bar painted, along its middle row
    private static int batteryPercentDrawn(View battery) {
        Bitmap b = draw(battery);
        int painted = 0;
        // Columns 9 to 62 on row 21 are the 54 pixels; 43 painted ones give round(79.6) = 80.
        for (int x = 9; x < 63; x++) {
            painted += Color.alpha(b.getPixel(x, 21)) > 128 ? 1 : 0;
        }
        return Math.round(100f * painted / 54);
    }

    private static Bitmap draw(View view) {
        // Uses the view's laid-out size, so the view must already be measured; a zero width or
        // height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
