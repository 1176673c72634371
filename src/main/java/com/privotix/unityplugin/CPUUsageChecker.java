/*
 * Samples CPU load on a background thread between start and stop and reports the mean and
 * population variance of the samples. getInstance returns one lazily created shared instance, and
 * all state lives on it, so one sampling run is active at a time. start resets the totals and
 * launches a thread that reads the process and total CPU rates from AndroidUtile every interval,
 * adds both to running totals and keeps each pair in a list. stop ends that thread, waits for it
 * to exit, computes the statistics from the list and totals, then clears them.
 */
package com.privotix.unityplugin;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CPUUsageChecker
{
    private static final String TAG = "CPUUsageChecker";
    private static CPUUsageChecker mInstance = null;

    private boolean mDebug = false;
    private boolean mIsRunning = false;
    /**
     * A volatile stop flag that the sampling loop reads on every pass. stop sets it to make the
     * loop exit.
     */
    private volatile boolean mCheckStoped = true;
    private Thread mCheckThread = null;
    /**
     * Set by the sampling thread when it starts. stop reports it, and the log messages include it.
     */
    private long mCheckThreadId = 0;
    private long mCheckProcessId = 0;
    private long mIntervalTimeMillis = 1000;
    /**
     * Time of the last sample. start does not reset it, so a new run takes its first sample once
     * the interval since the previous run's last sample has passed.
     */
    private long mCheckLastTimeMillis = 0;
    private List<CPUUsageInfo> mUsageInfos = null;
    /**
     * Running sums of the accepted samples. stop divides them by the list size to get the means,
     * and they are reset both in start and after stop.
     */
    private float mCurrentProcessRateTotal = 0;
    private float mTotalRateTotal = 0;

    private class CPUUsageInfo
    {
        public float mCurrentProcessCPURate = 0;
        public float mTotalCPURate = 0;

        public CPUUsageInfo() {}
    }

    private CPUUsageChecker() {}

    public static CPUUsageChecker getInstance()
    {
        if (mInstance == null)
        {
            synchronized (CPUUsageChecker.class)
            {
                if (mInstance == null)
                {
                    mInstance = new CPUUsageChecker();
                }
            }
        }
        return mInstance;
    }

    public void setDebug(boolean debug)
    {
        this.mDebug = debug;
    }

    public boolean isRunning()
    {
        return this.mIsRunning;
    }

    public void start(long intervalTimeMillis)
    {
        // A second start while running only logs and returns, keeping the first interval.
        if (this.mIsRunning)
        {
            if (this.mDebug) { Log.w(TAG, "start, threadId: " + this.mCheckThreadId + ", processId: " + this.mCheckProcessId + ", is running..."); }
            return;
        }

        this.mIsRunning = true;
        this.mCheckStoped = false;

        this.mIntervalTimeMillis = intervalTimeMillis;
        // A non-positive interval is replaced by 1000 ms.
        if (this.mIntervalTimeMillis <= 0) this.mIntervalTimeMillis = 1000;
        this.mCheckProcessId = android.os.Process.myPid();
        this.mCurrentProcessRateTotal = 0;
        this.mTotalRateTotal = 0;

        try
        {
            this.mCheckThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    mCheckThreadId = Thread.currentThread().getId();
                    // The sample list is created or emptied here on the sampling thread, not in
                    // start. A stop that arrives before this line runs finds no list and returns
                    // null.
                    if (null == mUsageInfos) mUsageInfos = new ArrayList<CPUUsageInfo>();
                    else mUsageInfos.clear();
                    // The loop polls the clock without sleeping and samples only when at least the
                    // interval has passed since the last sample. With 1000 ms and a last sample at
                    // 5000, the next sample is taken on the first pass at 6000 or later. The
                    // currentTime > last test skips passes where the clock moved backwards.
                    while (!mCheckStoped)
                    {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime > mCheckLastTimeMillis && currentTime - mCheckLastTimeMillis >= mIntervalTimeMillis)
                        {
                            mCheckLastTimeMillis = currentTime;

                            float currentProcessRate = AndroidUtile.getCurProcessCpuRate();
                            float totalRate = AndroidUtile.getTotalCpuRate();
                            if (null != mUsageInfos)
                            {
                                // The list's lock is also taken by stop while it computes, so a
                                // sample cannot be added partway through the statistics.
                                synchronized (mUsageInfos)
                                {
                                    if (null != mUsageInfos)
                                    {
                                        // A sample is kept only when both rates are non-negative
                                        // and at most Float.MAX_VALUE. NaN fails these
                                        // comparisons, so NaN, infinite and negative readings
                                        // never enter the totals or the list.
                                        if (currentProcessRate >= 0 && currentProcessRate <= Float.MAX_VALUE && totalRate >= 0 && totalRate <= Float.MAX_VALUE)
                                        {
                                            mCurrentProcessRateTotal += currentProcessRate;
                                            mTotalRateTotal += totalRate;

                                            CPUUsageInfo tempCPUUsageInfo = new CPUUsageInfo();
                                            tempCPUUsageInfo.mCurrentProcessCPURate = currentProcessRate;
                                            tempCPUUsageInfo.mTotalCPURate = totalRate;
                                            mUsageInfos.add(tempCPUUsageInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (mDebug) { Log.d(TAG, "start, threadId: " + mCheckThreadId + ", processId: " + mCheckProcessId + ", check stoped"); }
                }
            });
            this.mCheckThread.start();
        }
        catch (Throwable e)
        {
            // If creating or starting the thread throws, both flags are reset so a later start can
            // try again.
            if (this.mDebug) { Log.e(TAG, "start, Exception: " + e.toString()); }
            this.mIsRunning = false;
            this.mCheckStoped = true;
        }
    }

    /**
     * Returns string values under currentProcessRateAVG, currentProcessRateVariance, totalRateAVG,
     * totalRateVariance, count, threadId and processId, or null when no sample list exists. It may
     * be called when not running, in which case it only clears state.
     */
    public Map<String, String> stop()
    {
        // Setting this flag is what ends the loop; interrupt does not, because the loop never
        // blocks. stop then polls isAlive every 100 ms until the thread has exited, so the
        // thread's last sample is visible before the statistics are read.
        this.mCheckStoped = true;
        if (null != this.mCheckThread)
        {
            try
            {
                while (this.mCheckThread.isAlive())
                {
                    if (this.mDebug) { Log.d(TAG, "stop, threadId: " + this.mCheckThreadId + ", processId: " + this.mCheckProcessId + ", cancel, waiting for working thread to finish, sleep..."); }
                    if (!this.mCheckThread.isInterrupted())
                    {
                        try
                        {
                            this.mCheckThread.interrupt();
                        }
                        catch (Throwable e)
                        {
                            if (this.mDebug) { Log.w(TAG, "stop, threadId: " + this.mCheckThreadId + ", processId: " + this.mCheckProcessId + ", cancel, interrupt Throwable: " + e.toString()); }
                        }
                    }

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        if (this.mDebug) { Log.e(TAG, "stop, threadId: " + this.mCheckThreadId + ", processId: " + this.mCheckProcessId + ", cancel, sleep Throwable: " + e.toString()); }
                    }
                }
            }
            catch (Throwable e)
            {
                if (this.mDebug) { Log.e(TAG, "stop, Throwable 1: " + e.toString()); }
            }

            this.mCheckThread = null;
        }
        this.mIsRunning = false;


        Map<String, String> result = null;
        try
        {
            if (null != this.mUsageInfos)
            {
                synchronized (this.mUsageInfos)
                {
                    if (null != this.mUsageInfos)
                    {
                        // With no accepted samples the size is 0, and the float divisions give
                        // NaN. The map then reports NaN for both means and both variances, with a
                        // count of 0.
                        float currentProcessRateAVG = mCurrentProcessRateTotal / this.mUsageInfos.size();
                        float totalRateAVG = mTotalRateTotal / this.mUsageInfos.size();

                        float currentProcessRateVariance = 0;
                        float totalRateVariance = 0;
                        // The sum of squared deviations is divided by the count below. Rates 10
                        // and 20 average 15 and give 25.
                        for (int i = 0; i < this.mUsageInfos.size(); i++)
                        {
                            CPUUsageInfo tempCPUUsageInfo = this.mUsageInfos.get(i);
                            if (null == tempCPUUsageInfo)
                            {
                                if (this.mDebug) { Log.e(TAG, "stop, i: " + i + ", tempCPUUsageInfo is null"); }
                            }
                            else
                            {
                                currentProcessRateVariance += ((tempCPUUsageInfo.mCurrentProcessCPURate - currentProcessRateAVG) * (tempCPUUsageInfo.mCurrentProcessCPURate - currentProcessRateAVG));
                                totalRateVariance += ((tempCPUUsageInfo.mTotalCPURate - totalRateAVG) * (tempCPUUsageInfo.mTotalCPURate - totalRateAVG));
                            }
                        }
                        currentProcessRateVariance /= this.mUsageInfos.size();
                        totalRateVariance /= this.mUsageInfos.size();
                        if (this.mDebug) { Log.d(TAG, "stop, currentProcessRateAVG: " + currentProcessRateAVG + ", currentProcessRateVariance: " + currentProcessRateVariance + ", totalRateAVG: " + totalRateAVG + ", totalRateVariance: " + totalRateVariance + ", count: " + this.mUsageInfos.size()); }

                        try
                        {
                            result = new HashMap<String, String>();
                            result.put("currentProcessRateAVG", String.valueOf(currentProcessRateAVG));
                            result.put("currentProcessRateVariance", String.valueOf(currentProcessRateVariance));
                            result.put("totalRateAVG", String.valueOf(totalRateAVG));
                            result.put("totalRateVariance", String.valueOf(totalRateVariance));
                            result.put("count", String.valueOf(this.mUsageInfos.size()));
                            result.put("threadId", String.valueOf(this.mCheckThreadId));
                            result.put("processId", String.valueOf(this.mCheckProcessId));
                        }
                        catch (Throwable e)
                        {
                            if (this.mDebug) { Log.w(TAG, "stop, Throwable 2: " + e.toString()); }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            if (this.mDebug) { Log.w(TAG, "stop, Throwable: " + e.toString()); }
        }

        // The list and totals are discarded after every stop, so a second stop without a new start
        // returns null.
        if (null != this.mUsageInfos)
        {
            this.mUsageInfos.clear();
            this.mUsageInfos = null;
        }
        this.mCurrentProcessRateTotal = 0;
        this.mTotalRateTotal = 0;

        return result;
    }
}
