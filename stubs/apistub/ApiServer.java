// Stand-in for the app's API server (the real server can't be had here): a small working replacement
// on this machine, written from the app's callers, with its sample data in stubs/data/.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's API server, written from the app's callers: a small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) that answers the app's POST form requests with the
 * JSON of its model classes (e is 0 on success, otherwise msg says why) and serves its files.
 * <p>
 * Books, notices, the version, word corrections and pages are read from the data folder on every
 * request, so a change to a file shows at once; users, codes, feedback, records, study time, word
 * faults and chosen books live in memory only. No SMS is sent: a code is printed on the console.
 * <p>
 * Data folder: books.json ([{id, name, description, cover}], cover a file in covers/),
 * books/&lt;id&gt;/list.json (WordModel array) and books/&lt;id&gt;/sounds/&lt;first letter&gt;/&lt;word&gt;.mp3,
 * covers/, images/, notices.json ([{title, body, image, type, url}]), version.json ({version,
 * message, is_force, url}), corrections.json ([WordModel + ts seconds, optional book_id]),
 * pages/*.html, update/. A relative image, sound or update path means a file under the data folder
 * (served at files/...), a relative notice url a path of this server.
 * <p>
 * Settings (system properties of main): apistub.port (8808), apistub.data ("stubs/data"),
 * apistub.zipPassword ("ZIP_PASSWORD_PLACEHOLDER", the password the app unzips book packs with).
 */
public class ApiServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final File dataDir;
    private final String zipPassword;
    private final Random random = new Random();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, String> codes = new HashMap<>();
    /** Users by id; each a map of the UserModel fields plus the chosen book. */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> userByMobile = new HashMap<>();
    /** Study seconds per user and day, keyed "user_id/yyyy-mm-dd". */
    private final Map<String, Long> studySeconds = new HashMap<>();
    private final Map<String, JsonArray> records = new HashMap<>();
    private final Map<String, JsonArray> rounds = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<String> wordFaults = new ArrayList<>();
    private int nextUserId = 10001;

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.zipPassword = System.getProperty("apistub.zipPassword", "ZIP_PASSWORD_PLACEHOLDER");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on the port (0 picks a free one) serving the data folder. */
    public static ApiServer start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "books.json").isFile()) {
            throw new IOException("no books.json in data folder " + dataDir.getAbsolutePath());
        }
        ApiServer s = new ApiServer(port, dataDir);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("apistub.port", "8808"));
        ApiServer s = start(port, new File(System.getProperty("apistub.data", "stubs/data")));
        System.out.println("API stand-in serving " + s.dataDir + " at " + s.baseUrl());
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    /** The last code sent to the mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** The word ids reported as faulty so far, in order. */
    public synchronized List<String> wordFaults() {
        return new ArrayList<>(wordFaults);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host + "/";
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/page/")) {
                File f = dataFile("pages/" + path.substring("/page/".length()));
                if (f == null || !f.getName().endsWith(".html")) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/html; charset=utf-8", readBytes(f));
                }
            } else if (path.startsWith("/api/")) {
                Object answer = api(path.substring("/api/".length()), readForm(ex), base);
                int status = answer == null ? 404 : 200;
                if (answer == null) {
                    answer = fail("no such api: " + path);
                }
                send(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8", GSON.toJson(fail("server error: " + e)).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    /** Answers one API call; null for an unknown path. */
    private synchronized Object api(String name, Map<String, String> p, String base) throws IOException {
        String userId = p.get("user_id");
        Map<String, String> user = userId == null ? null : users.get(userId);
        switch (name) {
            case "book/list": {
                List<Map<String, String>> books = new ArrayList<>();
                for (JsonElement el : readJson("books.json").getAsJsonArray()) {
                    JsonObject b = el.getAsJsonObject();
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("id", str(b, "id"));
                    m.put("name", str(b, "name"));
                    m.put("description", str(b, "description"));
                    m.put("cover", url(base, "files/covers/", str(b, "cover")));
                    m.put("pack", base + "files/packs/" + str(b, "id") + ".zip");
                    books.add(m);
                }
                Map<String, Object> r = ok(null);
                r.put("books", books);
                return r;
            }
            case "user/code": {
                String mobile = p.get("mobile");
                if (mobile == null || !mobile.matches("\\d{11}")) {
                    return fail("请输入正确的11位手机号");
                }
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                System.out.println("[SMS to " + mobile + "] 验证码 " + code);
                return ok("验证码已发送");
            }
            case "user/login": {
                String mobile = p.get("mobile");
                String code = codes.get(mobile);
                if (code == null) {
                    return fail("请先获取验证码");
                }
                if (!code.equals(p.get("code"))) {
                    return fail("验证码错误，请重新输入");
                }
                String id = userByMobile.get(mobile);
                if (id == null) {
                    id = String.valueOf(nextUserId++);
                    Map<String, String> u = new HashMap<>();
                    u.put("uname", "用户" + mobile.substring(7));
                    u.put("mobile", mobile);
                    u.put("avatar", "images/avatar.png");
                    u.put("coin", "0");
                    u.put("exp", "0");
                    users.put(id, u);
                    userByMobile.put(mobile, id);
                }
                if (p.get("device_id") != null) {
                    users.get(id).put("device_id", p.get("device_id"));
                }
                return userAnswer(id, base);
            }
            case "user/info":
                return user == null ? fail(userId == null ? "请先登录" : "用户不存在") : userAnswer(userId, base);
            case "user/switch_book": {
                String bookId = p.get("book_id");
                if (findBook(bookId) == null) {
                    return fail("没有这本书");
                }
                if (userId != null && user == null) {
                    return fail("用户不存在");
                }
                if (user != null) {
                    user.put("book_id", bookId);
                }
                return ok(null);
            }
            case "feedback": {
                String content = p.get("content");
                if (content == null || content.trim().isEmpty()) {
                    return fail("请填写反馈内容");
                }
                Map<String, String> f = new LinkedHashMap<>(p);
                f.put("time", String.valueOf(System.currentTimeMillis() / 1000));
                feedback.add(f);
                System.out.println("[feedback] " + content.trim());
                return ok("感谢您的反馈！");
            }
            case "general/pull":
                return generalPull(p, base);
            case "records/upload": {
                if (user == null) {
                    return fail("请先登录");
                }
                JsonArray rec = jsonArray(p.get("records"));
                JsonArray rnd = jsonArray(p.get("rounds"));
                if (rec == null || rnd == null) {
                    return fail("records 和 rounds 须为JSON数组");
                }
                append(records, userId, rec);
                append(rounds, userId, rnd);
                return ok(null);
            }
            case "time/increase": {
                long length;
                try {
                    length = Long.parseLong(p.get("length"));
                } catch (NumberFormatException e) {
                    length = -1;
                }
                Map<String, Object> r = user == null ? fail("请先登录") : length < 0 ? fail("length 须为秒数") : ok(null);
                long today = 0;
                if (user != null && length >= 0) {
                    today = todaySeconds(userId) + length;
                    studySeconds.put(userId + "/" + LocalDate.now(), today);
                    long total = length + Long.parseLong(user.containsKey("seconds") ? user.get("seconds") : "0");
                    user.put("seconds", String.valueOf(total));
                    user.put("exp", String.valueOf(total / 60));
                }
                r.put("time_length", String.valueOf(today));
                r.put("exp", user == null ? "0" : user.get("exp"));
                r.put("coin", user == null ? "0" : user.get("coin"));
                return r;
            }
            case "word/fault": {
                JsonArray ids = jsonArray(p.get("word_ids"));
                if (ids == null || ids.size() == 0) {
                    return fail("word_ids 须为非空JSON数组");
                }
                for (JsonElement el : ids) {
                    wordFaults.add(el.getAsString());
                }
                return ok("感谢纠错");
            }
            default:
                return null;
        }
    }

    /** Notices, version and the corrections with ts after last_ts (milliseconds are taken as such). */
    private Object generalPull(Map<String, String> p, String base) throws IOException {
        long lastTs;
        try {
            lastTs = Long.parseLong(p.get("last_ts"));
        } catch (NumberFormatException e) {
            lastTs = 0;
        }
        if (lastTs > 100000000000L) {
            lastTs /= 1000;
        }
        List<Map<String, String>> notices = new ArrayList<>();
        for (JsonElement el : readJson("notices.json").getAsJsonArray()) {
            JsonObject n = el.getAsJsonObject();
            Map<String, String> m = new LinkedHashMap<>();
            m.put("title", str(n, "title"));
            m.put("body", str(n, "body"));
            m.put("image", url(base, "files/", str(n, "image")));
            m.put("type", str(n, "type"));
            m.put("url", url(base, "", str(n, "url")));
            notices.add(m);
        }
        JsonObject v = readJson("version.json").getAsJsonObject();
        Map<String, String> version = new LinkedHashMap<>();
        version.put("version", str(v, "version"));
        version.put("message", str(v, "message"));
        version.put("is_force", str(v, "is_force"));
        version.put("url", url(base, "files/", str(v, "url")));
        List<Map<String, String>> corrections = new ArrayList<>();
        String bookId = p.get("book_id");
        for (JsonElement el : readJson("corrections.json").getAsJsonArray()) {
            JsonObject c = el.getAsJsonObject();
            boolean otherBook = c.has("book_id") && !str(c, "book_id").equals(bookId);
            if (otherBook || !c.has("ts") || c.get("ts").getAsLong() <= lastTs) {
                continue;
            }
            Map<String, String> w = new LinkedHashMap<>();
            for (String k : new String[]{"id", "seq", "word", "trans", "pron", "examples"}) {
                w.put(k, str(c, k));
            }
            w.put("sound", url(base, "files/", str(c, "sound")));
            corrections.add(w);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("e", "0");
        r.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        r.put("notice", notices);
        r.put("version", version);
        r.put("word_correct", corrections);
        return r;
    }

    private Map<String, Object> userAnswer(String id, String base) {
        Map<String, String> u = users.get(id);
        Map<String, Object> r = ok(null);
        r.put("user_id", id);
        r.put("uname", u.get("uname"));
        r.put("mobile", u.get("mobile"));
        r.put("avatar", url(base, "files/", u.get("avatar")));
        r.put("coin", u.get("coin"));
        r.put("exp", u.get("exp"));
        r.put("today_length", String.valueOf(todaySeconds(id)));
        return r;
    }

    private long todaySeconds(String userId) {
        Long t = studySeconds.get(userId + "/" + LocalDate.now());
        return t == null ? 0 : t;
    }

    /** Files under the data folder ("@..." image suffixes dropped, JSON kept private) and book packs. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("packs/") && path.endsWith(".zip")) {
            String id = path.substring("packs/".length(), path.length() - ".zip".length());
            File dir = findBook(id) == null ? null : dataFile("books/" + id);
            if (dir == null || !new File(dir, "list.json").isFile()) {
                send(ex, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/zip", buildPack(dir));
            }
            return;
        }
        int at = path.indexOf('@');
        File f = dataFile(at >= 0 ? path.substring(0, at) : path);
        if (f == null || !f.isFile() || f.getName().endsWith(".json")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getName();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(ex, 200, type, readBytes(f));
    }

    /** Zips list.json and sounds/ of the book folder, AES-encrypted with the zip password. */
    private byte[] buildPack(File dir) throws IOException {
        File tmp = File.createTempFile("pack", ".zip");
        tmp.delete();
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        ZipFile zip = new ZipFile(tmp, zipPassword.toCharArray());
        try {
            zip.addFile(new File(dir, "list.json"), params);
            File sounds = new File(dir, "sounds");
            if (sounds.isDirectory()) {
                zip.addFolder(sounds, params);
            }
            zip.close();
            return readBytes(tmp);
        } finally {
            tmp.delete();
        }
    }

    private JsonObject findBook(String id) throws IOException {
        for (JsonElement el : readJson("books.json").getAsJsonArray()) {
            if (str(el.getAsJsonObject(), "id").equals(id)) {
                return el.getAsJsonObject();
            }
        }
        return null;
    }

    /** The existing file at the relative path inside the data folder, or null. */
    private File dataFile(String rel) throws IOException {
        File f = new File(dataDir, rel).getCanonicalFile();
        return f.getPath().startsWith(dataDir.getPath() + File.separator) && f.exists() ? f : null;
    }

    private JsonElement readJson(String rel) throws IOException {
        return JsonParser.parseString(new String(readBytes(new File(dataDir, rel)), StandardCharsets.UTF_8));
    }

    private static String url(String base, String prefix, String value) {
        return value.isEmpty() || value.contains("://") ? value : base + prefix + value;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray jsonArray(String s) {
        if (s == null || s.isEmpty()) {
            return new JsonArray();
        }
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void append(Map<String, JsonArray> store, String key, JsonArray items) {
        if (!store.containsKey(key)) {
            store.put(key, new JsonArray());
        }
        store.get(key).addAll(items);
    }

    private static Map<String, Object> ok(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("e", 0);
        r.put("msg", msg == null ? "ok" : msg);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("e", 1);
        r.put("msg", msg);
        return r;
    }

    /** The form fields of the query string and of an urlencoded body. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readBytes(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
