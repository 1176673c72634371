/*
 * Runs as a foreground service that installs the game data on first launch. It checks the external
 * files folder, downloads one bundle through ResourceDownload, moves art files into a flat folder,
 * fetches 32-bit libraries on 32-bit devices, writes marker files, and then writes game
 * preferences and byte patches. Progress is published through static volatile fields that other
 * code can poll, and is mirrored into a notification. onStartCommand lets only one run start at a
 * time, takes wake and Wi-Fi locks and hands off to install on a worker thread, whose finally
 * block releases them and stops the service. Marker files let each finished step skip itself, and
 * ready() tests the same markers install writes.
 */
package com.obdatia.f21;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * First-run installer. Downloads the game data into the app's external files
 * folder, lays out the art files and applies the game settings and patches.
 * Runs in the foreground so it survives the user pressing Home or switching
 * apps mid-download.
 */
public class SetupService extends Service {

    /**
     * Name of the classic bundle. It is also the text written into every marker file, and it
     * selects the unsuffixed progress file names in config.
     */
    static final String BUNDLE = "f21-6332-bundle";
    /**
     * Written by install only after the download, flatten and armv7 steps have succeeded for the
     * classic bundle.
     */
    static final String MARKER = ".flylm-bundle-f21-6332-bundle";
    // Pre-flattened android bundle: the art is already in its final place,
    // so no flatten step is needed after the download.
    static final String FLAT_BUNDLE = "f21-6332-flat";
    /**
     * Flat-bundle counterpart of MARKER; ready and install accept either one.
     */
    static final String FLAT_MARKER = ".flylm-bundle-f21-6332-flat";
    // Second bundle: 32-bit logic libs, only fetched on 32-bit devices.
    static final String ARMV7_BUNDLE = "f21-6332-armv7";
    /**
     * install fails the armv7 step when this file is absent after that bundle's run.
     */
    static final String ARMV7_LOGIC = "dragon2017/assets/comlibs/armeabi-v7a/liblogic.bytes";
    static final String ARMV7_MARKER = ".f21-armv7-logic-1";
    // Set once the art files are flat in Art/android.
    static final String ART_MARKER = ".f21-art-flat-1";
    /**
     * Part of the readiness check. download throws when this file is missing after a run, so a
     * bundle that finishes without it counts as failed.
     */
    static final String CATALOG = "dragon2017/android/UpdateFile.xml";

    private static final String CHANNEL = "f21_setup";
    /**
     * The same id is used for the foreground notification and every later update, so each post
     * replaces the previous one.
     */
    private static final int NOTE_ID = 2163;

    // Live install progress.
    public static volatile int stage = 0;      // 0 preparing, 1 download, 2 extract, 3 verify, 4 done
    /**
     * Holds 0 to 100 and is written by the download callback, the mover threads and install.
     * install's finally block treats exactly 100 as success when choosing the final notification.
     */
    public static volatile int percent = 0;
    /**
     * Free text under the progress bar; steps set it back to null when they finish.
     */
    public static volatile String detail;
    /**
     * Set only to the user-facing part of a failure message, and cleared at the start of each run.
     */
    public static volatile String error;
    /**
     * Set under the class lock in onStartCommand and cleared in install's finally block; a start
     * request while it is true is ignored.
     */
    public static volatile boolean running;

    /**
     * Acquired in onStartCommand and released in install's finally block; these fields stay null
     * if acquiring throws.
     */
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    /**
     * Process.is64Bit exists only from API 23, so every older device is counted as 32-bit.
     */
    static boolean is32Bit() {
        return Build.VERSION.SDK_INT < 23 || !android.os.Process.is64Bit();
    }

    /**
     * Builds per-bundle download settings. The index name always carries the bundle name, while
     * the done list and temp folder do so only for other bundles. For example, ARMV7_BUNDLE gets
     * ".f21-pieces-f21-6332-armv7", while BUNDLE uses ".f21-pieces".
     */
    static ResourceDownload.Config config(String bundle) {
        ResourceDownload.Config c = new ResourceDownload.Config();
        c.app = "Obdatia21";
        // HTTPS first, then the same host over plain HTTP.
        c.bases = new String[]{
            "https://cdn.game-mirror.example/mlbb/res/",
            "http://cdn.game-mirror.example/mlbb/res/"};
        c.userAgent = "Obdatia21-setup/2.0";
        // The main bundle keeps the unsuffixed progress file names.
        c.doneList = BUNDLE.equals(bundle) ? ".f21-pieces" : ".f21-pieces-" + bundle;
        c.tmpDir = BUNDLE.equals(bundle) ? ".f21-dl" : ".f21-dl-" + bundle;
        c.index = ".f21-index-" + bundle;
        return c;
    }

    // Accept either installed-bundle variant: the classic one or the flat one.
    static boolean ready(Context c) {
        // Mirrors what install writes: a bundle marker of either kind, the catalog, the art marker
        // and, on 32-bit devices only, the armv7 marker. It returns false when external storage is
        // unavailable.
        File fg = c.getExternalFilesDir(null);
        return fg != null
            && (new File(fg, MARKER).isFile() || new File(fg, FLAT_MARKER).isFile())
            && new File(fg, CATALOG).isFile()
            && new File(fg, ART_MARKER).isFile()
            && (!is32Bit() || new File(fg, ARMV7_MARKER).isFile());
    }

    /**
     * The app's external files folder, created when missing and checked to be
     * writable before anything is downloaded into it.
     */
    static File gameDir(Context c) throws IOException {
        File fg = c.getExternalFilesDir(null);
        if (fg == null) throw new IOException(
            "Phone storage is not available right now. Please try again.");
        // The result of the second mkdirs is not checked here; the write probe below detects a
        // folder that still cannot be used.
        if (!fg.isDirectory() && !fg.mkdirs()) {
            // Asking for the external dirs lets the system set them up; then retry.
            c.getExternalCacheDir();
            c.getExternalFilesDirs(null);
            fg.mkdirs();
        }
        // Write probe: creating a directory can succeed while writing into it
        // fails; find out before the download starts.
        File probe = new File(fg, ".f21-write-test");
        // A failure message carries diagnostics after '|' separators. install's catch shows the
        // user only the text before the first '|', while the report gets all of it.
        try {
            new FileOutputStream(probe).close();
            probe.delete();
        } catch (IOException e) {
            File parent = fg.getParentFile();
            throw new IOException("Android could not make Obdatia21 game folder (" + fg.getPath()
                + "). Restart the phone and open Obdatia21 again.|dir_exists=" + fg.exists()
                + "|parent_exists=" + (parent != null && parent.exists())
                + "|cause=" + e.getMessage());
        }
        return fg;
    }

    /**
     * Multiplies block count by block size in long arithmetic. For example, 2,000,000 blocks of
     * 4096 bytes gives 8,192,000,000, which is beyond int range. The fallback returns -1 for zero
     * as well as for unknown space; the value only feeds the setup report.
     */
    static long freeBytes(File p) {
        try {
            StatFs st = new StatFs(p.getAbsolutePath());
            return st.getAvailableBlocks() * (long) st.getBlockSize();
        } catch (Throwable t) {
            long v = p.getUsableSpace();
            return v > 0 ? v : -1;
        }
    }

    /**
     * The check and the set share the lock, so two quick start requests cannot both launch
     * install. The locks are best-effort; failing to get them does not stop setup. The wake lock
     * times out after 6 h, which is 21,600,000 ms.
     */
    @Override public int onStartCommand(Intent in, int f, int id) {
        synchronized (SetupService.class) {
            if (running) return START_NOT_STICKY;
            running = true;
            error = null;
        }
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "f21:setup");
            wake.acquire(6 * 60 * 60 * 1000L);
            WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "f21:setup");
            wifi.acquire();
        } catch (Throwable ignored) {
        }
        // Goes foreground before the worker starts, so the service is already promoted while the
        // long work runs.
        startForeground(NOTE_ID, notification(percent, false));
        // install blocks on network and file moves, so it runs off the main thread.
        // START_NOT_STICKY means a killed service is not recreated, and the markers let the next
        // launch skip finished steps.
        new Thread(new Runnable() { public void run() { install(); } }, "f21-setup").start();
        return START_NOT_STICKY;
    }

    // ------------------------------------------------------------------
    // liblogic.bytes patches.
    // ------------------------------------------------------------------
    private static final byte[] MOV_W0_0_RET = {(byte)0xE0, 3, 31, 42, (byte)0xC0, 3, 95, (byte)0xD6};
    /**
     * patchLibLogic compares the first eight bytes at each PATCHED_AT location against these two
     * sequences.
     */
    private static final byte[] MOV_W0_1_RET = {(byte)0x20, 0, (byte)0x80, 82, (byte)0xC0, 3, 95, (byte)0xD6};
    // Entry points that may have been stubbed to return early; they get their
    // original prologue back.
    private static final long[] PATCHED_AT = {30050984L, 39060540L, 44535952L, 46169696L, 36190732L, 46183768L, 36034720L, 46184872L, 36147620L, 36155880L};
    /**
     * Parallel to PATCHED_AT: row i is written back at offset PATCHED_AT[i], and both arrays have
     * ten entries.
     */
    private static final byte[][] ORIGINAL_ENTRY = {
        {(byte)0xF6,0x57,(byte)0xBD,(byte)0xA9,(byte)0xF4,0x4F,0x01,(byte)0xA9},
        {(byte)0xF4,0x4F,(byte)0xBE,(byte)0xA9,(byte)0xFD,0x7B,0x01,(byte)0xA9},
        {(byte)0xFC,0x6F,(byte)0xBA,(byte)0xA9,(byte)0xFA,0x67,0x01,(byte)0xA9},
        {(byte)0xFC,0x6F,(byte)0xBA,(byte)0xA9,(byte)0xFA,0x67,0x01,(byte)0xA9},
        {(byte)0xF4,0x4F,(byte)0xBE,(byte)0xA9,(byte)0xFD,0x7B,0x01,(byte)0xA9},
        {(byte)0xF6,0x57,(byte)0xBD,(byte)0xA9,(byte)0xF4,0x4F,0x01,(byte)0xA9},
        {(byte)0xF4,0x4F,(byte)0xBE,(byte)0xA9,(byte)0xFD,0x7B,0x01,(byte)0xA9},
        {(byte)0xF6,0x57,(byte)0xBD,(byte)0xA9,(byte)0xF4,0x4F,0x01,(byte)0xA9},
        {8,52,64,(byte)0xB9,31,57,0,113},
        {(byte)0xF6,0x57,(byte)0xBD,(byte)0xA9,(byte)0xF4,0x4F,0x01,(byte)0xA9},
    };

    // Game settings: resource version keys plus the high-FPS keys. HighFpsMode
    // is set to 120 only when the saved value is below 30 or unset; any value
    // of 30 or more is left as it is.
    static void applyPlayerPrefs(Context c) {
        // Writes the same keys into four preference files: the app-specific name and a fixed name,
        // each with and without ".v2".
        String[] names = {c.getPackageName() + ".v2.playerprefs",
                "com.mobile.legends.v2.playerprefs",
                c.getPackageName() + ".playerprefs", "com.mobile.legends.playerprefs"};
        // Each file has its own try block, so a failure on one is silently skipped and the others
        // are still written.
        for (String name : names) {
            try {
                SharedPreferences p = c.getSharedPreferences(name, MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit()
                    .putInt("__UNITY_PLAYERPREFS_VERSION__", 1)
                    .putString("LastResUpdateVersion", "1.5.79.633.2")
                    .putString("SimpleLoadResVersion_PrefKey", "633.2")
                    .putString("PreDownloadVersion", "1.5.79.633.2")
                    .putInt("LowphoneOption", 1).putInt("HeroSkinResCheck", 1)
                    .putInt("FightHeroSkin", 1).putInt("HighFpsModeSee", 1)
                    .putInt("PerformanceDevice_BestFrameRate", 120);
                // Example: a saved 60 is kept. A saved 0, or an unset key (read as -1), becomes
                // 120.
                if (savedFrameRate(p) < 30) e.putInt("HighFpsMode", 120);
                // commit writes synchronously; that is acceptable because install calls this on
                // the worker thread.
                e.commit();
            } catch (Throwable t) {
            }
        }
    }

    /** Saved HighFpsMode, or -1 when it is unset or not an int. */
    private static int savedFrameRate(SharedPreferences p) {
        // A value stored under another type throws ClassCastException and counts as unset, so the
        // caller overwrites it with 120.
        try { return p.contains("HighFpsMode") ? p.getInt("HighFpsMode", -1) : -1; }
        catch (ClassCastException ignored) { return -1; }
    }
    // FPS patch: one NOP, fixed immediates in three moves and two stubs that return 1.
    private static final long[] FPS_PATCH_AT = {38233236L,38233908L,25992900L,25992944L,27339612L,43253040L,38235744L};
    /**
     * Parallel to FPS_PATCH_AT, seven entries each. Unlike the other patches, these are written
     * without reading the old bytes first.
     */
    private static final byte[][] FPS_PATCH_BYTES = {
        {31,32,3,(byte)0xD5},
        {19,15,(byte)0x80,82},
        {9,15,(byte)0x80,82},
        {10,15,(byte)0x80,82},
        {33,0,(byte)0x80,82},
        {32,0,(byte)0x80,82,(byte)0xC0,3,95,(byte)0xD6},
        {32,0,(byte)0x80,82,(byte)0xC0,3,95,(byte)0xD6},
    };
    /**
     * DRAG_SHOCK_AT, DRAG_SHOCK_FROM and DRAG_SHOCK_TO are parallel four-entry arrays. A location
     * is rewritten only when its four bytes equal the FROM row, so a later run that finds the TO
     * row leaves it alone.
     */
    private static final long[] DRAG_SHOCK_AT = {29494836L, 29949856L, 29949972L, 29921976L};
    private static final byte[][] DRAG_SHOCK_FROM = {
        {(byte)0x88,(byte)0x82,0x42,57},
        {104,(byte)0x82,2,57},
        {127,(byte)0x82,2,57},
        {(byte)0x95,(byte)0x82,0x42,57},
    };
    private static final byte[][] DRAG_SHOCK_TO = {
        {(byte)0x88,30,65,57},
        {104,30,1,57},
        {127,30,1,57},
        {(byte)0x95,30,65,57},
    };

    /**
     * Runs on every start, on both the fresh and the already-installed path. The restore and
     * drag-shock steps compare first, and the FPS step rewrites identical bytes, so repeated runs
     * give the same file. Any error is swallowed, which can leave only some of the writes applied.
     */
    static void patchLibLogic(Context c) {
        try {
            File fg = c.getExternalFilesDir(null);
            if (fg == null) return;
            File lib = new File(fg, "dragon2017/assets/comlibs/arm64-v8a/liblogic.bytes");
            // The length floor is 47,185,920 bytes (45 MiB). It is above the highest offset
            // touched, 46,184,872 plus 8, so every seek lands inside the file.
            if (!lib.isFile() || lib.length() < 47185920L) return;
            RandomAccessFile f = new RandomAccessFile(lib, "rw");
            try {
                byte[] head = new byte[8];
                for (int i = 0; i < PATCHED_AT.length; i++) {
                    f.seek(PATCHED_AT[i]);
                    f.readFully(head);
                    // Checks only the first four bytes against the fixed value that also closes
                    // both eight-byte sequences.
                    boolean ret = head[0] == (byte) 0xC0 && head[1] == 3
                        && head[2] == 95 && head[3] == (byte) 0xD6;
                    // Only a location matching one of the three forms is restored; any other
                    // content is left untouched.
                    if (Arrays.equals(head, MOV_W0_0_RET) || Arrays.equals(head, MOV_W0_1_RET) || ret) {
                        // Seeks again because readFully moved the file pointer eight bytes
                        // forward.
                        f.seek(PATCHED_AT[i]);
                        f.write(ORIGINAL_ENTRY[i]);
                    }
                }
                for (int i = 0; i < FPS_PATCH_AT.length; i++) {
                    f.seek(FPS_PATCH_AT[i]);
                    f.write(FPS_PATCH_BYTES[i]);
                }
                byte[] w = new byte[4];
                for (int i = 0; i < DRAG_SHOCK_AT.length; i++) {
                    // Same read, compare and re-seek pattern with four-byte words.
                    f.seek(DRAG_SHOCK_AT[i]); f.readFully(w);
                    if (Arrays.equals(w, DRAG_SHOCK_FROM[i])) { f.seek(DRAG_SHOCK_AT[i]); f.write(DRAG_SHOCK_TO[i]); }
                }
            } finally {
                // Closing in finally releases the file even when a write throws.
                f.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Number of threads renaming files in parallel; each file is handled by one thread only. */
    private static final int MOVERS = 6;

    /**
     * Move every file out of the category folders into the flat Art/android/
     * layout. Marker-gated no-op once done. Files whose names already exist
     * are kept and their category twins deleted.
     */
    private void flattenArt(final File fg, int pctBase, int pctSpan) throws IOException {
        // Once the marker exists, every later call returns here without listing anything.
        final File marker = new File(fg, ART_MARKER);
        if (marker.isFile()) return;
        final long t0 = System.currentTimeMillis();
        detail = "Preparing game files";
        // The direct subfolders of Art/android are the category folders. Only files one level
        // inside them are collected; plain files already in Art/android are skipped.
        final File dst = new File(fg, "dragon2017/assets/Art/android");
        File[] kids = dst.listFiles();
        List<File> files = new ArrayList<File>();
        List<File> dirs = new ArrayList<File>();
        if (kids != null) {
            for (File d : kids) {
                if (!d.isDirectory()) continue;
                dirs.add(d);
                File[] inner = d.listFiles();
                if (inner != null) {
                    for (File f : inner) if (f.isFile()) files.add(f);
                }
            }
        }
        // Final copies are needed for use inside the anonymous Runnable.
        final int total = files.size();
        final List<File> all = files;
        // getAndIncrement hands each index to exactly one thread, and a thread exits once its
        // index reaches total.
        final AtomicInteger next = new AtomicInteger();
        final AtomicInteger moved = new AtomicInteger();
        final AtomicInteger dupes = new AtomicInteger();
        final AtomicInteger fails = new AtomicInteger();
        Thread[] ts = new Thread[MOVERS];
        for (int t = 0; t < MOVERS; t++) {
            ts[t] = new Thread(new Runnable() {
                public void run() {
                    for (;;) {
                        int i = next.getAndIncrement();
                        if (i >= total) return;
                        File f = all.get(i);
                        File target = new File(dst, f.getName());
                        // When two category folders hold the same name, for example a/x.png and
                        // b/x.png, the first to arrive is moved and the second is deleted. Which
                        // one survives depends on thread timing.
                        if (target.exists()) { dupes.incrementAndGet(); f.delete(); }
                        else if (f.renameTo(target)) moved.incrementAndGet();
                        else fails.incrementAndGet();
                        // Updates every 200th index. For example, i = 1000 of 5000 with base 0 and
                        // span 100 gives 0 + 100·1000/5000 = 20. The long cast keeps span·i from
                        // overflowing int.
                        if (i % 200 == 0) {
                            percent = pctBase + (int) (pctSpan * (long) i / Math.max(1, total));
                            detail = String.format("Preparing game files  \u00b7  %,d / %,d", i, total);
                        }
                    }
                }
            }, "f21-move-" + t);
            ts[t].start();
        }
        // Every mover must finish before folders are removed or the marker is judged. An interrupt
        // keeps the thread's flag and fails the step without writing the marker.
        for (Thread t : ts) {
            try { t.join(); }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Preparing the game files was interrupted. Please try again.");
            }
        }
        // delete removes only empty folders, so a folder still holding a file that failed to move
        // stays in place.
        for (File d : dirs) d.delete();
        Reporter.send(this, "art_flatten|moved=" + moved.get() + "|dupes=" + dupes.get()
            + "|failed=" + fails.get() + "|ms=" + (System.currentTimeMillis() - t0)
            + "|threads=" + MOVERS);
        // Without the marker, the next run lists and retries whatever is still in the category
        // folders.
        if (fails.get() > 0) {
            throw new IOException("Could not prepare " + fails.get()
                + " game files. Please try again.");
        }
        writeMarker(marker);
        detail = null;
    }

    private void install() {
        long t0 = System.currentTimeMillis();
        String bundle = BUNDLE;
        try {
            File fg = gameDir(this);

            // Already-installed path. It still runs each step on every start, and each step
            // returns early once its own marker exists.
            if ((new File(fg, MARKER).isFile() || new File(fg, FLAT_MARKER).isFile())
                && new File(fg, CATALOG).isFile()) {
                // Writing the art marker first makes the flattenArt call below return at once for
                // a flat install.
                if (new File(fg, FLAT_MARKER).isFile()
                    && !new File(fg, ART_MARKER).isFile()) {
                    // A flat install needs no flattening: just record that.
                    writeMarker(new File(fg, ART_MARKER));
                }
                // A span of 99 keeps percent below 100 during the move; 100 is set only after the
                // armv7 step succeeds.
                flattenArt(fg, 0, 99);
                installArmv7Logic(fg);
                percent = 100;
                stage = 4;
                applyPlayerPrefs(this);
                patchLibLogic(this);
                return; // already installed (update/relaunch path)
            }

            // Checked before the main download so a 32-bit device fails in seconds instead of
            // after the large bundle.
            if (is32Bit()
                && ResourceDownload.manifestMissing(config(ARMV7_BUNDLE), ARMV7_BUNDLE)) {
                // A 32-bit phone while the armv7 bundle is not published:
                // refuse now instead of failing after the big download.
                Reporter.send(this, "armv7_logic|missing_before_download");
                throw new IOException(
                    "Obdatia21 for 32-bit phones is not ready yet: its 32-bit game files are still missing. Please play on a phone with 64-bit Android for now.");
            }

            // Continue a classic download already under way; otherwise fetch the flat bundle.
            boolean useFlat = !new ResourceDownload(fg, BUNDLE,
                config(BUNDLE), null).started();
            bundle = useFlat ? FLAT_BUNDLE : BUNDLE;
            ResourceDownload rd = download(fg, new File(fg, CATALOG), bundle);
            if (useFlat) {
                // already flat: marker only
                writeMarker(new File(fg, ART_MARKER));
            } else {
                // The mover threads report through percent and detail only, while stage 2 labels
                // the notification "Extracting".
                stage = 2; // flatten shares the extract step's progress bar
                flattenArt(fg, 0, 100);
            }
            // Running this before the bundle marker means a failure here leaves ready() false, so
            // the next start takes the download path again.
            installArmv7Logic(fg);
            // The bundle marker is written after every earlier step has succeeded.
            writeMarker(new File(fg, useFlat ? FLAT_MARKER : MARKER));
            applyPlayerPrefs(this);
            patchLibLogic(this);

            // Must be exactly 100 for the finally block to post the ready notification.
            percent = 100;
            stage = 4;
            detail = "All files verified";
            Reporter.send(this, "setup_done|mode=download3"
                + "|seconds=" + ((System.currentTimeMillis() - t0) / 1000)
                + "|dl_s=" + (rd.downloadMs / 1000)
                + "|extract_s=" + (rd.extractMs / 1000)
                + "|verify_s=" + (rd.verifyMs / 1000)
                + "|files=" + rd.verifiedFiles
                + "|bad=" + rd.badFiles
                + "|refetched=" + rd.refetched);
        } catch (final Throwable t) {
            // Falls back to toString when the exception has no message.
            String msg = t.getMessage() != null ? t.getMessage() : t.toString();
            // Example: gameDir's "…open the game again.|dir_exists=false|…" shows only the text
            // before the first '|'. A message starting with '|' is kept whole because the index
            // must be above 0.
            error = msg.indexOf('|') > 0 ? msg.substring(0, msg.indexOf('|')) : msg;
            Reporter.send(this, "setup_error|" + t.getClass().getSimpleName() + ": " + msg
                + "|percent=" + percent);
        } finally {
            // Cleared first so a new start request is accepted, even while the locks are still
            // being released.
            running = false;
            try {
                if (wake != null && wake.isHeld()) wake.release();
                if (wifi != null && wifi.isHeld()) wifi.release();
            } catch (Throwable ignored) {
            }
            // Removes the ongoing notification. On success a fresh, dismissable "ready"
            // notification with the same id is posted; on failure none remains.
            stopForeground(true);
            if (percent != 100) stopSelf();
            else {
                notifyProgress(100, true);
                stopSelf();
            }
        }
    }

    /**
     * Resets the progress fields, runs one bundle and throws if the catalog is missing afterwards.
     */
    private ResourceDownload download(File fg, File catalogFile, String bundle) throws IOException {
        stage = 0;
        percent = 0;
        detail = "Connecting to the Obdatia CDN…";
        ResourceDownload rd = new ResourceDownload(fg, bundle, config(bundle),
            new ResourceDownload.Progress() {
                private int shown = -1;
                private int shownStage = -1;
                // synchronized keeps shown and shownStage consistent if updates arrive from more
                // than one thread. The notification is re-posted only when the percent or stage
                // changes.
                public synchronized void update(int stageId, long done, long total, String f) {
                    // Example: 512 MiB done of 1024 MiB gives 50. min caps the result at 100 when
                    // done exceeds total, and max avoids dividing by zero.
                    int pct = (int) Math.min(100, done * 100 / Math.max(1, total));
                    stage = stageId;
                    percent = pct;
                    detail = f;
                    if (pct != shown || stageId != shownStage) {
                        shown = pct;
                        shownStage = stageId;
                        notifyProgress(pct, false);
                    }
                }
            });
        // The manifest is loaded before done(), total and pieces are read for the report.
        rd.loadManifest();
        int fetched = rd.done().size();
        // The >> 20 shift turns bytes into MiB; for example, 3,221,225,472 becomes 3072.
        Reporter.send(this, "setup_start|mode=download3|bundle=" + bundle + "|parallel=" + 3
            + "|total_mb=" + (rd.total >> 20) + "|need_mb=" + (rd.spaceNeeded() >> 20)
            + "|pieces_done=" + fetched + "/" + rd.pieces.size()
            + "|free_mb=" + (freeBytes(fg) >> 20));
        rd.run();
        if (!catalogFile.isFile()) {
            throw new IOException("The game download is incomplete (" + CATALOG + " missing).");
        }
        return rd;
    }

    /**
     * Does nothing on 64-bit devices or once the marker exists. Its progress callback changes only
     * detail, so percent stays where the main step left it.
     */
    private void installArmv7Logic(File fg) throws IOException {
        File marker = new File(fg, ARMV7_MARKER);
        if (!is32Bit() || marker.isFile()) return;
        detail = "Getting the 32-bit game files";
        // Check the manifest first: missing means the bundle is not published yet.
        if (ResourceDownload.manifestMissing(config(ARMV7_BUNDLE), ARMV7_BUNDLE)) {
            Reporter.send(this, "armv7_logic|missing");
            throw new IOException(
                "Obdatia21 for 32-bit phones is not ready yet: its 32-bit game files are still missing. Please play on a phone with 64-bit Android for now.");
        }
        ResourceDownload rd = new ResourceDownload(fg, ARMV7_BUNDLE, config(ARMV7_BUNDLE),
            new ResourceDownload.Progress() {
                public void update(int s, long done, long total, String f) {
                    detail = "32-bit files  ·  " + f;
                }
            });
        rd.loadManifest();
        rd.run();
        // The marker is written only once the logic file is confirmed on disk.
        if (!new File(fg, ARMV7_LOGIC).isFile()) {
            throw new IOException("The 32-bit game files are incomplete (" + ARMV7_LOGIC + " missing).");
        }
        writeMarker(marker);
        Reporter.send(this, "armv7_logic|installed");
        detail = null;
    }

    /**
     * Every marker holds the BUNDLE text whatever its kind; the shown code only checks that a
     * marker exists.
     */
    private static void writeMarker(File marker) throws IOException {
        FileOutputStream mo = new FileOutputStream(marker);
        try {
            mo.write(BUNDLE.getBytes("UTF-8"));
            mo.getFD().sync(); // make sure the marker is on disk
        } finally {
            mo.close();
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyProgress(int pct, boolean done) {
        // Failures are swallowed so a notification error never breaks the progress callback that
        // calls this.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTE_ID, notification(pct, done));
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private Notification notification(int pct, boolean done) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Obdatia21 setup", NotificationManager.IMPORTANCE_LOW));
            }
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Intent i = new Intent(this, SetupActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        b.setSmallIcon(getApplicationInfo().icon)
            .setContentIntent(PendingIntent.getActivity(this, 0, i, flags))
            .setOnlyAlertOnce(true);
        if (done) {
            b.setContentTitle("Obdatia21 is ready")
                .setContentText("Tap to play")
                .setAutoCancel(true);
        } else {
            // Stages 0 and 4 both read "Preparing", and only stages 1 to 3 add a step count; for
            // example, stage 2 gives "Extracting (step 2 of 3)".
            String name = stage == 1 ? "Downloading" : stage == 2 ? "Extracting"
                : stage == 3 ? "Verifying" : "Preparing";
            String step = stage >= 1 && stage <= 3 ? " (step " + stage + " of 3)" : "";
            b.setContentTitle("Obdatia21 setup · " + name + step)
                .setContentText(pct + "% · you can switch apps or turn off the screen")
                .setProgress(100, pct, false)
                .setOngoing(true);
        }
        return b.build();
    }

    /**
     * The service is only ever started, so it returns no binder.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
