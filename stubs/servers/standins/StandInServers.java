// Stand-in for the three servers the app calls (media API api.media.example, app service
// service.example, video converter *.onlinevideoconverter.com), written from the app's calls.
// JDK only; data files in stubs/servers/data. Run from the project root:
// java -Djdk.net.hosts.file=stubs/servers/hosts stubs/servers/standins/StandInServers.java
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServers implements HttpHandler {
    static final String DATA = "stubs/servers/data/";
    static final long LIMIT_MS = 20 * 60 * 1000;
    static final String MEDIA = "api.media.example", SITE = "www.onlinevideoconverter.com";
    static final String SERVER_URL = "https://srv1.onlinevideoconverter.com";

    static class Job {
        String video, ext, key, page;
        boolean started;
        int polls;
    }

    private final Map<String, String[]> catalog = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, String> converted = new HashMap<>(), pages = new HashMap<>();
    private final Map<String, String[]> faults = new HashMap<>();
    private final List<Map<String, String>> contacts = new ArrayList<>(), errors = new ArrayList<>();
    private int counter = 1000;
    private final HttpServer http;
    private final HttpsServer https;

    public static StandInServers start() throws Exception {
        return new StandInServers();
    }

    private StandInServers() throws Exception {
        for (String line : data("catalog.tsv").split("\n")) {
            String[] f = line.split("\t");
            catalog.put(f[0], new String[]{f[1], f[2]});
        }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore", "target/test-tls/server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Under Robolectric, Conscrypt heads the security providers and the JDK's TLS engine fails
        // to initialise with it: the first engine is made while it is out of the list.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (conscrypt != null) {
            Security.insertProviderAt(conscrypt, 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this);
        https.createContext("/", this);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Contact form posts kept by the media API, one map of form fields each. */
    public synchronized List<Map<String, String>> contacts() {
        return new ArrayList<>(contacts);
    }

    /** Error reports posted to /app/error.php, one map of form fields each. */
    public synchronized List<Map<String, String>> errorReports() {
        return new ArrayList<>(errors);
    }

    /** Test hook: the next request on this path, or converter call of this function, gets this status and body. */
    public synchronized void failNext(String path, int status, String body) {
        faults.put(path, new String[]{String.valueOf(status), body});
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(body);
        // Unlike the real services, a queued fault is answered before any routing. It is looked up
        // by path first and only then by the converter's function field, and remove() means each
        // fault serves one request.
        String[] fault = faults.containsKey(path) ? faults.remove(path) : faults.remove(String.valueOf(p.get("function")));
        if (fault != null) {
            send(ex, Integer.parseInt(fault[0]), fault[1]);
        } else if (host.equals(MEDIA) && path.equals("/youtube.php")) {
            media(ex, p, body);
        } else if (host.equals("service.example") && path.equals("/app/config.php")) {
            send(ex, 200, data("config.json"));
        } else if (host.equals("service.example") && path.equals("/app/update.php")) {
            send(ex, 200, data("update.json"));
        } else if (host.equals("service.example") && path.equals("/app/error.php")) {
            errors.add(body);
            send(ex, 200, "ok");
        } else if (host.matches("(www3|srv1)\\.onlinevideoconverter\\.com") && path.equals("/webservice")) {
            send(ex, 200, convert(p));
        } else if (host.equals(SITE) && path.equals("/success") && pages.containsKey(p.get("id"))) {
            send(ex, 200, "<html><body><a id=\"downloadq\" href=\"" + pages.get(p.get("id")) + "\">Download</a></body></html>");
        } else if (files.containsKey(host + path)) {
            send(ex, 200, files.get(host + path), path.endsWith(".mp3") ? "audio/mpeg" : "video/mp4");
        } else {
            send(ex, 404, "<html><body>Not found</body></html>");
        }
    }

    private void media(HttpExchange ex, Map<String, String> p, Map<String, String> body) throws IOException {
        if ("contact".equals(p.get("cmd"))) {
            for (String k : new String[]{"name", "email", "message"}) {
                if (body.getOrDefault(k, "").isEmpty()) {
                    send(ex, 400, "missing " + k);
                    return;
                }
            }
            contacts.add(body);
            send(ex, 200, "{\"status\":\"ok\"}");
        } else if (p.containsKey("id")) {
            String id = p.get("id"), key = MEDIA + "/files/" + id + ".mp3";
            String[] item = catalog.get(id);
            String ok = "{\"status\":\"ok\",\"from\":\"%s\",\"mp3\":\"http://" + key + "\"}";
            if (item == null) {
                send(ex, 200, "{\"status\":\"fail\",\"from\":\"notFound\"}");
            } else if (Long.parseLong(item[1]) > LIMIT_MS) {
                send(ex, 200, "{\"status\":\"fail\",\"from\":\"longDuration\"}");
            } else if ("mp3".equals(p.get("download"))) {
                files.put(key, made(id, "mp3"));
                send(ex, 200, String.format(ok, "download"));
            } else {
                send(ex, 200, files.containsKey(key) ? String.format(ok, "cache") : "{\"status\":\"fail\",\"from\":\"cache\"}");
            }
        } else {
            String[] words = p.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            if (words[0].isEmpty()) {
                send(ex, 200, "{\"status\":\"fail\",\"message\":\"empty query\"}");
                return;
            }
            StringBuilder items = new StringBuilder();
            search:
            for (Map.Entry<String, String[]> e : catalog.entrySet()) {
                for (String w : words) {
                    if (!e.getValue()[0].toLowerCase(Locale.ROOT).contains(w)) continue search;
                }
                items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(q(e.getKey()))
                        .append(",\"title\":").append(q(e.getValue()[0])).append(",\"duration\":").append(e.getValue()[1]).append('}');
            }
            send(ex, 200, "{\"status\":\"ok\",\"items\":[" + items + "]}");
        }
    }

    private String convert(Map<String, String> p) {
        String f = String.valueOf(p.get("function"));
        if (f.equals("validate")) {
            String id = String.valueOf(p.get("args[urlEntryUser]")).replaceFirst(".*[?&]v=", ""), ext = p.get("args[requestExt]");
            if (!catalog.containsKey(id) || !("mp3".equals(ext) || "mp4".equals(ext))) return "Unknown video";
            String done = converted.get(id + "." + ext);
            if (done != null) return result("\"id_process\":\"-1\",\"serverId\":\"-1\",\"dPageId\":" + q(done));
            Job j = new Job();
            j.video = id;
            j.ext = ext;
            j.key = UUID.randomUUID().toString().replace("-", "");
            String idProcess = String.valueOf(++counter);
            jobs.put(idProcess, j);
            return result("\"id_process\":" + q(idProcess) + ",\"serverId\":\"1\",\"keyHash\":" + q("m:" + j.key)
                    + ",\"serverUrl\":" + q(SERVER_URL) + ",\"title\":" + q(catalog.get(id)[0]));
        }
        Job j = jobs.get(p.get("args[id_process]"));
        if (j == null || !j.key.equals(p.get("args[keyHash]"))) return "Unknown job";
        switch (f) {
            case "processVideo":
                j.started = true;
                return result("\"dPageId\":" + q(j.page == null ? "0" : j.page));
            case "getStatusVideo":
                // Conversion is simulated: status stays waiting until processVideo, then reads
                // processing for two polls, and the third poll creates the file and ends with
                // processFileEnd.
                if (j.page == null && (!j.started || ++j.polls < 3)) return result("\"status\":" + q(j.started ? "processing" : "waiting"));
                if (j.page == null) {
                    j.page = String.valueOf(++counter);
                    String key = SITE + "/files/" + j.page + "." + j.ext;
                    files.put(key, made(j.video, j.ext));
                    pages.put(j.page, "https://" + key);
                    converted.put(j.video + "." + j.ext, j.page);
                }
                return result("\"status\":\"processFileEnd\"");
            case "getDownloadVideoFilename":
                return j.page == null ? "Job not finished" : result("\"dPageId\":" + q(j.page));
        }
        return "Unknown function";
    }

    /**
     * The "converted" files are one line of text naming format, id and catalog title, not audio or
     * video, though they are served as audio/mpeg or video/mp4.
     */
    private byte[] made(String id, String ext) {
        return ("stand-in " + ext + " of " + id + " \"" + catalog.get(id)[0] + "\"\n").getBytes(UTF_8);
    }

    private static String result(String fields) {
        return "{\"result\":{" + fields + "}}";
    }

    private static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + name)), UTF_8).replaceAll("(?m)^#.*\n", "").trim();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, text.getBytes(UTF_8), text.startsWith("{") ? "application/json" : text.startsWith("<") ? "text/html" : "text/plain");
    }

    private static void send(HttpExchange ex, int status, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
