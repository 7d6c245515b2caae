package cn.rennovo.app;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a folder on 127.0.0.1 as a plain web server does: GET, HEAD with the length, and byte
 * ranges (206). For the tests and Launcher.
 */
public class FileServer implements Closeable {
    public final String url;
    /** A pause after each 64 KiB sent, to keep a download running. */
    public volatile long pauseMs;
    /** False to answer a range request with the whole file, as servers without range support do. */
    public volatile boolean ranges = true;
    private final HttpServer server;

    public FileServer(File root) throws IOException {
        // Port 0 binds any free port; url is built from the port actually bound, after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several requests run at once, so one paused download does not hold up
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            // Both a path containing ".." and anything that is not a regular file, such as a
            // folder, get 404 with no body.
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the "bytes=from-" and "bytes=from-to" forms match. A suffix range such as
            // "bytes=-500" does not, and gets the whole file with 200.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            boolean partial = ranges && m.matches();
            if (partial) {
                from = Long.parseLong(m.group(1));
                // The end is cut to the last byte. For a 1000-byte file, "bytes=200-5000" gives
                // 200–999, and "bytes=200-" gives the same: 800 bytes, with Content-Range "bytes
                // 200-999/1000".
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            // HEAD reports the full file length with 200 and no body, whatever range was asked
            // for.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            // The declared length matches the bytes the loop sends: the whole file, or to - from +
            // 1 for a range.
            exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[65536];
                // Each pass reads at most 64 KiB or what is left of the range. The pause after
                // each block keeps a large download running long enough for a test to act on it.
                for (long left = to - from + 1; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    out.write(buf, 0, n);
                    left -= n;
                    if (pauseMs > 0) Thread.sleep(pauseMs);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
