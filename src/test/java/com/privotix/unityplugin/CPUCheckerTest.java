package com.privotix.unityplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
    public void apkWithoutBundledLibrariesFailsAndShowsTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(CPUChecker.IsApkValidate(activity, activity.getAssets()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
    }
}
