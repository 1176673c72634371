package com.obdatia.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    static ReportReceiver reports;

    @BeforeClass
    public static void receiver() throws Exception {
        reports = new ReportReceiver(9201);
    }

    @AfterClass
    public static void stop() throws Exception {
        reports.close();
    }

    @After
    public void unblock() {
        Guard.blocked = false;
    }

    private static void install(String pkg, boolean system, String... names) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        p.activities = new ActivityInfo[names.length];
        p.services = new ServiceInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            p.activities[i] = new ActivityInfo();
            p.services[i] = new ServiceInfo();
            p.activities[i].name = p.services[i].name = names[i];
            p.activities[i].packageName = p.services[i].packageName = pkg;
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    @Test
    public void startedWithTheAppACleanPassReportsNone() throws Exception {
        String r = reports.await("&found=none", 5000);
        assertTrue(r, r.startsWith("obdatia21|guard|dev="));
    }

    @Test
    public void aHitReportsAndShowsTheWarning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install("com.qmqm.sr", false);
        Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        Guard.loop(app);
        assertTrue(Guard.blocked);
        assertTrue(reports.await("&found=Game Killer (com.qmqm.sr)", 5000).startsWith("obdatia21|guard|dev="));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().contains("Game Killer (com.qmqm.sr)"));
    }

    @Test
    public void packagesComponentsAndMapsAreChecked() throws Exception {
        Guard.blocked = true; // keeps the app's own guard thread out of this test
        Application app = RuntimeEnvironment.getApplication();
        install("cn.mm.gk", true);                                 // system: exempt
        install("org.sbtools.gamehack", false);
        install("x.y", false, "android.ext.services.Main");        // system-services name: no hit
        install("p.q", false, "android.ext.Daemon");
        install("r.s", false, "r.s.MainActivity", "r.s.ActivityMain", "r.s.AnalyticsService");
        Set<String> hits = new LinkedHashSet<String>();
        Guard.apps(app, hits);
        assertEquals(3, hits.size());
        assertTrue(hits.toString(), hits.contains("SB Game Hacker (org.sbtools.gamehack)")
            && hits.contains("GameGuardian (p.q)") && hits.contains("GameGuardian (r.s)"));

        File lib = new File("target/libcheat.so");
        Files.write(lib.toPath(), new byte[4096]);
        FileChannel ch = FileChannel.open(lib.toPath(), StandardOpenOption.READ);
        MappedByteBuffer map = ch.map(FileChannel.MapMode.READ_ONLY, 0, 4096);
        ch.close();
        hits.clear();
        try {
            Guard.maps(app, hits);
        } finally {
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            unsafe.getClass().getMethod("invokeCleaner", ByteBuffer.class).invoke(unsafe, map);
        }
        assertEquals("[Game Killer (libcheat.so)]", hits.toString());
        hits.clear();
        Guard.maps(app, hits);
        assertTrue(hits.isEmpty());
    }
}
