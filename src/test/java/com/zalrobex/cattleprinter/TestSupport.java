package com.zalrobex.cattleprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvelor.sdk.ble.BLEManager;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.multi_image_selector.MultiImageSelectorActivity;
import com.zalrobex.cattleprinter.ui.ImageEditActivity;
import com.zalrobex.cattleprinter.ui.MainActivity;
import com.zalrobex.cattleprinter.ui.PrintSettingsActivity;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.printer.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the stand-in printer on a loopback address, the home screen as a
 * returning user opens it, and waiting for work that the app does on its own threads.
 * Test classes extend it: before each test the printer address points at this machine (never
 * at the app's default 192.168.0.0), and after it every home screen it launched is destroyed, so
 * that its status polling thread ends.
 */
public abstract class TestSupport {

    /** Where nothing listens in the tests: the address every test starts from. */
    public static final String LOOPBACK = "127.0.0.1";

    /**
     * Static, so every home() call of a test lands in one list. It is emptied after each test.
     */
    private static final List<ActivityController<MainActivity>> HOMES = new ArrayList<>();

    @Before
    public void pointAtThisMachine() {
        // Both the stored preference and the in-memory PrinterDevice field are reset. This keeps
        // an earlier test's printer and the app's default out of the next test.
        SPUtil.put(app(), "sp_printer_ip", LOOPBACK);
        PrinterDevice.ipAddress = LOOPBACK;
    }

    @After
    public void stopHomes() {
        for (ActivityController<MainActivity> home : HOMES) {
            // Screens a test already destroyed are skipped, so each is torn down once.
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
        // The printer works on a copy, so whatever it records (such as printed.pages) stays in dir
        // and never changes the file under stubs. REPLACE_EXISTING lets a dir be used again.
        Files.copy(new File("stubs/printer/printer.properties").toPath(), state.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The app and the printer must agree on the address; the port is the fixed 9100.
        SPUtil.put(app(), "sp_printer_ip", address);
        PrinterDevice.ipAddress = address;
        return StandInPrinter.start(address, 9100, new File(dir, "out"), state);
    }

    /** The home screen as the launcher opens it, stopped after the test. */
    public static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class);
        // Registered so stopHomes can destroy the screen and end its polling thread.
        HOMES.add(home);
        return home.setup();
    }

    /** The home screen as a user who accepted the privacy agreement earlier opens it. */
    public static MainActivity launchHome() {
        // The stored flag stands for the earlier acceptance, so no privacy dialog has to be
        // answered.
        SPUtil.put(app(), "sp_privacy", true);
        return home().get();
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper runs before every check, so results the app's threads already posted are
            // on screen when the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after one more idle-and-check. A post that arrived
            // during the last sleep still counts.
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
    public static void bandedImage(OutputStream out, Bitmap.CompressFormat format,
                                   int w, int h, int... colours) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The band index is y * n / h. For h = 200 and three colours: rows 0-66 get
                // colours[0], 67-133 colours[1] and 134-199 colours[2]. At least one colour is
                // needed.
                bitmap.setPixel(x, y, colours[y * colours.length / h]);
            }
        }
        // The quality of 95 matters only for lossy formats such as JPEG.
        bitmap.compress(format, 95, out);
        // The caller's stream is closed here, so it cannot be written to afterwards.
        out.close();
    }

    /** The same as a PNG file. */
    public static File bandedImage(File file, int w, int h, int... colours) throws IOException {
        bandedImage(new FileOutputStream(file), Bitmap.CompressFormat.PNG, w, h, colours);
        return file;
    }

    /** The page files the stand-in printer kept in outDir (job<id>-page<n>.png), by page. */
    public static List<File> printedPages(File outDir) {
        // Only names matching the page pattern count. listFiles gives null when outDir does not
        // exist, and that yields an empty list.
        File[] files = outDir.listFiles((d, name) -> name.matches("job\\d+-page\\d+\\.png"));
        List<File> pages = new ArrayList<>(files == null ? List.of() : List.of(files));
        // Pages are sorted by their number as a number, so page10 comes after page9, not after
        // page1.
        pages.sort(Comparator.comparingInt(
                f -> Integer.parseInt(f.getName().replaceAll(".*-page(\\d+)\\.png", "$1"))));
        return pages;
    }

    /** Fails unless the printed page's pixel at (fx, fy), fractions of its size, is near colour. */
    public static void assertColourAt(int colour, java.awt.image.BufferedImage page, double fx, double fy) {
        // The fractions are scaled by the full size, so fx or fy of 1.0 lands one past the last
        // pixel. Use values below 1.
        assertNear(colour, page.getRGB((int) (fx * page.getWidth()), (int) (fy * page.getHeight())), fx, fy);
    }

    /** The same for a bitmap on screen; transparent pixels count as the white paper. */
    public static void assertColourAt(int colour, Bitmap bitmap, double fx, double fy) {
        int argb = bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
        // Fully transparent pixels are read as white, as on paper. Other pixels are compared by
        // colour channel only.
        assertNear(colour, (argb >>> 24) == 0 ? 0xffffffff : argb, fx, fy);
    }

    private static void assertNear(int colour, int argb, double fx, double fy) {
        // Shifts 0, 8 and 16 check blue, green and red; alpha is ignored. A channel may differ by
        // up to 40 inclusive, while near() needs less than 40.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((colour >> shift) & 0xff) - ((argb >> shift) & 0xff)) > 40) {
                throw new AssertionError(String.format("at (%.2f, %.2f): expected #%06x, was #%06x",
                        fx, fy, colour & 0xffffff, argb & 0xffffff));
            }
        }
    }

    // ---- picking and cropping images (AlbumPickerPrintTest, IdPhotoPrintTest, CertificatePrintTest)

    /**
     * Plays the device's media store (Robolectric has none): the images table of MediaStore's
     * authority holds these files, newest first as listed.
     */
    public static void mediaStore(File... images) {
        // The static array is read on every query, so it must be set before the screen queries it.
        MediaStoreImages.files = images;
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Creating the provider under MediaStore's authority makes content resolver queries for
        // that authority reach query() below.
        Robolectric.buildContentProvider(MediaStoreImages.class).create(info);
    }

    public static class MediaStoreImages extends ContentProvider {
        static File[] files = new File[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only projected columns get values; any others stay null. Every file gets a row, even
            // one missing from disk.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    if (MediaStore.MediaColumns.DATA.equals(projection[c])) {
                        row[c] = files[i].getAbsolutePath();
                    } else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[c])) {
                        row[c] = files[i].getName();
                    } else if (MediaStore.MediaColumns.DATE_ADDED.equals(projection[c])) {
                        // DATE_ADDED falls by one per position, so sorting newest first keeps the
                        // given order.
                        row[c] = 1_700_000_000L - i;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps a cell of the picker's grid as a user does. */
    public static void tap(GridView grid, int position) {
        // The looper runs first so the grid has laid out its cells.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt takes an index among visible children, hence the offset by the first visible
        // position. A cell scrolled out of view gives a null view.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    /** Opens the picker the app started, taps these images, confirms; returns what it started. */
    public static Intent pick(Intent pickerIntent, int... positions) {
        ActivityController<MultiImageSelectorActivity> picker =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, pickerIntent).setup();
        GridView grid = picker.get().findViewById(R.id.gridView);
        for (int position : positions) {
            tap(grid, position);
        }
        shadowOf(picker.get()).clickMenuItem(R.id.confirmItem);
        // null when the picker started nothing.
        Intent next = shadowOf(picker.get()).getNextStartedActivity();
        picker.pause().stop().destroy();
        return next;
    }

    /** Opens the crop screen the app started and lets its layout place the image. */
    public static ActivityController<ImageEditActivity> editor(Intent editIntent) {
        ActivityController<ImageEditActivity> editor =
                Robolectric.buildActivity(ImageEditActivity.class, editIntent).setup();
        // Work posted during one pass, such as layout placing the image, runs on the next pass.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return editor;
    }

    /** Crops in the editor as it opens (confirm); returns what it started. */
    public static Intent crop(Intent editIntent) {
        ImageEditActivity editor = editor(editIntent).get();
        shadowOf(editor).clickMenuItem(R.id.confirmItem);
        return shadowOf(editor).getNextStartedActivity();
    }

    /** A page or image file decoded at 1/sample of its size. */
    public static Bitmap decode(File file, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample of 8 reads every eighth pixel each way: a 1000 x 800 page decodes to 125 x 100.
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** The pixel at fractions fx, fy of the bitmap is this colour, give or take 40 a channel. */
    public static boolean near(int colour, Bitmap bitmap, double fx, double fy) {
        // Scaling by size - 1 keeps 1.0 on the last pixel, unlike assertColourAt. Each channel
        // must differ by less than 40; alpha is ignored.
        int p = bitmap.getPixel((int) (fx * (bitmap.getWidth() - 1)), (int) (fy * (bitmap.getHeight() - 1)));
        return Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.green(p) - Color.green(colour)) < 40
                && Math.abs(Color.blue(p) - Color.blue(colour)) < 40;
    }

    /** A Bluetooth printer in range of Robolectric's adapter (Bluetooth left as it is). */
    public static BluetoothDevice bluetoothPrinter(String mac, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getRemoteDevice throws on a MAC not in the form XX:XX:XX:XX:XX:XX.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Plays the printer's side of the GATT connection the app opens to device: waits for the
     * app's connectGatt, offers the printer service (the SDK's UUIDs: a write characteristic and
     * a read/notify one with its notification descriptor) and connects. Returns the app's gatt.
     */
    public static BluetoothGatt acceptGattConnection(BluetoothDevice device, long timeoutMs) {
        waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), timeoutMs);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest gatt is answered, so after a reconnect it is the latest connection that gets
        // the service.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The app looks for the service and its characteristics by these BLEManager UUIDs.
        BluetoothGattService service = new BluetoothGattService(BLEManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEManager.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(BLEManager.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // This descriptor is the one written to turn on notifications.
        read.addDescriptor(new BluetoothGattDescriptor(BLEManager.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        // Services are offered before the connection is reported, so a discovery started on
        // connect finds them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    // ---- print screens (every print activity shares these views and the print settings menu)

    /** The page counter under the preview, e.g. "1/3". */
    public static String pageCounter(Activity screen) {
        return ((TextView) screen.findViewById(R.id.currentPageNumberTextView)).getText().toString();
    }

    /** The previewed page, or null when none is shown. */
    public static Bitmap preview(Activity screen) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.previewImageView)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Taps print and waits until the screen says the data went to the printer. */
    public static void printAndWait(Activity screen) {
        // The reset stops an earlier toast with the same text from ending the wait at once.
        ShadowToast.reset();
        screen.findViewById(R.id.printButton).performClick();
        String done = screen.getString(R.string.data_send_success);
        // valueOf turns "no toast yet" (null) into "null", which never equals the text. The
        // 3-minute limit leaves room for multi-page jobs.
        waitUntil(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 180_000);
    }

    /** Taps a row of the print settings list; returns the dialog it opens. */
    public static AlertDialog clickRow(PrintSettingsActivity settings, int row) {
        ListView list = settings.findViewById(R.id.listView);
        // getView with no recycled view builds a fresh row to pass as the clicked view. Position
        // and id are both the row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of a settings row's choice list. */
    public static void choose(PrintSettingsActivity settings, int row, int entry) {
        // The row must open a choice list; clickOnItem picks from that dialog.
        shadowOf(clickRow(settings, row)).clickOnItem(entry);
    }

    /** Types into a settings row's input dialog and confirms it. */
    public static void type(PrintSettingsActivity settings, int row, String text) {
        AlertDialog dialog = clickRow(settings, row);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's click arrives through the looper
    }
}
