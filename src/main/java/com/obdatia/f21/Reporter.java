package com.obdatia.f21;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Reporter {

  private Reporter() {
  }

  /**
   * Builds an &-joined key=value string. Any field whose lookup throws is left out silently.
   */
  static String device(Context context) {
    StringBuilder sb = new StringBuilder();
    sb.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
    sb.append("&android=").append(Build.VERSION.SDK_INT);
    sb.append("&abi=").append(join(Build.SUPPORTED_ABIS));
    try {
      sb.append("&page=").append(Os.sysconf(OsConstants._SC_PAGESIZE));
    } catch (Throwable ignored) {
    }
    try {
      File files = context.getExternalFilesDir(null);
      if (files != null) {
        StatFs stat = new StatFs(files.getAbsolutePath());
        // The long cast keeps large volumes from overflowing int. >> 20 turns bytes into MiB, for
        // example 3221225472 becomes 3072.
        long free = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        sb.append("&free_mb=").append(free >> 20);
      }
    } catch (Throwable ignored) {
    }
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mem);
      sb.append("&ram_mb=").append(mem.totalMem >> 20);
      sb.append("&avail_mb=").append(mem.availMem >> 20);
    } catch (Throwable ignored) {
    }
    sb.append("&heap_mb=").append(Runtime.getRuntime().maxMemory() >> 20);
    try {
      sb.append("&app=").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (Throwable ignored) {
    }
    return sb.toString();
  }

  static void launch(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      int vc = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
      // Without an ANDROID_ID nothing is sent. Only the SHA-256 of its lowercase form goes out, as
      // 64 hex chars.
      String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (id == null || id.length() == 0) {
        return;
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(id.toLowerCase(Locale.US).getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte b : bytes) {
        // Masking with 15 strips sign extension, so a byte of -1 gives "ff".
        hex.append(Character.forDigit((b >> 4) & 15, 16));
        hex.append(Character.forDigit(b & 15, 16));
      }
      send(context, "launch|vc=" + vc + "&dev=" + hex);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Sends on a new thread without waiting. Every failure, including a missing target, is
   * swallowed. Newlines in the event become spaces.
   */
  static void send(Context context, final String event) {
    final Context app = context.getApplicationContext();
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String[] target = target(app);
          if (target == null) {
            return;
          }
          String msg = "acme21|" + event.replace('\n', ' ')
              + "|" + device(app);
          Socket socket = new Socket();
          try {
            // The connect gives up after 5000 ms.
            socket.connect(new InetSocketAddress(target[0], Integer.parseInt(target[1])), 5000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(msg.getBytes("UTF-8"));
            out.flush();
          } finally {
            socket.close();
          }
        } catch (Throwable ignored) {
        }
      }
    }, "f21-report");
    thread.start();
  }

  /**
   * Host and port come from reportip and reportport attributes in a bundled asset. Returns null if
   * either is absent or the read fails. A port that is not a number makes send fail inside its
   * catch.
   */
  private static String[] target(Context context) {
    try {
      InputStream in = context.getAssets().open("version/android/version.xml");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      in.close();
      String xml = out.toString("UTF-8");
      Matcher ip = Pattern.compile("reportip=\"([^\"]+)\"").matcher(xml);
      Matcher port = Pattern.compile("reportport=\"([^\"]+)\"").matcher(xml);
      if (ip.find() && port.find()) {
        return new String[] {ip.group(1), port.group(1)};
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  private static String join(String[] values) {
    // Both null and an empty array give an empty string.
    if (values == null || values.length == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(values[i]);
    }
    return sb.toString();
  }
}
