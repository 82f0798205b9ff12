/*
 * Stand-in for the cabinet server at https://cabinet.example/, which can't be had here. It serves
 * only what the app calls, from state it keeps: GET /api/session and GET /api/notifications for
 * the __Host-ladvi_session cookie, and any other path as a file held for the session's user.
 * Users are signed in and given notifications and files through its methods, or through commands
 * on standard input when started on its own. JDK only; it listens on 127.0.0.1 port 443 because
 * the app's URLs name the default port.
 */
package cabinet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CabinetServer {
    private static final String SESSION_COOKIE = "__Host-ladvi_session";

    private final HttpsServer server;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> tenants = new HashMap<>();
    /** Notification id to its read flag, per user, in the order they were added. */
    private final Map<String, Map<Long, Boolean>> notifications = new HashMap<>();
    private final Map<String, Map<String, File>> files = new HashMap<>();
    private long lastId;

    private static final class File {
        final String type;
        final byte[] bytes;

        File(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private CabinetServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:443 with the PKCS12 key store (password changeit) that the build makes. */
    public static CabinetServer start(String keyStorePath) throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStorePath)) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, new SecureRandom());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        CabinetServer cabinet = new CabinetServer(https);
        https.createContext("/", cabinet::handle);
        https.start();
        return cabinet;
    }

    public void stop() {
        server.stop(0);
    }

    /** Returns the session cookie value for a new session of the user. */
    public synchronized String signIn(String user, String tenant) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        tenants.put(user, tenant);
        return session;
    }

    public synchronized void signOut(String session) {
        sessions.remove(session);
    }

    /** Adds an unread notification for the user and returns its id. */
    public synchronized long addNotification(String user) {
        lastId += 1;
        notifications.computeIfAbsent(user, key -> new LinkedHashMap<>()).put(lastId, false);
        return lastId;
    }

    public synchronized void readAll(String user) {
        notifications.getOrDefault(user, new HashMap<>()).replaceAll((id, read) -> true);
    }

    /** Holds a file for the user at a path such as /files/report.pdf. */
    public synchronized void addFile(String user, String path, String type, byte[] bytes) {
        files.computeIfAbsent(user, key -> new HashMap<>()).put(path, new File(type, bytes));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                String user = sessions.get(session(exchange.getRequestHeaders().getFirst("Cookie")));
                if (!"GET".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "text/plain", new byte[0]);
                } else if ("/api/session".equals(path) || "/api/notifications".equals(path)) {
                    if (user == null) {
                        answer(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                    } else {
                        answer(exchange, 200, "application/json",
                                api(path, user).getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    File file = user == null ? null : files.getOrDefault(user, Map.of()).get(path);
                    if (file == null) {
                        answer(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        answer(exchange, 200, file.type, file.bytes);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String api(String path, String user) {
        if ("/api/session".equals(path)) {
            return "{\"user\":{\"id\":\"" + user + "\",\"tenant\":\"" + tenants.get(user) + "\"}}";
        }
        StringBuilder items = new StringBuilder();
        int unread = 0;
        for (Map.Entry<Long, Boolean> item : notifications.getOrDefault(user, Map.of()).entrySet()) {
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":").append(item.getKey()).append('}');
            if (!item.getValue()) unread += 1;
        }
        return "{\"items\":[" + items + "],\"unread\":" + unread + "}";
    }

    private static String session(String cookies) {
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) return pair[1];
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * java stubs/cabinet/CabinetServer.java target/stub/cabinet.p12, then one command a line:
     * signin USER TENANT, signout SESSION, notify USER, read USER, file USER PATH TYPE TEXT, stop.
     */
    public static void main(String[] args) throws Exception {
        CabinetServer cabinet = start(args[0]);
        System.out.println("cabinet.example stand-in on 127.0.0.1:443");
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = commands.readLine()) != null; ) {
            String[] word = line.trim().split(" ", 5);
            try {
                switch (word[0]) {
                    case "signin" -> System.out.println(SESSION_COOKIE + "=" + cabinet.signIn(word[1], word[2]));
                    case "signout" -> cabinet.signOut(word[1]);
                    case "notify" -> System.out.println(cabinet.addNotification(word[1]));
                    case "read" -> cabinet.readAll(word[1]);
                    case "file" -> cabinet.addFile(word[1], word[2], word[3],
                            word[4].getBytes(StandardCharsets.UTF_8));
                    case "stop" -> {
                        cabinet.stop();
                        return;
                    }
                    default -> System.out.println("unknown command");
                }
            } catch (ArrayIndexOutOfBoundsException missing) {
                System.out.println("missing argument");
            }
        }
        cabinet.stop();
    }
}
