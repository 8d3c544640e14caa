package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the upload server (the real one can't be had), on 127.0.0.1:
 * POST /session gives an access token and the source URL of a one-transfer upload;
 * POST /upload?file_id&access_token stores the body as the range named by its Content-Range
 * ("bytes a-b/size") in the file "id.a-b"; GET /upload?file_id answers the joined file's MD5;
 * POST /finish (file_id, access_token) joins the ranges, by start, into the file "id";
 * POST /file?file_id&access_token stores the whole body as the file "id".
 * Run: main([port [folder]]), port 8765 by default (UploadLimits' default finish URL).
 */
public class UploadServer {
    private final File dir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public UploadServer(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "target/upload-server");
        int port = new UploadServer(dir).start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("upload server on http://127.0.0.1:" + port + ", files in " + dir);
    }

    /** Starts on port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                answer(ex);
            } catch (Exception e) {
                reply(ex, 500, e.toString());
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The stored (joined) file of this id. */
    public File file(String fileId) {
        return new File(dir, fileId);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if (!"GET".equals(ex.getRequestMethod()) && !path.equals("/upload") && !path.equals("/file")) {
            p.putAll(params(new String(body, StandardCharsets.UTF_8)));
        }
        String id = p.get("file_id");
        if (path.equals("/session")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            ok(ex, "\"data\":{\"access_token\":\"" + token + "\",\"source\":\"" + url("/file?access_token=" + token) + "\"}");
        } else if (path.equals("/upload") && "GET".equals(ex.getRequestMethod())) {
            if (file(id).isFile()) {
                ok(ex, "\"file_id\":\"" + id + "\",\"md5\":\"" + md5(Files.readAllBytes(file(id).toPath())) + "\"");
            } else {
                fail(ex, "E00002", "no such file");
            }
        } else if (!tokens.contains(p.get("access_token")) || id == null || id.contains("/")) {
            fail(ex, "E00001", "bad access token or file id");
        } else if (path.equals("/upload")) {
            String range = ex.getRequestHeaders().getFirst("Content-Range").replaceAll("^bytes (\\d+-\\d+)/\\d+$", "$1");
            Files.write(new File(dir, id + "." + range).toPath(), body);
            ok(ex, "\"file_id\":\"" + id + "\",\"file_range_accepted\":\"" + range + "\",\"range_md5\":\"" + md5(body) + "\"");
        } else if (path.equals("/finish")) {
            File[] parts = dir.listFiles((d, name) -> name.matches("\\Q" + id + "\\E\\.\\d+-\\d+"));
            Arrays.sort(parts, Comparator.comparingLong(f -> Long.parseLong(f.getName().replaceAll(".*\\.(\\d+)-\\d+$", "$1"))));
            try (OutputStream out = new FileOutputStream(file(id))) {
                for (File part : parts) {
                    out.write(Files.readAllBytes(part.toPath()));
                }
            }
            ok(ex, "\"file_id\":\"" + id + "\"");
        } else if (path.equals("/file")) {
            Files.write(file(id).toPath(), body);
            ok(ex, "\"file_id\":\"" + id + "\"");
        } else {
            reply(ex, 404, "not found");
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void ok(HttpExchange ex, String fields) throws IOException {
        reply(ex, 200, "{\"code\":\"A00000\",\"msg\":\"\"," + fields + "}");
    }

    private static void fail(HttpExchange ex, String code, String msg) throws IOException {
        reply(ex, 200, "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}");
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
