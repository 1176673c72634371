package com.obdatia.f21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    static ReportReceiver reports;

    @BeforeClass
    public static void receiver() throws Exception {
        reports = new ReportReceiver(9201);
    }

    @AfterClass
    public static void stop() throws Exception {
        reports.close();
    }

    private static void logcat(String text) throws Exception {
        Files.write(new File("target/logcat.txt").toPath(), text.getBytes("UTF-8"));
    }

    private static void exit(ActivityManager am, int pid, int reason) {
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("com.obdatia.f21").setPid(pid).setReason(reason)
            .setTimestamp(System.currentTimeMillis()).build());
    }

    @Test
    public void launchSetupAndExitReportsReachTheReportAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "Device-1");
        logcat("12-16 10:00:00.000  4242  4250 E libc    : Fatal signal 11 (SIGSEGV)\n");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        exit(am, 4242, ApplicationExitInfo.REASON_CRASH_NATIVE);
        exit(am, 4243, ApplicationExitInfo.REASON_USER_REQUESTED);
        Robolectric.buildActivity(SetupActivity.class).setup();

        assertTrue(reports.await("|launch|", 5000).matches("acme21\\|launch\\|vc=1&dev=[0-9a-f]{64}\\|device=.*"));
        assertNotNull(reports.await("acme21|setup_screen|", 5000));
        assertNotNull(reports.await("acme21|exit|process=com.obdatia.f21|pid=4242|reason=CRASH_NATIVE|", 5000));
        String crash = reports.await("acme21|crashlog|pid=4242|", 5000);
        assertTrue(crash, crash.contains("|part=1/1|10:00:00.000 4250 E libc    : Fatal signal 11"));
        assertNull(reports.await("pid=4243", 500));
        assertTrue(app.getSharedPreferences("f21", 0).getLong("exit_seen", 0) > 0);
    }

    @Test
    public void crashLogKeepsWarningsAndTheTailInAtMostEightParts() throws Exception {
        StringBuilder log = new StringBuilder("12-16 09:59:59.000  9  9 E other   : not ours\n");
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < 320; i++) pad.append('x');
        for (int i = 0; i < 400; i++) {
            log.append(String.format("12-16 10:00:%02d.%03d  77  78 %s Game    : line %03d %s\n",
                i / 60, i, i % 2 == 0 ? "W" : "I", i, pad));
        }
        logcat(log.toString());
        List<String> parts = CrashLog.parts(77);
        // warnings 80..368 (the last 160 before the tail of 30, every other line) plus the tail
        String head = "crashlog|pid=77|logcat_lines=401|pid_lines=400|kept=175";
        assertEquals(8, parts.size());
        for (int i = 0; i < 8; i++) {
            String p = parts.get(i), prefix = head + "|part=" + (i + 1) + "/8|";
            assertTrue(p, p.startsWith(prefix));
            assertTrue(p.length() - prefix.length() <= CrashLog.PART_CHARS);
        }
        assertTrue(parts.get(0).contains("W Game    : line 080 x"));
        assertTrue(!parts.get(0).contains("line 079") && !parts.get(0).contains("not ours"));
        assertTrue(parts.get(0).split(" \u00B6 ")[1].length() == 300);

        logcat("");
        assertEquals("crashlog|pid=5|logcat_lines=0|pid_lines=0|kept=0|part=1/1|(no logcat lines found for pid 5)",
            CrashLog.parts(5).get(0));
    }
}
