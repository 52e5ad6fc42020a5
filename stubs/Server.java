// Stand-in for the app's two servers, meditation-sync.example (sessions) and meditation.example
// (videos), which can't be had here: one small HTTPS server. Run it alone with `java stubs/Server.java`;
// tests start it in their own JVM with Server.start(...). Its settings are system properties:
//   stub.tokens    comma-separated bearer tokens it accepts; any other token gets 401 on every route
//   stub.port      port (443)
//   stub.videos    folder whose files make the video catalog (stubs/videos)
//   stub.keystore  PKCS12 key store with the self-signed certificate that the build makes
//                  (target/stub.p12, password changeit)
// The app reaches it through the hosts file stubs/hosts (-Djdk.net.hosts.file) and trusts it through
// target/trust.p12 (-Djavax.net.ssl.trustStore).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern IMAGE = Pattern.compile("(?i).*\\.(png|jpe?g|webp)$");

    private final Set<String> tokens;
    private final File videos;
    /** token -> session id -> the session's JSON as it was posted. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();

    private Server(Set<String> tokens, File videos) {
        this.tokens = tokens;
        this.videos = videos;
    }

    public static void main(String[] args) throws Exception {
        Set<String> tokens = Arrays.stream(System.getProperty("stub.tokens", "").split(","))
            .map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toSet());
        int port = Integer.getInteger("stub.port", 443);
        start(port, tokens, new File(System.getProperty("stub.videos", "stubs/videos")),
            new File(System.getProperty("stub.keystore", "target/stub.p12")));
        System.out.println("Stand-in server on https://localhost:" + port + ", " + tokens.size() + " token(s) accepted");
    }

    public static HttpsServer start(int port, Set<String> tokens, File videos, File keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Server(tokens, videos)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (!tokens.contains(token)) {
                send(ex, 401, "{\"error\":\"unknown token\"}");
            } else if (path.equals("/v1/sessions") && ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String id = field(body, "id");
                if (id == null) {
                    send(ex, 400, "{\"error\":\"no id\"}");
                    return;
                }
                sessions.computeIfAbsent(token, t -> new ConcurrentHashMap<>()).put(id, body);
                send(ex, 200, body);
            } else if (path.equals("/v1/sessions") && get) {
                String query = ex.getRequestURI().getQuery();
                Matcher limit = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(query == null ? "" : query);
                List<String> list = new ArrayList<>(sessions.getOrDefault(token, Map.of()).values());
                list.sort(Comparator.comparing((String s) -> String.valueOf(field(s, "startedAt"))).reversed());
                if (limit.find()) list = list.subList(0, Math.min(list.size(), Integer.parseInt(limit.group(1))));
                send(ex, 200, "{\"sessions\":[" + String.join(",", list) + "]}");
            } else if (path.equals("/v1/videos") && get) {
                send(ex, 200, "{\"videos\":[" + catalog() + "]}");
            } else if (path.startsWith("/v1/videos/") && get) {
                String name = path.substring("/v1/videos/".length());
                String[] names = videos.list();
                if (names == null || !Arrays.asList(names).contains(name)) {
                    send(ex, 404, "{\"error\":\"no such file\"}");
                    return;
                }
                File file = new File(videos, name);
                String type = URLConnection.guessContentTypeFromName(name);
                ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                ex.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), ex.getResponseBody());
            } else {
                send(ex, 404, "{\"error\":\"no such route\"}");
            }
        } finally {
            ex.close();
        }
    }

    /** One entry per file of the videos folder that is not an image; an image of the same base name is its thumb. */
    private String catalog() {
        File[] files = videos.listFiles(File::isFile);
        if (files == null) return "";
        Arrays.sort(files);
        List<String> entries = new ArrayList<>();
        for (File f : files) {
            if (IMAGE.matcher(f.getName()).matches()) continue;
            String base = baseName(f.getName());
            String thumb = Arrays.stream(files).map(File::getName)
                .filter(n -> IMAGE.matcher(n).matches() && baseName(n).equals(base))
                .findFirst().orElse(null);
            entries.add("{\"id\":" + quote(base) + ",\"title\":" + quote(base.replace('-', ' ').replace('_', ' '))
                + ",\"file\":" + quote(f.getName()) + ",\"sizeBytes\":" + f.length()
                + (thumb == null ? "" : ",\"thumb\":" + quote(thumb)) + "}");
        }
        return String.join(",", entries);
    }

    private static String baseName(String file) {
        return file.replaceFirst("\\.[^.]*$", "");
    }

    /** The value of a string field of a flat JSON object, as written (escapes kept), or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
