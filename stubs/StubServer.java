// Stand-in server for every host the app calls (see stubs/hosts): sign-in, password reset and profile
// (groupapi.provider.example, api.provider.example, api.publisher.example), backup and restore
// (sync.publisher.example), title content and catalog (download.content.example, plain http), and the
// licence and receipt hosts (api.vendor.example, app-api.vendor.example), which always refuse.
// Run: java stubs/StubServer.java [stubs folder]; it listens on 127.0.0.1 (or $STUB_ADDR) ports 443 (TLS) and 80.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {
    static final String OTA = "/download/ota/lonestar/";
    static Path stubs, data, run;
    static String uuid, key;
    static Properties manifests = new Properties();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        stubs = Path.of(args.length > 0 ? args[0] : "stubs");
        data = stubs.resolve("data");
        run = stubs.resolve("run");
        Files.createDirectories(run.resolve("backups"));
        String values = "";
        try (Stream<Path> files = Files.list(stubs.resolve("../src/main/res/values"))) {
            for (Path f : files.collect(Collectors.toList())) values += Files.readString(f);
        }
        uuid = appString(values, "productUUID");
        key = appString(values, "product_key_name");
        try (Reader r = Files.newBufferedReader(data.resolve("manifests.properties"))) { manifests.load(r); }
        for (String name : manifests.stringPropertyNames())
            if (name.startsWith("edition.") && key != null) makeZip(key + "." + name.substring(8));

        String pem = Files.readString(stubs.resolve("../src/main/assets/server_cert.pem"));
        java.security.cert.Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        String keyPem = Files.readString(stubs.resolve("tls/server_key.pem"));
        byte[] der = Base64.getMimeDecoder().decode(keyPem.substring(keyPem.indexOf("-----BEGIN PRIVATE KEY-----") + 27,
                keyPem.indexOf("-----END PRIVATE KEY-----")));
        PrivateKey pk = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", pk, new char[0], new java.security.cert.Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        String address = System.getenv().getOrDefault("STUB_ADDR", "127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(address, 80), 0), https)) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stand-in server ready: product " + uuid + ", key " + key);
    }

    static String appString(String values, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(values);
        if (m.find()) return m.group(1).trim();
        System.out.println("no string " + name + " in src/main/res/values: the content host answers 404");
        return null;
    }

    /** The edition's zip: the title's text files and a drawn logo/PosterImage.png under the folder <key>.<edition>/. */
    static void makeZip(String baseName) throws IOException {
        Path title = data.resolve("title");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(run.resolve(baseName + ".zip")));
             Stream<Path> files = Files.walk(title)) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                String name = (baseName + "/" + title.relativize(f)).replace('\\', '/').replaceFirst("/$", "");
                zip.putNextEntry(new ZipEntry(Files.isDirectory(f) ? name + "/" : name));
                if (!Files.isDirectory(f)) zip.write(Files.readAllBytes(f));
            }
            zip.putNextEntry(new ZipEntry(baseName + "/logo/"));
            zip.putNextEntry(new ZipEntry(baseName + "/logo/PosterImage.png"));
            zip.write(png(300, 450, new Color(0x1E5AA8)));
        }
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        Object[] reply;
        try {
            reply = route(host, method, path, params(ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8)), body);
        } catch (Exception e) {
            reply = fail(400, "Bad request: " + e.getMessage());
        }
        byte[] out = reply[1] instanceof byte[] ? (byte[]) reply[1] : String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.length > 2 ? (String) reply[2] : "application/json");
        ex.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(method + " " + host + path + " -> " + reply[0]);
    }

    /** Returns {status, body} or {status, body, content type}. */
    static Object[] route(String host, String method, String path, Map<String, Object> p, byte[] body) throws Exception {
        switch (host + path) {
            case "groupapi.provider.example/api/login": {
                Map<String, Object> user = user("Email", p.get("Email"));
                if (user != null && user.get("Password").equals(p.get("password")))
                    return ok(json(map("status", "success", "CustomerId", user.get("CustomerId"),
                            "message", "Signed in as " + user.get("Email"))));
                return fail(401, "The email or password is incorrect.");
            }
            case "api.provider.example/api/resetpasswordlink": {
                Map<String, Object> user = user("Email", p.get("email"));
                if (user == null) return fail(404, "No account is registered under " + p.get("email") + ".");
                return ok(json(map("status", "success", "message", "A link to reset your password was sent to " + user.get("Email") + ".")));
            }
            case "api.publisher.example/api/publishedData": {
                Map<String, Object> user = user("CustomerId", p.get("CustomerId"));
                if (user == null) return fail(404, "No profile for customer " + p.get("CustomerId") + ".");
                Map<String, Object> profile = new LinkedHashMap<>(user);
                profile.remove("Password");
                return ok(json(profile));
            }
            case "sync.publisher.example/api/v1.0/customerdata/": {
                if (!method.equals("POST")) return fail(405, "Use POST");
                String id = String.valueOf(p.get("customer_id"));
                if (user("CustomerId", id) == null) return fail(404, "Unknown customer " + id + ".");
                Files.write(run.resolve("backups/" + id + ".json"), body);
                return ok(json(map("status", "success", "message", "Backup stored for customer " + id + ".")));
            }
            case "api.vendor.example/api/voucher":
                return fail(400, "Voucher " + p.get("voucherCode") + " is not valid for " + p.get("appProductId") + ".");
            case "api.vendor.example/api/receipt":
            case "app-api.vendor.example/api/receipt":
                return new Object[] {400, json(map("code", "2", "message", "The receipt for "
                        + (p.containsKey("ProductKey") ? p.get("ProductKey") : "this purchase") + " could not be verified."))};
            case "api.vendor.example/api/availability": {
                String code = String.valueOf(p.getOrDefault("voucher_code", "")).trim();
                if (code.isEmpty() || code.equals("null"))
                    return ok(json(map("ErrorCode", 4, "RequestType", "1", "Data", new ArrayList<>(),
                            "Message", "No serial number is assigned to device " + p.get("device_id") + ".")));
                return ok(json(map("ErrorCode", 3, "RequestType", "2", "Data", new LinkedHashMap<>(),
                        "Message", "Voucher code " + code + " is not valid.")));
            }
        }
        Matcher m = Pattern.compile("/api/v1\\.0/customerdata/(backup_available|restore)/([^/]+)").matcher(path);
        if (host.equals("sync.publisher.example") && m.matches()) {
            Path backup = run.resolve("backups/" + m.group(2).replaceAll("[^0-9A-Za-z_-]", "_") + ".json");
            if (!Files.exists(backup)) return fail(404, "No backup for customer " + m.group(2) + ".");
            if (m.group(1).equals("restore")) return ok(Files.readAllBytes(backup));
            return ok(json(map("status", "success", "message", "Backup of " + Files.getLastModifiedTime(backup) + " available.")));
        }
        if (host.equals("download.content.example") && path.matches("/media/[\\w.-]+")) {
            Path media = data.resolve("title" + path);
            if (Files.isRegularFile(media))
                return new Object[] {200, Files.readAllBytes(media), URLConnection.guessContentTypeFromName(path)};
        }
        if (host.equals("download.content.example") && uuid != null && key != null && path.startsWith(OTA + uuid + "/")) {
            String file = path.substring(OTA.length() + uuid.length() + 1);
            String version = file.equals(key + ".manifest") ? manifests.getProperty("title")
                    : file.equals("catalog.manifest") ? manifests.getProperty("catalog")
                    : file.startsWith(key + ".") && file.endsWith(".manifest")
                    ? manifests.getProperty("edition." + file.substring(key.length() + 1, file.length() - 9)) : null;
            if (version != null) return new Object[] {200, version.trim(), "text/plain"};
            if (file.equals("catalog.json")) return ok(Files.readAllBytes(data.resolve(file)));
            if (file.startsWith("images/") && catalogImages().contains(file.substring(7)))
                return new Object[] {200, png(200, 300, new Color(file.hashCode() & 0x7F7F7F)), "image/png"};
            Path zip = run.resolve(file);
            if (file.endsWith(".zip") && !file.contains("/") && Files.exists(zip))
                return new Object[] {200, Files.readAllBytes(zip), "application/zip"};
        }
        return fail(404, "Nothing at " + host + path + ".");
    }

    @SuppressWarnings("unchecked")
    static List<Object> catalogImages() throws IOException {
        List<Object> images = new ArrayList<>();
        for (Object product : (List<Object>) ((Map<String, Object>) parse(Files.readString(data.resolve("catalog.json")))).get("products"))
            images.add(((Map<String, Object>) product).get("imagePath"));
        return images;
    }

    static Object[] ok(Object body) { return new Object[] {200, body}; }

    static Object[] fail(int status, String message) {
        return new Object[] {status, json(map("status", "failure", "message", message))};
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> user(String field, Object value) throws IOException {
        for (Object u : (List<Object>) ((Map<String, Object>) parse(Files.readString(data.resolve("users.json")))).get("users")) {
            Map<String, Object> user = (Map<String, Object>) u;
            if (String.valueOf(user.get(field)).equalsIgnoreCase(String.valueOf(value).trim())) return user;
        }
        return null;
    }

    /** Query and body parameters: a JSON object body, or a form body, joined with the query string. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> params(String query, String body) {
        Map<String, Object> p = new LinkedHashMap<>();
        if (body.trim().startsWith("{")) p.putAll((Map<String, Object>) parse(body));
        else if (body.contains("=")) query = query == null ? body : query + "&" + body;
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v instanceof Map) return ((Map<?, ?>) v).entrySet().stream()
                .map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof List) return ((List<?>) v).stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
        if (v instanceof String) {
            StringBuilder s = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray())
                s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return s.append('"').toString();
        }
        return String.valueOf(v);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers longs or doubles. */
    static Object parse(String text) {
        int[] at = {0};
        Object v = value(text, at);
        if (skip(text, at) < text.length()) throw new IllegalArgumentException("trailing text in JSON");
        return v;
    }

    static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        return at[0];
    }

    static Object value(String s, int[] at) {
        char c = s.charAt(skip(s, at));
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (s.charAt(skip(s, at)) != (object ? '}' : ']')) {
                if (object) {
                    String k = (String) value(s, at);
                    if (s.charAt(skip(s, at)) != ':') throw new IllegalArgumentException("expected : in JSON");
                    at[0]++;
                    map.put(k, value(s, at));
                } else list.add(value(s, at));
                if (s.charAt(skip(s, at)) == ',') at[0]++;
            }
            at[0]++;
            return object ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char d = s.charAt(at[0]);
                if (d == '\\') {
                    d = s.charAt(++at[0]);
                    if (d == 'u') { d = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16); at[0] += 4; }
                    else d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                }
                b.append(d);
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null
                : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
    }
}
