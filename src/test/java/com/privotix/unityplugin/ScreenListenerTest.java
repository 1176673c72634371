package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
/** Named without a screenshot keyword: Robolectric names the folder that holds the storage after the test. */
public class ScreenListenerTest {
    private final ScreenshotListener listener = ScreenshotListener.getInstance();
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private final List<String> shots = new CopyOnWriteArrayList<>();
    private TestMediaStore store;
    private Context context;

    @Before
    public void setUp() {
        store = TestMediaStore.install();
        context = RuntimeEnvironment.getApplication();
        listener.startListen(context, notices::add, shots::add);
    }

    @After
    public void tearDown() {
        listener.stopListen();
    }

    private static ContentValues image(String relativePath, String name) {
        ContentValues row = new ContentValues();
        row.put("relative_path", relativePath);
        row.put("_display_name", name);
        row.put("datetaken", System.currentTimeMillis());
        return row;
    }

    private static String onStorage(String path) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
    }

    /** Saves an image as the system does and waits (up to 5 s) for the listener's notice. */
    private void save(ContentValues row) throws InterruptedException {
        int before = notices.size();
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        waitForNotice(before);
    }

    private void waitForNotice(int before) throws InterruptedException {
        for (int i = 0; i < 500 && notices.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aNewCaptureCallsBackWithItsPathOtherImagesDoNot() throws Exception {
        save(image("Pictures/Screenshots/", "Screenshot_1.png"));
        assertEquals(Collections.singletonList(onStorage("Pictures/Screenshots/Screenshot_1.png")), shots);
        assertEquals(shots.get(0), listener.getFilePath());

        save(image("DCIM/Camera/", "IMG_2.jpg"));
        listener.addKeyword("mygame");
        save(image("Pictures/", "MyGame_3.png"));
        listener.removeKeyword("mygame");
        save(image("Pictures/", "mygame_4.png"));
        assertEquals(Arrays.asList("", "", "", ""), notices);
        assertEquals(Arrays.asList(shots.get(0), onStorage("Pictures/MyGame_3.png")), shots);

        listener.stopListen();
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image("Pictures/Screenshots/", "Screenshot_5.png"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        assertEquals(4, notices.size());
        assertEquals(2, shots.size());
    }

    @Test
    public void redoRetriesANoticeWhoseRowWasNotThereYet() throws Exception {
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitForNotice(0);
        assertEquals(Collections.singletonList("cursor can not moveToFirst"), notices);

        store.rows.add(image("Pictures/Screenshots/", "Screenshot_6.png"));
        listener.redo();
        listener.redo();
        assertEquals(Collections.singletonList(onStorage("Pictures/Screenshots/Screenshot_6.png")), shots);
    }

    private boolean isScreenshot(String path, long taken) {
        return ReflectionHelpers.callInstanceMethod(listener, "checkScreenShot",
                ClassParameter.from(String.class, path), ClassParameter.from(long.class, taken));
    }

    private boolean calledBack(String path) {
        return ReflectionHelpers.callInstanceMethod(listener, "checkCallback", ClassParameter.from(String.class, path));
    }

    @Test
    public void capturesAreNewImagesWithAKeywordAndTheLast20PathsCallBackOnce() {
        long now = System.currentTimeMillis();
        long started = ReflectionHelpers.getField(listener, "mStartListenTime");
        assertFalse(isScreenshot("/Pictures/Screenshots/a.png", started - 1));
        assertTrue(isScreenshot("/Pictures/Screen_Shot_b.PNG", now));
        assertFalse(isScreenshot("/DCIM/Camera/c.jpg", now));
        assertFalse(isScreenshot("", now));
        ReflectionHelpers.setField(listener, "mStartListenTime", 0L);
        assertFalse(isScreenshot("/Pictures/Screenshots/d.png", now - 12000));
        assertTrue(isScreenshot("/Pictures/Screenshots/e.png", now - 9000));

        assertFalse(calledBack("p0"));
        assertTrue(calledBack("p0"));
        for (int i = 1; i <= 20; i++) {
            assertFalse(calledBack("p" + i));
        }
        // At 20 paths the five oldest are dropped: p0 calls back again, p5 does not.
        assertFalse(calledBack("p0"));
        assertTrue(calledBack("p5"));
    }
}
