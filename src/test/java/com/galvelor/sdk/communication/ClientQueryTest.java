package com.galvelor.sdk.communication;

import com.galvelor.sdk.pojo.QueryResult;
import com.galvelor.sdk.pojo.ResultEnum;
import com.galvelor.sdk.pojo.WifiInfo;
import com.galvelor.sdk.xsl.XSLPackageData;
import com.zalrobex.cattleprinter.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import standin.printer.StandInPrinter;

import static org.junit.Assert.assertEquals;

/** The SDK's power, Wi-Fi and language queries, which no screen calls. */
@RunWith(RobolectricTestRunner.class)
public class ClientQueryTest extends TestSupport {

    private static final String ADDRESS = "127.0.0.11";
    private static final String POWER = "@PJL XQUERY POWER SAVE\r\n@PJL XQUERY POWER SLEEP\r\n";
    private static final String LANGUAGE = "@PJL XQUERY LANGUAGE CODE\r\n";
    private static final String WIFI_SAP = "@PJL XQUERY WIFI SAP ENABLE\r\n@PJL XQUERY WIFI SAP CFG\r\n";
    private static final String WIFI = WIFI_SAP + "@PJL XQUERY WIFI SAP IPV4\r\n@PJL XQUERY WIFI STA ENABLE\r\n"
            + "@PJL XQUERY WIFI STA CFG\r\n@PJL XQUERY WIFI STA IPV4\r\n@PJL XQUERY WIFI STA LINKED\r\n";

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
    public void powerWifiAndLanguageRepliesAreParsed() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        printer.set("power.sleep", "30");
        printer.set("language.code", "CHINESE");

        QueryResult power = Client.sendQueryPowerSetCmd(ADDRESS, XSLPackageData.packageQueryCmd(POWER));
        assertEquals(0, power.getResult());
        assertEquals(1, power.getPowerParam().getSavePower());
        assertEquals(2, power.getPowerParam().getSleepTime()); // 30 minutes

        QueryResult language = Client.sendQueryLanguageCmd(ADDRESS, XSLPackageData.packageQueryCmd(LANGUAGE));
        assertEquals(0, language.getResult());
        assertEquals(0, language.getPrinterLanguage().getPrinterLanguage()); // Chinese

        QueryResult wifi = Client.sendQueryWifiInfoCmd(ADDRESS, XSLPackageData.packageQueryCmd(WIFI));
        assertEquals(0, wifi.getResult());
        WifiInfo w = wifi.getWifiInfo();
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(w.getSapEnable(), w.getStaEnable(), w.getStaStatus()));
        assertEquals(Arrays.asList("X1000-A0001", "12345678", "10.10.100.254", "10.10.100.254", "255.255.255.0",
                        "HomeWiFi", "wifi-pass", "127.0.0.1", "127.0.0.1", "255.0.0.0"),
                Arrays.asList(w.getSapSsid(), w.getSapPwd(), w.getSapIpv4(), w.getSapGateway(), w.getSapSubnetMask(),
                        w.getStaSsid(), w.getStaPwd(), w.getStaIpv4(), w.getStaGateway(), w.getStaSubnetMask()));

        // a result is Serializable with the section it holds
        for (QueryResult result : new QueryResult[]{power, language, wifi}) {
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(result);
        }
    }

    @Test
    public void aReplyMissingARequiredKeyFailsToParse() throws Exception {
        printer = startPrinter(ADDRESS, tmp.getRoot());
        int fail = ResultEnum.SERVER_PARSING_DATA_FAIL.getValue();
        // the printer answers only the keys asked, so each reply below lacks one the parser needs
        assertEquals(fail, Client.sendQueryPowerSetCmd(ADDRESS,
                XSLPackageData.packageQueryCmd("@PJL XQUERY POWER SAVE\r\n")).getResult());
        assertEquals(fail, Client.sendQueryWifiInfoCmd(ADDRESS,
                XSLPackageData.packageQueryCmd(WIFI_SAP + "@PJL XQUERY WIFI STA ENABLE\r\n")).getResult());
        assertEquals(fail, Client.sendQueryLanguageCmd(ADDRESS,
                XSLPackageData.packageQueryCmd(POWER)).getResult());
    }

    @Test
    public void noListenerGivesConnectFail() {
        int fail = ResultEnum.SERVER_CONNECT_FAIL.getValue();
        // nothing listens on the printer address (TestSupport)
        assertEquals(fail, Client.sendQueryPowerSetCmd(LOOPBACK, XSLPackageData.packageQueryCmd(POWER)).getResult());
        assertEquals(fail, Client.sendQueryWifiInfoCmd(LOOPBACK, XSLPackageData.packageQueryCmd(WIFI)).getResult());
        assertEquals(fail, Client.sendQueryLanguageCmd(LOOPBACK, XSLPackageData.packageQueryCmd(LANGUAGE)).getResult());
    }
}
