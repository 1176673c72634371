/*
 * Exercises the image helper's camera-to-crop and album-to-crop flows by answering each screen
 * through the game activity, and also tests its sample-size and URI-to-path helpers. started()
 * consumes the next request for a result, checks its request code (11 camera, 12 album, 13 crop
 * here), keeps the chooser for answer() and returns the wrapped intent, so answer() must follow
 * started(). Before answering, each flow writes the image the answering app would produce into the
 * file behind the output URI. Results reach Unity as messages to "Avatar" and are compared as text
 * through TestKit.messages().
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDKImageHelperTest {
    private TestMediaStore media;
    private Activity activity;
    /**
     * The chooser from the last started() call, which answer() replies to; it is null until
     * started() runs.
     */
    private Intent chooser;
    private File dir;

    @Before
    public void setUp() {
        media = TestMediaStore.install();
        activity = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
        dir = new File(activity.getExternalFilesDir(null), "avatar");
        UnityPlayer.messages.clear();
        // Every result message goes to the "Avatar" object.
        SDKImageHelper.SetImageHelper("Avatar");
    }

    /** The camera, gallery or crop activity started next for this request; answer() ends it. */
    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        chooser = next.intent;
        // The real camera, gallery or crop intent sits inside the chooser under EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void answer(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(chooser, resultCode, data);
    }

    private void writeJpeg(Uri uri, int width, int height) throws Exception {
        // The test media store maps each content URI to a file, so writing that file is what the
        // answering app would do.
        FileOutputStream out = new FileOutputStream(media.file(uri));
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private int width(String name) {
        return BitmapFactory.decodeFile(new File(dir, name).getPath()).getWidth();
    }

    @Test
    public void takePhotoInHdModeCropsIntoBothImageFiles() throws Exception {
        // HD mode with size 300; the trailing slash is part of the folder path passed.
        SDKImageHelper.TakePhoto(dir.getPath() + "/", true, 300);
        Intent camera = started(11);
        Uri photo = camera.getParcelableExtra("output");
        writeJpeg(photo, 640, 480);
        // The camera answers with no intent, because the photo is already at the output URI the
        // helper passed.
        answer(Activity.RESULT_OK, null);

        Intent crop = started(13);
        // Crop starts on the camera's photo, with outputX set to the requested 300.
        assertEquals(photo, crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        writeJpeg((Uri) crop.getParcelableExtra("output"), 300, 300);
        // A crop app that writes the output and answers with no intent.
        answer(Activity.RESULT_OK, null);
        assertEquals("Avatar.OnGetImage(" + dir + "/sdk_image.jpg)\nAvatar.OnGetHDImage(" + dir + "/sdk_image_hd.jpg)\n", TestKit.messages());
        // The plain image comes out at half the HD width: 150 against 300.
        assertEquals(150, width("sdk_image.jpg"));
        assertEquals(300, width("sdk_image_hd.jpg"));
    }

    @Test
    public void openAlbumCropsThePickedImageAndACancelledStepSendsNothing() throws Exception {
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        writeJpeg(picked, 400, 400);
        // No trailing slash here, yet the message path is still the folder plus /sdk_image.jpg.
        SDKImageHelper.OpenAlbum(dir.getPath(), false, 0);
        started(12);
        // The gallery answers with the picked row's URI as data.
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = started(13);
        assertEquals(picked, crop.getData());
        writeJpeg((Uri) crop.getParcelableExtra("output"), 150, 150);
        answer(Activity.RESULT_OK, new Intent());
        assertEquals("Avatar.OnGetImage(" + dir + "/sdk_image.jpg)\n", TestKit.messages());
        assertEquals(150, width("sdk_image.jpg"));

        UnityPlayer.messages.clear();
        SDKImageHelper.TakePhoto(dir.getPath(), false, 0);
        started(11);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled camera step starts no crop and sends no message.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", TestKit.messages());
    }

    @Test
    public void sampleSizeFollowsTheLongerSideAndFilePathsTheScheme() throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Rows are outWidth, outHeight, reqWidth, reqHeight, expected. 4000 by 3000 to 200 by 100
        // gives 40, and the same image turned to 3000 by 4000 gives 20. 600 to 150 gives 4, and a
        // request larger than the image, or a negative one, gives 1.
        int[][] cases = {{4000, 3000, 200, 100, 40}, {3000, 4000, 200, 100, 20}, {600, 600, 150, 150, 4},
                {600, 600, 1000, 1000, 1}, {600, 600, -5, -5, 1}};
        for (int[] c : cases) {
            o.outWidth = c[0];
            o.outHeight = c[1];
            assertEquals(c[4], SDKImageHelper.calculateInSampleSize(o, c[2], c[3]));
        }

        Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        assertEquals(media.file(row).getPath(), SDKImageHelper.getRealFilePath(row));
        // A row path that does not exist, the inserted row plus /9, maps to null.
        assertNull(SDKImageHelper.getRealFilePath(Uri.withAppendedPath(row, "9")));
        assertEquals("/sdcard/a.jpg", SDKImageHelper.getRealFilePath(Uri.parse("file:///sdcard/a.jpg")));
        // A file URI and a bare path both give the path; an http URI gives null.
        assertEquals("/sdcard/a.jpg", SDKImageHelper.getRealFilePath(Uri.parse("/sdcard/a.jpg")));
        assertNull(SDKImageHelper.getRealFilePath(Uri.parse("http://localhost/a.jpg")));
    }
}
