/*
 * Stand-in for the printer vendor's web server (the one RetrofitUtil.ApiInterface talks to).
 * It is not the vendor's server: a plain JDK HttpServer on 127.0.0.1 that gives the app the
 * services it asks for, on this machine only.
 *
 *   GET  /xprinter/captcha?phone=<11 digits>  SMS sign-in stand-in: makes a six-digit code, writes
 *                                              it to its log instead of sending an SMS, answers
 *                                              "验证码发送成功！" (or "手机号格式错误！").
 *   POST /xprinter/login  phone=..&code=..     form body; answers "登录成功！", "手机号格式错误！",
 *                                              "验证码格式错误！", "验证码已过期！" or "验证码错误！".
 *   POST /xprinter/upload                      multipart form field "fileupload", file named
 *                                              <number>.<ext>; converted to PDF with LibreOffice
 *                                              headless (soffice); answers 200 with the PDF path
 *                                              xprinter/pdf/<number>.pdf, 500 when it cannot convert.
 *   GET  /xprinter/pdf/<number>.pdf            the converted PDF (404 when there is none).
 *   GET  /xprinter/firmware/name               the newest firmware file name in the firmware folder,
 *                                              names like 1.0.3.A.bin (major.minor.patch.letter...),
 *                                              compared as DeviceMaintenanceActivity compares them;
 *                                              an empty body when the folder holds none.
 *   GET  /xprinter/firmware/file               that file's bytes (404 when there is none).
 *
 * Run:   java stubs/server/StandInServer.java [port=8080] [work dir=target/standin-server] [firmware dir=<work dir>/firmware]
 * Tests: new StandInServer(0, workDir, fwDir).start(); getBaseUrl(); getCaptcha(phone); stop().
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern PHONE = Pattern.compile("\\d{11}");
    private static final Pattern CODE = Pattern.compile("\\d{6}");
    private static final Pattern UPLOAD_NAME = Pattern.compile("(\\d+)\\.[A-Za-z0-9]+");
    private static final Pattern PDF_NAME = Pattern.compile("/xprinter/pdf/(\\d+\\.pdf)");
    private static final Pattern FW_NAME = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\S).*");

    /** How long a captcha stays valid; tests may shorten it. */
    public volatile long captchaTtlMillis = 5 * 60 * 1000L;

    private final int port;
    private final File workDir;
    private final File pdfDir;
    private final File firmwareDir;
    private final Map<String, String[]> captchas = new ConcurrentHashMap<>(); // phone -> {code, sent time}
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    /** @param port 0 picks a free port (see getPort after start) */
    public StandInServer(int port, File workDir, File firmwareDir) {
        this.port = port;
        this.workDir = workDir.getAbsoluteFile();
        this.pdfDir = new File(this.workDir, "xprinter/pdf");
        this.firmwareDir = firmwareDir.getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File workDir = new File(args.length > 1 ? args[1] : "target/standin-server");
        File fwDir = args.length > 2 ? new File(args[2]) : new File(workDir, "firmware");
        StandInServer s = new StandInServer(port, workDir, fwDir);
        s.start();
        log("listening on " + s.getBaseUrl() + " (work " + s.workDir + ", firmware " + s.firmwareDir + ")");
    }

    public synchronized void start() throws IOException {
        pdfDir.mkdirs();
        new File(workDir, "upload").mkdirs();
        firmwareDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/xprinter/captcha", this::captcha);
        server.createContext("/xprinter/login", this::login);
        server.createContext("/xprinter/upload", this::upload);
        server.createContext("/xprinter/pdf/", this::pdf);
        server.createContext("/xprinter/firmware/name", this::firmwareName);
        server.createContext("/xprinter/firmware/file", this::firmwareFile);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "sp_server_url" setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last code sent to this number (what an SMS would have carried), or null. */
    public String getCaptcha(String phone) {
        String[] c = captchas.get(phone);
        return c == null ? null : c[0];
    }

    private void captcha(HttpExchange ex) throws IOException {
        String phone = params(ex.getRequestURI().getRawQuery()).get("phone");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            text(ex, 200, "手机号格式错误！");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        captchas.put(phone, new String[]{code, Long.toString(System.currentTimeMillis())});
        log("captcha for " + phone + ": " + code);
        text(ex, 200, "验证码发送成功！");
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String phone = p.get("phone");
        String code = p.get("code");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            text(ex, 200, "手机号格式错误！");
            return;
        }
        if (code == null || !CODE.matcher(code).matches()) {
            text(ex, 200, "验证码格式错误！");
            return;
        }
        String[] sent = captchas.get(phone);
        if (sent != null && System.currentTimeMillis() - Long.parseLong(sent[1]) > captchaTtlMillis) {
            captchas.remove(phone);
            text(ex, 200, "验证码已过期！");
        } else if (sent != null && sent[0].equals(code)) {
            captchas.remove(phone);
            log("login " + phone);
            text(ex, 200, "登录成功！");
        } else {
            text(ex, 200, "验证码错误！");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) {
            text(ex, 400, "bad request");
            return;
        }
        // ISO-8859-1 maps bytes one to one, so string indexes are byte indexes
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        String fileName = null;
        String content = null;
        int at = body.indexOf(delimiter);
        while (at >= 0 && fileName == null) {
            int headersEnd = body.indexOf("\r\n\r\n", at);
            int next = body.indexOf("\r\n" + delimiter, at + delimiter.length());
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = body.substring(at, headersEnd);
            Matcher n = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"fileupload\"") && n.find()) {
                fileName = n.group(1);
                content = body.substring(headersEnd + 4, next);
            }
            at = next + 2;
        }
        Matcher name = UPLOAD_NAME.matcher(fileName == null ? "" : fileName);
        if (!name.matches()) {
            text(ex, 400, "no fileupload part named <number>.<ext>");
            return;
        }
        File in = new File(workDir, "upload/" + fileName);
        Files.write(in.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        File out = new File(pdfDir, name.group(1) + ".pdf");
        out.delete();
        convert(in, out);
        if (out.length() > 0) {
            log("converted " + fileName + " -> xprinter/pdf/" + out.getName());
            text(ex, 200, "xprinter/pdf/" + out.getName());
        } else {
            log("cannot convert " + fileName);
            text(ex, 500, "转换失败！");
        }
    }

    /** LibreOffice headless; one at a time, with its own profile in the work folder. */
    private synchronized void convert(File in, File out) {
        ProcessBuilder pb = new ProcessBuilder("soffice",
                "-env:UserInstallation=" + new File(workDir, "lo-profile").toPath().toUri(),
                "--headless", "--convert-to", "pdf", "--outdir", out.getParent(), in.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(workDir, "soffice.log")));
        try {
            Process p = pb.start();
            if (!p.waitFor(180, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (IOException | InterruptedException e) {
            log("soffice failed: " + e);
        }
    }

    private void pdf(HttpExchange ex) throws IOException {
        Matcher m = PDF_NAME.matcher(ex.getRequestURI().getPath());
        File f = m.matches() ? new File(pdfDir, m.group(1)) : null;
        if (f == null || !f.isFile()) {
            text(ex, 404, "not found");
            return;
        }
        send(ex, 200, "application/pdf", Files.readAllBytes(f.toPath()));
    }

    private void firmwareName(HttpExchange ex) throws IOException {
        File f = newestFirmware();
        text(ex, 200, f == null ? "" : f.getName());
    }

    private void firmwareFile(HttpExchange ex) throws IOException {
        File f = newestFirmware();
        if (f == null) {
            text(ex, 404, "no firmware");
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** Highest major.minor.patch, then the first letter of the fourth part. */
    private File newestFirmware() {
        File best = null;
        long bestKey = -1;
        File[] files = firmwareDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = FW_NAME.matcher(f.getName());
            if (!f.isFile() || !m.matches()) {
                continue;
            }
            long key = ((Long.parseLong(m.group(1)) * 100000 + Long.parseLong(m.group(2))) * 100000
                    + Long.parseLong(m.group(3))) * 65536 + m.group(4).charAt(0);
            if (key > bestKey) {
                bestKey = key;
                best = f;
            }
        }
        return best;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void text(HttpExchange ex, int status, String s) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
        ex.close();
    }

    private static void log(String s) {
        System.out.println("[StandInServer] " + s);
    }
}
