/*
 * Tests the shared screenshot listener. Inserting an image row into the media store sends a notice
 * through the first callback, and a new image under a keyword path also sends the file's full path
 * through the second. setUp starts the listener with the application context and tearDown stops
 * it, so every test runs against a live listener. JUnit makes fresh notice and shot lists for each
 * test, but the listener instance is the same one. The private checks for a capture and for a
 * repeated path are called through reflection.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Named without a screenshot keyword: Robolectric names the folder that holds the storage after the test. */
@RunWith(RobolectricTestRunner.class)
public class ScreenListenerTest {
    private final ScreenshotListener listener = ScreenshotListener.getInstance();
    /**
     * Receives one string per handled change: an error text, or an empty string.
     */
    private final List<String> notices = new CopyOnWriteArrayList<>();
    private final List<String> shots = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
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

    /** Saves an image as the system does and waits for the listener's notice. */
    private void save(ContentValues row) throws InterruptedException {
        int before = notices.size();
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        TestKit.waitFor(() -> notices.size() > before);
    }

    @Test
    public void aNewCaptureCallsBackWithItsPathOtherImagesDoNot() throws Exception {
        // The store is installed after setUp has already started listening.
        TestMediaStore store = TestMediaStore.install();
        // A notice whose row is not there yet is handled again by redo, once.
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The first notice is the failed cursor read, since no row exists yet.
        TestKit.waitFor(() -> !notices.isEmpty());
        // Added straight to the store's rows without a change notice, so only redo can pick it up.
        store.rows.add(image("Pictures/Screenshots/", "Screenshot_1.png"));
        listener.redo();
        listener.redo();
        assertEquals(Arrays.asList(onStorage("Pictures/Screenshots/Screenshot_1.png")), shots);

        save(image("Pictures/Screenshots/", "Screenshot_2.png"));
        // getFilePath holds the last path that was called back.
        assertEquals(shots.get(1), listener.getFilePath());
        // A camera image gives a notice but no shot.
        save(image("DCIM/Camera/", "IMG_3.jpg"));
        listener.addKeyword("mygame");
        // With "mygame" added, MyGame_4 under Pictures counts even though its case differs; once
        // the keyword is removed, mygame_5 does not.
        save(image("Pictures/", "MyGame_4.png"));
        listener.removeKeyword("mygame");
        save(image("Pictures/", "mygame_5.png"));
        // One error notice from the first change, then one empty notice for the redo and one for
        // each of the four saves: six in all.
        assertEquals(Arrays.asList("cursor can not moveToFirst", "", "", "", "", ""), notices);
        assertEquals(Arrays.asList(shots.get(0), onStorage("Pictures/Screenshots/Screenshot_2.png"), onStorage("Pictures/MyGame_4.png")), shots);

        listener.stopListen();
        // After stopListen this insert produces no notice and no shot, so the counts stay at 6 and
        // 3.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image("Pictures/Screenshots/", "Screenshot_6.png"));
        TestKit.waitFor(() -> true); // runs the main looper once
        assertEquals(6, notices.size());
        assertEquals(3, shots.size());
        // Every cursor the store handed out must end up closed, so the test waits for that before
        // asserting it.
        TestKit.waitFor(() -> store.cursors.stream().allMatch(Cursor::isClosed));
        assertTrue(store.cursors.stream().allMatch(Cursor::isClosed));
    }

    /**
     * Calls the private capture check with a path and a taken time.
     */
    private boolean isCapture(String path, long taken) {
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
        // An image taken before listening started is not a capture, even in a Screenshots folder.
        assertFalse(isCapture("/Pictures/Screenshots/a.png", started - 1));
        // Screen_Shot in the file name with an upper-case extension counts as a capture.
        assertTrue(isCapture("/Pictures/Screen_Shot_b.PNG", now));
        assertFalse(isCapture("/DCIM/Camera/c.jpg", now) || isCapture("", now));
        // With the start time set to 0, only the age limit applies: an image 12 s old is rejected
        // and one 9 s old is accepted.
        ReflectionHelpers.setField(listener, "mStartListenTime", 0L);
        assertFalse(isCapture("/Pictures/Screenshots/d.png", now - 12000));
        assertTrue(isCapture("/Pictures/Screenshots/e.png", now - 9000));

        // checkCallback returns false the first time it sees a path and true for a repeat.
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
