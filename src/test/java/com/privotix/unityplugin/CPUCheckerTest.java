/*
 * Checks CPUChecker against two asset sets. TestKit.assets() without arguments makes the APK count
 * as invalid and puts up an alert dialog, while the activity's own assets pass, and the
 * Robolectric host reports neither an x86 CPU nor x86 libraries.
 */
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
        assertFalse(CPUChecker.IsApkValidate(activity, TestKit.assets()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);

        // the app's own assets carry the library
        assertTrue(CPUChecker.IsApkValidate(activity, activity.getAssets()));
        assertFalse(CPUChecker.IsX86() || CPUChecker.HasX86SO());
    }
}
