package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class CPUUsageCheckerTest {
    @Test
    public void startWorkStopSummarisesRealSamples() throws Exception {
        CPUUsageChecker checker = CPUUsageChecker.getInstance();
        checker.start(100);
        assertTrue(checker.isRunning());
        long end = System.currentTimeMillis() + 800;
        double work = 0;
        while (System.currentTimeMillis() < end) {
            work += Math.sqrt(work + 1);
        }
        Map<String, String> summary = checker.stop();

        assertTrue(work > 0 && !checker.isRunning());
        assertTrue(summary.get("count"), Integer.parseInt(summary.get("count")) >= 2);
        float process = Float.parseFloat(summary.get("currentProcessRateAVG"));
        float total = Float.parseFloat(summary.get("totalRateAVG"));
        assertTrue(summary.toString(), process > 0 && total > 0);
        assertEquals(String.valueOf(android.os.Process.myPid()), summary.get("processId"));
    }

    /** AndroidUtile's readings played in order, {process, total} each; -1 once they run out. */
    @Implements(AndroidUtile.class)
    public static class ScriptedRates {
        static final Queue<float[]> readings = new ArrayDeque<>();

        @Implementation
        protected static synchronized float getCurProcessCpuRate() {
            return readings.isEmpty() ? -1 : readings.peek()[0];
        }

        @Implementation
        protected static synchronized float getTotalCpuRate() {
            return readings.isEmpty() ? -1 : readings.poll()[1];
        }
    }

    @Test
    @Config(shadows = ScriptedRates.class, instrumentedPackages = "com.privotix.unityplugin.AndroidUtile")
    public void failedReadingsAreDroppedAndTheSummaryIsOverTheRest() throws Exception {
        synchronized (ScriptedRates.class) {
            ScriptedRates.readings.add(new float[]{10, 50});
            ScriptedRates.readings.add(new float[]{Float.NaN, 50});
            ScriptedRates.readings.add(new float[]{20, 70});
            ScriptedRates.readings.add(new float[]{-1, 50});
            ScriptedRates.readings.add(new float[]{30, Float.POSITIVE_INFINITY});
        }
        CPUUsageChecker checker = CPUUsageChecker.getInstance();
        checker.start(1);
        for (int i = 0; i < 500; i++) {
            synchronized (ScriptedRates.class) {
                if (ScriptedRates.readings.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(10);
        }
        Map<String, String> summary = checker.stop();

        assertEquals("2", summary.get("count"));
        assertEquals("15.0", summary.get("currentProcessRateAVG"));
        assertEquals("50.0", summary.get("currentProcessRateVariance"));
        assertEquals("60.0", summary.get("totalRateAVG"));
        assertEquals("200.0", summary.get("totalRateVariance"));
    }
}
