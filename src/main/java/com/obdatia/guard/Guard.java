/*
 * Scans the device for cheat and debugging tools and ends the app when any are found. start
 * records the most recently resumed activity in top, then runs loop on a daemon thread. Each pass
 * gathers labelled findings into one ordered set from three checks: installed packages (on the
 * first pass and then every APPS_MS), the process memory map, and TracerPid. A clean first pass
 * sends a "none" report. Any finding goes to block, which sets the shared blocked flag, reports
 * the findings over a socket, shows a non-cancelable dialog and kills the process within EXIT_MS.
 */
package com.obdatia.guard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Anti-cheat guard.
 *
 * A daemon thread periodically checks installed packages (known package names,
 * component class prefixes, GameGuardian's component layout), /proc/self/maps
 * (injected libs, virtual-space packages) and TracerPid. On a hit it reports
 * the findings, shows a dialog, then force-closes the app after a grace window.
 */
public final class Guard {

    /**
     * CHECK_MS is the sleep between passes. APPS_MS is the minimum gap between package scans,
     * which with 20 s sleeps means about every sixth pass. EXIT_MS is how long block waits before
     * killing the process whatever the dialog state.
     */
    static final long CHECK_MS = 20000, APPS_MS = 120000, EXIT_MS = 20000;

    /**
     * Both values may be replaced in start before the guard thread starts, so the thread sees the
     * final values.
     */
    static String game = "obdatia21";   // game id sent in reports
    static String title = "Obdatia21";  // branded name shown in the warning

    // package name -> cheat label
    static final String[][] PACKAGES = {
        {"catch_.me_.if_.you_.can_",         "GameGuardian"},
        {"com.qmqm.sr",                      "Game Killer"},
        {"cn.mm.gk",                         "Game Killer"},
        {"com.cih.game_cih",                 "GameCIH"},
        {"com.cih.gamecih2",                 "GameCIH"},
        {"org.sbtools.gamehack",             "SB Game Hacker"},
        {"com.huluxia.gametools",            "HuLuXia"},
        {"com.xmodgame",                     "Xmodgames"},
    };

    // component-class prefix signatures, checked against every installed package
    static final String[][] CLASSES = {
        {"android.ext.",                     "GameGuardian"},
        {"com.market.gamekiller.",           "Game Killer"},
        {"top.bienvenido.mundo.",            "Game Killer"},
        {"com.joke.motifier",                "Game Killer"},
    };

    // mapped file name fragment -> cheat label
    static final String[][] LIBS = {
        {"libmundo.so",          "Game Killer"},
        {"libcheat.so",          "Game Killer"},
        {"libva++.so",           "virtual space"},
        {"libv++.so",            "virtual space"},
        {"libblackbox.so",       "virtual space"},
        {"libvirtualapp.so",     "virtual space"},
        {"frida-agent",          "Frida"},
        {"frida-gadget",         "Frida"},
    };

    /**
     * Used to filter path segments captured by APP_PATH. It needs a leading letter and at least
     * one dot, so "com.foo.bar" passes and "base" or "1abc.x" do not.
     */
    static final Pattern PKG = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    // matches /data/app[/~~xxx]/<pkg>-<suffix>/, /data/data/<pkg>/ and /data/user/N/<pkg>/
    static final Pattern APP_PATH = Pattern.compile(
        "^/data/(?:app/(?:~~[^/]+/)?([^/]+?)-[^/]+|data/([^/]+)|user/\\d+/([^/]+))/");

    /**
     * Only resume is recorded, so top holds the most recently resumed activity. The weak reference
     * lets a finished activity be collected.
     */
    static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity a) { top = new WeakReference<Activity>(a); }
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }

    /**
     * top starts empty, so if no activity has resumed, block exits without a dialog. blocked is
     * written by the guard thread and checked by loop.
     */
    static WeakReference<Activity> top = new WeakReference<Activity>(null);
    static volatile boolean blocked = false;

    /**
     * Each call registers another callback and starts another guard thread.
     */
    public static void start(final Application app) {
        // String.valueOf turns a null package name into "null" rather than throwing.
        final String pkg = String.valueOf(app.getPackageName());
        if (pkg.contains("flylm") || pkg.contains("tflm")) { game = "flylm"; title = "FlyLM"; }
        // If registration fails it is ignored; top then stays empty and block skips the dialog.
        try { app.registerActivityLifecycleCallbacks(new Callbacks()); } catch (Throwable t) {}
        Thread th = new Thread(new Runnable() { public void run() { loop(app); } }, "obdatia-guard");
        th.setDaemon(true);
        th.start();
    }

    static void loop(Application app) {
        long last = 0;
        boolean first = true;
        while (!blocked) {
            Set<String> hits = new LinkedHashSet<String>();
            try {
                long now = System.currentTimeMillis();
                // The package scan runs on the first pass and again once 120 s have elapsed. If
                // apps throws, last is not updated, so the scan is retried on the next pass.
                if (first || now - last >= APPS_MS) { apps(app, hits); last = now; }
                // maps and tracer share the same try as apps, so an exception in apps skips both
                // for that pass.
                maps(app, hits);
                tracer(hits);
            } catch (Throwable t) {
                // never let the guard itself take the game down
            }
            // Findings added before an exception are kept. For example, if apps finds a tool and
            // maps then throws, block still runs.
            if (!hits.isEmpty()) { block(app, hits); return; }
            // Only the first clean pass is reported; later clean passes send nothing.
            if (first) { report(app, "none"); first = false; }
            // An interrupt ends the guard thread.
            try { Thread.sleep(CHECK_MS); } catch (InterruptedException e) { return; }
        }
    }

    // ---- installed packages: prefix signatures + GG structural match ----
    static void apps(Context ctx, Set<String> out) {
        PackageManager pm = ctx.getPackageManager();
        String self = ctx.getPackageName();
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            String name = p.packageName;
            // The app's own package is skipped.
            if (name == null || name.equals(self)) continue;
            // Packages with FLAG_SYSTEM are skipped, so system images are never flagged.
            if (p.applicationInfo != null && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            // An exact name match adds a label, but the package still goes through the component
            // checks below.
            for (String[] sig : PACKAGES) if (name.equals(sig[0])) out.add(sig[1] + " (" + name + ")");
            PackageInfo full;
            // If the detailed lookup fails, for example because the package was removed after
            // listing, the package is skipped.
            try { full = pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS); } catch (Throwable t) { continue; }
            // GameGuardian's component layout under a renamed package
            if (ggShape(name, full)) { out.add("GameGuardian (" + name + ")"); continue; }
            // declared component classes in known cheat namespaces
            String hit = classHit(full.activities);
            // The component arrays are searched in the order activities, services, providers,
            // receivers. The first match wins, so each package adds at most one class label.
            if (hit == null) hit = classHit(full.services);
            if (hit == null) hit = classHit(full.providers);
            if (hit == null) hit = classHit(full.receivers);
            if (hit != null) out.add(hit + " (" + name + ")");
        }
    }

    /**
     * All three fully qualified names must be present. For package "x.y" that means activities
     * "x.y.MainActivity" and "x.y.ActivityMain" plus service "x.y.AnalyticsService".
     */
    static boolean ggShape(String pkg, PackageInfo full) {
        return has(full.activities, pkg + ".MainActivity")
            && has(full.activities, pkg + ".ActivityMain")
            && has(full.services, pkg + ".AnalyticsService");
    }

    /**
     * A null array (none declared) gives false. A component with a null name simply fails the
     * equals check.
     */
    static boolean has(android.content.pm.ComponentInfo[] arr, String name) {
        if (arr == null) return false;
        for (int i = 0; i < arr.length; i++) if (name.equals(arr[i].name)) return true;
        return false;
    }

    static String classHit(android.content.pm.ComponentInfo[] arr) {
        if (arr == null) return null;
        for (int i = 0; i < arr.length; i++) {
            String n = arr[i].name;
            // Names under "android.ext.services." are skipped so they don't match the broader
            // "android.ext." prefix in CLASSES.
            if (n == null || n.startsWith("android.ext.services.")) continue;
            // CLASSES is checked in order, and the first prefix that matches decides the label.
            for (String[] sig : CLASSES) if (n.startsWith(sig[0])) return sig[1];
        }
        return null;
    }

    // ---- /proc/self/maps: injected libs + virtual-space sandbox packages ----
    static void maps(Context ctx, Set<String> out) throws Exception {
        String self = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        Set<String> seen = new LinkedHashSet<String>();
        BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // The path is taken from the first '/' onward; lines with no path are skipped.
                int slash = line.indexOf('/');
                if (slash < 0) continue;
                String path = line.substring(slash);
                for (String[] sig : LIBS) {
                    // Each LIBS fragment is a plain substring test, so one line can add several
                    // labels. The set removes repeats across lines. This check runs before the
                    // anonymous-mapping skip below.
                    if (path.contains(sig[0])) out.add(sig[1] + " (" + sig[0] + ")");
                }
                // skip anonymous mappings ("[anon:") and elided paths ("...")
                if (line.contains("[anon:") || path.contains("...")) continue;
                // For "/data/app/~~k/com.foo.bar-Q==/base.apk", group 1 is "com.foo.bar". For
                // "/data/data/com.foo/f", group 2 is "com.foo". For "/data/user/0/com.foo/f",
                // group 3 is "com.foo".
                Matcher m = APP_PATH.matcher(path);
                if (!m.find()) continue;
                String candidate = m.group(1) != null ? m.group(1)
                    : (m.group(2) != null ? m.group(2) : m.group(3));
                if (candidate == null || !PKG.matcher(candidate).matches()) continue;
                // seen makes each foreign package go through hostApp once per pass, however many
                // of its files are mapped.
                if (candidate.equals(self) || !seen.add(candidate)) continue;
                if (hostApp(pm, candidate)) out.add("virtual space (" + candidate + ")");
            }
        } finally { br.close(); }
    }

    // ---- TracerPid: a debugger attached (and still present after 1s) = tampering ----
    static void tracer(Set<String> out) throws Exception {
        // A nonzero TracerPid means the process is being traced. It counts only if still nonzero
        // one second later, which adds that second to the pass. The label shows the first reading.
        int pid = tracerPid();
        if (pid == 0) return;
        Thread.sleep(1000);
        if (tracerPid() != 0) out.add("debugger / memory tool (TracerPid " + pid + ")");
    }

    static int tracerPid() throws Exception {
        BufferedReader br = new BufferedReader(new FileReader("/proc/self/status"));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // "TracerPid:" is 10 characters long, so substring(10) leaves the number. A
                // malformed value throws NumberFormatException up to loop.
                if (line.startsWith("TracerPid:"))
                    return Integer.parseInt(line.substring(10).trim());
            }
        } finally { br.close(); }
        // If the field is absent, this returns 0, which counts as not traced.
        return 0;
    }

    static void block(final Application app, Set<String> hits) {
        // Set before the report so the flag holds even while the socket connect is still waiting.
        blocked = true;
        StringBuilder list = new StringBuilder();
        for (String h : hits) {
            if (list.length() > 0) list.append(", ");
            list.append(h);
        }
        final String found = list.toString();
        // The report runs on the guard thread before the dialog is posted, so a slow connect (up
        // to its 4 s timeout) delays the dialog.
        report(app, found);
        final String text = "A cheat tool was found on this phone:\n\n" + found
            + "\n\nUninstall it (and don't open " + title + " inside another app), then open "
            + title + " again."
            + "\n\nAplikasi cheat terdeteksi. Hapus dulu aplikasinya, lalu buka "
            + title + " lagi.";
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() { public void run() {
            final Activity a = top.get();
            // If there is no live activity to attach the dialog to, the process exits at once.
            if (a == null || a.isFinishing()) { exit(); return; }
            try {
                new AlertDialog.Builder(a)
                    .setTitle(title)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { exit(); } })
                    .show();
            } catch (Throwable t) { exit(); }
        } });
        // A fallback that kills the process 20 s after posting, even if the dialog is still open.
        h.postDelayed(new Runnable() { public void run() { exit(); } }, EXIT_MS);
    }

    static void exit() {
        // System.exit below runs only if killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // ---- report: dev = sha256(android id), payload "<game>|guard|dev=<hash>&found=<pkgs>" ----
    static void report(Context ctx, String found) {
        Socket sock = null;
        try {
            String[] addr = reportAddr(ctx);
            if (addr == null) return;
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The Android ID is lowercased before hashing; a null ID leaves dev empty.
            String dev = id == null ? "" : sha256(id.toLowerCase());
            // Characters outside the allowed set become "_", so "Tool [x]" is sent as "Tool _x_".
            // A clean pass produces "obdatia21|guard|dev=<64 hex>&found=none".
            String payload = game + "|guard|dev=" + dev + "&found="
                + found.replaceAll("[^A-Za-z0-9 ._:,()+/-]", "_");
            sock = new Socket();
            // The port text comes from PORT, which accepts digits only. The connect waits at most
            // 4000 ms.
            sock.connect(new InetSocketAddress(addr[0], Integer.parseInt(addr[1])), 4000);
            OutputStream os = sock.getOutputStream();
            // The payload is written as raw UTF-8 with no length prefix or terminator, and the
            // socket is then closed in finally.
            os.write(payload.getBytes("UTF-8"));
            os.flush();
        } catch (Throwable t) {
            // best-effort — blocking must not depend on the report landing
        } finally {
            try { if (sock != null) sock.close(); } catch (Throwable t) {}
        }
    }

    // reportip/reportport out of assets version/android/version.xml
    static String[] reportAddr(Context ctx) throws Exception {
        // A missing asset throws here, and report's catch turns that into no report.
        java.io.InputStream in = ctx.getAssets().open("version/android/version.xml");
        StringBuilder sb = new StringBuilder();
        try {
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n, "UTF-8"));
        } finally { in.close(); }
        Matcher mi = IP.matcher(sb);
        Matcher mp = PORT.matcher(sb);
        // Both attributes must be present; the first occurrence of each is used. Otherwise this
        // returns null and report sends nothing.
        if (mi.find() && mp.find()) return new String[] { mi.group(1), mp.group(1) };
        return null;
    }

    /**
     * The host is any text between the quotes after reportip=.
     */
    static final Pattern IP = Pattern.compile("reportip=\"([^\"]+)\"");
    static final Pattern PORT = Pattern.compile("reportport=\"(\\d+)\"");

    static String sha256(String in) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        byte[] d = md.digest(in.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first, so 0xA3 gives "a3" and
        // the whole digest gives 64 characters.
        for (byte b : d) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    // no package is currently treated as a virtual-space host
    static boolean hostApp(PackageManager pm, String pkg) {
        return false;
    }

    /**
     * The private constructor prevents instances; all state is static.
     */
    private Guard() {}
}
