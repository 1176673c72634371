/*
 * Tests the singleton CPUUsageChecker, which samples process and total CPU rates between start and
 * stop and returns a summary as a map of strings. One run samples real readings taken during a
 * busy loop. The other uses a scripted AndroidUtile shadow whose bad readings must be left out of
 * the count, averages and variances.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class CPUUsageCheckerTest {
    @Test
    public void startWorkStopSummarisesRealSamples() {
        CPUUsageChecker.getInstance().start(100);
        double work = 0;
        for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; ) {
            // Keeps the CPU busy for 800 ms; work is part of the assertion, so the loop's result
            // is used.
            work += Math.sqrt(work + 1);
        }
        Map<String, String> summary = CPUUsageChecker.getInstance().stop();
        // With an interval argument of 100 and 800 ms of work, at least two samples are expected;
        // the failure message shows the whole summary.
        assertTrue(summary.toString(), work > 0 && Integer.parseInt(summary.get("count")) >= 2
                && Float.parseFloat(summary.get("currentProcessRateAVG")) > 0 && Float.parseFloat(summary.get("totalRateAVG")) > 0);
        assertEquals(String.valueOf(android.os.Process.myPid()), summary.get("processId"));
    }

    /** AndroidUtile's readings played in order, {process, total}; -1 once they run out. */
    @Implements(AndroidUtile.class)
    public static class ScriptedRates {
        /**
         * Filled and watched by the test while the sampling thread reads it, so a concurrent queue
         * is used.
         */
        static final ConcurrentLinkedQueue<float[]> readings = new ConcurrentLinkedQueue<>();

        @Implementation
        protected static float getCurProcessCpuRate() {
            // The process rate only peeks and the total rate polls, so a pair is used up only when
            // the total is read; a sample has to read the process rate first, or it takes the next
            // pair's process value.
            return readings.isEmpty() ? -1 : readings.peek()[0];
        }

        @Implementation
        protected static float getTotalCpuRate() {
            return readings.isEmpty() ? -1 : readings.poll()[1];
        }
    }

    @Test
    @Config(shadows = ScriptedRates.class, instrumentedPackages = "com.privotix.unityplugin.AndroidUtile")
    public void failedReadingsAreDroppedAndTheSummaryIsOverTheRest() throws Exception {
        // Only {10,50} and {20,70} are free of NaN, infinity and -1, so the count is 2 and the
        // averages are 15 and 60; the population variances are (25+25)/2 = 25 and (100+100)/2 =
        // 100.
        float[][] readings = {{10, 50}, {Float.NaN, 50}, {20, 70}, {-1, 50}, {30, Float.POSITIVE_INFINITY}};
        ScriptedRates.readings.addAll(java.util.Arrays.asList(readings));
        CPUUsageChecker.getInstance().start(1);
        // After the queue empties both rates read -1, so samples taken before stop add nothing.
        TestKit.waitFor(ScriptedRates.readings::isEmpty);
        Map<String, String> summary = CPUUsageChecker.getInstance().stop();
        assertEquals("count 2 avg 15.0/60.0 variance 25.0/100.0", "count " + summary.get("count")
                + " avg " + summary.get("currentProcessRateAVG") + "/" + summary.get("totalRateAVG")
                + " variance " + summary.get("currentProcessRateVariance") + "/" + summary.get("totalRateVariance"));
    }
}
