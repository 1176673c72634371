/*
 * Checks Utils' device probes (emulator, root and Bluetooth state), its conversion of nested JSON
 * into maps and lists, and CopyAsset on both success and failure. The failure case also checks the
 * error it logs.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void emulatorRootAndBluetoothChecks() {
        // Build's fields are static finals, so they are overwritten by reflection for this run.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M12AB");
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "G973FXXU");
        assertFalse(Utils.CheckEmulator());
        // Read at run time, as a device's build properties are.
        ShadowBuild.setHardware(new String("goldfish"));
        // Only the hardware value changed since the false answer above, so it alone turns the
        // answer to true.
        assertTrue(Utils.CheckEmulator());
        assertFalse(Utils.isRoot());

        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(false);
        // The expected state codes are -1 when the adapter is off, 0 when it is on with nothing
        // connected, and 2 once a headset profile connects.
        assertEquals(-1, Utils.GetBluetoothState());
        bluetooth.setEnabled(true);
        assertEquals(0, Utils.GetBluetoothState());
        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals(2, Utils.GetBluetoothState());
    }

    @Test
    public void nestedJsonBecomesMapsAndListsKeepingNull() throws Exception {
        Map<String, Object> map = Utils.jsonToMap(new JSONObject("{\"a\":[1,[2,3],{\"b\":null}],\"c\":{\"d\":\"e\"},\"n\":null}"));
        Map<String, Object> want = new HashMap<>();
        // JSON nulls stay JSONObject.NULL rather than Java null, and whole numbers come back as
        // Integer so that they equal Arrays.asList(1).
        want.put("a", Arrays.asList(1, Arrays.asList(2, 3), Collections.singletonMap("b", JSONObject.NULL)));
        want.put("c", Collections.singletonMap("d", "e"));
        want.put("n", JSONObject.NULL);
        assertEquals(want, map);
        List<Object> list = Utils.toList(new JSONArray("[[],{}]"));
        // An empty array and an empty object still map to an empty list and an empty map.
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyMap()), list);
    }

    @Test
    public void copyAssetWritesTheFileOrReportsTheError() throws Exception {
        // The nanoTime suffix gives a directory that does not exist yet, so the passing copy shows
        // that CopyAsset creates it.
        File dir = new File(System.getProperty("java.io.tmpdir"), "copy" + System.nanoTime());
        // TestKit.assets adds the "assets/" prefix, so the asset is opened by the name
        // "data/config.txt".
        assertTrue(Utils.CopyAsset(TestKit.assets("data/config.txt", "hello"), "data/config.txt", dir.getPath(), "config.txt"));
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "config.txt").toPath()), "UTF-8"));
        DirectoryUtil.DeleteDirectory(dir);

        // The AssetManager holds no assets, so opening the asset fails and CopyAsset returns
        // false.
        assertFalse(Utils.CopyAsset(TestKit.assets(), "data/none.txt", dir.getPath(), "none.txt"));
        // The failure is expected as the first log entry under this tag, at ERROR level, with the
        // exception's class in the message.
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("SDKReportClient").get(0);
        assertEquals(Log.ERROR, report.type);
        assertTrue(report.msg, report.msg.startsWith("CopyAsset Exception 2:java.io.FileNotFoundException"));
    }
}
