package com.zalrobex.cattleprinter;

import android.content.Context;
import android.os.Looper;

import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.ui.MainActivity;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.printer.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the stand-in printer on a loopback address, the home screen as a
 * returning user opens it, and waiting for work that the app does on its own threads.
 * Test classes extend it: before each test the printer address points at this machine (never
 * at the app's default 192.168.0.0), and after it every home screen it launched is stopped, so
 * that its status polling thread idles.
 */
public abstract class TestSupport {

    /** Where nothing listens in the tests: the address every test starts from. */
    public static final String LOOPBACK = "127.0.0.1";

    private static final List<ActivityController<MainActivity>> HOMES = new ArrayList<>();

    @Before
    public void pointAtThisMachine() {
        SPUtil.put(app(), "sp_printer_ip", LOOPBACK);
        PrinterDevice.ipAddress = LOOPBACK;
    }

    @After
    public void stopHomes() {
        for (ActivityController<MainActivity> home : HOMES) {
            if (!home.get().isDestroyed()) {
                home.pause().stop().destroy();
            }
        }
        HOMES.clear();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in printer on address:9100 (Client's port) with a copy of its state file
     * and points the app at it (SPUtil sp_printer_ip). Pages go to dir/out.
     */
    public static StandInPrinter startPrinter(String address, File dir) throws IOException {
        File state = new File(dir, "printer.properties");
        Files.copy(new File("stubs/printer/printer.properties").toPath(), state.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        SPUtil.put(app(), "sp_printer_ip", address);
        PrinterDevice.ipAddress = address;
        return StandInPrinter.start(address, 9100, new File(dir, "out"), state);
    }

    /** The home screen as the launcher opens it, stopped after the test. */
    public static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class);
        HOMES.add(home);
        return home.setup();
    }

    /** The home screen as a user who accepted the privacy agreement earlier opens it. */
    public static MainActivity launchHome() {
        SPUtil.put(app(), "sp_privacy", true);
        return home().get();
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
