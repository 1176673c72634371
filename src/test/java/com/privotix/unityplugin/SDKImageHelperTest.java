package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDKImageHelperTest {
    /** The game activity as far as images go: it hands its results to SDKImageHelper. */
    public static class GameActivity extends UnityPlayerActivity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            SDKImageHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private TestMediaStore media;
    private Activity activity;
    private ShadowActivity game;
    private Intent chooser;
    private File dir;

    @Before
    public void setUp() {
        media = TestMediaStore.install();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        game = shadowOf(activity);
        dir = new File(activity.getExternalFilesDir(null), "avatar");
        UnityPlayer.messages.clear();
        SDKImageHelper.SetImageHelper("Avatar");
    }

    /** The camera, gallery or crop activity started next with this request code; answer() ends it. */
    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult next = game.getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        chooser = next.intent;
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void answer(int resultCode, Intent data) {
        game.receiveResult(chooser, resultCode, data);
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static int width(File file) {
        return BitmapFactory.decodeFile(file.getPath()).getWidth();
    }

    private static void assertMessages(String... methodAndText) {
        List<String> got = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            got.add(m[0]);
            got.add(m[1]);
            got.add(m[2]);
        }
        List<String> want = new ArrayList<>();
        for (int i = 0; i < methodAndText.length; i += 2) {
            want.add("Avatar");
            want.add(methodAndText[i]);
            want.add(methodAndText[i + 1]);
        }
        assertEquals(want, got);
    }

    @Test
    public void takePhotoInHdModeCropsIntoBothImageFiles() throws Exception {
        SDKImageHelper.TakePhoto(dir.getPath() + "/", true, 300);
        Intent camera = started(11);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra("output");
        writeJpeg(media.file(photo), 640, 480);
        answer(Activity.RESULT_OK, null);

        Intent crop = started(13);
        assertEquals(photo, crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        writeJpeg(media.file((Uri) crop.getParcelableExtra("output")), 300, 300);
        answer(Activity.RESULT_OK, new Intent());

        assertMessages("OnGetImage", dir + "/sdk_image.jpg", "OnGetHDImage", dir + "/sdk_image_hd.jpg");
        assertEquals(150, width(new File(dir, "sdk_image.jpg")));
        assertEquals(300, width(new File(dir, "sdk_image_hd.jpg")));
    }

    @Test
    public void openAlbumCropsThePickedImageAndACancelledStepSendsNothing() throws Exception {
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        writeJpeg(media.file(picked), 400, 400);
        SDKImageHelper.OpenAlbum(dir.getPath(), false, 0);
        assertEquals(Intent.ACTION_PICK, started(12).getAction());
        answer(Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = started(13);
        assertEquals(picked, crop.getData());
        writeJpeg(media.file((Uri) crop.getParcelableExtra("output")), 150, 150);
        answer(Activity.RESULT_OK, new Intent());
        assertMessages("OnGetImage", dir + "/sdk_image.jpg");
        assertEquals(150, width(new File(dir, "sdk_image.jpg")));

        UnityPlayer.messages.clear();
        SDKImageHelper.TakePhoto(dir.getPath(), false, 0);
        started(11);
        answer(Activity.RESULT_CANCELED, null);
        assertNull(game.getNextStartedActivityForResult());
        assertMessages();
    }

    @Test
    public void sampleSizeFollowsTheLongerSideAndFilePathsFollowTheScheme() throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        assertEquals(40, SDKImageHelper.calculateInSampleSize(o, 200, 100));
        o.outWidth = 3000;
        o.outHeight = 4000;
        assertEquals(20, SDKImageHelper.calculateInSampleSize(o, 200, 100));
        o.outWidth = 600;
        o.outHeight = 600;
        assertEquals(4, SDKImageHelper.calculateInSampleSize(o, 150, 150));
        assertEquals(1, SDKImageHelper.calculateInSampleSize(o, 1000, 1000));
        assertEquals(1, SDKImageHelper.calculateInSampleSize(o, -5, -5));

        Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        assertEquals(media.file(row).getPath(), SDKImageHelper.getRealFilePath(row));
        assertNull(SDKImageHelper.getRealFilePath(Uri.withAppendedPath(row, "9")));
        assertEquals("/sdcard/a.jpg", SDKImageHelper.getRealFilePath(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("/sdcard/a.jpg", SDKImageHelper.getRealFilePath(Uri.parse("/sdcard/a.jpg")));
        assertNull(SDKImageHelper.getRealFilePath(Uri.parse("http://localhost/a.jpg")));
        assertNull(SDKImageHelper.getRealFilePath(null));

        // Below API 29 the camera and crop get our files through the FileProvider.
        dir.mkdirs();
        File photo = new File(dir, "temp_image.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        Uri shared = AndroidUtile.GetFileUri(activity, photo);
        assertEquals("content://com.obdatia.f21.fileprovider", shared.getScheme() + "://" + shared.getAuthority());
        InputStream in = activity.getContentResolver().openInputStream(shared);
        byte[] read = new byte[4];
        assertEquals(3, in.read(read));
        assertArrayEquals(new byte[]{1, 2, 3, 0}, read);
    }
}
