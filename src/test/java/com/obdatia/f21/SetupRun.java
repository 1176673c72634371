package com.obdatia.f21;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.unity3d.player.UnityPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import standin.Cdn;
import standin.ReportReceiver;

/** Start of the app's first run: mvn test -Dtest=SetupRun (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land")
public class SetupRun {

    private static Cdn cdn;
    private static ReportReceiver receiver;

    /** The CDN and the report receiver come up before the app, whose Guard reports at once. */
    @BeforeClass
    public static void standIns() throws Exception {
        File root = new File("target/cdn");
        SetupTest.publish(root, 24, 256 << 10);
        cdn = new Cdn(root, 80);
        cdn.latencyMs = 400;
        receiver = new ReportReceiver(9201);
    }

    @Test
    public void firstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "run-device");
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View ok = SetupTest.find(setup.getWindow().getDecorView(), "I understand");
        System.out.println("notice shown; tapping \"I understand\"");
        ok.performClick();

        Intent next = null;
        String last = "";
        boolean shot = false;
        for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; ) {
            SetupTest.step(app);
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            String now = "stage " + SetupService.stage + "  " + SetupService.percent + "%  " + SetupService.detail;
            if (!now.equals(last)) System.out.println(last = now);
            if (!shot && SetupService.stage == 1 && SetupService.percent > 0) {
                shot = true;
                shadowOf(Looper.getMainLooper()).idle();
                screenshot(setup.getWindow().getDecorView(), new File("target/setup-screen.png"));
            }
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(40);
        }
        System.out.println("setup error: " + SetupService.error);
        System.out.println("started activity: " + (next == null ? null : next.getComponent().getClassName()));
        Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, next).setup();
        System.out.println("game activity running: " + UnityPlayer.currentActivity);
        System.out.println("CDN requests:");
        for (String r : cdn.requests.toArray(new String[0])) System.out.println("  " + r);
        receiver.await("setup_done", 3000);
        receiver.await("|guard|", 3000);
        System.out.println("reports received:");
        synchronized (receiver.reports) {
            for (String r : receiver.reports) System.out.println("  " + r);
        }
        cdn.stop();
        receiver.close();
    }

    private static void screenshot(View v, File png) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        FileOutputStream out = new FileOutputStream(png);
        try { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
        System.out.println("setup screen saved mid-install: " + png);
    }
}
