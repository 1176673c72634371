/*
 * Robolectric tests that drive `b8` through its `J5` methods and inspect the events recorded in
 * `A01.sent`. `reset` clears the static fields and the `DynamicLoaderFactory` list before each
 * test, so the shared-instance and once-per-process checks start fresh. The table test runs each
 * logging method with a real token, an empty token and a null token, and checks the recorded
 * token, category, type and step names.
 */
package com.facebook.ads.redexgen.X;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdEventLoggerTest {
    /**
     * Compared with `assertSame`, so the logger must hand on this exact map object.
     */
    private static final Map<String, String> MAP = Collections.singletonMap("k", "v");
    private Wc wc;

    /**
     * Lets each table row call a different logging method with the same logger and token.
     */
    interface Call {
        void log(J5 logger, String token);
    }

    @Before
    public void reset() {
        // Both statics are cleared, along with the recorded managers, or a shared instance left by
        // an earlier test would survive into this one.
        b8.A03 = null;
        b8.A06 = false;
        DynamicLoaderFactory.adEventManagersCreated.clear();
        wc = new Wc(RuntimeEnvironment.getApplication());
    }

    /**
     * Throws if nothing has been recorded yet.
     */
    private static J2 last(b8 logger) {
        return logger.A01.sent.get(logger.A01.sent.size() - 1);
    }

    @Test
    public void sharedLoggerSendsEventsAndDropsBadOnes() {
        J5 shared = b8.A01(wc);
        // A second, different `Wc` still gets back the first instance.
        assertSame(shared, b8.A01(new Wc(RuntimeEnvironment.getApplication())));
        b8 logger = (b8) shared;
        List<J2> sent = logger.A01.sent;

        shared.A8T("tok", MAP);
        J2 event = last(logger);
        assertSame(MAP, event.map);
        assertEquals(wc.A05().A01(), event.sessionId);
        // The order of the step names is asserted exactly, not just the set.
        assertEquals(Arrays.asList("A04", "A00", "A03", "A05", "A01", "A02", "A07"), event.steps);

        ShadowLog.clear();
        // An unknown type string records nothing, so the count stays at 1, and one ERROR entry is
        // logged under tag `b8`.
        shared.A8S("tok", MAP, "no such type", J6.A05);
        assertEquals(1, sent.size());
        assertEquals(1, ShadowLog.getLogsForTag("b8").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("b8").get(0).type);
    }

    @Test
    public void eachCallSetsItsCategoryTypeCountAndTokenCheck() {
        b8 logger = (b8) b8.A01(wc);
        // call, drops an empty token, category, type, counted by JE
        Object[][] rows = {
            {(Call) (l, t) -> l.A8T(t, MAP), true, J6.A04, J7.A0I, false},
            {(Call) (l, t) -> l.A89(t, MAP), false, J6.A04, J7.A04, false},
            {(Call) (l, t) -> l.A8C(t, MAP), false, J6.A04, J7.A06, false},
            {(Call) (l, t) -> l.A8S(t, MAP, "A0D", J6.A05), false, J6.A05, J7.A0D, false},
            {(Call) (l, t) -> l.A8Q(t, MAP), true, J6.A04, J7.A0G, true},
            {(Call) (l, t) -> l.A8O(t, MAP), true, J6.A05, J7.A0H, true},
            {(Call) (l, t) -> l.A8E(t, MAP), true, J6.A04, J7.A08, true},
            {(Call) (l, t) -> l.A8a(t, MAP), true, J6.A04, J7.A0F, false},
            {(Call) (l, t) -> l.A8b(t, MAP), true, J6.A05, J7.A0L, true},
            {(Call) (l, t) -> l.A8D(t, MAP), true, J6.A04, J7.A07, true},
            {(Call) (l, t) -> l.A8c(t, MAP), true, J6.A04, J7.A0P, true},
            {(Call) (l, t) -> l.A8d(t, MAP), true, J6.A04, J7.A0O, true},
            {(Call) (l, t) -> l.A8e(t, MAP), false, J6.A05, J7.A0Q, false},
            {(Call) (l, t) -> l.A8g(t, MAP), true, J6.A05, J7.A0R, false},
            {(Call) (l, t) -> l.A8K(t, MAP), true, J6.A04, J7.A0C, false},
            {(Call) (l, t) -> l.A8M(t, MAP), true, J6.A05, J7.A0D, true},
            {(Call) (l, t) -> l.A8N(t, MAP), true, J6.A05, J7.A0E, false},
            {(Call) (l, t) -> l.A8Y(t), true, J6.A04, J7.A0K, true},
            {(Call) (l, t) -> l.A8G(t, MAP), true, J6.A04, J7.A0B, false},
        };
        // Each row must add exactly one event for a real token. Step `A06` must appear exactly
        // when column 4 is true, and `A05` appears for every type except `J7.A0K`.
        for (int i = 0; i < rows.length; i++) {
            Object[] row = rows[i];
            Call call = (Call) row[0];
            String label = "row " + i;
            int before = logger.A01.sent.size();
            call.log(logger, "tok" + i);
            J2 event = last(logger);
            assertEquals(label, before + 1, logger.A01.sent.size());
            assertEquals(label, "tok" + i, event.token);
            assertEquals(label, row[2], event.category);
            assertEquals(label, row[3], event.type);
            assertEquals(label, row[4], event.steps.contains("A06"));
            assertEquals(label, event.type != J7.A0K, event.steps.contains("A05"));

            call.log(logger, "");
            call.log(logger, null);
            // When column 1 is true, the empty and null tokens add nothing. Otherwise both are
            // recorded, so row 1 (`A89`) ends at `before + 3`.
            assertEquals(label, (Boolean) row[1] ? before + 1 : before + 3, logger.A01.sent.size());
        }
    }

    @Test
    public void adEventManagerHookRunsOncePerProcess() {
        // Constructing `b8` directly sets `A06`. The later construction and `A01` call must not
        // add a second entry to the list.
        new b8(wc);
        assertTrue(b8.A06);
        new b8(wc);
        b8.A01(wc);
        assertEquals(Collections.singletonList(wc), DynamicLoaderFactory.adEventManagersCreated);
    }
}
