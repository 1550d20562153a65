package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the vendor's web server (its API, file and download sites, which the app reaches
 * through util.PacketLogger's serverApi, serverFile and serverDown). A small working replacement:
 * JDK com.sun.net.httpserver on 127.0.0.1 only, serving one data folder; every answer is computed
 * from the request and that folder. All three sites share one root:
 * serverApi = serverDown = {@link #baseUrl()}, serverFile = {@link #fileUrl()}.
 * <p>
 * Endpoints (JSON answers carry an int "code", 0 for success, and "message"):
 * <ul>
 * <li>GET /ziliao/doc/NAME: the document data/ziliao/doc/NAME (privacy page and the like).</li>
 * <li>GET /file/NAME: the file data/file/NAME, with Content-Disposition and Content-Length.</li>
 * <li>GET /Ajax/download.ashx: redirects to /file/ of the APK in data/file with the highest
 * version code (the last number in its name).</li>
 * <li>POST /config/base, /app/checkAppVer, /soft/getNewestSoft: the app's start settings, the
 * newest APK and the newest firmware (see their methods).</li>
 * <li>POST /upload/file (multipart "type", "file"): stores the file as data/upload/ID_NAME and
 * answers data.id, ID counting the stored files.</li>
 * <li>POST /radar/uploadLog (JSON cmd, count, data hex of 16-byte blocks): appends the blocks to
 * data/radar/log_CMD.txt, one a line; answers data.entries, the lines stored.</li>
 * <li>POST /radar/packet (JSON cmd, param, data): appends "cmd param data" to
 * data/radar/packets.txt; answers data.count, the lines stored.</li>
 * <li>POST /alarm/upload (JSON radarSn, pictureIds and videoIds: ids of /upload/file, joined with
 * commas; excepTime, describeMsg, customerName, customerContact, location, latlng): refused
 * (code 1..4) without radarSn, without pictures, with an id not stored, without excepTime; else
 * appended to data/alarm/alarms.txt as one JSON line; answers data.id, the lines stored.</li>
 * <li>POST /radar/location (JSON radarSn, province, city, latitude, longitude...): appends
 * "sn province city latitude longitude" to data/radar/locations.txt; answers data.count.</li>
 * </ul>
 * Run: {@code standin.VendorServer PORT DATA_FOLDER} (port 0 picks a free one).
 */
public class VendorServer {

    public final File dataDir;
    public final HttpServer server;
    /** "METHOD path" of every request, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public VendorServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    try {
                        sendJson(exchange, 500, answer(500, String.valueOf(e), null));
                    } catch (IOException ignored) {
                        // the answer had begun already
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public VendorServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** serverApi and serverDown. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** serverFile. */
    public String fileUrl() {
        return baseUrl() + "/file/";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: standin.VendorServer PORT DATA_FOLDER");
            System.exit(2);
        }
        File data = new File(args[1]);
        VendorServer server = new VendorServer(Integer.parseInt(args[0]), data).start();
        System.out.println("vendor server stand-in on " + server.baseUrl() + " serving " + data.getAbsolutePath());
    }

    void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        if ("GET".equals(method) && path.startsWith("/ziliao/doc/")) {
            sendFile(exchange, new File(dataDir, "ziliao/doc"), path.substring("/ziliao/doc/".length()));
        } else if ("GET".equals(method) && path.startsWith("/file/")) {
            sendFile(exchange, new File(dataDir, "file"), path.substring("/file/".length()));
        } else if ("GET".equals(method) && path.equals("/Ajax/download.ashx")) {
            newestApk(exchange);
        } else if ("POST".equals(method) && path.equals("/config/base")) {
            configBase(exchange);
        } else if ("POST".equals(method) && path.equals("/app/checkAppVer")) {
            checkAppVer(exchange);
        } else if ("POST".equals(method) && path.equals("/soft/getNewestSoft")) {
            newestSoft(exchange);
        } else if ("POST".equals(method) && path.equals("/upload/file")) {
            uploadFile(exchange);
        } else if ("POST".equals(method) && path.equals("/radar/uploadLog")) {
            uploadLog(exchange);
        } else if ("POST".equals(method) && path.equals("/radar/packet")) {
            packet(exchange);
        } else if ("POST".equals(method) && path.equals("/alarm/upload")) {
            alarmUpload(exchange);
        } else if ("POST".equals(method) && path.equals("/radar/location")) {
            location(exchange);
        } else {
            sendJson(exchange, 404, answer(404, "no such endpoint: " + method + " " + path, null));
        }
    }

    // ---- files

    /** The file name under dir, or null when the name leaves dir or names no file. */
    static File fileIn(File dir, String name) throws IOException {
        if (name.isEmpty() || name.contains("..") || name.contains("\\")) {
            return null;
        }
        File file = new File(dir, name);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            return null;
        }
        return file;
    }

    void sendFile(HttpExchange exchange, File dir, String name) throws IOException {
        File file = fileIn(dir, name);
        if (file == null) {
            sendJson(exchange, 404, answer(404, "no such file: " + name, null));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** Version code in an APK name: its last number ("radar_1.2_25.apk" is 25), -1 without. */
    public static long versionCode(String apkName) {
        Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(apkName.replaceAll("(?i)\\.apk$", ""));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /** The APK in data/file with the highest version code, null when there is none. */
    String newestApkName() {
        String best = null;
        for (String name : filesEnding(".apk")) {
            if (best == null || versionCode(name) > versionCode(best)) {
                best = name;
            }
        }
        return best;
    }

    void newestApk(HttpExchange exchange) throws IOException {
        String best = newestApkName();
        if (best == null) {
            sendJson(exchange, 404, answer(404, "no apk", null));
            return;
        }
        exchange.getResponseHeaders().set("Location", "/file/" + best);
        exchange.sendResponseHeaders(302, -1);
    }

    // ---- app start and updates

    /** The address the request came to ("http://host:port"), from its Host header. */
    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    /** POST /config/base: the addresses of the API, file and download sites (all this server). */
    void configBase(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String base = base(exchange);
        JSONObject data = new JSONObject();
        data.put("serverApi", base);
        data.put("serverFile", base + "/file/");
        data.put("serverDown", base);
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    /** Names in data/file ending in suffix (lower case). */
    List<String> filesEnding(String suffix) {
        List<String> names = new ArrayList<>();
        File[] files = new File(dataDir, "file").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(suffix)) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    /**
     * POST /app/checkAppVer {currVerCode}: code 0 with data {verCode, verName, fileName} of the
     * APK in data/file with the highest version code when that is above currVerCode; else code 1.
     */
    void checkAppVer(HttpExchange exchange) throws IOException {
        long current = readJson(exchange).getLongValue("currVerCode");
        String best = newestApkName();
        if (best == null || versionCode(best) <= current) {
            sendJson(exchange, 200, answer(1, "already the newest version", null));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("verCode", versionCode(best));
        data.put("verName", best.replaceAll("(?i)\\.apk$", ""));
        data.put("fileName", best);
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    /**
     * POST /soft/getNewestSoft {radarSn, currentSoftver}: firmware versions read like
     * "ITS_BX200_011_1.3.5_230601_RC" (product in the first three parts, build date in the fifth).
     * Code 0 with data {fileName, fileUrl, softVer} of the .bin in data/file for the same product
     * with the latest date after the current one; code 1 when there is none, 2 without a version.
     */
    void newestSoft(HttpExchange exchange) throws IOException {
        String current = readJson(exchange).getString("currentSoftver");
        String[] cur = current == null ? new String[0] : current.trim().split("_");
        if (cur.length < 5 || !cur[4].matches("\\d+")) {
            sendJson(exchange, 200, answer(2, "software version missing or unreadable", null));
            return;
        }
        String product = cur[0] + "_" + cur[1] + "_" + cur[2] + "_";
        String best = null;
        long bestDate = Long.parseLong(cur[4]);
        for (String name : filesEnding(".bin")) {
            String[] parts = name.substring(0, name.length() - 4).split("_");
            if (name.startsWith(product) && parts.length >= 5 && parts[4].matches("\\d+")
                    && Long.parseLong(parts[4]) > bestDate) {
                best = name;
                bestDate = Long.parseLong(parts[4]);
            }
        }
        if (best == null) {
            sendJson(exchange, 200, answer(1, "no newer software", null));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("fileName", best);
        data.put("fileUrl", base(exchange) + "/file/" + best);
        data.put("softVer", best.substring(0, best.length() - 4));
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    // ---- uploads

    void uploadFile(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = parseMultipart(contentType, readBody(exchange));
        Part file = parts.get("file");
        if (file == null || file.fileName == null) {
            sendJson(exchange, 200, answer(1, "file missing", null));
            return;
        }
        File dir = new File(dataDir, "upload");
        synchronized (this) {
            dir.mkdirs();
            String[] stored = dir.list();
            int id = (stored == null ? 0 : stored.length) + 1;
            String name = new File(file.fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
            try (OutputStream out = new FileOutputStream(new File(dir, id + "_" + name))) {
                out.write(file.content);
            }
            Part type = parts.get("type");
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("name", name);
            data.put("type", type == null ? null : new String(type.content, StandardCharsets.UTF_8));
            data.put("size", file.content.length);
            sendJson(exchange, 200, answer(0, "ok", data));
        }
    }

    void uploadLog(HttpExchange exchange) throws IOException {
        JSONObject req = readJson(exchange);
        String cmd = req.getString("cmd");
        String hex = req.getString("data");
        if (cmd == null || !cmd.matches("[0-9A-Fa-f]{4}")) {
            sendJson(exchange, 200, answer(1, "cmd missing", null));
            return;
        }
        if (hex == null || hex.isEmpty() || hex.length() % 32 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            sendJson(exchange, 200, answer(2, "data is not whole 16-byte blocks", null));
            return;
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < hex.length(); i += 32) {
            lines.add(hex.substring(i, i + 32).toUpperCase());
        }
        int entries = append(new File(dataDir, "radar/log_" + cmd.toUpperCase() + ".txt"), lines);
        JSONObject data = new JSONObject();
        data.put("entries", entries);
        data.put("count", req.getLong("count"));
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    void packet(HttpExchange exchange) throws IOException {
        JSONObject req = readJson(exchange);
        String cmd = req.getString("cmd");
        if (cmd == null || cmd.isEmpty()) {
            sendJson(exchange, 200, answer(1, "cmd missing", null));
            return;
        }
        String line = cmd + " " + req.getString("param") + " " + req.getString("data");
        JSONObject data = new JSONObject();
        data.put("count", append(new File(dataDir, "radar/packets.txt"), Collections.singletonList(line)));
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    /** POST /radar/location (JSON radarSn, address fields, latitude, longitude): one line a report. */
    void location(HttpExchange exchange) throws IOException {
        JSONObject req = readJson(exchange);
        String sn = req.getString("radarSn");
        if (sn == null || sn.isEmpty()) {
            sendJson(exchange, 200, answer(1, "radarSn missing", null));
            return;
        }
        String line = sn + " " + req.getString("province") + " " + req.getString("city") + " "
                + req.getString("latitude") + " " + req.getString("longitude");
        JSONObject data = new JSONObject();
        data.put("count", append(new File(dataDir, "radar/locations.txt"), Collections.singletonList(line)));
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    void alarmUpload(HttpExchange exchange) throws IOException {
        JSONObject req = readJson(exchange);
        String refused = null;
        int code = 0;
        if (req.getString("radarSn") == null || req.getString("radarSn").trim().isEmpty()) {
            code = 1;
            refused = "radarSn missing";
        } else if (req.getString("pictureIds") == null || req.getString("pictureIds").trim().isEmpty()) {
            code = 2;
            refused = "no picture";
        } else if ((refused = unknownUpload(req.getString("pictureIds") + "," + req.getString("videoIds"))) != null) {
            code = 3;
        } else if (req.getString("excepTime") == null || req.getString("excepTime").trim().isEmpty()) {
            code = 4;
            refused = "excepTime missing";
        }
        if (refused != null) {
            sendJson(exchange, 200, answer(code, refused, null));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("id", append(new File(dataDir, "alarm/alarms.txt"), Collections.singletonList(req.toJSONString())));
        sendJson(exchange, 200, answer(0, "ok", data));
    }

    /** "unknown file id: X" for the first of the comma-joined ids that /upload/file did not store ("null" is none). */
    String unknownUpload(String ids) {
        String[] stored = new File(dataDir, "upload").list();
        for (String id : ids.split(",")) {
            id = id.trim();
            if (id.isEmpty() || id.equals("null")) {
                continue;
            }
            boolean found = false;
            for (int i = 0; stored != null && i < stored.length && !found; i++) {
                found = stored[i].startsWith(id + "_");
            }
            if (!found) {
                return "unknown file id: " + id;
            }
        }
        return null;
    }

    /** Appends lines to file and returns how many lines it holds now. */
    synchronized int append(File file, List<String> lines) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND)) {
            for (String line : lines) {
                w.write(line);
                w.write('\n');
            }
        }
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size();
    }

    // ---- request and answer helpers

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int read;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** The request's JSON body; an empty body is an empty object. */
    public static JSONObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    public static JSONObject answer(int code, String message, Object data) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("message", message);
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    public static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One part of a multipart/form-data body. */
    public static class Part {
        public String fileName;
        public byte[] content;
    }

    /** The parts of a multipart/form-data body by field name. */
    public static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (bm == null || !bm.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < data.length && data[partStart] == '-' && data[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd > 0 && headersEnd < end) {
                String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    Part part = new Part();
                    Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    part.fileName = file.find() ? file.group(1) : null;
                    int from = headersEnd + 4;
                    part.content = new byte[end - from];
                    System.arraycopy(data, from, part.content, 0, part.content.length);
                    parts.put(name.group(1), part);
                }
            }
            start = end;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
