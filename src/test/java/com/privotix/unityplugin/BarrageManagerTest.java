/*
 * Drives BarrageManager under Robolectric the way the Unity game does. A UniWebViewDialog is shown
 * under a name, and a barrage view is created over it from JSON that names that dialog. Items are
 * then added, and the view is shown, hidden, paused and destroyed through the returned id. Static
 * manager state is reset before each test so ids restart. The main looper is idled by hand, so
 * work the manager posts, and the view's own preparation, run only when a test says so. Calls made
 * from a separate thread stand in for the game's thread.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.onevcat.uniwebview.UniWebViewDialog;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class BarrageManagerTest {
    /**
     * Evaluates to 2.4; expected text sizes are the JSON size times this factor, e.g. 20 gives 48
     * and the default 25 gives 60.
     */
    private static final float DENSITY = 3.0f - 0.6f;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Resets the manager's static id counter to 0 and its view table to null by reflection, so
        // every test sees the first id as 1 and no view left over from an earlier test.
        for (String name : new String[]{"mInstanceCount", "mBarrageWrapperDic"}) {
            Field field = BarrageManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("mInstanceCount") ? (Object) 0L : null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From here on the fresh activity is what UnityPlayer reports as the current activity.
        UnityPlayer.currentActivity = activity;
    }

    private UniWebViewDialog showDialog(String name) {
        UniWebViewDialog dialog = new UniWebViewDialog(activity, name);
        dialog.show();
        return dialog;
    }

    private static DanmakuView viewOf(UniWebViewDialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The barrage view is expected as the last child of the dialog's content frame; the cast
        // fails the test if something else was added last.
        return (DanmakuView) content.getChildAt(content.getChildCount() - 1);
    }

    private static void idle(long ms) {
        // First runs the tasks already due on the main looper, then advances the clock by ms and
        // runs what falls due in that span; idle(0) only flushes what is pending.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static BaseDanmaku add(DanmakuView view, long id, String json) {
        // Checks that one call adds exactly one item, and returns that item, found at the old size
        // used as an index.
        int before = view.getItems().size();
        BarrageManager.AddBarrage(id, json);
        assertEquals(before + 1, view.getItems().size());
        return view.getItems().get(before);
    }

    /** Runs a call as Unity makes it, on the game's own thread; what it throws fails the test. */
    private static void fromGame(Runnable call) throws Exception {
        FutureTask<Void> game = new FutureTask<>(call, null);
        new Thread(game).start();
        // get blocks until the call ends and rethrows its exception wrapped in ExecutionException,
        // which fails the test.
        game.get();
    }

    @Test
    public void gameCreatesFillsControlsAndDestroysABarrageOverAWebView() throws Exception {
        assertTrue(BarrageManager.IsAvailable());
        BarrageManager.Init("Game", "{}");
        UniWebViewDialog dialog = showDialog("web");
        // A body that is not JSON, or that names no shown dialog, yields 0, meaning no view was
        // made.
        assertEquals(0, BarrageManager.CreateBarrageView("not json"));
        assertEquals(0, BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"other\"}"));

        long id = BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\",\"maxLines\":\"3\"}");
        assertEquals(1, id);
        DanmakuView view = viewOf(dialog);
        // Half a second of main-looper time lets the view prepare; its clock then reads between
        // 500 and 999 ms.
        idle(500);
        assertTrue(view.isPrepared());
        long now = view.getCurrentTime();
        assertTrue(now >= 500 && now < 1000);

        BaseDanmaku item = add(view, id, "{\"text\":\"hello\",\"textColor\":\"0xFFFF0000\",\"textShadowColor\":\"0xFF000000\","
                + "\"textSize\":\"20\",\"priority\":\"3\",\"durationMiliseconds\":\"4000\",\"hasBorder\":\"true\",\"borderColor\":\"0xFF00FF00\"}");
        assertEquals("hello", item.text);
        assertEquals(0xFFFF0000, item.textColor);
        assertEquals(0xFF000000, item.textShadowColor);
        assertEquals(0xFF00FF00, item.borderColor);
        assertEquals(20 * DENSITY, item.textSize, 0.001);
        assertEquals(3, item.priority);
        assertEquals(4000, item.duration.value);
        // A new item starts at the view's current time and scrolls right to left.
        assertEquals(now, item.getTime());
        assertEquals(BaseDanmaku.TYPE_SCROLL_RL, item.type);

        // Hide and show sent from the game thread only take effect once idle runs the work they
        // post to the main thread.
        fromGame(() -> BarrageManager.HideBarrageView(id));
        idle(0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        fromGame(() -> BarrageManager.ShowBarrageView(id));
        idle(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Pause and resume act at once when called on the test's own thread.
        BarrageManager.PauseBarrageView(id);
        assertTrue(view.isPaused());
        BarrageManager.ResumeBarrageView(id);
        assertFalse(view.isPaused());

        // An id with no live view is ignored by add, hide and destroy: the one item and the
        // visibility stay as they were.
        BarrageManager.AddBarrage(2, "{\"text\":\"lost\"}");
        BarrageManager.HideBarrageView(2);
        BarrageManager.DestroyBarrageView(2);
        assertEquals(1, view.getItems().size());
        assertEquals(View.VISIBLE, view.getVisibility());

        BarrageManager.DestroyBarrageView(id);
        // Destroying releases the view and clears its items; the id accepts nothing afterwards.
        assertFalse(view.isPrepared());
        assertEquals(0, view.getItems().size());
        BarrageManager.AddBarrage(id, "{\"text\":\"late\"}");
        assertEquals(0, view.getItems().size());
    }

    @Test
    public void idsStartAtOneAndNeverRepeatOrSkip() {
        showDialog("web");
        // Without uniWebViewName no view is made and no id is used up, so the first real view
        // still gets 1.
        assertEquals(0, BarrageManager.CreateBarrageView("{}"));
        assertEquals(1, BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\"}"));
        assertEquals(2, BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\"}"));
        // A destroyed id is not handed out again: the next view gets 3.
        BarrageManager.DestroyBarrageView(2);
        assertEquals(3, BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\"}"));
    }

    @Test
    public void missingOrBadValuesFallBackAndPriorityKeepsTheLowByte() {
        UniWebViewDialog dialog = showDialog("web");
        long id = BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\"}");
        DanmakuView view = viewOf(dialog);
        idle(10);

        BaseDanmaku plain = add(view, id, "{\"text\":\"a\"}");
        assertEquals(Color.WHITE, plain.textColor);
        assertEquals(Color.WHITE, plain.textShadowColor);
        assertEquals(0, plain.borderColor);
        // Missing keys fall back to white text and shadow, no border colour, size 25 (60 after
        // density), 6000 ms and priority 0.
        assertEquals(25 * DENSITY, plain.textSize, 0.001);
        assertEquals(6000, plain.duration.value);
        assertEquals(0, plain.priority);

        BaseDanmaku bad = add(view, id, "{\"text\":\"b\",\"textColor\":\"0xZZ\",\"hasBorder\":\"true\",\"borderColor\":\"nope\","
                + "\"durationMiliseconds\":\"-5\",\"priority\":\"300\",\"textSize\":\"big\"}");
        // Unparsable values fall back the same way; an unparsable border colour with hasBorder
        // true becomes white, and a negative duration also gives 6000.
        assertEquals(Color.WHITE, bad.textColor);
        assertEquals(Color.WHITE, bad.borderColor);
        assertEquals(25 * DENSITY, bad.textSize, 0.001);
        assertEquals(6000, bad.duration.value);
        // Only the low byte of the priority is kept: 300 minus 256 is 44.
        assertEquals(44, bad.priority);
    }

    @Test
    public void callsFromTheGameThreadBeforeTheViewIsReadyAreDropped() throws Exception {
        UniWebViewDialog dialog = showDialog("web");
        shadowOf(Looper.getMainLooper()).idle();
        long[] id = new long[1];
        // Creation from the game thread returns the id at once, while building the view is posted
        // to the main looper, so the add just after it finds no view.
        fromGame(() -> id[0] = BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\"}"));
        assertEquals(1, id[0]);
        BarrageManager.AddBarrage(id[0], "{\"text\":\"before init\"}");

        // Runs only the posted creation, leaving the view made but not yet prepared.
        shadowOf(Looper.getMainLooper()).runOneTask();
        DanmakuView view = viewOf(dialog);
        assertEquals(0, view.getItems().size());
        assertFalse(view.isPrepared());
        BarrageManager.AddBarrage(id[0], "{\"text\":\"before prepared\"}");
        BarrageManager.HideBarrageView(id[0]);
        BarrageManager.PauseBarrageView(id[0]);

        // Once prepared, the view holds one item at time 0, and the hide and pause sent before
        // preparation have left it visible and running.
        idle(100);
        assertTrue(view.isPrepared());
        assertEquals(1, view.getItems().size());
        assertEquals(0, view.getItems().get(0).getTime());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(view.isPaused());
    }
}
