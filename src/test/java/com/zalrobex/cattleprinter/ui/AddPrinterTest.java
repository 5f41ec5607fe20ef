/*
 * Checks adding a printer from the home screen. With Wi-Fi on, the add button starts an mDNS
 * search for _printer._tcp; the test plays the network by calling the app's discovery listener and
 * any resolve listeners the app registers. The resulting list shows the two X1000 names and not
 * the other device. Picking one sets PrinterDevice, the status poll reaches the printer at ADDRESS
 * and shows online, and a second launch starts with that printer from stored settings. With Wi-Fi
 * off, a hint dialog leads to Wi-Fi settings and no search starts.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.bean.PrinterDevice;
import com.zalrobex.cattleprinter.util.SPUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's add button searches the network over mDNS (Robolectric's NsdManager
 * plays the network), lists the X1000 printers, and the picked one is used and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPrinterTest extends TestSupport {

    /**
     * Must match the type the app searches for, because searches looks up the listeners by it.
     */
    private static final String SERVICE_TYPE = "_printer._tcp";
    /**
     * The printer's address, kept apart from LOOPBACK, where nothing listens, so an online status
     * can only come from this printer.
     */
    private static final String ADDRESS = "127.0.0.11";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    @Test
    public void listsX1000PrintersAndThePickedOneIsPolledAndKeptForTheNextLaunch() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        // startPrinter stored ADDRESS; putting LOOPBACK back means only the search can lead the
        // app to ADDRESS.
        SPUtil.put(app(), "sp_printer_ip", LOOPBACK); // no printer chosen yet
        MainActivity home = launchHome();
        home.findViewById(R.id.addPrinterImageButton).performClick();

        // the network answers the search: two printers and another device
        ShadowNsdManager nsd = shadowOf((NsdManager) home.getSystemService(Context.NSD_SERVICE));
        // The search may start after the click returns; waitUntil runs the main looper between
        // checks.
        waitUntil(() -> !searches(nsd).isEmpty(), 5000);
        NsdManager.DiscoveryListener discovery = searches(nsd).get(0);
        // The first two answers resolve to loopback addresses with no printer, so only X1000-B0002
        // can bring the status online.
        answer(nsd, discovery, "X1000-A0001", LOOPBACK);
        answer(nsd, discovery, "Office-Printer", "127.0.0.1");
        answer(nsd, discovery, "X1000-B0002", ADDRESS);

        // The wait checks for items so that a dialog without a list does not end it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null, 10000);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.add_printer), shadowOf(list).getTitle().toString());
        assertEquals(Arrays.asList("X1000-A0001", "X1000-B0002"),
                Arrays.asList(shadowOf(list).getItems()));
        // Item 1 is X1000-B0002, whose service resolved to ADDRESS.
        shadowOf(list).clickOnItem(1);

        TextView printerName = home.findViewById(R.id.connectTipsTextView);
        assertEquals("X1000-B0002", printerName.getText().toString());
        assertEquals(ADDRESS, PrinterDevice.ipAddress);
        TextView status = home.findViewById(R.id.printerStatusTextView);
        waitUntil(() -> app().getString(R.string.online).equals(status.getText().toString()), 10000);

        // the next launch starts with the picked printer
        PrinterDevice.name = "";
        // These static fields outlive the first screen, so they are reset; otherwise the next
        // launch's checks would pass without reading stored settings.
        PrinterDevice.ipAddress = LOOPBACK;
        MainActivity next = launchHome();
        assertEquals("X1000-B0002", ((TextView) next.findViewById(R.id.connectTipsTextView)).getText().toString());
        assertEquals(ADDRESS, PrinterDevice.ipAddress);
        TextView nextStatus = next.findViewById(R.id.printerStatusTextView);
        // 10 s leaves room for several status polls to come back.
        waitUntil(() -> app().getString(R.string.online).equals(nextStatus.getText().toString()), 10000);
    }

    @Test
    public void wifiOffShowsTheHintAndOpensWifiSettingsInsteadOfSearching() {
        // With Wi-Fi off, the add button shows a hint instead of searching.
        MainActivity home = launchHome();
        ((WifiManager) home.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        home.findViewById(R.id.addPrinterImageButton).performClick();

        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.wifi_not_open_tips1), shadowOf(hint).getMessage().toString());
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click arrives through the looper, which must run before the started intent
        // is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // No discovery listener is registered, so the hint replaced the search.
        assertTrue(searches(shadowOf((NsdManager) home.getSystemService(Context.NSD_SERVICE))).isEmpty());
    }

    // the searches running for printers (the shadow answers null for none)
    private static List<NsdManager.DiscoveryListener> searches(ShadowNsdManager nsd) {
        // The shadow answers null when no search runs, and this turns null into an empty list.
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners(SERVICE_TYPE);
        return listeners == null ? Collections.emptyList() : listeners;
    }

    // a service found on the network and, if the app asks, resolved to its address
    private static void answer(ShadowNsdManager nsd, NsdManager.DiscoveryListener discovery,
                               String name, String address) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(SERVICE_TYPE);
        discovery.onServiceFound(found);
        // Null means the app did not resolve this service, so nothing is answered for it.
        if (nsd.getResolveListeners(found) == null) {
            return; // the app did not ask
        }
        for (NsdManager.ResolveListener resolve : nsd.getResolveListeners(found)) {
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(name);
            resolved.setServiceType(SERVICE_TYPE);
            // A literal IP string is parsed by getByName without a name lookup.
            resolved.setHost(InetAddress.getByName(address));
            // 9100 is the port the printer listens on in startPrinter.
            resolved.setPort(9100);
            resolve.onServiceResolved(resolved);
        }
    }
}
