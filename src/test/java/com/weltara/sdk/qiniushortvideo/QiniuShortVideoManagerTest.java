/*
 * Drives QiniuShortVideoManager from the game's side, with "Video" as the callback object. Screen
 * capture permission and recording go through startActivityForResult and RecordScreenService.
 * Clips are composed from "start,length" second ranges. Clips are then listed and deleted, a new
 * player's video is cut into pages, and encoder and recorder settings are checked for their
 * fallbacks. The composed output is read as text: the first line gives the settings, and each
 * later line gives one range as input path, start ms and end ms. Durations come from
 * ShadowMediaMetadataRetriever entries keyed by file path. setUp clears the static mInstance so
 * that Init runs afresh.
 */
package com.weltara.sdk.qiniushortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class QiniuShortVideoManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Field instance = QiniuShortVideo.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // QiniuShortVideo's singleton is static; clearing it makes each test's Init build a new
        // instance with this test's activity.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QiniuShortVideoManager.Init(activity, "Video", "{}");
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> methods() {
        List<String> list = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) list.add(m[1]);
        return list;
    }

    private static JSONObject last() throws Exception {
        return new JSONObject(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]);
    }

    /** A file with the given length in ms, as MediaMetadataRetriever reads it. */
    private File video(String name, long durationMs) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), new byte[]{1});
        // The duration is stored as a string, the form in which MediaMetadataRetriever returns it.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        return file;
    }

    /** Composes `times` from a 12 s recording; returns the output's lines (the composed ranges). */
    private List<String> compose(String times, String parametersJson) throws Exception {
        File input = video("in.mp4", 12000);
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        UnityPlayer.messages.clear();
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(input.getPath(), times, out, parametersJson);
        // Composition reports back through the main looper, so the looper is idled before the
        // output is read.
        idle();
        return Files.readAllLines(new File(out).toPath());
    }

    @Test
    public void recordScreenThenComposeClipsFromTheGame() throws Exception {
        QiniuShortVideoManager.SetNotificationParams("Recording", "the match");
        QiniuShortVideoManager.ReqeustScreenCapture(activity);
        // Screen capture permission uses request code 8500, and a granted result sends the text
        // "true".
        assertEquals(8500, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        QiniuShortVideo.onActivityResult(8500, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("OnScreenRecordScreenPermission"), methods());
        assertEquals("true", UnityPlayer.messages.get(0)[2]);

        File record = new File(tmp.getRoot(), "record.mp4");
        QiniuShortVideoManager.StartRecordScreen(record.getPath(), "{\"RecordWidth\":640,\"RecordHeight\":360,\"RecordFps\":30,\"RecordBitrate\":2000}");
        // Starting a recording asks again with code 2008. The granted result then starts
        // RecordScreenService, which shows a foreground notification titled from
        // SetNotificationParams.
        assertEquals(2008, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        QiniuShortVideo.onActivityResult(2008, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        RecordScreenService service = Robolectric.buildService(RecordScreenService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Recording", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(com.obdatia.f21.R.drawable.not, notification.getSmallIcon().getResId());
        assertTrue(methods().contains("OnScreenRecordStarted"));
        // The system restarts the sticky service with no intent.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(RecordScreenService.class).create().get().onStartCommand(null, 0, 2));

        QiniuShortVideoManager.StopRecordScreen();
        // Stopping reports OnScreenRecordStopped, leaves the recorded file and stops the same
        // service component.
        assertEquals("OnScreenRecordStopped", methods().get(methods().size() - 1));
        assertTrue(record.exists());
        assertEquals(started.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());

        ShadowMediaMetadataRetriever.addMetadata(record.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        File out = new File(tmp.getRoot(), "clips/clip.mp4");
        // The output's 5000 ms duration and the frame at time 1 are what the result's duration and
        // thumbnail come from.
        ShadowMediaMetadataRetriever.addMetadata(out.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(out.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        UnityPlayer.messages.clear();
        // "0,3;6,2" is two ranges, 0 to 3000 ms and 6000 to 8000 ms. Two progress reports come
        // before the result, and the second is "1.0".
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(record.getPath(), "0,3;6,2", out.getPath(), "{}");
        idle();
        assertEquals(Arrays.asList("onGenerateVideoProgress", "onGenerateVideoProgress", "onGenerateVideo"), methods());
        assertEquals("1.0", UnityPlayer.messages.get(1)[2]);
        JSONObject result = last();
        assertEquals("1", result.getString("msg"));
        JSONObject data = new JSONObject(result.getString("data"));
        // fileSize is the output's length in bytes, as a string.
        assertEquals("" + out.length(), data.getString("fileSize"));
        assertEquals("5000", data.getString("duration"));
        assertTrue(new File(data.getString("thumbPath")).exists());

        File second = new File(tmp.getRoot(), "clips/second.mp4");
        ShadowMediaMetadataRetriever.addMetadata(second.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(record.getPath(), "1,2", second.getPath(), "{}");
        idle();
        QiniuShortVideoManager.GetVideosByCollectionName(out.getParent());
        JSONArray videos = last().getJSONArray("data");
        assertEquals(2, videos.length());
        // Listing the folder gives back the exact data that the generate call reported for the
        // first clip.
        assertEquals(data.toString(), videos.getJSONObject(0).toString());
        assertEquals("2000", videos.getJSONObject(1).getString("duration"));

        QiniuShortVideoManager.DeleteVideo(out.getPath());
        assertEquals("onDeleteSuccess", methods().get(methods().size() - 1));
        assertEquals("1", last().getString("msg"));
        // Deleting removes the clip and a file with ".jpg" added to its path, and reports msg "1".
        assertFalse(out.exists() || new File(out.getPath() + ".jpg").exists());
        QiniuShortVideoManager.GetVideosByCollectionName(out.getParent());
        assertEquals(second.getPath(), last().getJSONArray("data").getJSONObject(0).getString("filePath"));
        assertEquals(1, last().getJSONArray("data").length());
        QiniuShortVideoManager.DeleteVideo(out.getPath());
        // Deleting a clip that is already gone reports msg "-1".
        assertEquals("-1", last().getString("msg"));
    }

    @Test
    public void rangesAreCappedSkippedAndASingleOneSplit() throws Exception {
        // For a 12 s input: "1,2" gives 1000 to 3000. The empty entry, "3" with no length, "x,1",
        // "12,1" starting at the end, and "4,0" with zero length are all skipped. "5,10" is capped
        // from 15000 to 12000.
        assertEquals(Arrays.asList("in 1000 3000", "in 5000 12000"),
                ranges(compose("1,2;;3;x,1;12,1;4,0;5,10", "{}")));
        // When only one range is left, it is split in two at 11000.
        assertEquals(Arrays.asList("in 5000 11000", "in 11000 12000"), ranges(compose("5,10", "{}")));

        File unknown = new File(tmp.getRoot(), "unknown.mp4");
        Files.write(unknown.toPath(), new byte[]{1});
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(unknown.getPath(), "1,2", unknown.getPath() + ".out", "{}");
        // A file with no duration entry fails with code -1.
        assertEquals("ErrorCode: -1", last().getString("errorMsg"));
        // This path is in.mp4, which compose gave a 12000 ms entry; its only range starts at the
        // end, so no range is left and it fails with code -2.
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(unknown.getPath().replace("unknown", "in"), "12,1", unknown.getPath() + ".out", "{}");
        assertEquals("ErrorCode: -2", last().getString("errorMsg"));
    }

    private static List<String> ranges(List<String> lines) {
        List<String> list = new ArrayList<>();
        // Drops the settings line and shortens the input path to "in", so the lines compare across
        // temp folders.
        for (String line : lines.subList(1, lines.size())) list.add(line.replaceFirst("^\\S*/in\\.mp4", "in"));
        return list;
    }

    @Test
    public void newPlayerPagesOverlapBySecondAndAreNamedByPage() throws Exception {
        File input = video("NEW_PLAYER_VIDEO__m1.mp4", 25000);
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArrayForNewPlayer(input.getPath(), 9, tmp.getRoot().getPath(), "{}");
        // All three calls together produce only three page files.
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArrayForNewPlayer(input.getPath(), 10, tmp.getRoot().getPath(), "{}");
        // A call while those pages are being made is ignored.
        File other = video("NEW_PLAYER_VIDEO__m2.mp4", 25000);
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArrayForNewPlayer(other.getPath(), 10, tmp.getRoot().getPath(), "{}");
        File dir = new File(tmp.getRoot(), "NewPlayerVideo");
        // Polls for up to about 5 s until the three pages exist.
        for (int i = 0; i < 500 && (dir.list() == null || dir.list().length < 3); i++) {
            idle();
            Thread.sleep(10);
        }
        // The last page's compose reads the input until it reports back on the main looper.
        Thread.sleep(200);
        assertTrue(input.exists());
        // The input is deleted once the last page is done; this polls for up to about 5 s.
        for (int i = 0; i < 500 && input.exists(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(input.exists());
        assertEquals(3, dir.list().length);
        // Pages of a 25 s input start 10 s apart but each begins 1 s before the previous one ends:
        // 0 to 10000, 9000 to 20000 and 19000 to 25000. Each page is written as two ranges, and
        // files are named from the part after the prefix plus the page number, such as m1_0.
        String[][] expected = {{"0 5000", "5000 10000"}, {"9000 15000", "15000 20000"}, {"19000 22500", "22500 25000"}};
        for (int page = 0; page < 3; page++) {
            List<String> lines = Files.readAllLines(new File(dir, "m1_" + page + ".mp4").toPath());
            assertTrue(lines.get(1).endsWith(" " + expected[page][0]));
            assertTrue(lines.get(2).endsWith(" " + expected[page][1]));
        }
    }

    @Test
    public void encoderAndRecorderSettingsFallBackToDefaults() throws Exception {
        // With a frame rate given, the width and height are used and a bitrate of 2000 becomes
        // 2000 × 1024 = 2048000.
        assertEquals("composition 1280x720 bitrate 2048000",
                compose("1,2", "{\"GenerateSizeWidth\":1280,\"GenerateSizeHeight\":720,\"GenerateBitrate\":2000,\"GenerateFps\":30}").get(0));
        // With no frame rate, or a frame rate of 0, the size falls back to 1980x720 and the
        // bitrate to 1024000.
        assertEquals("composition 1980x720 bitrate 1024000",
                compose("1,2", "{\"GenerateSizeWidth\":1280,\"GenerateSizeHeight\":720,\"GenerateBitrate\":2000}").get(0));
        assertEquals("composition 1980x720 bitrate 1024000",
                compose("1,2", "{\"GenerateSizeWidth\":1280,\"GenerateSizeHeight\":720,\"GenerateBitrate\":2000,\"GenerateFps\":0}").get(0));

        File record = new File(tmp.getRoot(), "record.mp4");
        QiniuShortVideoManager.StartRecordScreen(record.getPath(), "{\"RecordWidth\":0,\"RecordHeight\":360,\"RecordFps\":24}");
        // Starts the recording directly on the instance with code 2008, in place of going through
        // the permission screen.
        QiniuShortVideo.getInstance().startRecordScreen(2008, Activity.RESULT_OK, new Intent());
        QiniuShortVideoManager.StopRecordScreen();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        String note = Files.readAllLines(record.toPath()).get(0);
        // A width of 0 makes the recording use the display's size and dpi. The frame rate 24 is
        // kept, and the missing bitrate becomes 4096000.
        assertTrue(note, note.startsWith("screen record " + display.widthPixels + "x" + display.heightPixels + " dpi " + display.densityDpi + " fps 24 bitrate 4096000 "));
    }
}
