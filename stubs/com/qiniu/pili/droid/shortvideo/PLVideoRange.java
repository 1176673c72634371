// Stand-in for PLDroidShortVideo: a time range (ms) of a video file.
package com.qiniu.pili.droid.shortvideo;

public class PLVideoRange {
    private final String mVideoPath;
    private long mStartTime;
    private long mEndTime;

    public PLVideoRange(String videoPath) {
        mVideoPath = videoPath;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }
}
