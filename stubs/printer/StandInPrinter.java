/*
 * STAND-IN for the X1000 network printer (the real device is not here). Plain Java, JDK only.
 * It listens on a TCP port (default 127.0.0.1:9100, the port Client and libxprint use) and keeps
 * its state (model, serial number, firmware, printed pages, battery, inks, device status, Wi-Fi,
 * power, language, nozzle moisturising time) in a small settings file (default
 * stubs/printer/printer.properties), which it writes back when the state changes.
 *
 * Run:   java stubs/printer/StandInPrinter.java [--address 127.0.0.1] [--port 9100]
 *                                               [--out ./printer-out] [--state stubs/printer/printer.properties]
 * Tests: StandInPrinter p = StandInPrinter.start(address, port, outDir, stateFile);
 *        p.get(key) / p.set(key, value) / p.isPrinting() / p.stop()
 *
 * What comes on a connection is told by its first bytes (UEL is ESC "%-12345X"):
 *
 * 1. XSL frames (com.galvelor.sdk.xsl.XSLPackageData):
 *      UEL "@PJL ENTER LANGUAGE=XSL\r\n" "@PJL XQUERY START\r\n" <body> "@PJL XQUERY END\r\n" UEL
 *      UEL "@PJL ENTER LANGUAGE=XSL\r\n" "@PJL XSET START\r\n" <body> "@PJL XSET END\r\n" UEL
 *    XQUERY body lines "@PJL XQUERY <KEY>\r\n"; the reply, ended by closing the output, is
 *    UEL "@PJL XQUERY OK\r\n" and one line per key asked that the printer knows:
 *      DEVICE STATUS      @PJL DEVICE STATUS=READY,CODE=0  (PRINT while a job runs, unless ERROR)
 *      CONSUMABLE INFO    @PJL CONSUMABLE INFO=CMYK,[C=NORMAL,PERCENT=80][M=..][Y=..][K=..]
 *      BATTERY STATUS     @PJL BATTERY STATUS=DISCHARGE,PERCENT=80
 *      PRODUCT MODEL / SERIAL NUMBER / FIRMWARE VERSION     @PJL PRODUCT MODEL="X1000"
 *      PRINTED TIMES      @PJL PRINTED TIMES=12
 *      WIFI SAP ENABLE / WIFI STA ENABLE / WIFI STA LINKED  @PJL WIFI SAP ENABLE=ON
 *      WIFI SAP CFG / WIFI STA CFG        @PJL WIFI SAP CFG="ssid","password"
 *      WIFI SAP IPV4 / WIFI STA IPV4      @PJL WIFI SAP IPV4="address","gateway","mask"
 *      POWER SAVE / POWER SLEEP           @PJL POWER SAVE=ON, @PJL POWER SLEEP=10
 *      LANGUAGE CODE      @PJL LANGUAGE CODE=ENGLISH
 *    XSET body lines "@PJL XSET <KEY>=<VALUE>\r\n"; the reply is UEL "@PJL XSET OK\r\n", or
 *    UEL "@PJL XSET FAIL\r\n" for a command it does not know:
 *      NOZZLE WET TIME=<hours>   keeps the nozzle moisturising time
 *      NOZZLE CLEAN=ON           counts a nozzle cleaning
 *      HEAD CORRECT=ON           prints the print-head correction page
 *      INTERNAL PAGE=DEMO | PRINTER INFO | NETWORK INFO   prints that page
 *    An internal page is a PNG "<kind>-<printed pages>.png" in the output folder, and counts.
 *
 * 2. Print jobs of stubs/xprint/xprint.c (the stand-in for libxprint.so), one job per connection:
 *      UEL "@PJL JOB ID=<id>,QUALITY=<q>,XDPI=<x dpi>,YDPI=<y dpi>,PAGES=<n>,COPIES=<c>,COLOR=<colour id>,NAME=<name>\r\n"
 *      "@PJL ENTER LANGUAGE=XPRINT\r\n"
 *      per page: "@PJL PAGE INDEX=<i>,SIZE=<paper size id>,TYPE=<paper type id>,PAPERW=<px>,PAPERH=<px>,W=<w>,H=<h>\r\n"
 *                then w*h*3 bytes, RGB, rows from top to bottom
 *      end:      "@PJL EOJ ID=<id>\r\n" UEL
 *    After the end record, once the pages are written, the printer answers UEL "@PJL EOJ OK\r\n".
 *    Every page is written as "job<id>-page<n>.png" (n counts the pages received, from 1), grey
 *    when COLOR=2 (black and white); printed pages grow by pages * COPIES. A connection that
 *    closes before the end record is a cancelled job: none of its pages is kept. While it takes
 *    a job it answers XQUERY frames on other connections (stubs/xprint asks DEVICE STATUS and
 *    CONSUMABLE INFO for its state report).
 *
 * 3. Anything else is firmware data: taken without a reply up to the end of the connection,
 *    kept as firmware.bin in the output folder; firmware.received.bytes records its size.
 */
package standin.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInPrinter {

    private static final String UEL = "\u001b%-12345X";
    private static final byte[] UEL_BYTES = UEL.getBytes(StandardCharsets.US_ASCII);

    private final File outDir;
    private final File stateFile;
    // the state file's lines in order (comments kept) and its values
    private final List<String> stateLines = new ArrayList<>();
    private final Map<String, String> state = new LinkedHashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger runningJobs = new AtomicInteger();
    private ServerSocket server;

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.1";
        int port = 9100;
        String out = "./printer-out";
        String stateFile = "stubs/printer/printer.properties";
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) {
                usage();
            } else if ("--address".equals(args[i])) {
                address = value;
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(value);
            } else if ("--out".equals(args[i])) {
                out = value;
            } else if ("--state".equals(args[i])) {
                stateFile = value;
            } else {
                usage();
            }
        }
        StandInPrinter printer = start(address, port, new File(out), new File(stateFile));
        System.out.println("Stand-in printer on " + address + ":" + printer.getPort() + ", pages to "
                + new File(out).getAbsolutePath() + ", state in " + new File(stateFile).getAbsolutePath());
        Thread.currentThread().join();
    }

    private static void usage() {
        System.err.println("usage: java stubs/printer/StandInPrinter.java [--address 127.0.0.1] [--port 9100]"
                + " [--out ./printer-out] [--state stubs/printer/printer.properties]");
        System.exit(2);
    }

    private StandInPrinter(File outDir, File stateFile) {
        this.outDir = outDir;
        this.stateFile = stateFile;
    }

    /**
     * Loads the state file and listens on address:port (port 0 picks a free port, see getPort()).
     */
    public static StandInPrinter start(String address, int port, File outDir, File stateFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInPrinter printer = new StandInPrinter(outDir, stateFile);
        printer.load();
        printer.server = new ServerSocket();
        printer.server.setReuseAddress(true);
        printer.server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread acceptor = new Thread(printer::acceptLoop, "standin-printer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return printer;
    }

    /** Stops listening and drops every open connection (a job in progress is discarded). */
    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A state value by its key in the state file, e.g. "printed.pages", "nozzle.wet.hours". */
    public synchronized String get(String key) {
        return state.get(key);
    }

    /** Changes a state value and writes the state file. */
    public synchronized void set(String key, String value) {
        state.put(key, value);
        save();
    }

    /** True while a print job is being received. */
    public boolean isPrinting() {
        return runningJobs.get() > 0;
    }

    private synchronized void load() throws IOException {
        for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
            stateLines.add(line);
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0) {
                state.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    // writes the lines back in their order with the current values; new keys go at the end
    private synchronized void save() {
        StringBuilder sb = new StringBuilder();
        Set<String> written = new HashSet<>();
        for (String line : stateLines) {
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0) {
                String key = line.substring(0, eq).trim();
                written.add(key);
                sb.append(key).append('=').append(state.get(key)).append('\n');
            } else {
                sb.append(line).append('\n');
            }
        }
        for (Map.Entry<String, String> e : state.entrySet()) {
            if (!written.contains(e.getKey())) {
                stateLines.add(e.getKey() + "=" + e.getValue());
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        try {
            Files.write(stateFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("stand-in printer: cannot write " + stateFile + ": " + e);
        }
    }

    private synchronized void addPrintedPages(int pages) {
        set("printed.pages", String.valueOf(Integer.parseInt(get("printed.pages")) + pages));
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            connections.add(socket);
            Thread t = new Thread(() -> serve(socket), "standin-printer-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(4096);
            byte[] head = in.readNBytes(UEL_BYTES.length);
            String first = Arrays.equals(head, UEL_BYTES) ? readLine(in, 1024) : null;
            if ("@PJL ENTER LANGUAGE=XSL".equals(first)) {
                xsl(s, in, out);
            } else if (first != null && first.startsWith("@PJL JOB ")) {
                s.setSoTimeout(0);
                job(first, in, out);
            } else {
                in.reset();
                s.setSoTimeout(0);
                firmware(in);
            }
        } catch (IOException | RuntimeException e) {
            // connection lost, timed out or garbled: nothing of it is kept
        } finally {
            connections.remove(socket);
        }
    }

    // one line up to LF without CR/LF; null at the end of the stream or past max bytes
    private static String readLine(InputStream in, int max) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (line.size() >= max) {
                return null;
            }
            line.write(b);
        }
        if (b == -1) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private void xsl(Socket s, InputStream in, OutputStream out) throws IOException {
        String start = readLine(in, 1024);
        boolean query = "@PJL XQUERY START".equals(start);
        if (!query && !"@PJL XSET START".equals(start)) {
            return;
        }
        String end = query ? "@PJL XQUERY END" : "@PJL XSET END";
        List<String> body = new ArrayList<>();
        String line;
        while ((line = readLine(in, 4096)) != null && !line.equals(end)) {
            body.add(line);
        }
        if (line == null) {
            return;
        }
        in.readNBytes(UEL_BYTES.length);
        byte[] reply = (query ? answerQuery(body) : applySet(body)).getBytes(StandardCharsets.UTF_8);
        out.write(reply);
        out.flush();
        // let the client read and close first, so the reply is not cut by a reset
        s.shutdownOutput();
        while (in.read() != -1) {
            // drain until the client closes
        }
    }

    private synchronized String answerQuery(List<String> body) {
        StringBuilder sb = new StringBuilder(UEL).append("@PJL XQUERY OK\r\n");
        for (String line : body) {
            if (line.startsWith("@PJL XQUERY ")) {
                String answer = answer(line.substring("@PJL XQUERY ".length()).trim());
                if (answer != null) {
                    sb.append(answer).append("\r\n");
                }
            }
        }
        return sb.toString();
    }

    // the @PJL line for one query key, computed from the state; null for a key it does not know
    private String answer(String key) {
        switch (key) {
            case "DEVICE STATUS":
                return "@PJL DEVICE STATUS=" + (isPrinting() && !"ERROR".equals(get("device.status")) ? "PRINT" : get("device.status")) + ",CODE=" + get("device.code");
            case "CONSUMABLE INFO":
                return "@PJL CONSUMABLE INFO=" + get("ink.type") + "," + ink("C", "c") + ink("M", "m") + ink("Y", "y") + ink("K", "k");
            case "BATTERY STATUS":
                return "@PJL BATTERY STATUS=" + get("battery.status") + ",PERCENT=" + get("battery.percent");
            case "PRODUCT MODEL":
                return "@PJL PRODUCT MODEL=\"" + get("model") + "\"";
            case "SERIAL NUMBER":
                return "@PJL SERIAL NUMBER=\"" + get("serial.number") + "\"";
            case "FIRMWARE VERSION":
                return "@PJL FIRMWARE VERSION=\"" + get("firmware.version") + "\"";
            case "PRINTED TIMES":
                return "@PJL PRINTED TIMES=" + get("printed.pages");
            case "WIFI SAP ENABLE":
                return "@PJL WIFI SAP ENABLE=" + get("wifi.sap.enable");
            case "WIFI SAP CFG":
                return "@PJL WIFI SAP CFG=" + quoted("wifi.sap.ssid", "wifi.sap.password");
            case "WIFI SAP IPV4":
                return "@PJL WIFI SAP IPV4=" + quoted("wifi.sap.ipv4", "wifi.sap.gateway", "wifi.sap.mask");
            case "WIFI STA ENABLE":
                return "@PJL WIFI STA ENABLE=" + get("wifi.sta.enable");
            case "WIFI STA CFG":
                return "@PJL WIFI STA CFG=" + quoted("wifi.sta.ssid", "wifi.sta.password");
            case "WIFI STA IPV4":
                return "@PJL WIFI STA IPV4=" + quoted("wifi.sta.ipv4", "wifi.sta.gateway", "wifi.sta.mask");
            case "WIFI STA LINKED":
                return "@PJL WIFI STA LINKED=" + get("wifi.sta.linked");
            case "POWER SAVE":
                return "@PJL POWER SAVE=" + get("power.save");
            case "POWER SLEEP":
                return "@PJL POWER SLEEP=" + get("power.sleep");
            case "LANGUAGE CODE":
                return "@PJL LANGUAGE CODE=" + get("language.code");
            default:
                return null;
        }
    }

    private String ink(String colour, String key) {
        return "[" + colour + "=" + get("ink." + key + ".status") + ",PERCENT=" + get("ink." + key + ".percent") + "]";
    }

    private String quoted(String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(sb.length() > 0 ? "," : "").append('"').append(get(key)).append('"');
        }
        return sb.toString();
    }

    private synchronized String applySet(List<String> body) throws IOException {
        boolean ok = false;
        for (String line : body) {
            if (!line.startsWith("@PJL XSET ") || line.indexOf('=') < 0) {
                continue;
            }
            String key = line.substring("@PJL XSET ".length(), line.indexOf('=')).trim();
            String value = line.substring(line.indexOf('=') + 1).trim();
            if ("NOZZLE WET TIME".equals(key) && value.matches("[1-9][0-9]{0,2}")) {
                set("nozzle.wet.hours", value);
            } else if ("NOZZLE CLEAN".equals(key) && "ON".equals(value)) {
                set("nozzle.clean.count", String.valueOf(Integer.parseInt(get("nozzle.clean.count")) + 1));
            } else if ("HEAD CORRECT".equals(key) && "ON".equals(value)) {
                printInternalPage("head-correct");
            } else if ("INTERNAL PAGE".equals(key) && "DEMO".equals(value)) {
                printInternalPage("demo");
            } else if ("INTERNAL PAGE".equals(key) && "PRINTER INFO".equals(value)) {
                printInternalPage("printer-info");
            } else if ("INTERNAL PAGE".equals(key) && "NETWORK INFO".equals(value)) {
                printInternalPage("network-info");
            } else {
                return UEL + "@PJL XSET FAIL\r\n";
            }
            ok = true;
        }
        return UEL + (ok ? "@PJL XSET OK\r\n" : "@PJL XSET FAIL\r\n");
    }

    // a plain A4 page at 150 dpi: a title, the state it reports and a pattern
    private void printInternalPage(String kind) throws IOException {
        BufferedImage page = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 48));
        g.drawString(get("model") + " " + kind.replace('-', ' ').toUpperCase(), 100, 150);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 28));
        List<String> text = new ArrayList<>();
        if ("printer-info".equals(kind)) {
            text.add("Serial number: " + get("serial.number"));
            text.add("Firmware: " + get("firmware.version"));
            text.add("Printed pages: " + get("printed.pages"));
            text.add("Battery: " + get("battery.status") + " " + get("battery.percent") + "%");
            text.add("Inks (" + get("ink.type") + "): " + ink("C", "c") + ink("M", "m"));
            text.add("                " + ink("Y", "y") + ink("K", "k"));
        } else if ("network-info".equals(kind)) {
            text.add("SAP " + get("wifi.sap.enable") + ": " + get("wifi.sap.ssid") + " " + get("wifi.sap.ipv4"));
            text.add("STA " + get("wifi.sta.enable") + ": " + get("wifi.sta.ssid") + " " + get("wifi.sta.ipv4")
                    + " linked " + get("wifi.sta.linked"));
        }
        for (int i = 0; i < text.size(); i++) {
            g.drawString(text.get(i), 100, 260 + i * 50);
        }
        if ("demo".equals(kind)) {
            Color[] bars = {Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};
            for (int i = 0; i < bars.length; i++) {
                g.setColor(bars[i]);
                g.fillRect(100 + i * 150, 300, 140, 1000);
            }
        } else if ("head-correct".equals(kind)) {
            for (int i = 0; i < 50; i++) {
                g.fillRect(100 + i * 20, 300, 4, 600);
                g.fillRect(100, 1000 + i * 12, 1000, 2);
            }
        }
        g.dispose();
        addPrintedPages(1);
        Files.createDirectories(outDir.toPath());
        ImageIO.write(page, "png", new File(outDir, kind + "-" + get("printed.pages") + ".png"));
    }

    private void job(String header, InputStream in, OutputStream out) throws IOException {
        Map<String, String> job = params(header.substring("@PJL JOB ".length()));
        if (!"@PJL ENTER LANGUAGE=XPRINT".equals(readLine(in, 1024))) {
            return;
        }
        String id = job.get("ID");
        int copies = Math.max(1, Integer.parseInt(job.getOrDefault("COPIES", "1")));
        boolean grey = "2".equals(job.get("COLOR"));
        // pages wait in a spool folder until the end record, so a cancelled job leaves nothing
        Path spool = Files.createTempDirectory("standin-printer-job");
        List<Path> pages = new ArrayList<>();
        boolean running = true;
        runningJobs.incrementAndGet();
        try {
            String line;
            while ((line = readLine(in, 1024)) != null) {
                if (line.startsWith("@PJL PAGE ")) {
                    Map<String, String> p = params(line.substring("@PJL PAGE ".length()));
                    int w = Integer.parseInt(p.get("W"));
                    int h = Integer.parseInt(p.get("H"));
                    if (w <= 0 || h <= 0 || (long) w * h > 200_000_000L) {
                        return;
                    }
                    BufferedImage image = readPage(in, w, h, grey);
                    if (image == null) {
                        return;
                    }
                    Path file = spool.resolve("job" + id + "-page" + (pages.size() + 1) + ".png");
                    ImageIO.write(image, "png", file.toFile());
                    pages.add(file);
                } else if (line.startsWith("@PJL EOJ")) {
                    in.readNBytes(UEL_BYTES.length);
                    Files.createDirectories(outDir.toPath());
                    for (Path file : pages) {
                        Files.move(file, outDir.toPath().resolve(file.getFileName().toString()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    addPrintedPages(pages.size() * copies);
                    runningJobs.decrementAndGet();
                    running = false;
                    out.write((UEL + "@PJL EOJ OK\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return;
                } else {
                    return;
                }
            }
        } finally {
            if (running) {
                runningJobs.decrementAndGet();
            }
            for (Path file : pages) {
                Files.deleteIfExists(file);
            }
            Files.deleteIfExists(spool);
        }
    }

    // "A=1,B=2,NAME=rest" -> map; NAME runs to the end of the line
    private static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        int name = text.indexOf("NAME=");
        if (name >= 0) {
            map.put("NAME", text.substring(name + "NAME=".length()));
            text = text.substring(0, name);
        }
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }

    // w*h RGB pixels; grey pages keep the luminance only; null when the stream ends first
    private static BufferedImage readPage(InputStream in, int w, int h, boolean grey) throws IOException {
        BufferedImage image = new BufferedImage(w, h, grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        byte[] row = new byte[w * 3];
        for (int y = 0; y < h; y++) {
            if (in.readNBytes(row, 0, row.length) != row.length) {
                return null;
            }
            for (int x = 0; x < w; x++) {
                int r = row[x * 3] & 0xff;
                int g = row[x * 3 + 1] & 0xff;
                int b = row[x * 3 + 2] & 0xff;
                if (grey) {
                    data[y * w + x] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
                } else {
                    int i = (y * w + x) * 3;
                    data[i] = (byte) b;
                    data[i + 1] = (byte) g;
                    data[i + 2] = (byte) r;
                }
            }
        }
        return image;
    }

    private void firmware(InputStream in) throws IOException {
        Files.createDirectories(outDir.toPath());
        File part = new File(outDir, "firmware.bin.part");
        long size;
        try (OutputStream file = new FileOutputStream(part)) {
            size = in.transferTo(file);
        }
        if (size == 0) {
            Files.deleteIfExists(part.toPath());
            return;
        }
        Files.move(part.toPath(), new File(outDir, "firmware.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
        set("firmware.received.bytes", String.valueOf(size));
    }
}
