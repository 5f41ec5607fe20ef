package com.zalrobex.cattleprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.galvelor.sdk.ble.BLEManager;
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

    /** A Bluetooth printer in range of Robolectric's adapter (Bluetooth left as it is). */
    public static BluetoothDevice bluetoothPrinter(String mac, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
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
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BLEManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEManager.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(BLEManager.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(BLEManager.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }
}
