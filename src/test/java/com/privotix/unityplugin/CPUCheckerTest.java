package com.privotix.unityplugin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CPUCheckerTest {
    @Test
    public void apkIsValidOnlyWithTheBundledArmLibraryElseTheDialogShows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(CPUChecker.IsApkValidate(activity, activity.getAssets()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);

        assertTrue(CPUChecker.IsApkValidate(activity, TestKit.assets("comlibs/armeabi-v7a/libmoba.bytes", "ELF")));
        assertFalse(CPUChecker.IsX86() || CPUChecker.HasX86SO());
    }
}
