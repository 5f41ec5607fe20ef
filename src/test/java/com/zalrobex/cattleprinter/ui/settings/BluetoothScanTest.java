/*
 * Follows printer setup from the home screen's add-printer button through BluetoothScanActivity to
 * NetworkConfigActivity, with Robolectric's location, Wi-Fi, NSD and Bluetooth shadows set by
 * hand. The first test feeds an mDNS result into the listener the app registered, accepts the
 * dialog that follows, turns Bluetooth on through the enable request, broadcasts a found device
 * and accepts its GATT connection. The second test refuses the enable request and checks the tip
 * and the rescan. After each test the scan screen is destroyed and the Bluetooth link is dropped
 * through PrinterNativeClass, so no connection carries into the next test.
 */
package com.zalrobex.cattleprinter.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.galvelor.sdk.PrinterNativeClass;
import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the add-printer dialog to a Bluetooth connection with the printer.
 * Robolectric's Bluetooth plays the printer: a found device, then the GATT connection.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest extends TestSupport {

    /**
     * NAME is the text the list row must show and the name the success toast carries.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private static final String NAME = "X1000-BT";

    /**
     * Kept in a field so the After method can close whichever scan screen the test opened.
     */
    private ActivityController<BluetoothScanActivity> scan;

    @After
    public void closeScreen() {
        // Null when a test failed before building the screen.
        if (scan != null) {
            scan.pause().stop().destroy();
        }
        // Called after every test, since the first one ends with the printer connected.
        PrinterNativeClass.disconnectBluetooth();
    }

    @Test
    public void setPrinterNetworkScansConnectsAndOpensNetworkConfig() throws Exception {
        // Location with GPS, Wi-Fi and the fine-location permission are all switched on before the
        // home screen opens, so the add-printer flow runs with them available.
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // the add-printer dialog, after an mDNS search that finds another printer
        MainActivity home = launchHome();
        home.findViewById(R.id.addPrinterImageButton).performClick();
        ShadowNsdManager nsd = shadowOf((NsdManager) home.getSystemService(Context.NSD_SERVICE));
        // The app registers its "_printer._tcp" discovery listener only after the click, so the
        // test waits for it before it has anything to call.
        waitUntil(() -> !nsd.getDiscoveryListeners("_printer._tcp").isEmpty(), 5000);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("X1000-LAN");
        found.setServiceType("_printer._tcp");
        // The test plays the network by reporting the service found, then resolving it to the
        // loopback address on port 9100 through the resolve listener the app opened for that
        // service.
        nsd.getDiscoveryListeners("_printer._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("X1000-LAN");
        resolved.setServiceType("_printer._tcp");
        resolved.setHost(InetAddress.getByName(LOOPBACK));
        resolved.setPort(9100);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        // The resolved printer leads to an alert, and its positive button is what starts the
        // Bluetooth scan.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work so the started intent is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BluetoothScanActivity.class.getName(), intent.getComponent().getClassName());

        // Bluetooth is off: the screen asks to turn it on, the user agrees
        scan = Robolectric.buildActivity(BluetoothScanActivity.class, intent).setup();
        ShadowActivity shadowScan = shadowOf(scan.get());
        // The shadow adapter starts disabled, so setup at once asks to enable Bluetooth.
        Intent ask = shadowScan.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabling the adapter before delivering RESULT_OK matches a user who agreed, so the
        // screen can go on to discovery.
        shadowOf(adapter).setEnabled(true);
        shadowScan.receiveResult(ask, Activity.RESULT_OK, null);

        // the printer answers the discovery and its name is listed
        waitUntil(adapter::isDiscovering, 5000);
        // Sent as an ACTION_FOUND broadcast, as the system does during discovery, only after
        // discovery has started.
        BluetoothDevice printer = bluetoothPrinter(MAC, NAME);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        ListView list = scan.get().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == 1, 15000);
        // populateItems creates the row views so their text can be searched. Index 0 means the
        // first row shows NAME.
        shadowOf(list).populateItems();
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText(NAME));

        // tapping it connects over GATT and opens the network setup
        shadowOf(list).performItemClick(0);
        // The tap begins a GATT connection, which the test completes with acceptGattConnection.
        acceptGattConnection(printer, 5000);
        waitUntil(() -> shadowScan.peekNextStartedActivity() != null, 15000);
        Intent next = shadowScan.getNextStartedActivity();
        assertEquals(NetworkConfigActivity.class.getName(), next.getComponent().getClassName());
        // The networkSettingsMode extra tells the next screen to configure over Bluetooth.
        assertEquals("BluetoothConfig", next.getStringExtra("networkSettingsMode"));
        assertEquals(app().getString(R.string.bluetooth_connect_success, NAME), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingBluetoothShowsTheTipAndRescanAsksAgain() {
        // Opened with a plain intent, skipping the home screen.
        Intent intent = new Intent(app(), BluetoothScanActivity.class);
        scan = Robolectric.buildActivity(BluetoothScanActivity.class, intent).setup();
        ShadowActivity shadowScan = shadowOf(scan.get());
        ShadowActivity.IntentForResult ask = shadowScan.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // A cancelled result means the user refused. A tip alert appears and discovery never
        // starts.
        shadowScan.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals(app().getString(R.string.tip_refuse_open_bluetooth), shadowOf(tip).getMessage().toString());
        assertFalse(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isDiscovering());

        // Rescan asks for Bluetooth again while it is still off.
        scan.get().findViewById(R.id.rescanButton).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowScan.getNextStartedActivityForResult().intent.getAction());
    }
}
