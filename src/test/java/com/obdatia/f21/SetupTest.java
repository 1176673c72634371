package com.obdatia.f21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVMRuntime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import standin.Cdn;
import standin.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    static final String GAME = "com.privotix.unityplugin.MobaGameMainActivityWithExtractor";
    static final File CDN = new File("target/test-cdn");
    static Cdn cdn;
    static ReportReceiver reports;
    Application app;
    File fg;

    /** Publishes the classic, flat and armv7 sample bundles under root/mlbb/res/. */
    static void publish(File root, int files, int bytes) throws Exception {
        String[] kinds = {"classic", SetupService.BUNDLE, "flat", SetupService.FLAT_BUNDLE,
            "armv7", SetupService.ARMV7_BUNDLE};
        for (int i = 0; i < 6; i += 2) {
            File src = new File(root + "-src/" + kinds[i]);
            Cdn.sample(src, kinds[i], files, bytes);
            Cdn.publish(src, new File(root, "mlbb/res/" + kinds[i + 1]), 3);
        }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        publish(CDN, 9, 40000);
        cdn = new Cdn(CDN, 80);
        reports = new ReportReceiver(9201);
    }

    @AfterClass
    public static void stop() throws IOException {
        cdn.stop();
        reports.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fg = app.getExternalFilesDir(null);
        SetupService.stage = SetupService.percent = 0;
        SetupService.error = null;
        ShadowStatFs.registerStats(fg, 1 << 20, 1 << 19, 1 << 19);
        cdn.requests.clear();
    }

    /** Robolectric's network is mobile data: consent to it (and the notice, when asked). */
    private void consent(boolean notice) {
        app.getSharedPreferences("f21", 0).edit().putBoolean("notice_v1", notice)
            .putBoolean("mobile_data_ok", true).commit();
    }

    /** Runs the setup service as the system would and waits for it to end. */
    private void install() throws InterruptedException {
        Robolectric.buildService(SetupService.class).create().startCommand(0, 1);
        for (int i = 0; i < 600 && SetupService.running; i++) Thread.sleep(50);
    }

    /** One step of the main thread: 250 ms of the app's time; starts a requested service. */
    static void step(Application app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent svc = shadowOf(app).getNextStartedService();
        if (svc != null) Robolectric.buildService(SetupService.class, svc).create().startCommand(0, 1);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void tap(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunInstallsAndStartsTheGameThenRelaunchGoesStraightThere() throws Exception {
        consent(false);
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "I understand").performClick();
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++, Thread.sleep(20)) {
            step(app);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNull(SetupService.error);
        assertEquals(GAME, next.getComponent().getClassName());
        assertTrue(a.isFinishing() && SetupService.ready(app));
        assertTrue(new File(fg, SetupService.FLAT_MARKER).isFile());
        assertTrue(new File(fg, "dragon2017/assets/Art/android/art3.unity3d").isFile());
        assertEquals(120, app.getSharedPreferences("com.obdatia.f21.v2.playerprefs", 0).getInt("HighFpsMode", 0));
        assertNotNull(reports.await("setup_done|mode=download3|", 5000));

        // Relaunch: straight to the game. Android runs no onResume after a finish() in onCreate.
        a = Robolectric.buildActivity(SetupActivity.class).create().get();
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void readyNeedsEveryMarkerAndOn32BitTheArmv7One() throws Exception {
        String[] need = {SetupService.MARKER, SetupService.CATALOG, SetupService.ART_MARKER};
        new File(fg, SetupService.CATALOG).getParentFile().mkdirs();
        for (String skip : need) {
            for (String m : need) new File(fg, m).createNewFile();
            new File(fg, skip).delete();
            assertFalse(skip, SetupService.ready(app));
        }
        new File(fg, SetupService.ART_MARKER).createNewFile();
        new File(fg, SetupService.FLAT_MARKER).createNewFile();
        assertTrue(SetupService.ready(app));
        ShadowVMRuntime.setIs64Bit(false);
        assertFalse(SetupService.ready(app));
        new File(fg, SetupService.ARMV7_MARKER).createNewFile();
        assertTrue(SetupService.ready(app));
    }

    @Test
    public void highRefreshRateIsRequested() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1080, 2400, 60f),
            new Display.Mode(2, 1080, 2400, 120f), new Display.Mode(3, 1080, 2400, 90f));
        WindowManager.LayoutParams lp = Robolectric.buildActivity(SetupActivity.class).setup().get()
            .getWindow().getAttributes();
        assertEquals(2, lp.preferredDisplayModeId);
        assertEquals(120f, lp.preferredRefreshRate, 0f);
    }

    @Test
    public void interruptedClassicDownloadResumesWithARange() throws Exception {
        File part = new File(fg, ".f21-dl/piece-001.zip.part");
        part.getParentFile().mkdirs();
        byte[] all = Files.readAllBytes(new File(CDN, "mlbb/res/" + SetupService.BUNDLE + "/piece-001.zip").toPath());
        Files.write(part.toPath(), java.util.Arrays.copyOf(all, 5000));
        install();
        assertNull(SetupService.error);
        assertTrue(cdn.requests.contains("GET /mlbb/res/" + SetupService.BUNDLE
            + "/piece-001.zip bytes=5000- UA=Obdatia21-setup/2.0"));
        assertTrue(new File(fg, SetupService.MARKER).isFile());
        assertTrue(new File(fg, "dragon2017/assets/Art/android/art4.unity3d").isFile());
        assertFalse(new File(fg, "dragon2017/assets/Art/android/hero").exists());
    }

    private ResourceDownload download(String bundle) throws IOException {
        ResourceDownload rd = new ResourceDownload(fg, bundle, SetupService.config(bundle), null);
        rd.loadManifest();
        rd.run();
        return rd;
    }

    @Test
    public void damagedFileIsFetchedAgainAndStillDamagedFails() throws Exception {
        download(SetupService.FLAT_BUNDLE);
        RandomAccessFile f = new RandomAccessFile(new File(fg, "dragon2017/assets/Art/android/art2.unity3d"), "rw");
        f.write(7);
        f.close();
        ResourceDownload rd = download(SetupService.FLAT_BUNDLE);
        assertEquals(1, rd.badFiles);
        assertEquals(1, rd.refetched);
        assertEquals(10, rd.verifiedFiles);

        // A file that the CDN's index gives a wrong checksum stays bad after the refetch.
        File bad = new File(CDN, "mlbb/res/bad"), index = new File(bad, "index.txt");
        Cdn.publish(new File(CDN + "-src/flat"), bad, 2);
        Files.write(index.toPath(), new String(Files.readAllBytes(index.toPath()), "UTF-8")
            .replaceFirst(" [0-9a-f]+\n", " 1\n").getBytes("UTF-8"));
        try {
            download("bad");
            throw new AssertionError("no error");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Some game files are still damaged"));
        }
    }

    @Test
    public void notEnoughSpaceStopsBeforeTheDownload() throws Exception {
        ShadowStatFs.registerStats(fg, 100, 10, 10);
        install();
        assertTrue(SetupService.error, SetupService.error.startsWith("Not enough free space: Obdatia21 needs "));
        assertFalse(SetupService.error.contains("|"));
        for (String r : cdn.requests) assertFalse(r, r.contains(".zip"));
    }

    @Test
    public void armv7BundleOn32BitIsRequiredAndInstalled() throws Exception {
        ShadowVMRuntime.setIs64Bit(false);
        File armv7 = new File(CDN, "mlbb/res/" + SetupService.ARMV7_BUNDLE), away = new File(CDN, "away");
        assertTrue(armv7.renameTo(away));
        try {
            install();
        } finally {
            away.renameTo(armv7);
        }
        assertTrue(SetupService.error.contains("32-bit game files are still missing"));
        assertFalse(new File(fg, SetupService.CATALOG).exists());
        SetupService.error = null;
        install();
        assertNull(SetupService.error);
        assertTrue(new File(fg, SetupService.ARMV7_LOGIC).isFile() && SetupService.ready(app));
    }

    @Test
    public void mobileDataAsksFirst() {
        app.getSharedPreferences("f21", 0).edit().putBoolean("notice_v1", true).commit();
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals("Download game data?", shadowOf(dialog()).getTitle());
        assertNull(shadowOf(app).getNextStartedService());
        tap(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildActivity(SetupActivity.class).setup();
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("f21", 0).getBoolean("mobile_data_ok", false));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void errorDialogRetryStartsSetupAgain() {
        consent(true);
        Robolectric.buildActivity(SetupActivity.class).setup();
        assertNotNull(shadowOf(app).getNextStartedService());
        SetupService.error = "Could not download the game files.";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(SetupService.error, shadowOf(dialog()).getMessage());
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(SetupService.error);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void highFpsModeIsRaisedOnlyBelow30() {
        String[] names = {"com.obdatia.f21.v2.playerprefs", "com.mobile.legends.v2.playerprefs",
            "com.obdatia.f21.playerprefs", "com.mobile.legends.playerprefs"};
        app.getSharedPreferences(names[0], 0).edit().putInt("HighFpsMode", 45).commit();
        app.getSharedPreferences(names[1], 0).edit().putInt("HighFpsMode", 20).commit();
        app.getSharedPreferences(names[3], 0).edit().putString("HighFpsMode", "x").commit();
        SetupService.applyPlayerPrefs(app);
        int[] want = {45, 120, 120, 120};
        for (int i = 0; i < 4; i++) assertEquals(want[i], app.getSharedPreferences(names[i], 0).getInt("HighFpsMode", 0));
    }

    @Test
    public void libLogicIsPatchedWhenBigEnough() throws Exception {
        File lib = new File(fg, "dragon2017/assets/comlibs/arm64-v8a/liblogic.bytes");
        lib.getParentFile().mkdirs();
        RandomAccessFile f = new RandomAccessFile(lib, "rw");
        f.setLength(47185920L);
        write(f, 30050984L, 0xE0, 3, 31, 42, 0xC0, 3, 95, 0xD6);   // stubbed to "return 0"
        write(f, 29494836L, 0x88, 0x82, 0x42, 57);
        SetupService.patchLibLogic(app);
        assertArrayEquals(bytes(0xF6, 0x57, 0xBD, 0xA9, 0xF4, 0x4F, 1, 0xA9), read(f, 30050984L, 8));
        assertArrayEquals(bytes(31, 32, 3, 0xD5), read(f, 38233236L, 4));
        assertArrayEquals(bytes(0x88, 30, 65, 57), read(f, 29494836L, 4));
        assertArrayEquals(new byte[8], read(f, 39060540L, 8)); // not stubbed: left as it is
        f.close();
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static void write(RandomAccessFile f, long at, int... v) throws IOException {
        f.seek(at);
        f.write(bytes(v));
    }

    private static byte[] read(RandomAccessFile f, long at, int n) throws IOException {
        byte[] b = new byte[n];
        f.seek(at);
        f.readFully(b);
        return b;
    }
}
