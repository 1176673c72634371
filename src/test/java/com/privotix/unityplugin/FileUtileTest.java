package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtileTest {
    private static String read(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = new byte[(int) file.length()];
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    @Test
    public void assetsAreReadAndUnzippedIntoAFolderThatIsThenDeleted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String zip = new String(TestAssets.zip("maps/", "", "maps/a.txt", "alpha", "b.txt", "beta"), "ISO-8859-1");
        FileUtile.SetAssetManager(TestAssets.of("res.zip", zip, "conf/x.txt", "x", "conf/empty.txt", ""));

        assertTrue(FileUtile.IsFileExist("conf/x.txt"));
        assertFalse(FileUtile.IsFileExist("conf/empty.txt"));
        assertFalse(FileUtile.IsFileExist("conf/none.txt"));
        assertArrayEquals("x".getBytes(), FileUtile.ReadFile("conf/x.txt"));
        assertNull(FileUtile.ReadFile("conf/none.txt"));
        FileUtile.ListAllFiles("conf");

        File folder = new File(activity.getFilesDir(), "unzipped");
        UnityPlayer.messages.clear();
        FileUtile.UnzipResToFolder(activity, "res.zip", folder.getPath(), "Loader", "OnUnzipDone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new String[]{"Loader", "OnUnzipDone", ""}, UnityPlayer.messages.get(0));
        assertFalse(dialog.isShowing());
        assertTrue("alpha".equals(read(new File(folder, "maps/a.txt"))) && "beta".equals(read(new File(folder, "b.txt"))));

        FileUtile.DeleteFolder(folder.getPath());
        assertFalse(folder.exists());
    }
}
