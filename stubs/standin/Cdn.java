// Stand-in for the game-data CDN (a server that can't be had here): a static HTTP file server for a
// folder on this machine that answers byte ranges (206) and 404s, plus what publishes a bundle
// (zip pieces, manifest.txt, index.txt) from a folder of files and writes sample game files.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Cdn implements HttpHandler {
    /** Every request so far: "GET <path>[ <range>] UA=<user agent>". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Delay before each answer, as a slow network would add. */
    public volatile int latencyMs;

    private final File root;
    private final HttpServer server;

    /** Serves the files under root at http://127.0.0.1:port/. */
    public Cdn(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String range = x.getRequestHeaders().getFirst("Range");
            requests.add(x.getRequestMethod() + " " + path + (range == null ? "" : " " + range)
                + " UA=" + x.getRequestHeaders().getFirst("User-Agent"));
            if (latencyMs > 0) Thread.sleep(latencyMs);
            File f = new File(root, path);
            if (path.contains("..") || !f.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            long len = f.length(), from = 0, to = len - 1;
            if (range != null && range.startsWith("bytes=")) {
                // "bytes=<from>-", the form ResourceDownload asks for
                from = Long.parseLong(range.substring(6).split("-")[0]);
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
                x.sendResponseHeaders(206, to - from + 1);
            } else {
                x.sendResponseHeaders(200, len);
            }
            RandomAccessFile in = new RandomAccessFile(f, "r");
            try {
                in.seek(from);
                OutputStream out = x.getResponseBody();
                byte[] buf = new byte[65536];
                for (long left = to - from + 1; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            } finally {
                in.close();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            x.close();
        }
    }

    /**
     * Publishes every file under src as a bundle in dir: the files spread over `count` zip pieces,
     * manifest.txt ("piece bytes sha256") and index.txt ("piece path bytes crc32-hex").
     */
    public static void publish(File src, File dir, int count) throws Exception {
        List<String> paths = new ArrayList<String>();
        list(src, "", paths);
        Collections.sort(paths);
        dir.mkdirs();
        StringBuilder manifest = new StringBuilder(), index = new StringBuilder();
        for (int k = 0; k < count; k++) {
            String piece = String.format("piece-%03d.zip", k);
            File zip = new File(dir, piece);
            ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
            try {
                for (int i = k; i < paths.size(); i += count) {
                    String path = paths.get(i);
                    byte[] data = read(new File(src, path));
                    z.putNextEntry(new ZipEntry(path));
                    z.write(data);
                    z.closeEntry();
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    index.append(piece).append(' ').append(path).append(' ').append(data.length)
                        .append(' ').append(Long.toHexString(crc.getValue())).append('\n');
                }
            } finally {
                z.close();
            }
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(read(zip))) {
                sha.append(String.format("%02x", b));
            }
            manifest.append(piece).append(' ').append(zip.length()).append(' ').append(sha).append('\n');
        }
        write(new File(dir, "manifest.txt"), manifest.toString().getBytes("UTF-8"));
        write(new File(dir, "index.txt"), index.toString().getBytes("UTF-8"));
    }

    /**
     * Writes sample game files under dir for a bundle kind: "classic" (the catalog and art files
     * in Art/android/<category>/), "flat" (the catalog and art files right in Art/android/) or
     * "armv7" (the 32-bit logic library). Each file holds `bytes` seeded random bytes.
     */
    public static void sample(File dir, String kind, int files, int bytes) throws IOException {
        String[] categories = {"hero", "scene", "ui"};
        List<String> paths = new ArrayList<String>();
        if (kind.equals("armv7")) {
            paths.add("dragon2017/assets/comlibs/armeabi-v7a/liblogic.bytes");
        } else {
            paths.add("dragon2017/android/UpdateFile.xml");
            for (int i = 0; i < files; i++) {
                paths.add("dragon2017/assets/Art/android/"
                    + (kind.equals("classic") ? categories[i % 3] + "/" : "") + "art" + i + ".unity3d");
            }
        }
        for (String p : paths) {
            byte[] data = new byte[bytes];
            new Random(p.hashCode()).nextBytes(data);
            File f = new File(dir, p);
            f.getParentFile().mkdirs();
            write(f, data);
        }
    }

    private static void list(File dir, String prefix, List<String> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (f.isDirectory()) list(f, prefix + f.getName() + "/", out);
            else out.add(prefix + f.getName());
        }
    }

    private static byte[] read(File f) throws IOException {
        byte[] data = new byte[(int) f.length()];
        InputStream in = new FileInputStream(f);
        try {
            for (int at = 0, n; at < data.length && (n = in.read(data, at, data.length - at)) > 0; ) at += n;
        } finally {
            in.close();
        }
        return data;
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try { out.write(data); } finally { out.close(); }
    }
}
