package com.zalrobex.cattleprinter.ui.settings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galvelor.sdk.PrinterNativeClass;
import com.galvelor.sdk.ble.BLEManager;
import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer's network state and its Wi-Fi setup over Bluetooth, on the
 * screen BluetoothScanActivity opens once connected. Robolectric's GATT plays the printer: the
 * test reads what the app wrote and answers with the printer's 16-byte reply.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConfigTest extends TestSupport {

    /**
     * Byte 0 of every frame in both directions. The command is byte 2, and byte 4 holds the
     * payload length.
     */
    private static final byte MARKER = (byte) 0xAC;
    private static final byte QUERY = 23;
    private static final byte CONFIG = 24;

    private ActivityController<NetworkConfigActivity> screen;

    @After
    public void closeScreen() {
        // The first test destroys its screen itself, and a second destroy is skipped.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // Leaves no Bluetooth connection for the next test.
        PrinterNativeClass.disconnectBluetooth();
    }

    @Test
    public void networkStateFollowsThePrinterReplyAndClosingDisconnects() {
        BluetoothGatt gatt = openScreen();
        // answer first waits for the query frame, then replies with result 1.
        answer(gatt, QUERY, 1, true);
        TextView state = screen.get().findViewById(R.id.networkStateTextView);
        waitUntil(() -> app().getString(R.string.network_state_connected).equals(state.getText().toString()), 8000);
        screen.pause().stop().destroy();
        // Closing the screen must close its GATT connection.
        assertTrue(shadowOf(gatt).isClosed());

        // A second openScreen connects again and gives a new GATT.
        BluetoothGatt again = openScreen();
        answer(again, QUERY, 0, true);
        TextView stateAgain = screen.get().findViewById(R.id.networkStateTextView);
        waitUntil(() -> app().getString(R.string.network_state_not_connected).equals(stateAgain.getText().toString()), 8000);
    }

    @Test
    public void configSendsSsidAndPasswordAndShowsThePrinterResult() {
        BluetoothGatt gatt = openScreen();
        // the printer does not answer the query: the state stays unknown
        TextView state = screen.get().findViewById(R.id.networkStateTextView);
        waitUntil(() -> app().getString(R.string.network_state_unknown).equals(state.getText().toString()), 8000);
        byte[] query = shadowOf(gatt).getLatestWrittenBytes();
        // The query is six header bytes with length 0 and no payload.
        assertArrayEquals(new byte[]{MARKER, 0, QUERY, 0, 0, 0}, query);

        EditText ssid = screen.get().findViewById(R.id.ssidEditText);
        EditText password = screen.get().findViewById(R.id.passwordEditText);

        // an empty password, or one longer than its 64-byte field, fails without anything sent
        ssid.setText("HomeNet");
        // No password yet, so this must fail.
        assertEquals(app().getString(R.string.set_failed), configure());
        // 65 characters, one more than the 64-byte field.
        password.setText("a-passphrase-of-sixty-five-characters-is-one-more-than-its-field-");
        assertEquals(app().getString(R.string.set_failed), configure());
        // The latest write is still the query, so neither failed attempt sent anything.
        assertArrayEquals(query, shadowOf(gatt).getLatestWrittenBytes());

        // SSID and password go in the two 64-byte fields; the printer's 1 is read on the app's
        // second poll (no notification)
        password.setText("secret-42");
        // The count is taken before the tap, so only a toast shown after it counts.
        int shown = ShadowToast.shownToastCount();
        screen.get().findViewById(R.id.configButton).performClick();
        // 6 header bytes plus two 64-byte fields.
        waitUntil(() -> shadowOf(gatt).getLatestWrittenBytes().length == 6 + 128, 5000);
        byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
        assertArrayEquals(new byte[]{MARKER, 0, CONFIG, 0, (byte) 128, 0}, Arrays.copyOf(sent, 6));
        // Fields are UTF-8, zero-padded to 64. The limit is in bytes, not characters.
        assertArrayEquals(field("HomeNet"), Arrays.copyOfRange(sent, 6, 70));
        assertArrayEquals(field("secret-42"), Arrays.copyOfRange(sent, 70, 134));
        // Not notified: the reply is only set on the characteristic, for the app to read on a
        // poll.
        answer(gatt, CONFIG, 1, false);
        assertEquals(app().getString(R.string.set_success), toastAfter(shown));

        // a wrong password: the printer notifies 0
        password.setText("wrong");
        shown = ShadowToast.shownToastCount();
        screen.get().findViewById(R.id.configButton).performClick();
        // Length alone would match the previous frame, so the wait is for the new password bytes.
        waitUntil(() -> Arrays.equals(field("wrong"), Arrays.copyOfRange(shadowOf(gatt).getLatestWrittenBytes(), 70, 134)), 5000);
        answer(gatt, CONFIG, 0, true);
        assertEquals(app().getString(R.string.set_failed), toastAfter(shown));
    }

    /** Connects BLEManager to the printer (as BluetoothScanActivity leaves it) and opens the screen. */
    private BluetoothGatt openScreen() {
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BluetoothDevice printer = bluetoothPrinter("00:11:22:33:44:66", "X1000-BT");
        // Connects the way BluetoothScanActivity leaves BLEManager, without opening that screen.
        BLEManager.getInstance().initBle(app());
        BLEManager.getInstance().connectBleDevice(app(), printer);
        BluetoothGatt gatt = acceptGattConnection(printer, 1000);
        // 1 once the GATT connection is accepted. The screen opens only after that.
        assertEquals(1, BLEManager.getInstance().connectState);
        Intent intent = new Intent(app(), NetworkConfigActivity.class).putExtra("networkSettingsMode", "BluetoothConfig");
        screen = Robolectric.buildActivity(NetworkConfigActivity.class, intent).setup();
        return gatt;
    }

    /**
     * The printer's 16-byte reply to the command it was sent (waited for), on its read
     * characteristic; notified, or left for the app to read.
     */
    private static void answer(BluetoothGatt gatt, byte cmd, int result, boolean notify) {
        // Waits for a frame whose command byte matches, so the reply answers the right command.
        waitUntil(() -> shadowOf(gatt).getLatestWrittenBytes() != null
                && shadowOf(gatt).getLatestWrittenBytes().length >= 6
                && shadowOf(gatt).getLatestWrittenBytes()[2] == cmd, 5000);
        byte[] reply = new byte[16];
        reply[0] = MARKER;
        reply[2] = cmd;
        // Payload length 1, with the single result byte at offset 6.
        reply[4] = 1;
        reply[6] = (byte) result;
        BluetoothGattCharacteristic read = gatt.getService(BLEManager.SERVICE_UUID)
                .getCharacteristic(BLEManager.READ_CHARACTERISTIC_UUID);
        read.setValue(reply);
        // With notify the callback is called directly. Otherwise the value only waits to be read.
        if (notify) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, reply);
        }
    }

    /** Taps the config button and returns the toast it ends with. */
    private String configure() {
        int shown = ShadowToast.shownToastCount();
        screen.get().findViewById(R.id.configButton).performClick();
        return toastAfter(shown);
    }

    private static String toastAfter(int shown) {
        waitUntil(() -> ShadowToast.shownToastCount() > shown, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Values longer than 64 bytes are cut and shorter ones are padded with zeros.
     */
    private static byte[] field(String value) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), 64);
    }
}
