package com.obdatia.f21;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gathers this process's logcat lines into at most MAX_PARTS strings for reporting.
 */
final class CrashLog {

  static final int PART_CHARS = 3200;

  private static final int LINE_CHARS = 300;

  private static final int TAIL = 30;

  private static final int KEY = 160;

  private static final int MAX_PARTS = 8;

  /**
   * Expects threadtime lines: groups are time, pid, tid, level, then tag and message. Lines that
   * do not match are skipped.
   */
  private static final Pattern LINE =
      Pattern.compile("^\\S+\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEFA])\\s+(.*)$");

  private static final Pattern KEY_TAG =
      Pattern.compile("^(CRASH|DEBUG|libc|linker|AndroidRuntime|Unity|il2cpp|mono|"
          + "Mali|libEGL|EGL|GLES|OpenGLRenderer|Adreno|vulkan|MobaGame|moba)", Pattern.CASE_INSENSITIVE);

  private CrashLog() {
  }

  static List<String> parts(int pid) {
    Process process = null;
    BufferedReader reader = null;
    List<String> all = new ArrayList<>();
    ArrayDeque<Integer> important = new ArrayDeque<>();
    int logLines = 0;
    String error = null;
    try {
      process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "threadtime", "-b", "main,system,crash"});
      reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      String wantPid = Integer.toString(pid);
      String line;
      while ((line = reader.readLine()) != null) {
        ++logLines;
        Matcher match = LINE.matcher(line);
        if (!match.matches() || !match.group(2).equals(wantPid)) {
          continue;
        }
        String body = match.group(5);
        // The date and pid are left out because pid is fixed; each stored line is cut to
        // LINE_CHARS.
        String kept = match.group(1) + " " + match.group(3) + " " + match.group(4) + " " + body;
        if (kept.length() > LINE_CHARS) {
          kept = kept.substring(0, LINE_CHARS);
        }
        all.add(kept);
        char level = match.group(4).charAt(0);
        // Records indexes of W/E/F/A lines and of listed tags, keeping only the latest KEY.
        if (level == 'W' || level == 'E' || level == 'F' || level == 'A' || KEY_TAG.matcher(body).find()) {
          important.add(all.size() - 1);
          if (important.size() > KEY) {
            important.removeFirst();
          }
        }
      }
      reader.close();
      process.destroy();
    } catch (Throwable t) {
      error = t.toString();
    }
    // Important lines before the tail come first, then the last TAIL lines. Indexes stay ascending
    // and never repeat.
    LinkedHashSet<Integer> keep = new LinkedHashSet<>();
    int tailFrom = Math.max(0, all.size() - TAIL);
    for (Integer index : important) {
      if (index < tailFrom) {
        keep.add(index);
      }
    }
    for (int i = tailFrom; i < all.size(); i++) {
      keep.add(i);
    }
    String header = "crashlog"
        + "|pid=" + pid
        + "|logcat_lines=" + logLines
        + "|pid_lines=" + all.size()
        + "|kept=" + keep.size()
        + (error != null ? "|error=" + error : "");
    List<String> packed = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    for (Integer index : keep) {
      String entry = all.get(index);
      // The 3 is the separator's length. For example, a 3000-char part plus a 250-char entry gives
      // 3253, which is over the limit, so the part is flushed first.
      if (part.length() > 0 && part.length() + entry.length() + 3 > PART_CHARS) {
        packed.add(part.toString());
        part.setLength(0);
      }
      if (part.length() > 0) {
        part.append(" \u00B6 ");
      }
      part.append(entry);
    }
    if (part.length() > 0) {
      packed.add(part.toString());
    }
    if (packed.isEmpty()) {
      packed.add("(no logcat lines found for pid " + pid + ")");
    }
    List<String> result = new ArrayList<>();
    // Parts past MAX_PARTS are dropped, and total counts only the parts returned. The header adds
    // its length to each part.
    int total = Math.min(packed.size(), MAX_PARTS);
    for (int i = 0; i < total; i++) {
      result.add(header + "|part=" + (i + 1) + "/" + total + "|" + packed.get(i));
    }
    return result;
  }
}
