// Stand-in for the library's back end (its real servers can't be had here): a small working server
// of our own, JDK only. The library's HTTPS requests reach it through a CONNECT proxy on 127.0.0.1
// (https.proxyHost/https.proxyPort) and a loopback HttpsServer whose certificate the JVM trusts
// (javax.net.ssl.trustStore); the build's test configuration sets both. It keeps devices,
// sessions, events, uploads and metrics, answers from that state, and refuses unknown keys,
// unknown devices or sessions, and malformed JSON.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackEnd {
    /** What the back end asks of each session it starts. */
    public static final class Settings {
        public List<String> startingEvents = List.of();
        public String errorLogLevel = "";
        public boolean record;
        public int bitrate = 256000, framerate = 10, seconds = 4, chunkTime = 2;
    }

    public static final class Session {
        public final String id, deviceId;
        public volatile String state = "started";
        public final List<String> failures = Collections.synchronizedList(new ArrayList<>());
        public final List<Boolean> completes = Collections.synchronizedList(new ArrayList<>());
        public final List<Object> metrics = Collections.synchronizedList(new ArrayList<>());

        public Session(String id, String deviceId) {
            this.id = id;
            this.deviceId = deviceId;
        }
    }

    public static final class Upload {
        public final String name, contentType;
        public final long size;
        public final String text;

        Upload(String name, String contentType, byte[] content) {
            this.name = name;
            this.contentType = contentType;
            this.size = content.length;
            this.text = contentType.startsWith("text/") ? new String(content, StandardCharsets.UTF_8) : null;
        }
    }

    private final String developerKey, projectKey;
    public volatile Settings settings;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public final Map<String, Map<String, Object>> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Bodies posted to /device/log (session-start events and log dumps). */
    public final List<Map<String, Object>> logs = Collections.synchronizedList(new ArrayList<>());
    /** Bodies posted to /device/log/batch. */
    public final List<Map<String, Object>> batches = Collections.synchronizedList(new ArrayList<>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** One line per request: host, path and outcome. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackEnd(String developerKey, String projectKey, Settings settings) throws Exception {
        this.developerKey = developerKey;
        this.projectKey = projectKey;
        this.settings = settings;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::Handle);
        server.setExecutor(Executors.newCachedThreadPool(BackEnd::Daemon));
        server.start();

        proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        Daemon(this::AcceptTunnels).start();
    }

    /** Starts the back end behind the proxy port that the JVM's https.proxyPort names. */
    public static BackEnd start(String developerKey, String projectKey, Settings settings) throws Exception {
        return new BackEnd(developerKey, projectKey, settings);
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Waits, up to the given time, for what the back end holds to meet the condition. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    // <editor-fold desc="Requests">

    private void Handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply;
        try {
            if (host.equals(developerKey + "files.telemetry.example") && path.equals("/upload")) {
                reply = Upload(exchange, body);
            } else if (!host.equals(developerKey + "api.telemetry.example") && !host.equals(developerKey + "poll.gamelytica.com")) {
                reply = Error(401, "Unknown developer key");
            } else {
                Map<String, Object> json = Json.Object(new String(body, StandardCharsets.UTF_8));
                if (!developerKey.equals(json.get("developer")) || !projectKey.equals(json.get("project")))
                    reply = Error(401, "Unknown developer or project key");
                else
                    reply = Route(path, json);
            }
        } catch (IllegalArgumentException malformed) {
            status = 400;
            reply = Error(400, "Malformed JSON: " + malformed.getMessage());
        }
        String line = host + " " + path + " -> " + status + " " + reply;
        requests.add(line);
        System.out.println("[back end] " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String Route(String path, Map<String, Object> json) {
        String deviceId = (String) json.get("device");
        switch (path) {
            case "/device/register":
                deviceId = UUID.randomUUID().toString();
                devices.put(deviceId, json);
                return "{\"data\":{\"device\":{\"id\":\"" + deviceId + "\"}," + SessionData(deviceId, settings.startingEvents.isEmpty(), true) + "}}";
            case "/device/session/start":
                if (!devices.containsKey(deviceId)) return Error(404, "Unknown device");
                return "{\"data\":{" + SessionData(deviceId, settings.startingEvents.isEmpty(), true) + "}}";
            case "/device/log":
            case "/device/log/batch":
                if (!devices.containsKey(deviceId)) return Error(404, "Unknown device");
                (path.endsWith("batch") ? batches : logs).add(json);
                boolean starts = path.endsWith("log") && Boolean.TRUE.equals(json.get("canRecord")) && settings.startingEvents.contains(json.get("name"));
                return "{\"data\":{\"success\":true" + (starts ? "," + SessionData(deviceId, true, false) : "") + "}}";
            default:
                Session session = sessions.get((String) json.get("session"));
                if (session == null || !session.deviceId.equals(deviceId)) return Error(404, "Unknown session");
                switch (path) {
                    case "/device/session/pendingFiles": session.state = "pending"; break;
                    case "/device/session/complete":
                        session.completes.add(Boolean.TRUE.equals(json.get("final")));
                        session.state = Boolean.TRUE.equals(json.get("final")) ? "complete" : "uploading";
                        break;
                    case "/device/session/failed": session.state = "failed"; session.failures.add((String) json.get("reason")); break;
                    case "/device/session/reject": session.state = "rejected"; break;
                    case "/device/session/logMetrics": session.metrics.add(json.get("data")); break;
                    default: return Error(404, "Unknown path " + path);
                }
                return "{\"data\":{\"success\":true}}";
        }
    }

    /** The session data members: starting events and log level, and a new session when one is to record. */
    private String SessionData(String deviceId, boolean withSession, boolean withStartingEvents) {
        StringBuilder data = new StringBuilder("\"errorLogLevel\":\"" + settings.errorLogLevel + "\"");
        if (withStartingEvents) {
            data.append(",\"startingEvents\":[");
            for (int i = 0; i < settings.startingEvents.size(); i++)
                data.append(i > 0 ? "," : "").append('"').append(settings.startingEvents.get(i)).append('"');
            data.append(']');
        }
        if (withSession && settings.record) {
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, new Session(sessionId, deviceId));
            data.append(",\"session\":{\"id\":\"").append(sessionId).append("\"},\"request\":{\"bitrate\":").append(settings.bitrate)
                    .append(",\"framerate\":").append(settings.framerate).append(",\"seconds\":").append(settings.seconds)
                    .append(",\"chunkTime\":").append(settings.chunkTime).append('}');
        }
        return data.toString();
    }

    /** Keeps the multipart "video" part's file; the X-API-KEY header is required. */
    private String Upload(HttpExchange exchange, byte[] body) {
        if (exchange.getRequestHeaders().getFirst("X-API-KEY") == null) return Error(401, "Missing X-API-KEY");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return Error(400, "Not multipart");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String mark = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (int start = all.indexOf(mark); start >= 0; ) {
            int next = all.indexOf(mark, start + mark.length());
            if (next < 0) break;
            String part = all.substring(start + mark.length(), next);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, Math.max(split, 0));
            if (split > 0 && headers.contains("name=\"video\"")) {
                String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                String contentType = headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1");
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                uploads.add(new Upload(name, contentType, content));
                return "{\"data\":{\"success\":true,\"name\":\"" + name + "\",\"size\":" + content.length + "}}";
            }
            start = next;
        }
        return Error(400, "No video part");
    }

    private static String Error(int code, String message) {
        return "{\"data\":{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'") + "\"}}}";
    }
    // </editor-fold>

    // <editor-fold desc="CONNECT proxy">

    private void AcceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Daemon(() -> Tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers a CONNECT and pipes both ways to the HTTPS server, whatever host was asked for. */
    private void Tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) return;
                matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread back = Daemon(() -> Pipe(upstream, client));
            back.start();
            Pipe(client, upstream);
            back.join();
        } catch (IOException | InterruptedException e) {
            // The connection ended.
        }
    }

    private static void Pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // One side closed.
        }
    }

    private static Thread Daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "back end");
        thread.setDaemon(true);
        return thread;
    }
    // </editor-fold>

    /** A small strict JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> Object(String text) {
            Json json = new Json(text);
            Object value = json.Value();
            json.Space();
            if (json.at != text.length() || !(value instanceof Map)) throw new IllegalArgumentException("not one JSON object");
            return (Map<String, Object>) value;
        }

        private Object Value() {
            Space();
            if (at >= text.length()) throw new IllegalArgumentException("unexpected end");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                Space();
                if (Take('}')) return map;
                do {
                    Space();
                    if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("key expected at " + at);
                    String key = (String) Value();
                    Space();
                    if (!Take(':')) throw new IllegalArgumentException("':' expected at " + at);
                    map.put(key, Value());
                    Space();
                } while (Take(','));
                if (!Take('}')) throw new IllegalArgumentException("'}' expected at " + at);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                Space();
                if (Take(']')) return list;
                do {
                    list.add(Value());
                    Space();
                } while (Take(','));
                if (!Take(']')) throw new IllegalArgumentException("']' expected at " + at);
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                at++;
                while (at < text.length() && text.charAt(at) != '"') {
                    char ch = text.charAt(at++);
                    if (ch < 0x20) throw new IllegalArgumentException("control character in string");
                    if (ch == '\\') {
                        if (at >= text.length()) break;
                        char e = text.charAt(at++);
                        int simple = "\"\\/bfnrt".indexOf(e);
                        if (e == 'u' && at + 4 <= text.length()) {
                            ch = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else if (simple >= 0) {
                            ch = "\"\\/\b\f\n\r\t".charAt(simple);
                        } else throw new IllegalArgumentException("bad escape at " + at);
                    }
                    s.append(ch);
                }
                if (!Take('"')) throw new IllegalArgumentException("unterminated string");
                return s.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            try {
                return Double.parseDouble(text.substring(start, at));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
        }

        private boolean Take(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void Space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
