/*
 * Talks to a printer over TCP port 9100: it sends PJL command bytes that the caller has built and
 * turns the text reply into result codes and parameter objects. Every public method goes through
 * sendAndReceiveData, which opens a new socket, writes the bytes, reads until the printer closes,
 * stores the reply text in the shared static recvData and checks it for an OK marker. Query
 * methods parse only when that check returned SERVER_PARSING_DATA_SUCCESS. They confirm that the
 * keys they need are present, split the reply on CRLF and map keyword values to small integer
 * codes on a new pojo attached to a QueryResult. The public methods are static synchronized, so
 * calls run one at a time on the class lock.
 */
package com.galvelor.sdk.communication;

import com.galvelor.sdk.pojo.HomepageInfo;
import com.galvelor.sdk.pojo.InkParam;
import com.galvelor.sdk.pojo.PowerParam;
import com.galvelor.sdk.pojo.PrinterInfo;
import com.galvelor.sdk.pojo.PrinterLanguage;
import com.galvelor.sdk.pojo.QueryResult;
import com.galvelor.sdk.pojo.ResultEnum;
import com.galvelor.sdk.pojo.WifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Has no instance state; every entry point is static and shares recvData. The class lock therefore
 * serialises every exchange, and a slow printer (up to 10 seconds to connect plus 30 seconds per
 * read) holds up all other callers for that time.
 */
public class Client {
    /**
     * Holds the reply of the latest exchange, shared by all callers because it is static. Each
     * public method clears it before returning; the public methods are synchronized, so a call
     * from another thread waits and cannot overwrite a reply between the send and the parse.
     */
    private static String recvData;

    /**
     * Opens one connection per call, writes the whole command and, unless firmwareUp is set, reads
     * the whole reply, until the printer closes the connection, into recvData. Returns a
     * ResultEnum value; the socket and streams are closed on every path that gets past the connect.
     */
    private static int sendAndReceiveData(String printerIp, byte[] sendData, boolean firmwareUp) {
        // Declared outside the try so the later steps can close the socket on their failure paths.
        Socket sock = null;
        try {
            sock = new Socket();
            // Connect waits at most 10 seconds; any IOException here, such as a refused or timed
            // out connection, returns SERVER_CONNECT_FAIL before any stream is opened.
            sock.connect(new InetSocketAddress(printerIp, 9100), 10000);
            // Each blocking read may wait up to 30 seconds for more bytes; a longer silence throws
            // SocketTimeoutException, which the read loop reports as SERVER_RESPONSE_FAIL,
            // dropping any bytes already gathered.
            sock.setSoTimeout(1000 * 30);
        } catch (IOException e) {
            return ResultEnum.SERVER_CONNECT_FAIL.getValue();
        }
        // Chunk size for one read only; the whole reply builds up in recvBytes, so a reply longer
        // than 350 bytes just takes several passes through the loop.
        byte[] recvBuff = new byte[350];
        ByteArrayOutputStream recvBytes = new ByteArrayOutputStream();
        int recvSize = -1;
        InputStream is;
        OutputStream os;
        try {
            os = sock.getOutputStream();
            is = sock.getInputStream();
        } catch (IOException e) {
            try {
                sock.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            // Neither stream could be obtained here, so only the socket needs closing before the
            // failure code is returned.
            return ResultEnum.SERVER_CONNECT_BREAK.getValue();
        }
        try {
            // The whole command is written and flushed before any read starts; a failed write
            // closes both streams and the socket and returns DATA_SEND_FAIL.
            os.write(sendData);
            os.flush();
        } catch (IOException e) {
            try {
                is.close();
                os.close();
                sock.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            return ResultEnum.DATA_SEND_FAIL.getValue();
        }
        // Firmware uploads expect no reply from the printer
        if (!firmwareUp) {
            try {
                // read returns -1 once the printer closes; a printer that closes without replying
                // leaves recvBytes empty and gives SERVER_RESPONSE_FAIL below.
                while ((recvSize = is.read(recvBuff)) > 0) {
                    recvBytes.write(recvBuff, 0, recvSize);
                }
            } catch (IOException e) {
                try {
                    is.close();
                    os.close();
                    sock.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
                return ResultEnum.SERVER_RESPONSE_FAIL.getValue();
            }
        }
        try {
            // Closed before the status checks, so the connection is released whichever code is
            // returned; a failure while closing is only printed and does not change the result.
            is.close();
            os.close();
            sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!firmwareUp) {
            if (recvBytes.size() > 0) {
                // Bytes are decoded with the platform default charset, so non-ASCII text in a
                // reply depends on the JVM's settings.
                recvData = recvBytes.toString();
                // A reply passes only if it holds the escape sequence and either the XSET OK or
                // the XQUERY OK line, each with its CRLF. Otherwise recvData stays set but the
                // status is SERVER_PARSING_DATA_FAIL, which makes every query method stop without
                // parsing.
                if (recvData.contains("\u001b%-12345X") && (recvData.contains("@PJL XSET OK\r\n") ||
                        recvData.contains("@PJL XQUERY OK\r\n"))) {
                    return ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue();
                } else {
                    return ResultEnum.SERVER_PARSING_DATA_FAIL.getValue();
                }
            } else {
                return ResultEnum.SERVER_RESPONSE_FAIL.getValue();
            }
        } else {
            // With firmwareUp set, success is reported as soon as the write and flush succeed,
            // since nothing is read back.
            return ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue();
        }
    }

    /**
     * Send set cmd int.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the int
     */
    public static synchronized int sendSetCmd(String printerIp, byte[] sendData) {
        // Only the status is returned and the reply text is dropped, so a set command is judged
        // solely by the OK marker check in sendAndReceiveData.
        int result = sendAndReceiveData(printerIp, sendData, false);
        recvData = null;
        return result;
    }

    /**
     * Send query power set cmd query result.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the query result
     */
    public static synchronized QueryResult sendQueryPowerSetCmd(String printerIp, byte[] sendData) {
        QueryResult queryResult = new QueryResult();
        // The exchange status goes into the result first, so a caller still sees the connect, send
        // or marker code when no PowerParam gets attached.
        int result = sendAndReceiveData(printerIp, sendData, false);
        queryResult.setResult(result);
        // Any status other than success, including SERVER_PARSING_DATA_FAIL from the marker check,
        // returns at once without parsing.
        if (ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue() != result) {
            recvData = null;
            return queryResult;
        }
        // Both keys must appear somewhere in the reply; otherwise the result is downgraded to
        // SERVER_PARSING_DATA_FAIL and no PowerParam is set.
        if (!recvData.contains("@PJL POWER SAVE=") || !recvData.contains("@PJL POWER SLEEP=")) {
            queryResult.setResult(ResultEnum.SERVER_PARSING_DATA_FAIL.getValue());
            recvData = null;
            return queryResult;
        }
        PowerParam powerParam = new PowerParam();
        // Splitting on CRLF matches the line endings that the OK marker check already requires.
        for (String s : recvData.split("\r\n")) {
            if (s.contains("@PJL POWER SAVE=")) {
                // The value is the text after the first '='; only an exact ON gives 1, and
                // anything else, including lowercase or trailing spaces, gives 0.
                String isOn = s.substring(s.indexOf("=") + 1);
                powerParam.setSavePower("ON".equals(isOn) ? 1 : 0);
            } else if (s.contains("@PJL POWER SLEEP=")) {
                String time = s.substring(s.indexOf("=") + 1);
                // A value that is not a plain integer throws NumberFormatException out of this
                // method.
                int timeInt = Integer.parseInt(time);
                // Maps the sleep value to an index: 5 gives 0, 10 gives 1, 30 gives 2, 60 gives 3
                // and 0 gives 4. For example, SLEEP=30 sets sleepTime to 2, while SLEEP=15 matches
                // no branch and leaves sleepTime untouched.
                if (timeInt == 5) {
                    powerParam.setSleepTime(0);
                } else if (timeInt == 10) {
                    powerParam.setSleepTime(1);
                } else if (timeInt == 30) {
                    powerParam.setSleepTime(2);
                } else if (timeInt == 60) {
                    powerParam.setSleepTime(3);
                } else if (timeInt == 0) {
                    powerParam.setSleepTime(4);
                }
            }
        }
        queryResult.setPowerParam(powerParam);
        recvData = null;
        return queryResult;
    }

    /**
     * Send query ink param cmd query result.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the query result
     */
    public static synchronized QueryResult sendQueryInkParamCmd(String printerIp, byte[] sendData) {
        QueryResult queryResult = new QueryResult();
        int result = sendAndReceiveData(printerIp, sendData, false);
        queryResult.setResult(result);
        if (ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue() != result) {
            recvData = null;
            return queryResult;
        }
        // The consumable key must appear at least once, or the result becomes
        // SERVER_PARSING_DATA_FAIL and no InkParam is attached.
        if (!recvData.contains("@PJL CONSUMABLE INFO=")) {
            queryResult.setResult(ResultEnum.SERVER_PARSING_DATA_FAIL.getValue());
            recvData = null;
            return queryResult;
        }
        InkParam inkParam = new InkParam();
        // Only CONSUMABLE INFO lines are examined; if several appear, later lines overwrite the
        // fields set by earlier ones.
        for (String s : recvData.split("\r\n")) {
            if (!s.contains("@PJL CONSUMABLE INFO=")) {
                continue;
            }
            // Ink type comes from the first marker found: CMYK, gives 0, CMY, gives 1, MONO, gives
            // 2; a line with none of them leaves inkType unset.
            if (s.contains("CMYK,")) {
                inkParam.setInkType(0);
            } else if (s.contains("CMY,")) {
                inkParam.setInkType(1);
            } else if (s.contains("MONO,")) {
                inkParam.setInkType(2);
            }
            String temp;
            // Splitting on ']' leaves one piece per bracketed entry. For example,
            // INFO=CMYK,[C=LOW,PERCENT=20][K=NORMAL,PERCENT=85] yields pieces ending in
            // [C=LOW,PERCENT=20 and [K=NORMAL,PERCENT=85, and pieces without ,PERCENT= are
            // skipped.
            for (String r : s.split("]")) {
                if (!r.contains(",PERCENT=")) {
                    continue;
                }
                if (r.contains("[C=")) {
                    // The status is the text between [C= (3 characters) and ,PERCENT=. NORMAL,
                    // LOW, ZERO and ERROR map to 0 to 3, and any other word leaves the status
                    // unset. For [C=LOW,PERCENT=20 this gives LOW, so cyanStatus becomes 1.
                    temp = r.substring(r.indexOf("[C=") + 3, r.indexOf(",PERCENT="));
                    if ("NORMAL".equals(temp)) {
                        inkParam.setCyanStatus(0);
                    }
                    if ("LOW".equals(temp)) {
                        inkParam.setCyanStatus(1);
                    }
                    if ("ZERO".equals(temp)) {
                        inkParam.setCyanStatus(2);
                    }
                    if ("ERROR".equals(temp)) {
                        inkParam.setCyanStatus(3);
                    }
                    // The percent is everything after ,PERCENT= (9 characters) up to where ']' was
                    // cut, so 20 in the example; text that is not a number throws
                    // NumberFormatException.
                    temp = r.substring(r.indexOf(",PERCENT=") + 9);
                    inkParam.setCyanPercent(Integer.parseInt(temp));
                } else if (r.contains("[M=")) {
                    temp = r.substring(r.indexOf("[M=") + 3, r.indexOf(",PERCENT="));
                    if ("NORMAL".equals(temp)) {
                        inkParam.setMagentaStatus(0);
                    }
                    if ("LOW".equals(temp)) {
                        inkParam.setMagentaStatus(1);
                    }
                    if ("ZERO".equals(temp)) {
                        inkParam.setMagentaStatus(2);
                    }
                    if ("ERROR".equals(temp)) {
                        inkParam.setMagentaStatus(3);
                    }
                    temp = r.substring(r.indexOf(",PERCENT=") + 9);
                    inkParam.setMagentaPercent(Integer.parseInt(temp));
                } else if (r.contains("[Y=")) {
                    temp = r.substring(r.indexOf("[Y=") + 3, r.indexOf(",PERCENT="));
                    if ("NORMAL".equals(temp)) {
                        inkParam.setYellowStatus(0);
                    }
                    if ("LOW".equals(temp)) {
                        inkParam.setYellowStatus(1);
                    }
                    if ("ZERO".equals(temp)) {
                        inkParam.setYellowStatus(2);
                    }
                    if ("ERROR".equals(temp)) {
                        inkParam.setYellowStatus(3);
                    }
                    temp = r.substring(r.indexOf(",PERCENT=") + 9);
                    inkParam.setYellowPercent(Integer.parseInt(temp));
                } else if (r.contains("[K=")) {
                    temp = r.substring(r.indexOf("[K=") + 3, r.indexOf(",PERCENT="));
                    if ("NORMAL".equals(temp)) {
                        inkParam.setKeyStatus(0);
                    }
                    if ("LOW".equals(temp)) {
                        inkParam.setKeyStatus(1);
                    }
                    if ("ZERO".equals(temp)) {
                        inkParam.setKeyStatus(2);
                    }
                    if ("ERROR".equals(temp)) {
                        inkParam.setKeyStatus(3);
                    }
                    temp = r.substring(r.indexOf(",PERCENT=") + 9);
                    inkParam.setKeyPercent(Integer.parseInt(temp));
                }
            }
        }
        queryResult.setInkParam(inkParam);
        recvData = null;
        return queryResult;
    }

    /**
     * Send query printer info cmd query result.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the query result
     */
    public static synchronized QueryResult sendQueryPrinterInfoCmd(String printerIp, byte[] sendData) {
        QueryResult queryResult = new QueryResult();
        int result = sendAndReceiveData(printerIp, sendData, false);
        queryResult.setResult(result);
        if (ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue() != result) {
            recvData = null;
            return queryResult;
        }
        // All six markers must be present; the ,PERCENT= test matches anywhere in the reply, not
        // only on the battery line.
        if (!recvData.contains("@PJL PRODUCT MODEL=")
                || !recvData.contains("@PJL SERIAL NUMBER=")
                || !recvData.contains("@PJL FIRMWARE VERSION=")
                || !recvData.contains("@PJL PRINTED TIMES=")
                || !recvData.contains("@PJL BATTERY STATUS=") || !recvData.contains(",PERCENT=")) {
            queryResult.setResult(ResultEnum.SERVER_PARSING_DATA_FAIL.getValue());
            recvData = null;
            return queryResult;
        }
        PrinterInfo printerInfo = new PrinterInfo();
        // Each line is tested against the keys in order and the first match wins, so a line
        // holding two keys only feeds the earlier branch.
        for (String s : recvData.split("\r\n")) {
            if (s.contains("@PJL PRODUCT MODEL=")) {
                // A quoted value is the text between the first =" and the last quote on the line;
                // for example, MODEL="AB-1" gives AB-1, and any quotes inside the value are kept.
                printerInfo.setProductModel(s.substring(s.indexOf("=\"") + 2, s.lastIndexOf("\"")));
            } else if (s.contains("@PJL SERIAL NUMBER=")) {
                printerInfo.setSerialNumber(s.substring(s.indexOf("=\"") + 2, s.lastIndexOf("\"")));
            } else if (s.contains("@PJL FIRMWARE VERSION=")) {
                printerInfo.setFwVersion(s.substring(s.indexOf("=\"") + 2, s.lastIndexOf("\"")));
            } else if (s.contains("@PJL PRINTED TIMES=")) {
                // Printed times is the unquoted integer after the first '='; non-digits throw
                // NumberFormatException.
                printerInfo.setPrintedTimes(Integer.parseInt(s.substring(s.indexOf("=") + 1)));
            } else if (s.contains("@PJL BATTERY STATUS=") && s.contains(",PERCENT=")) {
                // 20 is the length of @PJL BATTERY STATUS=. For example,
                // STATUS=DISCHARGE,PERCENT=64 gives batteryStatus 1 and remainBattery 64; words
                // other than CHARGE, DISCHARGE and LOW leave batteryStatus unset.
                String status = s.substring(s.indexOf("@PJL BATTERY STATUS=") + 20, s.indexOf(",PERCENT="));
                if ("CHARGE".equals(status)) {
                    printerInfo.setBatteryStatus(0);
                } else if ("DISCHARGE".equals(status)) {
                    printerInfo.setBatteryStatus(1);
                } else if ("LOW".equals(status)) {
                    printerInfo.setBatteryStatus(2);
                }
                printerInfo.setRemainBattery(Integer.parseInt(s.substring(s.indexOf(",PERCENT=") + 9)));
            }
        }
        queryResult.setPrinterInfo(printerInfo);
        recvData = null;
        return queryResult;
    }

    /**
     * Send query wifi info cmd query result.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the query result
     */
    public static synchronized QueryResult sendQueryWifiInfoCmd(String printerIp, byte[] sendData) {
        QueryResult queryResult = new QueryResult();
        int result = sendAndReceiveData(printerIp, sendData, false);
        queryResult.setResult(result);
        if (ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue() != result) {
            recvData = null;
            return queryResult;
        }
        // Only the SAP enable, SAP config and SAP IPv4 lines and the STA enable line are required.
        // The STA config, IPv4 and linked lines are optional, and when one is absent its fields
        // stay unset while the result still reports success.
        if (!recvData.contains("@PJL WIFI SAP ENABLE=")
                || !recvData.contains("@PJL WIFI SAP CFG=")
                || !recvData.contains("@PJL WIFI SAP IPV4=")
                || !recvData.contains("@PJL WIFI STA ENABLE=")) {
            queryResult.setResult(ResultEnum.SERVER_PARSING_DATA_FAIL.getValue());
            recvData = null;
            return queryResult;
        }
        WifiInfo wifiInfo = new WifiInfo();
        for (String s : recvData.split("\r\n")) {
            if (s.contains("@PJL WIFI SAP ENABLE=")) {
                String isOn = s.substring(s.indexOf("=") + 1);
                wifiInfo.setSapEnable("ON".equals(isOn) ? 1 : 0);
            } else if (s.contains("@PJL WIFI SAP CFG=")) {
                // Expects CFG="name","secret": the SSID runs from after =" up to the first ", and
                // the password runs from after the first ," to the last quote on the line.
                String ssid = s.substring(s.indexOf("=\"") + 2, s.indexOf("\","));
                wifiInfo.setSapSsid(ssid);
                String pwd = s.substring(s.indexOf(",\"") + 2, s.lastIndexOf("\""));
                wifiInfo.setSapPwd(pwd);
            } else if (s.contains("@PJL WIFI SAP IPV4=")) {
                // Splitting on "," must give exactly three pieces: a prefix ending in the address,
                // the bare gateway, and the mask with its closing quote. Any other count skips the
                // line and leaves all three fields unset.
                String[] ipv4 = s.split("\",\"");
                if (ipv4.length != 3) {
                    continue;
                }
                String address = ipv4[0];
                // Drops everything up to and including the first quote, leaving only the address.
                address = address.substring(address.indexOf("\"") + 1);
                wifiInfo.setSapIpv4(address);
                wifiInfo.setSapGateway(ipv4[1]);
                String subnetMask = ipv4[2];
                // Cuts the closing quote off the end of the mask.
                subnetMask = subnetMask.substring(0, subnetMask.lastIndexOf("\""));
                wifiInfo.setSapSubnetMask(subnetMask);
            } else if (s.contains("@PJL WIFI STA ENABLE=")) {
                String isOn = s.substring(s.indexOf("=") + 1);
                wifiInfo.setStaEnable("ON".equals(isOn) ? 1 : 0);
            } else if (s.contains("@PJL WIFI STA CFG=")) {
                // Same extraction as the SAP config line, written into the STA fields.
                String ssid = s.substring(s.indexOf("=\"") + 2, s.indexOf("\","));
                wifiInfo.setStaSsid(ssid);
                String pwd = s.substring(s.indexOf(",\"") + 2, s.lastIndexOf("\""));
                wifiInfo.setStaPwd(pwd);
            } else if (s.contains("@PJL WIFI STA IPV4=")) {
                // Same three-piece split as the SAP address line, written into the STA fields.
                String[] ipv4 = s.split("\",\"");
                if (ipv4.length != 3) {
                    continue;
                }
                String address = ipv4[0];
                address = address.substring(address.indexOf("\"") + 1);
                wifiInfo.setStaIpv4(address);
                wifiInfo.setStaGateway(ipv4[1]);
                String subnetMask = ipv4[2];
                subnetMask = subnetMask.substring(0, subnetMask.lastIndexOf("\""));
                wifiInfo.setStaSubnetMask(subnetMask);
            } else if (s.contains("@PJL WIFI STA LINKED=")) {
                String status = s.substring(s.indexOf("=") + 1);
                // LINKED=ON gives staStatus 1; any other value gives 0.
                wifiInfo.setStaStatus("ON".equals(status) ? 1 : 0);
            }
        }
        queryResult.setWifiInfo(wifiInfo);
        recvData = null;
        return queryResult;
    }

    /**
     * Send query language cmd query result.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the query result
     */
    public static synchronized QueryResult sendQueryLanguageCmd(String printerIp, byte[] sendData) {
        QueryResult queryResult = new QueryResult();
        int result = sendAndReceiveData(printerIp, sendData, false);
        queryResult.setResult(result);
        if (ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue() != result) {
            recvData = null;
            return queryResult;
        }
        // Without the language key the result becomes SERVER_PARSING_DATA_FAIL and no
        // PrinterLanguage is attached.
        if (!recvData.contains("@PJL LANGUAGE CODE=")) {
            queryResult.setResult(ResultEnum.SERVER_PARSING_DATA_FAIL.getValue());
            recvData = null;
            return queryResult;
        }
        PrinterLanguage printerLanguage = new PrinterLanguage();
        for (String s : recvData.split("\r\n")) {
            if (s.contains("@PJL LANGUAGE CODE=")) {
                // CHINESE gives 0 and ENGLISH gives 1; any other code leaves the language unset
                // while the result still reports success.
                String language = s.substring(s.indexOf("=") + 1);
                if ("CHINESE".equals(language)) {
                    printerLanguage.setPrinterLanguage(0);
                } else if ("ENGLISH".equals(language)) {
                    printerLanguage.setPrinterLanguage(1);
                }
            }
        }
        queryResult.setPrinterLanguage(printerLanguage);
        recvData = null;
        return queryResult;
    }

    /**
     * Send firmware data int.
     */
    public static synchronized int sendFirmwareData(String printerIp, byte[] sendData) {
        // Passing true skips reading entirely, so the returned code reflects only connect and
        // send; the printer's handling of the data is never checked here.
        int result = sendAndReceiveData(printerIp, sendData, true);
        recvData = null;
        return result;
    }

    /**
     * Send query homepage info cmd query result.
     *
     * @param printerIp the printer ip
     * @param sendData  the send data
     * @return the query result
     */
    public static synchronized QueryResult sendQueryHomepageInfoCmd(String printerIp, byte[] sendData) {
        QueryResult queryResult = new QueryResult();
        int result = sendAndReceiveData(printerIp, sendData, false);
        queryResult.setResult(result);
        if (ResultEnum.SERVER_PARSING_DATA_SUCCESS.getValue() != result) {
            recvData = null;
            return queryResult;
        }
        // Needs device status with ,CODE=, consumable info, and battery status with ,PERCENT=. As
        // in the other queries, each key is checked across the whole reply, not line by line.
        if (!recvData.contains("@PJL DEVICE STATUS=") || !recvData.contains(",CODE=")
                || !recvData.contains("@PJL CONSUMABLE INFO=") || !recvData.contains("@PJL BATTERY STATUS=")
                || !recvData.contains(",PERCENT=")) {
            queryResult.setResult(ResultEnum.SERVER_PARSING_DATA_FAIL.getValue());
            recvData = null;
            return queryResult;
        }
        HomepageInfo homepageInfo = new HomepageInfo();
        for (String s : recvData.split("\r\n")) {
            if (s.contains("@PJL DEVICE STATUS=") && s.contains(",CODE=")) {
                // 19 is the length of @PJL DEVICE STATUS=. For example, STATUS=ERROR,CODE=12 gives
                // deviceStatus 3 and errorCode 12; INIT, READY, PRINT and ERROR map to 0 to 3, and
                // other words leave the status unset.
                String status = s.substring(s.indexOf("@PJL DEVICE STATUS=") + 19, s.indexOf(",CODE="));
                if ("INIT".equals(status)) {
                    homepageInfo.setDeviceStatus(0);
                }
                if ("READY".equals(status)) {
                    homepageInfo.setDeviceStatus(1);
                }
                if ("PRINT".equals(status)) {
                    homepageInfo.setDeviceStatus(2);
                }
                if ("ERROR".equals(status)) {
                    homepageInfo.setDeviceStatus(3);
                }
                String errorCode = s.substring(s.indexOf(",CODE=") + 6);
                homepageInfo.setErrorCode(Integer.parseInt(errorCode));
            } else if (s.contains("@PJL CONSUMABLE INFO=")) {
                // Ink parsing repeats sendQueryInkParamCmd step for step but writes into
                // HomepageInfo, so a change to the consumable line format has to be handled in
                // both places.
                if (s.contains("CMYK,")) {
                    homepageInfo.setInkType(0);
                } else if (s.contains("CMY,")) {
                    homepageInfo.setInkType(1);
                } else if (s.contains("MONO,")) {
                    homepageInfo.setInkType(2);
                }
                String temp;
                for (String r : s.split("]")) {
                    if (!r.contains(",PERCENT=")) {
                        continue;
                    }
                    if (r.contains("[C=")) {
                        temp = r.substring(r.indexOf("[C=") + 3, r.indexOf(",PERCENT="));
                        if ("NORMAL".equals(temp)) {
                            homepageInfo.setCyanStatus(0);
                        }
                        if ("LOW".equals(temp)) {
                            homepageInfo.setCyanStatus(1);
                        }
                        if ("ZERO".equals(temp)) {
                            homepageInfo.setCyanStatus(2);
                        }
                        if ("ERROR".equals(temp)) {
                            homepageInfo.setCyanStatus(3);
                        }
                        temp = r.substring(r.indexOf(",PERCENT=") + 9);
                        homepageInfo.setCyanPercent(Integer.parseInt(temp));
                    } else if (r.contains("[M=")) {
                        temp = r.substring(r.indexOf("[M=") + 3, r.indexOf(",PERCENT="));
                        if ("NORMAL".equals(temp)) {
                            homepageInfo.setMagentaStatus(0);
                        }
                        if ("LOW".equals(temp)) {
                            homepageInfo.setMagentaStatus(1);
                        }
                        if ("ZERO".equals(temp)) {
                            homepageInfo.setMagentaStatus(2);
                        }
                        if ("ERROR".equals(temp)) {
                            homepageInfo.setMagentaStatus(3);
                        }
                        temp = r.substring(r.indexOf(",PERCENT=") + 9);
                        homepageInfo.setMagentaPercent(Integer.parseInt(temp));
                    } else if (r.contains("[Y=")) {
                        temp = r.substring(r.indexOf("[Y=") + 3, r.indexOf(",PERCENT="));
                        if ("NORMAL".equals(temp)) {
                            homepageInfo.setYellowStatus(0);
                        }
                        if ("LOW".equals(temp)) {
                            homepageInfo.setYellowStatus(1);
                        }
                        if ("ZERO".equals(temp)) {
                            homepageInfo.setYellowStatus(2);
                        }
                        if ("ERROR".equals(temp)) {
                            homepageInfo.setYellowStatus(3);
                        }
                        temp = r.substring(r.indexOf(",PERCENT=") + 9);
                        homepageInfo.setYellowPercent(Integer.parseInt(temp));
                    } else if (r.contains("[K=")) {
                        temp = r.substring(r.indexOf("[K=") + 3, r.indexOf(",PERCENT="));
                        if ("NORMAL".equals(temp)) {
                            homepageInfo.setKeyStatus(0);
                        }
                        if ("LOW".equals(temp)) {
                            homepageInfo.setKeyStatus(1);
                        }
                        if ("ZERO".equals(temp)) {
                            homepageInfo.setKeyStatus(2);
                        }
                        if ("ERROR".equals(temp)) {
                            homepageInfo.setKeyStatus(3);
                        }
                        temp = r.substring(r.indexOf(",PERCENT=") + 9);
                        homepageInfo.setKeyPercent(Integer.parseInt(temp));
                    }
                }
            } else if (s.contains("@PJL BATTERY STATUS=") && s.contains(",PERCENT=")) {
                // Same battery parsing as sendQueryPrinterInfoCmd, with 20 as the length of @PJL
                // BATTERY STATUS=, writing into HomepageInfo.
                String status = s.substring(s.indexOf("@PJL BATTERY STATUS=") + 20, s.indexOf(",PERCENT="));
                if ("CHARGE".equals(status)) {
                    homepageInfo.setBatteryStatus(0);
                } else if ("DISCHARGE".equals(status)) {
                    homepageInfo.setBatteryStatus(1);
                } else if ("LOW".equals(status)) {
                    homepageInfo.setBatteryStatus(2);
                }
                String percent = s.substring(s.indexOf(",PERCENT=") + 9);
                homepageInfo.setRemainBattery(Integer.parseInt(percent));
            }
        }
        // The HomepageInfo is attached even if some fields stayed unset, because only the presence
        // of keys was checked before the loop.
        queryResult.setHomepageInfo(homepageInfo);
        recvData = null;
        return queryResult;
    }
}
