// Stand-in for the app's verification server (the real one cannot be had here).
// Plain JDK HttpServer on 127.0.0.1; settings and product registry come from data/.
package jaltevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class VerifyServer {
    /** A posted JSON object and the path (relative to url(), e.g. "api/uid_check.php") it came to. */
    public static final class Entry {
        public final String path;
        public final JSONObject body;
        Entry(String path, JSONObject body) { this.path = path; this.body = body; }
        @Override public String toString() { return path + " " + body; }
    }

    public static final class Image {
        public final String name;
        public final byte[] bytes;
        Image(String name, byte[] bytes) { this.name = name; this.bytes = bytes; }
    }

    public static final class Report {
        public final String id;
        public final String path;
        public final JSONObject body;
        public final List<Image> images = new CopyOnWriteArrayList<>();
        Report(String id, String path, JSONObject body) { this.id = id; this.path = path; this.body = body; }
    }

    // Settings (from data/server.json); tests may change them.
    public volatile int latestBuild, minBuild;
    public volatile String marketUrl, serverKey, qrProcessFlag;
    public final List<String> notices = new CopyOnWriteArrayList<>();
    /** uid -> {"result": n, "brand": "..."} (from data/products.json). */
    public final Map<String, JSONObject> products = new ConcurrentHashMap<>();

    // What it received.
    public final List<Entry> updateRequests = new CopyOnWriteArrayList<>();
    public final List<Entry> verifyQueries = new CopyOnWriteArrayList<>();
    public final List<Entry> timeLogs = new CopyOnWriteArrayList<>();
    public final List<Entry> qrResults = new CopyOnWriteArrayList<>();
    /** db_key ("1", "2", ...) -> report record. */
    public final Map<String, Report> reports = new ConcurrentHashMap<>();

    private final AtomicInteger nextReportId = new AtomicInteger(1);
    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);

    private VerifyServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try {
            load();
        } catch (org.json.JSONException e) {
            throw new IOException("bad data file in " + dataDir, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    private void load() throws IOException, org.json.JSONException {
        JSONObject cfg = new JSONObject(read(new File(dataDir, "server.json")));
        latestBuild = cfg.getInt("latestBuild");
        minBuild = cfg.getInt("minBuild");
        marketUrl = cfg.getString("marketUrl");
        serverKey = cfg.getString("serverKey");
        qrProcessFlag = cfg.getString("qrProcessFlag");
        JSONArray n = cfg.optJSONArray("notices");
        for (int i = 0; n != null && i < n.length(); i++) notices.add(n.getString(i));
        JSONObject p = new JSONObject(read(new File(dataDir, "products.json")));
        for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
            String uid = it.next();
            products.put(uid, p.getJSONObject(uid));
        }
    }

    public static VerifyServer start(int port, File dataDir) throws IOException {
        VerifyServer s = new VerifyServer(port, dataDir);
        s.server.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            String json = "application/json; charset=utf-8";
            switch (path) {
                case "api/update_check.php": case "api/update_uncheck.php":
                    send(ex, 200, json, update(path, parse(body)));
                    break;
                case "api/uid_verify.php": case "api/uid_check.php":
                    send(ex, 200, json, verify(path, parse(body)));
                    break;
                case "api/fake_report1.php": case "api/fake_report2.php": {
                    String id = String.valueOf(nextReportId.getAndIncrement());
                    reports.put(id, new Report(id, path, parse(body)));
                    send(ex, 200, json, new JSONArray().put(new JSONObject().put("db_key", id)).toString());
                    break;
                }
                case "api/fake_report3.php": {
                    String r = upload(ex.getRequestHeaders().getFirst("Content-Type"), body) ? "1" : "0";
                    String fileResult = new JSONObject().put("result", r).toString();
                    send(ex, 200, json, new JSONArray().put(new JSONObject().put("file_result", fileResult)).toString());
                    break;
                }
                case "api/time_log.php":
                    timeLogs.add(new Entry(path, parse(body)));
                    send(ex, 200, json, "{\"result\":\"1\"}");
                    break;
                case "qrResultReceive.php":
                    qrResults.add(new Entry(path, parse(body)));
                    send(ex, 200, json, "{\"result\":\"1\"}");
                    break;
                default:
                    File page = new File(dataDir, path);
                    if (path.matches("wtc/popup/[A-Za-z0-9_]+\\.html") && page.isFile()) {
                        send(ex, 200, "text/html; charset=utf-8", read(page));
                    } else {
                        send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
                    }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", "error: " + e);
        }
    }

    private String update(String path, JSONObject in) throws Exception {
        updateRequests.add(new Entry(path, in));
        int build = in.optInt("appbuild", 0);
        String result = build < minBuild ? "2" : build < latestBuild ? "1" : "0";
        JSONObject device = new JSONObject()
                .put("model", in.optString("model", ""))
                .put("model_name", in.optString("model", ""))
                .put("manufacturer", in.optString("manufacturer", ""))
                .put("identifier", in.optString("identifier", ""))
                .put("os", in.optString("os", ""))
                .put("isp", "")
                .put("location", "");
        return new JSONObject()
                .put("result", result)
                .put("marketUrl", marketUrl)
                .put("SERVER_UNIQUE_ID", serverKey)
                .put("qr_process_flag", qrProcessFlag)
                .put("notice_no", String.valueOf(notices.size()))
                .put("device_info", device.toString())
                .toString();
    }

    private String verify(String path, JSONObject in) throws Exception {
        verifyQueries.add(new Entry(path, in));
        JSONObject p = products.get(in.optString("uid", ""));
        boolean ok = p != null && !"invalid".equalsIgnoreCase(in.optString("status", ""));
        return new JSONObject()
                .put("result", ok ? String.valueOf(p.optInt("result", 0)) : "0")
                .put("brand", ok ? p.optString("brand", "") : "")
                .toString();
    }

    /** Parses the app's multipart upload; stores the images with the report named by base_info.db_key. */
    private boolean upload(String contentType, byte[] body) throws Exception {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        String dash = "--" + (bm.find() ? bm.group(1).trim() : "******");
        String s = new String(body, ISO_8859_1); // one char per byte, so indexes are byte offsets
        String lower = s.toLowerCase(java.util.Locale.ROOT);
        JSONObject baseInfo = null;
        List<Image> images = new java.util.ArrayList<>();
        int pos = 0, h;
        while ((h = lower.indexOf("content-disposition:", pos)) >= 0) {
            int headerEnd = s.indexOf("\r\n\r\n", h);
            if (headerEnd < 0) return false;
            String header = s.substring(h, headerEnd);
            int start = headerEnd + 4;
            String name = param(header, "name"), filename = param(header, "filename");
            if ("base_info".equals(name)) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, start, body.length - start));
                baseInfo = new JSONObject(in.readUTF());
                pos = start + 2 + (((body[start] & 0xff) << 8) | (body[start + 1] & 0xff));
            } else if (filename != null) {
                int end = s.indexOf("\r\n\r\n" + dash, start);
                if (end < 0) end = s.indexOf("\r\n" + dash, start);
                if (end < 0) return false;
                images.add(new Image(new String(filename.getBytes(ISO_8859_1), UTF_8),
                        java.util.Arrays.copyOfRange(body, start, end)));
                pos = end;
            } else {
                pos = start;
            }
        }
        Report r = baseInfo == null ? null : reports.get(baseInfo.optString("db_key", ""));
        if (r == null || images.isEmpty()) return false;
        r.images.addAll(images);
        return true;
    }

    private static String param(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?<![\\w])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /** The JSON object posted; an unreadable body gives an empty object. */
    private static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 2 ? args[2] : "stubs/server/data");
        VerifyServer primary = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, data);
        VerifyServer failover = start(args.length > 1 ? Integer.parseInt(args[1]) : 8091, data);
        System.out.println("primary  " + primary.url());
        System.out.println("failover " + failover.url());
        Thread.currentThread().join();
    }
}
