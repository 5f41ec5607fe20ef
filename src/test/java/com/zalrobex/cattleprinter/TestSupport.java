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

    /** Writes a w x h image of equal horizontal bands in the given colours, top to bottom. */
    public static void bandedImage(java.io.OutputStream out, android.graphics.Bitmap.CompressFormat format,
                                   int w, int h, int... colours) throws IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, colours[y * colours.length / h]);
            }
        }
        bitmap.compress(format, 95, out);
        out.close();
    }

    /** The same as a PNG file. */
    public static File bandedImage(File file, int w, int h, int... colours) throws IOException {
        bandedImage(new java.io.FileOutputStream(file), android.graphics.Bitmap.CompressFormat.PNG, w, h, colours);
        return file;
    }

    /** The page files the stand-in printer kept in outDir (job<id>-page<n>.png), by page. */
    public static List<File> printedPages(File outDir) {
        File[] files = outDir.listFiles((d, name) -> name.matches("job\\d+-page\\d+\\.png"));
        List<File> pages = new ArrayList<>(files == null ? List.of() : List.of(files));
        pages.sort(java.util.Comparator.comparingInt(
                f -> Integer.parseInt(f.getName().replaceAll(".*-page(\\d+)\\.png", "$1"))));
        return pages;
    }

    /** Fails unless the printed page's pixel at (fx, fy), fractions of its size, is near colour. */
    public static void assertColourAt(int colour, java.awt.image.BufferedImage page, double fx, double fy) {
        assertNear(colour, page.getRGB((int) (fx * page.getWidth()), (int) (fy * page.getHeight())), fx, fy);
    }

    /** The same for a bitmap on screen; transparent pixels count as the white paper. */
    public static void assertColourAt(int colour, android.graphics.Bitmap bitmap, double fx, double fy) {
        int argb = bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
        assertNear(colour, (argb >>> 24) == 0 ? 0xffffffff : argb, fx, fy);
    }

    private static void assertNear(int colour, int argb, double fx, double fy) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((colour >> shift) & 0xff) - ((argb >> shift) & 0xff)) > 40) {
                throw new AssertionError(String.format("at (%.2f, %.2f): expected #%06x, was #%06x",
                        fx, fy, colour & 0xffffff, argb & 0xffffff));
            }
        }
    }
}
