// Stands in for the messenger's servers (REST API, calls API, MQTT broker, files), the host's dashboard, Giphy, Google Places and Agora's channel service, on the loopback address that the hosts file gives api.messenger.example.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    public static final String HOST = address("api.messenger.example");
    public static final int HTTPS_PORT = 443;
    public static final int MQTT_PORT = 8883;
    private static final String PASSWORD = "changeit";

    private static StubServer instance;

    private final Path dir;
    private final Store store;
    /** Paths a test asked to fail (POST /stub/fail, times 0 ends it), with how many more requests fail. */
    private final Map<String, Integer> failures = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver-http");
        t.setDaemon(true);
        return t;
    });
    private SSLServerSocket https;
    private Server broker;

    private StubServer(Path dir) throws IOException {
        this.dir = dir;
        this.store = new Store(dir.resolve("server/seed.json"), dir.resolve("server/files"), Files.createTempDirectory("stubserver-uploads"));
    }

    /** Starts the server in this JVM (once), from the stubs folder given by -Dstubserver.dir (default "stubs"). */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            StubServer s = new StubServer(Paths.get(System.getProperty("stubserver.dir", "stubs")).toAbsolutePath());
            s.store.reset();
            s.startHttps();
            s.startBroker();
            instance = s;
        }
        return instance;
    }

    /** The loopback address that the hosts file (-Djdk.net.hosts.file) gives the name; 127.0.0.1 without one. */
    static String address(String name) {
        try {
            return InetAddress.getByName(name).getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /** True if a stub server (this one or another process) answers on HOST:443. */
    public static boolean running() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.dir", "stubs"), "tls/truststore.p12"))) {
                trust.load(in, PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.messenger.example/stub/state").openConnection();
            c.setSSLSocketFactory(ctx.getSocketFactory());
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        if (running()) {
            System.out.println("stubserver already running on " + HOST + ":" + HTTPS_PORT + " and " + HOST + ":" + MQTT_PORT);
            return;
        }
        StubServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stubserver ready: https://api.messenger.example/ (" + HOST + ":" + HTTPS_PORT + "), ssl://api.messenger.example:"
                + MQTT_PORT + " (" + HOST + ":" + MQTT_PORT + ")");
        Thread.currentThread().join();
    }

    public Store store() {
        return store;
    }

    public static synchronized void stopRunning() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private void stop() {
        try {
            https.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broker.stopServer();
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- MQTT

    private void startBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", HOST);
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(MQTT_PORT));
        p.setProperty("jks_path", dir.resolve("tls/keystore.p12").toString());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", PASSWORD);
        p.setProperty("key_manager_password", PASSWORD);
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(1 << 20));
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new org.apache.log4j.ConsoleAppender(new org.apache.log4j.PatternLayout("stubserver: %p %c %m%n"), "System.err"));
            root.setLevel(org.apache.log4j.Level.ERROR);
        }
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stubserver";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                store.onConnection(msg.getUsername(), msg.getClientID(), true);
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage msg) {
                store.onConnection(msg.getUsername(), msg.getClientID(), false);
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage msg) {
                store.onConnection(msg.getUsername(), msg.getClientID(), false);
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                try {
                    store.onPublish(msg.getTopicName(), msg.getUsername(), msg.getPayload().toString(StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    System.err.println("stubserver: MQTT " + msg.getTopicName() + ": " + e);
                } finally {
                    super.onPublish(msg);
                }
            }
        }));
        store.setEvents((topic, payload) -> broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.toString(), StandardCharsets.UTF_8))
                .build(), "stubserver"));
    }

    // ---------------------------------------------------------------- HTTPS
    // com.sun.net.httpserver refuses the raw '{' '}' of the app's ?filter= (400 Bad request URI), so requests are read here.

    private void startHttps() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("tls/keystore.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(HTTPS_PORT, 50, InetAddress.getByName(HOST));
        Thread accept = new Thread(() -> {
            while (!https.isClosed()) {
                try {
                    Socket s = https.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!https.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "stubserver-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** One connection: requests one after another while the client keeps it open. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] start = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                byte[] body = readBody(in, headers);
                Reply reply;
                try {
                    reply = handle(start[0], start[1], headers, body);
                } catch (Store.HttpError e) {
                    reply = error(e.code, e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    boolean bad = e instanceof com.google.gson.JsonParseException || e instanceof IllegalArgumentException
                            || e instanceof IllegalStateException || e instanceof ClassCastException;
                    reply = error(bad ? 400 : 500, String.valueOf(e));
                }
                if (reply.status >= 400) {
                    System.err.println("stubserver: " + start[0] + " " + headers.get("host") + start[1] + " -> " + reply.status + " " + new String(reply.body, StandardCharsets.UTF_8));
                }
                boolean close = "close".equalsIgnoreCase(headers.get("connection")) || start[2].equals("HTTP/1.0");
                out.write(("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\nContent-Type: " + reply.type
                        + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(reply.body);
                out.flush();
                if (close) {
                    return;
                }
            }
        } catch (SocketException | javax.net.ssl.SSLException | java.net.SocketTimeoutException e) {
            // the client went away
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Reply handle(String method, String target, Map<String, String> headers, byte[] body) throws Exception {
        String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String contentType = headers.getOrDefault("content-type", "");
        Map<String, Store.Upload> files = new HashMap<>();
        JsonObject json = new JsonObject();
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, json, files);
        } else if (body.length > 0 && (contentType.contains("json") || body[0] == '{')) {
            json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String[] seg = path.substring(1).split("/");
        synchronized (failures) {
            Integer left = failures.remove(path);
            if (left != null && left > 0) {
                if (left > 1) {
                    failures.put(path, left - 1);
                }
                throw new Store.HttpError(500, "failure asked for by a test");
            }
        }

        if (host.equals("api.giphy.com")) {
            // Only the trending and search lists for gifs and stickers are served here. Any other
            // Giphy path, such as random, translate or lookup by id, gets a 404 from this stub,
            // unlike Giphy's API, which serves those endpoints.
            if (method.equals("GET") && seg.length == 3 && seg[0].equals("v1") && (seg[1].equals("gifs") || seg[1].equals("stickers"))
                    && (seg[2].equals("trending") || seg[2].equals("search"))) {
                return json(200, store.giphy(seg[1], seg[2], query));
            }
            throw new Store.HttpError(404, "no route " + path);
        }
        if (host.equals("maps.googleapis.com")) {
            // Only nearbysearch and textsearch with JSON output are served here. Other Places
            // endpoints, such as details or autocomplete, and the xml output form get a 404 from
            // this stub, unlike the Google Places web service, which answers them.
            if (method.equals("GET") && seg.length == 5 && path.startsWith("/maps/api/place/") && seg[4].equals("json")
                    && (seg[3].equals("nearbysearch") || seg[3].equals("textsearch"))) {
                return json(200, store.places(seg[3], query));
            }
            throw new Store.HttpError(404, "no route " + path);
        }
        if (method.equals("GET") && path.startsWith("/files/")) {
            String name = path.substring(7);
            byte[] data = store.file(decode(name));
            if (data == null) {
                throw new Store.HttpError(404, "no file " + name);
            }
            String type = URLConnection.guessContentTypeFromName(name);
            return new Reply(200, type == null ? "application/octet-stream" : type, data);
        }
        if (method.equals("GET") && path.equals("/host/dashboard")) {
            return json(200, store.dashboard());
        }
        if (seg.length >= 3 && seg[0].equals("agora") && seg[1].equals("channels")) {
            String action = seg.length > 3 ? seg[3] : null;
            if (method.equals(action == null ? "GET" : "POST")) {
                return json(200, store.channel(seg[2], action, json));
            }
        }
        if (path.equals("/stub/state") && method.equals("GET")) {
            return json(200, store.state());
        }
        if (path.equals("/stub/reset") && method.equals("POST")) {
            synchronized (failures) {
                failures.clear();
            }
            store.reset();
            return json(200, new JsonObject());
        }
        if (path.equals("/stub/fail") && method.equals("POST")) {
            synchronized (failures) {
                failures.put(Store.str(json, "path"), json.get("times").getAsInt());
            }
            return json(200, new JsonObject());
        }
        if (path.equals("/stub/users") && method.equals("POST")) {
            return json(200, store.addUser(json));
        }
        if (path.equals("/stub/friends") && (method.equals("POST") || method.equals("DELETE"))) {
            return json(200, store.friendship(Store.str(json, "userId"), Store.str(json, "friendId"), method.equals("POST")));
        }
        for (String prefix : new String[]{"/api/", "/v1/", "/dev/"}) {
            if (path.startsWith(prefix)) {
                return json(200, store.api(method, path.substring(prefix.length()), query, json, files));
            }
        }
        throw new Store.HttpError(404, "no route " + method + " " + path);
    }

    private static void parseMultipart(byte[] body, String contentType, JsonObject fields, Map<String, Store.Upload> files) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int next = indexOf(data, delimiter, start);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headerEnd + 4, next);
            String name = param(head, "name");
            String fileName = param(head, "filename");
            if (fileName == null) {
                fields.addProperty(name, new String(content, StandardCharsets.UTF_8));
            } else {
                String type = null;
                for (String h : head.split("\r\n")) {
                    if (h.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        type = h.substring(13).trim();
                    }
                }
                files.put(name, new Store.Upload(fileName, type, content));
            }
            at = next;
        }
    }

    private static String param(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(readN(in, size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
            return body.toByteArray();
        }
        return readN(in, Integer.parseInt(headers.getOrDefault("content-length", "0")));
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                throw new SocketException("body cut short");
            }
            got += r;
        }
        return b;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("statusCode", status);
        e.addProperty("name", reason(status));
        e.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", e);
        return json(status, out);
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            default:
                return "Internal Server Error";
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
