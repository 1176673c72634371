/*
 * Static helpers called from Unity: emulator heuristics based on build fields, known qemu files
 * and CPU vendor text; a probe for an executable su binary; Bluetooth audio connection state;
 * conversion of org.json trees into plain Maps and Lists; and copying an asset out to a file.
 * CheckEmulator runs the three emulator checks in turn and treats any exception in one as a
 * negative, so it never throws.
 */
package com.privotix.unityplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.lanrevo.sdk.SDKReportClient;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    final private static String TAG = "Utils";
    /**
     * Constant false, so every mDebug log call in this class is skipped.
     */
    final private static boolean mDebug = false;

    public static boolean CheckEmulatorBuild(Context context) {
        String BOARD = android.os.Build.BOARD;
        String BOOTLOADER = android.os.Build.BOOTLOADER;
        String BRAND = android.os.Build.BRAND;
        String DEVICE = android.os.Build.DEVICE;
        String HARDWARE = android.os.Build.HARDWARE;
        String MODEL = android.os.Build.MODEL;
        String PRODUCT = android.os.Build.PRODUCT;
        String SERIAL = android.os.Build.SERIAL;

        // Exact equality matches only; a single matching field is enough to return true.
        if ("unknown".equals(BOARD) ||
                "unknown".equals(BOOTLOADER) ||
                "generic".equals(BRAND) ||
                "generic".equals(DEVICE) ||
                "sdk".equals(MODEL) ||
                "sdk".equals(PRODUCT) ||
                "goldfish".equals(HARDWARE) ||
                "unknown".equals(SERIAL)) {
            if (mDebug) Log.d(TAG, "BOARD: " + BOARD +
                    ", BOOTLOADER: " + BOOTLOADER +
                    ", BRAND: " + BRAND +
                    ", DEVICE: " + DEVICE +
                    ", HARDWARE: " + HARDWARE +
                    ", MODEL: " + MODEL +
                    ", PRODUCT: " + PRODUCT +
                    ", SERIAL: " + SERIAL);

            return true;
        }

        return false;
    }


    /**
     * Runs cat on /proc/cpuinfo, joins the lines without separators, lowercases the text and looks
     * for the substrings "intel" or "amd"; an IOException gives false.
     */
    public static boolean CheckCpuInfo() {
        String result = "";

        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine;
            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            process.destroy();
            result = sb.toString().toLowerCase();

            if (result.contains("intel") || result.contains("amd")) {
                if (mDebug) Log.d(TAG, result);
                return true;
            }

        } catch (IOException e) {
        }

        return false;
    }


    public static boolean CheckEmulatorFiles() {
        String[] known_files = {
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props"
        };

        // True as soon as any one of the three paths exists.
        for (int i = 0; i < known_files.length; i++) {
            File qemu_file = new File(known_files[i]);
            if (qemu_file.exists()) {
                if (mDebug) Log.d(TAG, "known_file: " + known_files[i]);
                return true;
            }
        }

        return false;
    }

    /**
     * Order is build fields, then files, then CPU text; the first positive result returns at once.
     */
    public static boolean CheckEmulator() {
        try {
            if (CheckEmulatorBuild(UnityPlayer.currentActivity))
                return true;
        } catch (Throwable e) {}

        try {
            if (CheckEmulatorFiles())
                return true;
        } catch (Throwable e) {}

        try {
            if (CheckCpuInfo())
                return true;
        } catch (Throwable e) {}

        return false;
    }


    /**
     * Returns -2 with no adapter, -3 if isEnabled throws, and -1 when Bluetooth is off. Otherwise
     * it returns STATE_CONNECTING (1) or STATE_CONNECTED (2) for the first profile found active,
     * checking A2DP, then headset, then health. It returns 0 when none is active or a profile
     * query throws.
     */
    public static int GetBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return -2;

        boolean enable;
        try {
            enable = bluetoothAdapter.isEnabled();
        } catch (Throwable e) {
            return -3;
        }
        if (!enable)
            return -1;

        try {
            int a2dp_connect_state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if (a2dp_connect_state == BluetoothProfile.STATE_CONNECTING || a2dp_connect_state == BluetoothProfile.STATE_CONNECTED)
                return a2dp_connect_state;

            int headset_connect_state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (headset_connect_state == BluetoothProfile.STATE_CONNECTING || headset_connect_state == BluetoothProfile.STATE_CONNECTED)
                return headset_connect_state;

            int health_connect_state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            if (health_connect_state == BluetoothProfile.STATE_CONNECTING || health_connect_state == BluetoothProfile.STATE_CONNECTED)
                return health_connect_state;
        } catch (Throwable e) {}

        return 0;
    }


    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        // Compares by reference with the JSONObject.NULL sentinel and returns an empty map for it.
        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }

        return retMap;
    }

    /**
     * Recurses through nested objects and arrays. JSONObject.NULL values stay as the sentinel
     * object rather than becoming Java null.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();

        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Keeps element order and converts nested values the same way as toMap.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Checks only these two fixed paths; a file must both exist and show an owner execute bit.
     */
    public static boolean isRoot(){
        if ((new File("/system/bin/su")).exists() && isExecutable("/system/bin/su"))
        {
            return true;
        }

        if ((new File("/system/xbin/su")).exists() && isExecutable("/system/xbin/su"))
        {
            return true;
        }

        return false;
    }

    private static boolean isExecutable(String filePath)
    {
        Process p = null;

        try
        {
            // The first line of "ls -l" starts with the permission string, e.g. "-rwsr-xr-x";
            // index 3 is the owner execute slot, where 's' or 'x' means executable.
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            // 获取返回内容
            String str = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            Log.i(TAG, str);
            if (str != null && str.length() >= 4)
            {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (p != null)
            {
                p.destroy();
            }
        }
        return false;
    }

    public static boolean CopyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath, String to) {
        // The destination file is toPath joined with to by "/"; toPath is created as a directory
        // tree if it is missing.
        String toAssetPath = toPath + "/" + to;
        try {
            File file = new File(toPath);
            if(!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A directory failure is reported but does not stop the copy attempt.
            SDKReportClient.SendError("CopyAsset Exception 1:" + e.toString());
        }


        try {
            InputStream in = assetManager.open(fromAssetPath);
            // createNewFile does nothing for an existing file; FileOutputStream then truncates it,
            // so an existing copy is overwritten.
            new File(toAssetPath).createNewFile();
            OutputStream out = new FileOutputStream(toAssetPath);
            copyFile(in, out);
            in.close();
            out.close();
            // True only when the whole copy and both closes succeed; any exception is reported
            // through SDKReportClient and gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SDKReportClient.SendError("CopyAsset Exception 2:" + e.toString());
        }

        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then flushes; closing both streams is left to
     * the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        out.flush();
    }
}
