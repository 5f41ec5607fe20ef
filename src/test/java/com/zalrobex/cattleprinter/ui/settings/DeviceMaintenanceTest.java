/*
 * Exercises DeviceMaintenanceActivity's rows against a StandInPrinter on a loopback address and,
 * for the firmware row, a StandInServer serving files from a folder. Each row click is followed by
 * a wait for the toast or alert the app shows, then a read of the counters and output files the
 * printer keeps. The failure cases point the app at the same address with no printer started
 * there. The printer, the server and the screen are each stopped after every test, but only if
 * that test created them.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.MainActivity;
import com.zalrobex.cattleprinter.util.RetrofitUtil;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.printer.StandInPrinter;
import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device maintenance, its printer commands and the firmware upgrade from the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMaintenanceTest extends TestSupport {

    /**
     * The printer is started on this address, and the failure tests point the app at it with
     * nothing listening.
     */
    private static final String ADDRESS = "127.0.0.17";
    /**
     * Upper bound in milliseconds for every wait here, covering round trips to the printer and the
     * server.
     */
    private static final long WAIT_MS = 15000;

    // rows of the device maintenance list
    private static final int CLEAN = 0, WET_TIME = 1, DEMO = 2, PRINTER_INFO = 3, NETWORK_INFO = 4,
            FIRMWARE = 5, HEAD_CORRECT = 6;

    /**
     * Its root is handed to the printer, whose out subfolder collects the printed pages and the
     * received firmware.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;
    private StandInServer server;
    private ActivityController<DeviceMaintenanceActivity> maintenance;

    /**
     * Each part is null when a test never started it, hence the checks.
     */
    @After
    public void stopAll() {
        if (maintenance != null) {
            maintenance.pause().stop().destroy();
        }
        if (printer != null) {
            printer.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void nozzleCleanFromTheHomeScreenReachesThePrinter() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        MainActivity home = launchHome();
        home.findViewById(R.id.settingsImageButton).performClick();
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        // Settings row 1 leads to device maintenance.
        clickRow(settings.get(), 1);
        maintenance = Robolectric.buildActivity(DeviceMaintenanceActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();

        clickRow(maintenance.get(), CLEAN);
        waitForToast(R.string.nozzle_clean_success);
        // The printer counts clean commands, so one click gives "1".
        assertEquals("1", printer.get("nozzle.clean.count"));
        settings.pause().stop().destroy();
    }

    @Test
    public void eachPageRowPrintsItsPage() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        // Pages land under out with a running number, so the four rows give files numbered 1 to 4
        // in click order.
        File out = new File(tmp.getRoot(), "out");
        maintenance = Robolectric.buildActivity(DeviceMaintenanceActivity.class).setup();

        clickRow(maintenance.get(), DEMO);
        waitForToast(R.string.print_demo_page_success);
        assertTrue(new File(out, "demo-1.png").length() > 0);

        clickRow(maintenance.get(), PRINTER_INFO);
        waitForToast(R.string.print_printer_info_page_success);
        assertTrue(new File(out, "printer-info-2.png").length() > 0);

        clickRow(maintenance.get(), NETWORK_INFO);
        waitForToast(R.string.print_network_info_page_success);
        assertTrue(new File(out, "network-info-3.png").length() > 0);

        clickRow(maintenance.get(), HEAD_CORRECT);
        waitForToast(R.string.correct_print_head_success);
        assertTrue(new File(out, "head-correct-4.png").length() > 0);
        // Four counted pages means each row printed exactly one.
        assertEquals("4", printer.get("printed.pages"));
    }

    @Test
    public void pickingFourHoursShowsItAndThePrinterKeepsIt() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        maintenance = Robolectric.buildActivity(DeviceMaintenanceActivity.class).setup();
        // The wet-time row shows one hour before any choice.
        assertEquals(string(R.string.hour1), rowValue(WET_TIME));

        clickRow(maintenance.get(), WET_TIME);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choice list is "4 hours". Clicking it sets both the printer and the row
        // text.
        assertEquals("4 hours", choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice).clickOnItem(1);
        waitForToast(R.string.nozzle_moisturize_set_success);
        assertEquals("4 hours", rowValue(WET_TIME));
        assertEquals("4", printer.get("nozzle.wet.hours"));
    }

    @Test
    public void printerDownGivesEachFailureToast() {
        // the address is this test's own, with no printer listening on it
        SPUtil.put(app(), "sp_printer_ip", ADDRESS);
        // Sets the address in both the preference and the static field, without starting a printer
        // there.
        PrinterDevice.ipAddress = ADDRESS;
        maintenance = Robolectric.buildActivity(DeviceMaintenanceActivity.class).setup();

        clickRow(maintenance.get(), CLEAN);
        waitForToast(R.string.nozzle_clean_fail);
        clickRow(maintenance.get(), DEMO);
        waitForToast(R.string.print_demo_page_fail);
        clickRow(maintenance.get(), PRINTER_INFO);
        waitForToast(R.string.print_printer_info_page_fail);
        clickRow(maintenance.get(), NETWORK_INFO);
        waitForToast(R.string.print_network_info_page_fail);
        clickRow(maintenance.get(), HEAD_CORRECT);
        waitForToast(R.string.correct_print_head_fail);
        clickRow(maintenance.get(), WET_TIME);
        // With no printer, any choice in the list ends in the fail toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitForToast(R.string.nozzle_moisturize_set_fail);
    }

    @Test
    public void firmwareFromTheServerReachesThePrinterWhole() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        File fwDir = tmp.newFolder("firmware");
        // 300,000 bytes from a fixed seed of 9, so a failing run repeats with the same data and
        // the byte-for-byte check catches any lost or reordered chunk.
        byte[] firmware = new byte[300_000];
        new Random(9).nextBytes(firmware);
        Files.write(new File(fwDir, "1.0.3.A.bin").toPath(), firmware);
        // A three-byte 1.0.2.B.bin sits beside 1.0.3.A.bin, and the printer ending up with the
        // 300,000 bytes shows which file the app took.
        Files.write(new File(fwDir, "1.0.2.B.bin").toPath(), new byte[]{1, 2, 3});
        startServer(fwDir);
        maintenance = Robolectric.buildActivity(DeviceMaintenanceActivity.class).setup();

        clickRow(maintenance.get(), FIRMWARE);
        waitForToast(R.string.firmware_send_success);
        // The success toast can come before the printer has stored everything, so the test also
        // waits for the received count to reach 300000.
        waitUntil(() -> String.valueOf(firmware.length).equals(printer.get("firmware.received.bytes")), WAIT_MS);
        // The firmware written under out must match the upload byte for byte.
        assertArrayEquals(firmware, Files.readAllBytes(new File(tmp.getRoot(), "out/firmware.bin").toPath()));
    }

    @Test
    public void firmwareUpgradeFailsWithoutFirmwareOrPrinter() throws Exception {
        File fwDir = tmp.newFolder("firmware");
        startServer(fwDir);
        SPUtil.put(app(), "sp_printer_ip", ADDRESS);
        PrinterDevice.ipAddress = ADDRESS;
        maintenance = Robolectric.buildActivity(DeviceMaintenanceActivity.class).setup();

        // nothing on the server
        clickRow(maintenance.get(), FIRMWARE);
        // The empty folder gives the app no firmware, which ends in the upgrade-failed alert.
        waitForAlert(R.string.firmware_upgrade_failed);

        // firmware on the server, no printer to take it
        Files.write(new File(fwDir, "1.0.3.A.bin").toPath(), new byte[]{7, 7, 7});
        // Clears the recorded alerts so the next wait cannot be met by the first alert still
        // showing.
        ShadowAlertDialog.reset();
        clickRow(maintenance.get(), FIRMWARE);
        waitForAlert(R.string.firmware_upgrade_failed);
    }

    /**
     * Port 0 picks a free port, and the base URL is then stored where RetrofitUtil reads it.
     */
    private void startServer(File fwDir) throws Exception {
        server = new StandInServer(0, tmp.newFolder("server"), fwDir);
        server.start();
        SPUtil.put(app(), RetrofitUtil.SP_SERVER_URL, server.getBaseUrl());
    }

    private static String string(int id) {
        return app().getString(id);
    }

    private static void clickRow(Activity activity, int position) {
        // Idles first so work posted by earlier clicks finishes and the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        // performItemClick returns false when no click listener ran, so a row without a handler
        // fails here.
        assertTrue(shadowOf(list).performItemClick(position));
    }

    // the value text the list shows in that row
    private String rowValue(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = maintenance.get().findViewById(R.id.listView);
        // Reads after idling so the adapter's latest values are drawn.
        return ((TextView) list.getChildAt(position).findViewById(R.id.valueTextView)).getText().toString();
    }

    private static void waitForToast(int id) {
        String text = string(id);
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT_MS);
    }

    private static void waitForAlert(int id) {
        String text = string(id);
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null" instead of throwing.
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        }, WAIT_MS);
    }
}
