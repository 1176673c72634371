// Stand-in for PLDroidShortVideo's composer (no video is encoded here): it checks that each
// range's input exists and that the range lies inside the input's length, then writes the output
// as a plain text edit list (one "path start end" line a range, with the encoder settings) and
// reports progress per range and then success, or a failure code, on the main looper.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class PLShortVideoComposer {
    public static final int ERROR_NO_INPUT = 1;
    public static final int ERROR_RANGE = 2;
    public static final int ERROR_WRITE = 3;

    private final Handler mMain = new Handler(Looper.getMainLooper());

    public PLShortVideoComposer(Context context) {
    }

    public boolean composeVideoRanges(List<PLVideoRange> ranges, String outputPath, PLVideoEncodeSetting setting,
                                      final PLVideoSaveListener listener) {
        StringBuilder list = new StringBuilder("composition " + setting.width + "x" + setting.height
                + " bitrate " + setting.bitrate + "\n");
        for (PLVideoRange range : ranges) {
            if (!new File(range.getVideoPath()).isFile()) return fail(listener, ERROR_NO_INPUT);
            PLMediaFile input = new PLMediaFile(range.getVideoPath());
            long duration = input.getDurationMs();
            input.release();
            if (range.getStartTime() < 0 || range.getStartTime() > range.getEndTime() || range.getEndTime() > duration) {
                return fail(listener, ERROR_RANGE);
            }
            list.append(range.getVideoPath()).append(' ').append(range.getStartTime()).append(' ')
                    .append(range.getEndTime()).append('\n');
        }
        File output = new File(outputPath);
        if (output.getParentFile() != null) output.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(output)) {
            out.write(list.toString());
        } catch (IOException e) {
            return fail(listener, ERROR_WRITE);
        }
        for (int i = 1; i <= ranges.size(); i++) {
            final float percentage = (float) i / ranges.size();
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressUpdate(percentage);
                }
            });
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onSaveVideoSuccess(outputPath);
            }
        });
        return true;
    }

    private boolean fail(final PLVideoSaveListener listener, final int code) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                listener.onSaveVideoFailed(code);
            }
        });
        return false;
    }
}
