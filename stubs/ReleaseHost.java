/*
 * Stand-in for the release host that the app's update check reads. It serves a folder over HTTP:
 * the release description (e.g. latest.json: {"versionCode","version","note","apk"}) and the APK.
 * Run alone (JDK only): java stubs/ReleaseHost.java <folder> [port, default 9422]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ReleaseHost implements AutoCloseable {
    private final HttpServer http;

    public ReleaseHost(File root, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            File f = new File(root, path);
            byte[] body = !path.contains("..") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) { if (body != null) o.write(body); }
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        ReleaseHost host = new ReleaseHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9422);
        System.out.println("release host serving " + args[0] + " on http://127.0.0.1:" + host.port() + "/");
    }

    @Override
    public void close() { http.stop(0); }
}
