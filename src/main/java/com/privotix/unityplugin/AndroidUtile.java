package com.privotix.unityplugin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** CPU rates from /proc, and Uris of our files that other apps (camera, crop) can open. */
public class AndroidUtile {
    /** How long each rate is measured over. */
    private static final long SAMPLE_MILLIS = 100;

    /** This process's share of all CPU time over a short interval, in percent; -1 when /proc can't be read. */
    public static float getCurProcessCpuRate() {
        try {
            long total = cpuTimes()[0], process = processCpuTime();
            Thread.sleep(SAMPLE_MILLIS);
            long[] now = cpuTimes();
            return 100f * (processCpuTime() - process) / (now[0] - total);
        } catch (Exception e) {
            return -1;
        }
    }

    /** The whole device's busy share of all CPU time over a short interval, in percent; -1 when /proc/stat can't be read. */
    public static float getTotalCpuRate() {
        try {
            long[] before = cpuTimes();
            Thread.sleep(SAMPLE_MILLIS);
            long[] now = cpuTimes();
            long total = now[0] - before[0];
            return 100f * (total - (now[1] - before[1])) / total;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A content Uri from our FileProvider from API 24 on (see res/xml/file_paths.xml), a file Uri below. */
    public static Uri GetFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /** {all, idle} jiffies of all CPUs: user nice system idle iowait irq softirq steal from /proc/stat. */
    private static long[] cpuTimes() throws IOException {
        String[] fields = firstLine("/proc/stat").trim().split("\\s+");
        long all = 0;
        for (int i = 1; i < fields.length && i <= 8; i++) {
            all += Long.parseLong(fields[i]);
        }
        return new long[]{all, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
    }

    /** utime + stime jiffies of this process, the fields after its name in /proc/self/stat. */
    private static long processCpuTime() throws IOException {
        String line = firstLine("/proc/self/stat");
        String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    }

    private static String firstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }
}
