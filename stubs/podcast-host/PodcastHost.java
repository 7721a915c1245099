// Stand-in podcast host (the real host can't be had here): serves the files of this folder over
// HTTP on localhost, port 8765 or the first argument. Run: java stubs/podcast-host/PodcastHost.java
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PodcastHost {

    static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        // Run from the project root or from this folder.
        File folder = new File(System.getProperty("podcast.host.dir", "stubs/podcast-host"));
        if (!folder.isDirectory()) folder = new File(".");
        final File served = folder;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(served, path.equals("/") ? "index.html" : path.substring(1));
            byte[] body;
            if (path.contains("..") || !file.isFile()) {
                body = ("Not found: " + path).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(404, body.length);
            } else {
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Podcast host serving " + served.getAbsolutePath() + " on http://localhost:" + port + "/");
    }
}
