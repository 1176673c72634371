package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's bundled assets, played for the tests: an AssetManager over a zip made on the fly. */
final class TestAssets {
    /** name, content, name, content, ... : a zip of those entries. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("ISO-8859-1"));
        }
        out.close();
        return bytes.toByteArray();
    }

    /** An AssetManager holding the given assets (name, content, ...). */
    static AssetManager of(String... entries) throws IOException {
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
}
