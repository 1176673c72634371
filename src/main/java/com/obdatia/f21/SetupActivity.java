/*
 * Shows a first-run setup screen, keeps SetupService running until its data is ready, then opens
 * the activity named in NEXT. onCreate builds the SetupUi and then either launches at once, starts
 * setup, or first shows a notice. While the screen is visible, a 250 ms refresh loop reads the
 * service's static stage, percent, detail, error and running fields. It mirrors them in the UI,
 * raises errors and restarts setup once it has stopped. Separately, it requests high refresh rates
 * for every activity of the process and reports recorded process exits from a worker thread.
 */
package com.obdatia.f21;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class SetupActivity extends Activity {
    /**
     * Activity class name resolved inside this app's own package by launch().
     */
    private static final String NEXT = "com.privotix.unityplugin.MobaGameMainActivityWithExtractor";

    /**
     * The no-argument Handler is created with the activity on the main thread, so the refresh loop
     * and the delayed launch both run there.
     */
    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // After onPause, visible is false and the loop stops without re-posting itself;
            // onResume starts it again.
            if (!visible) return;
            if (ui.noticeAccepted()) {
                // Once the data is ready, the loop shows 100% and launches after 600 ms. It does
                // not re-post itself, so no further polling happens on this instance.
                if (SetupService.ready(SetupActivity.this)) {
                    ui.update(4, 100, "All files verified");
                    handler.postDelayed(new Runnable() {
                        @Override public void run() { launch(); }
                    }, 600);
                    return;
                }
                ui.update(SetupService.stage, SetupService.percent, SetupService.detail);
                String err = SetupService.error;
                // showingError stops the same error from opening a new dialog on every 250 ms tick
                // until Retry clears it.
                if (err != null && !showingError) {
                    showError(err);
                } else if (err == null && !SetupService.running && !askingData) {
                    startSetup();
                }
            }
            // Re-posts itself while the notice is unaccepted too, so setup begins on the first
            // tick after acceptance even if the notice callback did not start it.
            handler.postDelayed(this, 250);
        }
    };

    private SetupUi ui;
    /**
     * All four flags are only read and written on the main thread, by lifecycle methods, dialog
     * buttons and the refresh loop.
     */
    private boolean visible, showingError, launched, askingData;
    /**
     * Static so it lasts as long as the process and outlives any single activity instance.
     */
    private static boolean refreshHooked;

    private SetupUi.Brand brand() {
        SetupUi.Brand b = new SetupUi.Brand();
        b.app = "Glowworm21";
        b.wordmark = "Glowworm21";
        b.logoDp = 50;
        b.accent = 0xFF5CD6F5;
        b.version = "Glowworm21 v16  ·  2021 edition";
        b.site = "21.glowworm.example";
        b.sizeText = "about 3.3 GB";
        // Same preferences name that this class uses for mobile_data_ok and exit_seen.
        b.prefs = "f21";
        b.tips = new String[] {
            "Glowworm21 is free. If someone asks you to pay for it, it's a scam.",
            "Official downloads: 21.glowworm.example and cdn.glowworm.example only.",
            "lookalike.example and other look-alike sites are not ours.",
            "Glowworm21 is a fan project, not affiliated with or endorsed by Lanrevo.",
            "You can switch apps or turn the screen off: the install keeps going.",
            "Stopped halfway? Open Glowworm21 again and it continues where it left off.",
            "Staff never ask for your password. Don't share it with anyone."
        };
        return b;
    }

    /** Best-effort 120 Hz request: highest display mode >60 Hz + frame-rate hint. */
    public static void enableHighRefreshRate(Activity a) {
        if (a == null) return;
        try {
            Window w = a.getWindow();
            if (w == null) return;
            if (Build.VERSION.SDK_INT >= 23) {
                Display.Mode best = null;
                // Starting at 60 means only modes above 60 Hz qualify. With modes of 60, 90 and
                // 120 Hz, best ends as the 120 Hz mode; with only 60 Hz modes, best stays null and
                // the mode id is left unchanged.
                float bestHz = 60f;
                for (Display.Mode m : a.getWindowManager().getDefaultDisplay()
                        .getSupportedModes()) {
                    if (m.getRefreshRate() > bestHz) { bestHz = m.getRefreshRate(); best = m; }
                }
                if (best != null) {
                    WindowManager.LayoutParams lp = w.getAttributes();
                    lp.preferredDisplayModeId = best.getModeId();
                    w.setAttributes(lp);
                }
            }
            if (Build.VERSION.SDK_INT >= 30) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.preferredRefreshRate = 120f; // request regardless of what 23 path did
                w.setAttributes(lp);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // enableHighRefreshRate is called directly here because this activity is already being
        // created before the callbacks below are registered.
        Reporter.launch(this);
        enableHighRefreshRate(this);
        // Registered once per process, so a new instance adds no further set of callbacks.
        if (!refreshHooked) try { // re-apply whenever any activity of this process is created, started or resumed
            getApplication().registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity a) { enableHighRefreshRate(a); }
                @Override public void onActivityCreated(Activity a, Bundle s) { enableHighRefreshRate(a); }
                @Override public void onActivityStarted(Activity a) { enableHighRefreshRate(a); }
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
                @Override public void onActivityDestroyed(Activity a) {}
            });
            refreshHooked = true;
        } catch (Throwable ignored) {}
        // Runs before the UI is built and does not wait, since the report work happens on its own
        // thread.
        reportExits();
        ui = new SetupUi(this, brand());

        // A returning user with finished data skips building the screen entirely.
        if (SetupService.ready(this) && ui.noticeAccepted()) {
            launch();
            return;
        }
        setContentView(ui.build());
        Reporter.send(this, "setup_screen");
        // The setup screen only starts work after the notice is accepted, either already earlier
        // or in the callback below.
        if (ui.noticeAccepted()) {
            startSetup();
        } else {
            ui.showNotice(new Runnable() {
                @Override public void run() {
                    Reporter.send(SetupActivity.this, "notice_accepted");
                    if (!SetupService.ready(SetupActivity.this)) startSetup();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // ui is null when onCreate threw before constructing it.
        if (ui != null) ui.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        visible = false;
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private void startSetup() {
        // The guard makes repeated calls from the loop, the notice and the dialogs harmless: at
        // most one start request is sent while the service reports running.
        if (SetupService.running || askingData || !ui.noticeAccepted()) return;
        // Consent is asked once; after "Download now", the stored mobile_data_ok flag skips this
        // dialog on later metered starts.
        if (onMobileData()
                && !getSharedPreferences("f21", MODE_PRIVATE).getBoolean("mobile_data_ok", false)) {
            askMobileData();
            return;
        }
        Intent i = new Intent(this, SetupService.class);
        // On API 26 and up, a background-capable service has to be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
        else startService(i);
    }

    private void launch() {
        // Both the refresh loop and onCreate can reach this, and the loop can post it again after
        // a resume. The flag makes the copy to preferences, the patch and the activity start
        // happen once per instance.
        if (launched) return;
        // Both SetupService steps finish before the next activity is started, so it starts with
        // them already applied.
        SetupService.applyPlayerPrefs(this);
        SetupService.patchLibLogic(this);
        launched = true;
        Intent launchIntent = new Intent();
        launchIntent.setClassName(getPackageName(), NEXT);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        finishAndRemoveTask();
    }

    /**
     * Checks for a metered network, not strictly a mobile one. If the lookup throws, it returns
     * false and setup proceeds without asking.
     */
    private boolean onMobileData() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            return cm.isActiveNetworkMetered();
        } catch (Throwable t) { return false; }
    }

    private void askMobileData() {
        // Set before the dialog opens so the refresh loop does not call startSetup behind it.
        askingData = true;
        new AlertDialog.Builder(this)
                .setTitle("Download game data?")
                .setMessage("Glowworm21 needs to download about 3.3 GB of game data once, "
                        + "and you are on mobile data. Wi-Fi is recommended. The download "
                        + "continues where it stopped if you close the app.")
                .setCancelable(false)
                .setPositiveButton("Download now", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        getSharedPreferences("f21", MODE_PRIVATE).edit()
                                .putBoolean("mobile_data_ok", true).apply();
                        askingData = false;
                        startSetup();
                    }
                })
                .setNegativeButton("Wait for Wi-Fi", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        askingData = false;
                        // Closing without consent saves nothing, so the next start on a metered
                        // network asks again.
                        finish();
                    }
                })
                .show();
    }

    private void showError(String message) {
        // The dialog cannot be cancelled, so showingError is only cleared by Retry or by the
        // activity finishing.
        showingError = true;
        new AlertDialog.Builder(this)
                .setTitle("Glowworm21 setup")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Clearing the shared error first keeps the next refresh tick from
                        // reopening the dialog before the restarted service reports.
                        SetupService.error = null;
                        showingError = false;
                        startSetup();
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { finish(); }
                })
                .show();
    }

    /** Reports process exits recorded by the system since the last check, off the
     *  main thread. At most two crash log bundles are sent per launch. */
    private static final int MAX_CRASH_REPORTS = 2;

    private void reportExits() {
        // ApplicationExitInfo exists from API 30, so older devices report nothing.
        if (Build.VERSION.SDK_INT < 30) return;
        // The thread is given the application context so that it does not keep this activity
        // alive.
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() { reportExits(app); }
        }, "f21-exits").start();
    }

    private static void reportExits(Context ctx) {
        try {
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(
                    ctx.getPackageName(), 0, 8);
            SharedPreferences prefs = ctx.getSharedPreferences("f21", MODE_PRIVATE);
            long seen = prefs.getLong("exit_seen", 0);
            long newest = seen;
            int crashReports = 0;
            for (ApplicationExitInfo e : exits) {
                // exit_seen is the newest timestamp handled by an earlier run, so each record is
                // reported at most once.
                if (e.getTimestamp() <= seen) continue;
                // Updated before the reason filter, so user-initiated exits are also marked seen
                // and never looked at again.
                newest = Math.max(newest, e.getTimestamp());
                int reason = e.getReason();
                if (reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || reason == ApplicationExitInfo.REASON_USER_STOPPED)
                    continue;
                // Worked numbers: a record 90,500 ms old gives ago_s=90; PSS and RSS are in
                // kilobytes, so 524288 KB shifted right by 10 gives pss_mb=512.
                Reporter.send(ctx, "exit|process=" + e.getProcessName()
                        + "|pid=" + e.getPid()
                        + "|reason=" + reason(reason)
                        + "|status=" + e.getStatus()
                        + "|ago_s=" + ((System.currentTimeMillis() - e.getTimestamp()) / 1000)
                        + "|pss_mb=" + (e.getPss() >> 10)
                        + "|rss_mb=" + (e.getRss() >> 10)
                        + "|desc=" + e.getDescription());
                // Signaled exits count as crashes unless their status is 9.
                boolean realCrash = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                        || (reason == ApplicationExitInfo.REASON_SIGNALED
                            && e.getStatus() != 9);
                // Post-increment compares the old count. With three crashes in one check, counts 0
                // and 1 pass and the third finds 2, so its log is skipped although its summary
                // line was sent.
                if (realCrash && crashReports++ < MAX_CRASH_REPORTS) {
                    // send the crash log of that process part by part, in order
                    for (String part : CrashLog.parts(e.getPid()))
                        Reporter.send(ctx, part);
                }
            }
            // Written only after the loop. If anything throws first, exit_seen keeps its old value
            // and the same records are examined on the next launch.
            prefs.edit().putLong("exit_seen", newest).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Turns an exit reason code into its constant name for the report. Codes not listed come out
     * as UNKNOWN followed by the number, such as UNKNOWN(99).
     */
    private static String reason(int code) {
        switch (code) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            default: return "UNKNOWN(" + code + ")";
        }
    }
}
