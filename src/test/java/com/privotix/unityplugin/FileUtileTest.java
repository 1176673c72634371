/*
 * Exercises FileUtile on a fake asset tree from TestKit. It covers listing a folder through the
 * log, checking and reading asset files, and unzipping an asset archive into the files folder
 * behind a progress dialog, with a Unity message when done. It ends by deleting the unzipped
 * folder.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtileTest {
    @Test
    public void assetsAreReadAndUnzippedIntoAFolderThatIsThenDeleted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ISO-8859-1 maps each byte to one char, so the zip bytes pass through a String unchanged;
        // "maps/" is a folder entry with no data.
        String zip = new String(TestKit.zip("maps/", "", "maps/a.txt", "alpha", "b.txt", "beta"), "ISO-8859-1");
        FileUtile.SetAssetManager(TestKit.assets("res.zip", zip, "conf/x.txt", "x", "conf/empty.txt", "", "conf/deep/y.txt", "y"));
        ShadowLog.setLoggable("Unity", Log.DEBUG);
        FileUtile.ListAllFiles("conf");
        List<String> listed = new ArrayList<>();
        // Each listed file is logged under the FileUtile tag, and sorting removes any dependence
        // on listing order; the list reaches conf/deep, so listing goes into subfolders.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FileUtile")) listed.add(item.msg);
        Collections.sort(listed);
        assertEquals(Arrays.asList("ListAllFiles, conf/deep/y.txt", "ListAllFiles, conf/empty.txt", "ListAllFiles, conf/x.txt"), listed);
        assertTrue(FileUtile.IsFileExist("conf/x.txt"));
        // An empty asset counts as not existing, the same as a missing one.
        assertFalse(FileUtile.IsFileExist("conf/empty.txt") || FileUtile.IsFileExist("conf/none.txt"));
        assertArrayEquals("x".getBytes(), FileUtile.ReadFile("conf/x.txt"));
        // ReadFile gives null for a missing asset.
        assertNull(FileUtile.ReadFile("conf/none.txt"));

        File folder = new File(activity.getFilesDir(), "unzipped");
        UnityPlayer.messages.clear();
        FileUtile.UnzipResToFolder(activity, "res.zip", folder.getPath(), "Loader", "OnUnzipDone");
        // Unzipping runs off the test thread: the dialog shows at once and the test waits for the
        // done message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TestKit.waitFor(() -> !UnityPlayer.messages.isEmpty());
        // The message goes to the named object and method with an empty argument, and by then the
        // dialog is closed.
        assertEquals("Loader.OnUnzipDone()\n", TestKit.messages());
        assertFalse(dialog.isShowing());
        assertEquals("alpha", new String(Files.readAllBytes(new File(folder, "maps/a.txt").toPath()), "UTF-8"));
        assertEquals("beta", new String(Files.readAllBytes(new File(folder, "b.txt").toPath()), "UTF-8"));

        // Removes the folder together with its maps subfolder and the files in it.
        FileUtile.DeleteFolder(folder.getPath());
        assertFalse(folder.exists());
    }
}
