package com.zalrobex.cattleprinter.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.TestSupport;
import com.zalrobex.cattleprinter.ui.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Machine information, consumables and network information from the printer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest extends TestSupport {

    /**
     * Gives the printer its working folder, which is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInPrinter printer;

    /**
     * Runs after every test, so a printer left running cannot hold the port into the next test;
     * the second test starts no printer, so the field may be null.
     */
    @After
    public void stopPrinter() {
        if (printer != null) {
            printer.stop();
        }
    }

    @Test
    public void machineConsumableAndNetworkScreensShowThePrintersValues() throws Exception {
        printer = startPrinter("127.0.0.11", tmp.getRoot());
        // The printer answers PRINTED TIMES from printed.pages, so this value is the "12" expected
        // in the fourth machine row.
        printer.set("printed.pages", "12");
        // ordinary client network values make the Wi-Fi reply 356 bytes long, STA LINKED last
        printer.set("wifi.sta.ssid", "Dairy-Office-Upstairs");
        printer.set("wifi.sta.password", "correct-horse-battery-staple");
        printer.set("wifi.sta.ipv4", "192.168.178.123");
        printer.set("wifi.sta.gateway", "192.168.178.1");
        printer.set("wifi.sta.mask", "255.255.255.0");
        MainActivity home = launchHome();
        home.findViewById(R.id.settingsImageButton).performClick();
        // open first asserts that the intent names SettingsActivity, then builds that screen from
        // it.
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(home).getNextStartedActivity());

        ((ListView) settings.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        MachineInfoActivity machine = open(MachineInfoActivity.class, shadowOf(settings).getNextStartedActivity());
        // Row 0 starts empty and gains text only once the query reply arrives.
        waitUntil(() -> !rowValues(machine).get(0).isEmpty(), 10000);
        assertEquals(Arrays.asList("X1000", "X1000A0001", "x00009-001", "12",
                machine.getString(R.string.discharge), "80%"), rowValues(machine).subList(0, 6));

        ListView machineList = machine.findViewById(R.id.listView);
        // Rows 6 and 7 of the machine list lead to consumables and network info; both clicks reuse
        // the machine list.
        machineList.performItemClick(null, 6, 6);
        ConsumableInfoActivity inks = open(ConsumableInfoActivity.class, shadowOf(machine).getNextStartedActivity());
        waitUntil(() -> !rowValues(inks).get(0).isEmpty(), 10000);
        String normal = inks.getString(R.string.normal);
        // The order is ink type, then a status and percent pair for each of C, M, Y and K; Y is
        // the low one at 15%.
        assertEquals(Arrays.asList("CMYK", normal, "80%", normal, "65%",
                inks.getString(R.string.low_ink_volume), "15%", normal, "90%"), rowValues(inks));

        machineList.performItemClick(null, 7, 7);
        NetworkInfoActivity network = open(NetworkInfoActivity.class, shadowOf(machine).getNextStartedActivity());
        // rowValues gives null for a row without a value view, so the null check comes before
        // isEmpty.
        waitUntil(() -> rowValues(network).get(1) != null && !rowValues(network).get(1).isEmpty(), 10000);
        String on = network.getString(R.string.network_info_on);
        // Seven access-point rows come first, then the six client rows set above.
        assertEquals(Arrays.asList(on, "X1000-A0001", "12345678", "10.10.100.254", "10.10.100.254",
                "255.255.255.0", on, network.getString(R.string.network_info_connected),
                "Dairy-Office-Upstairs", "correct-horse-battery-staple", "192.168.178.123", "192.168.178.1",
                "255.255.255.0"),
                rowValues(network));
    }

    @Test
    public void eachScreenToastsItsFailureWhenThePrinterIsDown() {
        // nothing listens on the printer address (TestSupport)
        assertFailureToast(MachineInfoActivity.class, R.string.query_native_info_fail);
        assertFailureToast(ConsumableInfoActivity.class, R.string.query_consumable_info_fail);
        assertFailureToast(NetworkInfoActivity.class, R.string.query_network_info_fail);
    }

    /**
     * The toast shadow is reset first, so a toast left from the previous screen cannot satisfy the
     * wait.
     */
    private void assertFailureToast(Class<? extends Activity> screen, int message) {
        ShadowToast.reset();
        open(screen, new Intent(app(), screen));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fails early when the click started a different screen than expected; setup() takes the
     * activity through create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // the value column of every row as the list shows it
    private static List<String> rowValues(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView value = list.getAdapter().getView(i, null, list).findViewById(R.id.valueTextView);
            values.add(value == null ? null : value.getText().toString());
        }
        return values;
    }
}
