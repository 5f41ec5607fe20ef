package com.zalrobex.cattleprinter;

import android.content.Context;
import android.os.Looper;

import com.zalrobex.cattleprinter.ui.MainActivity;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.printer.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the stand-in printer on a loopback address, the home screen as a
 * returning user opens it, and waiting for work that the app does on its own threads.
 */
public final class TestSupport {

    private TestSupport() {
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
        return StandInPrinter.start(address, 9100, new File(dir, "out"), state);
    }

    /** The home screen as a user who accepted the privacy agreement earlier opens it. */
    public static MainActivity launchHome() {
        SPUtil.put(app(), "sp_privacy", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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
