package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared by the plug-in tests: the game's bundled assets, and Unity's messages. */
final class TestKit {
    /** A zip of the entries given as name, content, name, content, ... */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("ISO-8859-1"));
        }
        out.close();
        return bytes.toByteArray();
    }

    /** The game's AssetManager holding these assets (name, content, ...). */
    static AssetManager assets(String... entries) throws Exception {
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = "assets/" + entries[i];
        }
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(zip(entries));
        out.close();
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    /** Runs the main looper until done (at most 5 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Unity's messages so far, one "object.method(text)" a line. */
    static String messages() {
        StringBuilder text = new StringBuilder();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                text.append(m[0]).append('.').append(m[1]).append('(').append(m[2]).append(")\n");
            }
        }
        return text.toString();
    }
}
