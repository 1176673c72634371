/*
 * Fetches the pieces of one bundle from a list of base URLs, resumes partial files, checks each
 * piece's size and SHA-256, unpacks the zips into `dir`, and then checks every indexed file's size
 * and CRC32. `loadManifest` must run before `spaceNeeded` or `run`, because it fills `pieces`,
 * `files` and `total`. `run` checks free space, fetches the pending pieces on a three-thread pool,
 * extracts, and verifies. If any file is bad, it fetches and extracts the owning pieces once more.
 * Worker threads share `fetched` for progress, `base` as the preferred mirror, and the done-list
 * file for resuming.
 */
package com.obdatia.f21;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one game-data bundle from the CDN, extracts it into the app's folder and verifies it.
 *
 * Under each base a bundle is published as {@code <bundle>/manifest.txt}, one line per piece
 * ({@code <piece> <bytes> <sha256>}), the pieces themselves ({@code <bundle>/<piece>}, zip
 * archives), and {@code <bundle>/index.txt}, one line per file ({@code <piece> <path> <bytes>
 * <crc32 in hex>}). Finished pieces are listed in {@code doneList}, so a reopened app continues.
 */
final class ResourceDownload {

    /**
     * `doneList`, `tmpDir` and `index` are names resolved under `dir` by the constructor. Each
     * base is joined to the bundle name with no separator, so a base must carry its own trailing
     * slash.
     */
    static final class Config {
        String app;
        String[] bases;
        String userAgent;
        String doneList, tmpDir, index;
    }

    /** Stage 1 download (bytes), 2 extract (pieces), 3 verify (files). */
    interface Progress {
        /**
         * Stage 1 is called from the pool threads during downloads, so an implementation may be
         * entered from several threads at once. In stages 2 and 3, `done` and `total` count pieces
         * and files, not bytes.
         */
        void update(int stage, long done, long total, String detail);
    }

    /**
     * `sha256` is compared with `equals` against the lowercase hex that `sha256(File)` produces,
     * so manifest hashes must be lowercase.
     */
    static final class Piece {
        final String name, sha256;
        final long bytes;

        Piece(String name, long bytes, String sha256) {
            this.name = name;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /**
     * Each piece gets `ROUNDS` times the number of bases attempts; with two bases that is six
     * tries before the piece fails.
     */
    private static final int PARALLEL = 3;
    private static final int ROUNDS = 3;

    /**
     * Pieces are kept in manifest order, and `total`, the sum of their sizes, is the stage-1
     * denominator.
     */
    final List<Piece> pieces = new ArrayList<Piece>();
    long total;
    /**
     * Set only by `run`, in milliseconds per stage.
     */
    long downloadMs, extractMs, verifyMs;
    int verifiedFiles, badFiles, refetched;

    private final File dir, tmp, doneFile, indexFile;
    private final String bundle;
    private final Config config;
    private final Progress progress;
    /** Index lines as {piece, path, bytes, crc32}. */
    private final List<String[]> files = new ArrayList<String[]>();
    /**
     * Bytes counted toward stage-1 progress. It is seeded with what is already on disk, and
     * reduced when a piece is thrown away or a server ignores the range.
     */
    private final AtomicLong fetched = new AtomicLong();
    /**
     * Index of the last base that answered. Every `fetch` and `get` starts from it and rotates on,
     * and it is volatile because pool threads write it.
     */
    private volatile int base;

    /**
     * Does no I/O; the folders and files are only touched by later calls.
     */
    ResourceDownload(File dir, String bundle, Config config, Progress progress) {
        this.dir = dir;
        this.bundle = bundle;
        this.config = config;
        this.progress = progress;
        tmp = new File(dir, config.tmpDir);
        doneFile = new File(dir, config.doneList);
        indexFile = new File(dir, config.index);
    }

    /** True when only 404s came back: every base that answered has no manifest of the bundle. */
    static boolean manifestMissing(Config c, String bundle) {
        // Stays false until some base actually answers 404. Any other status, including 200 or
        // 500, ends the scan with false. For example, base A unreachable and base B 404 gives
        // true, while all bases unreachable gives false.
        boolean notFound = false;
        for (String b : c.bases) {
            try {
                HttpURLConnection h = open(c, b + bundle + "/manifest.txt", 0);
                int code = h.getResponseCode();
                h.disconnect();
                if (code != 404) return false;
                notFound = true;
            } catch (IOException unreachable) {
                // a base that can't be reached says nothing about the bundle
            }
        }
        return notFound;
    }

    /** A download of this bundle is under way: pieces are done or partly fetched. */
    boolean started() {
        // `list()` is null when the temp folder does not exist, and `length()` is 0 for a missing
        // done list, so a fresh install reads as not started.
        String[] left = tmp.list();
        return doneFile.length() > 0 || (left != null && left.length > 0);
    }

    /**
     * Resets all parsed state first, so it can be called again. A manifest line with fewer than
     * three space-separated fields, or a non-numeric size, throws an unchecked exception rather
     * than an `IOException`.
     */
    void loadManifest() throws IOException {
        pieces.clear();
        files.clear();
        total = 0;
        for (String line : lines(get("manifest.txt"))) {
            String[] f = line.split(" ");
            Piece p = new Piece(f[0], Long.parseLong(f[1]), f[2]);
            pieces.add(p);
            total += p.bytes;
        }
        // The index is written to `indexFile` before it is parsed, overwriting any earlier copy.
        byte[] index = get("index.txt");
        OutputStream out = new FileOutputStream(indexFile);
        try { out.write(index); } finally { out.close(); }
        for (String line : lines(index)) {
            // The path is whatever lies between the first space and the second-to-last space, so
            // paths may contain spaces. For example, `p1 data/My File.bin 42 1a2b` yields {`p1`,
            // `data/My File.bin`, `42`, `1a2b`}.
            int a = line.indexOf(' '), c = line.lastIndexOf(' '), b = line.lastIndexOf(' ', c - 1);
            files.add(new String[]{line.substring(0, a), line.substring(a + 1, b),
                line.substring(b + 1, c), line.substring(c + 1)});
        }
    }

    /**
     * A missing done list throws `FileNotFoundException` into the empty catch and gives an empty
     * set. Duplicate lines collapse, and file order is kept.
     */
    Set<String> done() {
        Set<String> names = new LinkedHashSet<String>();
        try {
            for (String s : lines(read(new FileInputStream(doneFile)))) names.add(s);
        } catch (IOException none) {
        }
        return names;
    }

    /** Bytes still to download plus the size of every file not yet in place. */
    long spaceNeeded() {
        Set<String> done = done();
        long need = 0;
        for (Piece p : pieces) {
            if (!done.contains(p.name)) need += Math.max(0, p.bytes - part(p).length());
        }
        for (String[] f : files) {
            long size = Long.parseLong(f[2]);
            if (new File(dir, f[1]).length() != size) need += size;
        }
        return need;
    }

    void run() throws IOException {
        // A negative result from `freeBytes` skips the space check entirely.
        long need = spaceNeeded(), free = SetupService.freeBytes(dir);
        if (free >= 0 && free < need) {
            // The shortfall is rounded up to whole MB, so a shortfall of 1,500,000 bytes reads "2
            // MB more". The fields after each `|` carry rounded-down MB figures.
            throw new IOException("Not enough free space: " + config.app + " needs "
                + ((need - free + (1 << 20) - 1) >> 20) + " MB more. Free up space on the phone, then tap Retry."
                + "|need_mb=" + mb(need) + "|free_mb=" + mb(free));
        }
        tmp.mkdirs();
        long t = System.currentTimeMillis();
        Set<String> done = done();
        List<Piece> todo = new ArrayList<Piece>();
        long have = 0;
        // Finished pieces count in full and pending ones by their partial file, so the progress
        // bar resumes where it stopped.
        for (Piece p : pieces) {
            if (done.contains(p.name)) have += p.bytes;
            else { todo.add(p); have += part(p).length(); }
        }
        fetched.set(have);
        fetchAll(todo);
        downloadMs = System.currentTimeMillis() - t;

        t = System.currentTimeMillis();
        extractAll(pieces);
        extractMs = System.currentTimeMillis() - t;

        t = System.currentTimeMillis();
        Set<String> bad = verify(files);
        // Taken from the first pass only; the second `verify` overwrites `badCount`, and that
        // later value appears in the error text.
        badFiles = badCount;
        if (!bad.isEmpty()) {
            // Fetch the pieces of the bad files again, then check their files once more.
            List<Piece> again = new ArrayList<Piece>();
            List<String[]> recheck = new ArrayList<String[]>();
            // `bad` holds piece names, taken from the first field of each bad index line.
            for (Piece p : pieces) if (bad.contains(p.name)) again.add(p);
            for (String[] f : files) if (bad.contains(f[0])) recheck.add(f);
            // The names are removed from the done list before refetching, so a failure part-way
            // leaves them pending for the next run. Their zips were deleted after extraction, so
            // each download starts at byte 0.
            unmarkDone(bad);
            refetched = again.size();
            fetchAll(again);
            extractAll(again);
            if (!verify(recheck).isEmpty()) {
                throw new IOException("Some game files are still damaged after downloading them "
                    + "again. Please tap Retry.|bundle=" + bundle + "|bad=" + badCount
                    + "|pieces=" + bad);
            }
        }
        // Counts every indexed file, not only the rechecked ones.
        verifiedFiles = files.size();
        verifyMs = System.currentTimeMillis() - t;
        // `File.delete` only removes an empty folder; a leftover file keeps it in place without an
        // error.
        tmp.delete();
    }

    // ---- stage 1: download, three pieces at a time ----

    private void fetchAll(List<Piece> todo) throws IOException {
        // Every piece is submitted at once and runs three at a time. Results are awaited in
        // submission order, the first failure found is thrown, and `shutdownNow` in `finally`
        // interrupts the remaining downloads.
        ExecutorService pool = Executors.newFixedThreadPool(PARALLEL);
        List<Future<Void>> jobs = new ArrayList<Future<Void>>();
        for (final Piece p : todo) {
            jobs.add(pool.submit(new Callable<Void>() {
                public Void call() throws IOException { fetch(p); return null; }
            }));
        }
        try {
            for (Future<Void> j : jobs) j.get();
        } catch (ExecutionException e) {
            // An `IOException` cause is rethrown unchanged so its user-facing text survives; any
            // other cause is wrapped.
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            // `InterruptedIOException` is an `IOException`, so callers need only one catch.
            throw new InterruptedIOException("download interrupted");
        } finally {
            pool.shutdownNow();
        }
    }

    /** Fetches one piece into tmpDir, resuming its partial file; a damaged piece starts over. */
    private void fetch(Piece p) throws IOException {
        // Tries bases in turn, starting at the shared `base`; a failed attempt keeps its partial
        // bytes, so the next base resumes from them. A part file longer than `p.bytes` makes
        // `resume` return at once, fails the length check, and is deleted so the next round starts
        // at byte 0.
        File part = part(p);
        IOException last = null;
        for (int i = 0; i < ROUNDS * config.bases.length; i++) {
            int b = (base + i) % config.bases.length;
            try {
                resume(config.bases[b] + bundle + "/" + p.name, part, p.bytes);
                // Records the working base so other threads and later `get` calls try it first.
                base = b;
                if (part.length() == p.bytes && p.sha256.equals(sha256(part))) {
                    if (!part.renameTo(new File(tmp, p.name))) throw new IOException("rename " + part);
                    markDone(p.name);
                    return;
                }
                last = new IOException(p.name + " arrived damaged");
                // The discarded bytes are taken back out of the progress counter before the file
                // is deleted.
                fetched.addAndGet(-part.length());
                part.delete();
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("Could not download the game files. Check your connection and tap "
            + "Retry: the download continues where it stopped.|piece=" + p.name
            + "|cause=" + last.getMessage());
    }

    /**
     * Sends no request when the part file is already full. With an existing part, it asks for the
     * remaining range and appends on 206. On a 200, the server sent the whole file, so the counter
     * drops the old bytes and the file is rewritten from the start. An exception mid-stream leaves
     * the bytes written so far for the next attempt.
     */
    private void resume(String url, File part, long size) throws IOException {
        long have = part.length();
        if (have >= size) return;
        HttpURLConnection h = open(config, url, have);
        try {
            int code = h.getResponseCode();
            if (code != 200 && code != 206) throw new IOException("HTTP " + code + " for " + url);
            if (code == 200 && have > 0) { fetched.addAndGet(-have); have = 0; } // range ignored
            InputStream in = h.getInputStream();
            OutputStream out = new FileOutputStream(part, have > 0);
            try {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    long now = fetched.addAndGet(n);
                    tell(1, now, total, String.format("%.1f / %.1f MB", now / 1048576.0, total / 1048576.0));
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            h.disconnect();
        }
    }

    // ---- stage 2: extract every downloaded piece, then drop it ----

    private void extractAll(List<Piece> list) throws IOException {
        // `i++` passes the old count as `done` while the detail shows the new one, so the first
        // piece reports 0 done with "Unpacking 1 / N". Progress is reported before the missing-zip
        // check, so skipped pieces still advance the count.
        int i = 0;
        for (Piece p : list) {
            File zip = new File(tmp, p.name);
            tell(2, i++, list.size(), "Unpacking " + i + " / " + list.size());
            if (!zip.isFile()) continue;
            ZipInputStream z = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            try {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    // Entries whose names contain `..` are skipped, so nothing is written outside
                    // `dir`. Existing files are overwritten.
                    if (e.isDirectory() || e.getName().contains("..")) continue;
                    File out = new File(dir, e.getName());
                    out.getParentFile().mkdirs();
                    OutputStream o = new FileOutputStream(out);
                    try { copy(z, o); } finally { o.close(); }
                }
            } finally {
                z.close();
            }
            // Deleting the zip after unpacking is what lets a later `extractAll` skip the piece.
            zip.delete();
        }
        tell(2, list.size(), list.size(), "Unpacked");
    }

    // ---- stage 3: size and CRC32 of every file of the index ----

    private int badCount;

    /** Returns the pieces that hold a missing or damaged file. */
    private Set<String> verify(Collection<String[]> list) throws IOException {
        // Progress is reported on every fiftieth file, showing 1, 51, 101 and so on. The size
        // check comes first, so a missing file (length 0) skips the CRC unless it is expected to
        // be empty.
        Set<String> bad = new LinkedHashSet<String>();
        badCount = 0;
        int i = 0;
        for (String[] f : list) {
            if (i++ % 50 == 0) tell(3, i, list.size(), "Checking " + i + " / " + list.size());
            File file = new File(dir, f[1]);
            boolean ok = file.length() == Long.parseLong(f[2]);
            if (ok) {
                CRC32 crc = new CRC32();
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
                } finally {
                    in.close();
                }
                // The stored CRC is parsed as base-16; CRC32 values lie in 0 to 2^32−1, so they
                // fit a `long`. `badCount` counts files, while the returned set counts each piece
                // only once.
                ok = crc.getValue() == Long.parseLong(f[3], 16);
            }
            if (!ok) { badCount++; bad.add(f[0]); }
        }
        tell(3, list.size(), list.size(), "All files checked");
        return bad;
    }

    // ---- helpers ----

    private File part(Piece p) {
        return new File(tmp, p.name + ".part");
    }

    private void tell(int stage, long done, long of, String detail) {
        if (progress != null) progress.update(stage, done, of, detail);
    }

    /**
     * Synchronized because pool threads finish pieces concurrently, and so that it never
     * interleaves with `unmarkDone` on the same file.
     */
    private synchronized void markDone(String name) throws IOException {
        OutputStream out = new FileOutputStream(doneFile, true);
        try { out.write((name + "\n").getBytes("UTF-8")); } finally { out.close(); }
    }

    private synchronized void unmarkDone(Set<String> names) throws IOException {
        StringBuilder keep = new StringBuilder();
        // Reads the current list through `done()`, then truncates the file and rewrites only the
        // names not being removed.
        for (String s : done()) if (!names.contains(s)) keep.append(s).append('\n');
        OutputStream out = new FileOutputStream(doneFile);
        try { out.write(keep.toString().getBytes("UTF-8")); } finally { out.close(); }
    }

    /** A file of the bundle from the first base that has it. */
    private byte[] get(String name) throws IOException {
        boolean notFound = false;
        IOException last = null;
        for (int i = 0; i < config.bases.length; i++) {
            int b = (base + i) % config.bases.length;
            try {
                HttpURLConnection h = open(config, config.bases[b] + bundle + "/" + name, 0);
                try {
                    int code = h.getResponseCode();
                    if (code == 200) { base = b; return read(h.getInputStream()); }
                    notFound |= code == 404;
                    last = new IOException("HTTP " + code + " for " + name);
                } finally {
                    h.disconnect();
                }
            } catch (IOException e) {
                last = e;
            }
        }
        if (notFound) {
            throw new FileNotFoundException("The game files are not on the server yet. Please "
                + "try again later.|bundle=" + bundle + "|file=" + name);
        }
        throw new IOException("Could not reach the game server. Check your connection and tap "
            + "Retry.|bundle=" + bundle + "|cause=" + (last == null ? "no base" : last.getMessage()));
    }

    /**
     * No connection is made until the caller asks for the response. `from` yields an open-ended
     * range such as `bytes=500-`, and 0 sends no range.
     */
    private static HttpURLConnection open(Config c, String url, long from) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(15000);
        h.setReadTimeout(30000);
        h.setRequestProperty("User-Agent", c.userAgent);
        if (from > 0) h.setRequestProperty("Range", "bytes=" + from + "-");
        return h;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { copy(in, out); } finally { in.close(); }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private static List<String> lines(byte[] text) throws IOException {
        List<String> out = new ArrayList<String>();
        // Lines are trimmed, so CRLF text parses the same, and blank lines are dropped.
        for (String s : new String(text, "UTF-8").split("\n")) if (s.trim().length() > 0) out.add(s.trim());
        return out;
    }

    private static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            // Gives 64 lowercase hex characters, the format the manifest comparison expects.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static long mb(long bytes) {
        // Rounds down: 1,572,864 bytes gives 1.
        return bytes >> 20;
    }
}
