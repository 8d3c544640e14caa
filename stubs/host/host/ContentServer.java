package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the content server and the video open API, which can't be had here. Serves a
 * folder on loopback: any file under it (the video list, images, videos, ad JSON; "{host}" in a
 * .json file becomes this server's address), and under /iqiyi the open API: /auth gives a token
 * for a non-empty client_id, /playinfo lists the folder's files for a video id as mp4 qualities
 * (&lt;id&gt;.mp4 is quality "1", &lt;id&gt;_&lt;q&gt;.mp4 quality q); an unknown id or token fails.
 * Each request path is logged.
 */
public class ContentServer {

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create();
        for (int wait = 0; ; wait++) { // another run on this machine may hold the port for a while
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (java.net.BindException e) {
                if (wait == 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[content] " + ex.getRequestMethod() + " " + ex.getRequestURI());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/iqiyi/auth")) {
                String id = q.getOrDefault("client_id", "");
                if (id.isEmpty()) {
                    send(ex, 200, "application/json", fail("Q00401", "no client").getBytes(StandardCharsets.UTF_8));
                } else {
                    String token = Long.toHexString(System.nanoTime());
                    tokens.add(token);
                    send(ex, 200, "application/json",
                            ("{\"code\":\"A00000\",\"data\":{\"access_token\":\"" + token + "\"}}").getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/iqiyi/playinfo")) {
                send(ex, 200, "application/json", playInfo(q, host).getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if (file.getName().endsWith(".json")) {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    send(ex, 200, "application/json", text.replace("{host}", host).getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = file.getName().endsWith(".mp4") ? "video/mp4"
                            : file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
                    send(ex, 200, type, Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            ex.close();
        }
    }

    private String playInfo(Map<String, String> q, String host) {
        if (!tokens.contains(q.getOrDefault("access_token", ""))) return fail("Q00401", "not authorized");
        String id = q.getOrDefault("id", "");
        StringBuilder mp4 = new StringBuilder();
        String[] names = root.list();
        for (String name : names == null ? new String[0] : names) {
            String quality = name.equals(id + ".mp4") ? "1"
                    : name.startsWith(id + "_") && name.endsWith(".mp4")
                    ? name.substring(id.length() + 1, name.length() - 4) : null;
            if (id.isEmpty() || quality == null) continue;
            mp4.append(mp4.length() == 0 ? "" : ",").append('"').append(quality).append("\":\"")
                    .append(host).append('/').append(name).append('"');
        }
        if (mp4.length() == 0) return fail("Q00404", "unknown video " + id);
        return "{\"code\":\"A00000\",\"data\":{\"mp4\":{" + mp4 + "},\"m3u8\":{}}}";
    }

    private static String fail(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
