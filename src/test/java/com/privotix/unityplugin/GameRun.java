package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;

import android.view.ViewGroup;

import com.bytedance.sdk.open.tiktok.api.TiktokOpenApi;
import com.facebook.ads.redexgen.X.J2;
import com.facebook.ads.redexgen.X.Wc;
import com.facebook.ads.redexgen.X.b8;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.VKManager;
import com.weltara.sdk.admob.AdMobAdapterManager;
import com.weltara.sdk.qiniushortvideo.QiniuShortVideoManager;
import com.weltara.sdk.qiniushortvideo.RecordScreenService;
import com.weltara.sdk.tiktok.TikTokEntryActivity;
import com.weltara.sdk.tiktok.TikTokManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The example of Unity's part: it starts the game activity and calls each bridge as a game would,
 * plays what other apps and screens answer, and prints every message Unity receives
 * ("UnitySendMessage object.method(text)", printed by the Unity stand-in).
 * Run: mvn test -Dtest=GameRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRun {
    /**
     * Set once in play() before any answer() call; answer() dereferences it, so calling answer()
     * earlier would throw.
     */
    private MobaGameMainActivityWithExtractor game;

    private static void step(String what) {
        System.out.println("\n== " + what);
    }

    private static void idle() {
        // In Robolectric's paused looper mode, work posted to the main thread runs only when the
        // looper is idled, so steps that post callbacks idle before they read or answer anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that a bridge opened for a result, answered through the game activity. */
    private Intent answer(int resultCode, Intent data) {
        // getNext removes the entry, so each call answers a different screen; if no screen was
        // opened since the last answer, opened is null and the print below throws.
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("(screen " + opened.intent + " for request " + opened.requestCode + " answers " + resultCode + ")");
        // The result is matched to the request code the bridge used, so it reaches the same
        // onActivityResult path that a real screen's answer would.
        shadowOf(game).receiveResult(opened.intent, resultCode, data);
        idle();
        return opened.intent;
    }

    /**
     * Writes a size by size bitmap as a JPEG at quality 90; mkdirs runs first because the folder
     * may not exist yet, and its result is ignored, so an existing folder is fine.
     */
    private static void jpeg(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void play() throws Exception {
        // The test media store is installed before the activity is built and backs every content
        // URI inserted below.
        TestMediaStore media = TestMediaStore.install();
        ActivityController<MobaGameMainActivityWithExtractor> controller =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        game = controller.get();
        // App-specific external folder; every file this run writes lives under it.
        File dir = game.getExternalFilesDir(null);

        step("upload (ShareQiniu) to an upload server on this machine");
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back for the
        // upload URL; backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Reads the body one byte at a time only to count it; nothing is kept.
            long size = 0;
            while (exchange.getRequestBody().read() >= 0) size++;
            System.out.println("(upload server got " + size + " bytes)");
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ShareQiniu share = new ShareQiniu(game.getApplicationContext());
        HashMap<String, String> callbacks = new HashMap<>();
        callbacks.put("progress", "OnProgress");
        callbacks.put("complete", "OnComplete");
        share.registerCallback("Share", callbacks);
        File shot = new File(dir, "shot.jpg");
        jpeg(shot, 64);
        HashMap<String, String> upload = new HashMap<>();
        upload.put("FilePath", shot.getPath());
        // The Token entry carries the upload URL here, pointing at the local server's /up path.
        upload.put("Token", "http://127.0.0.1:" + server.getAddress().getPort() + "/up");
        upload.put("Key", "shot-1");
        // Counted before the upload, so the wait below looks only for this upload's messages.
        int before = UnityPlayer.messages.size();
        share.upload(upload);
        // A successful upload ends in two messages, OnProgress then OnComplete, as ShareQiniuTest
        // checks, so two more messages mean it has finished.
        TestKit.waitFor(() -> UnityPlayer.messages.size() >= before + 2);
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);

        step("CPU check");
        System.out.println("IsApkValidate: " + CPUChecker.IsApkValidate(game, game.getAssets()));
        CPUUsageChecker.getInstance().start(50);
        // The 400 ms pause lets the checker run between start and stop before stop returns its
        // reading.
        Thread.sleep(400);
        System.out.println("CPU usage: " + CPUUsageChecker.getInstance().stop());

        step("assets (FileUtile)");
        // The asset manager is handed over first; the existence check and the read below look up
        // paths in the game's assets.
        FileUtile.SetAssetManager(game.getAssets());
        System.out.println("IsFileExist(google-services.json): " + FileUtile.IsFileExist("google-services.json"));
        System.out.println("ReadFile(version/android/version.xml): "
                + new String(FileUtile.ReadFile("version/android/version.xml"), "UTF-8").trim());

        step("Firebase");
        FireBase.FireBaseInit(game);
        System.out.println("GetValue(ProjectId): " + FireBase.GetValue("ProjectId"));
        FireBase.SetlogEventNewTest("match_start");
        // The default max_level is 10 and the file written next holds 12, so the wait below ends
        // only once the loaded value has replaced the default.
        FireBase.InitDefaultKeyValue("max_level", "10");
        // remote_config.json is written to the app's files folder before InitRemoteConfig, so it
        // is already there when the config loads.
        Files.write(new File(game.getFilesDir(), "remote_config.json").toPath(), "{\"max_level\":\"12\"}".getBytes("UTF-8"));
        FireBase.InitRemoteConfig(game, "FB");
        TestKit.waitFor(() -> FireBase.GetRemoteConfigLongValueByKey("max_level") == 12);
        System.out.println("GetRemoteConfigLongValueByKey(max_level): " + FireBase.GetRemoteConfigLongValueByKey("max_level"));
        // The instance id reaches "FB" through posted work, so the looper is idled afterwards.
        FireBase.GetAppInstanceId(game, "FB");
        idle();

        step("Google Play sign-in");
        SocialGooglePlay.Init(Collections.<String, Object>singletonMap("clientId", "42-game.apps.googleusercontent.com"));
        SocialGooglePlay.InitSocialGooglePlay(game, "GP");
        SocialGooglePlay.Login();
        // The sign-in screen answers with email, id and idToken extras, the fields the bridge
        // passes on to Unity.
        answer(Activity.RESULT_OK, new Intent().putExtra("email", "player@example.com").putExtra("id", "1001")
                .putExtra("idToken", "token-1"));

        step("live streaming to an RTMP listener on this machine");
        // Registers a pass-through AVC encoder with ShadowMediaCodec: process copies each input
        // buffer into the output unchanged, and onConfigured ignores its arguments, so the stream
        // can encode with no real codec.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    }
                }));
        // Robolectric creates the service, and binding to its component from the application
        // returns the binder from onBind, so the bridge's bindService connects to this instance.
        StreamService service = Robolectric.setupService(StreamService.class);
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, StreamService.class), service.onBind(null));
        // A local listener stands in for the RTMP server. The 10 s timeout makes accept throw
        // instead of blocking if nothing connects, and try-with-resources closes the socket.
        try (ServerSocket rtmp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            rtmp.setSoTimeout(10000);
            System.out.println("InitStream: " + FacebookStreamManager.InitStream(game));
            FacebookStreamManager.InitEasyRTMP("serial-key");
            // The stream URL points at the listener's port.
            FacebookManager.SetLiveEventData("Live", "1234", "rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/key");
            FacebookStreamManager.StartLive();
            // Idling lets StartLive open its screen, which the next line answers with RESULT_OK.
            idle();
            answer(Activity.RESULT_OK, new Intent());
            // Blocks until the stream connects, then closes that connection at once.
            rtmp.accept().close();
            // Waits until the manager reports streaming before printing and stopping it.
            TestKit.waitFor(FacebookStreamManager::IsStreaming);
            System.out.println("(RTMP listener connected) IsStreaming: " + FacebookStreamManager.IsStreaming());
            FacebookStreamManager.StopLive();
            System.out.println("after StopLive, IsStreaming: " + FacebookStreamManager.IsStreaming());
        }

        step("barrage over a web view");
        // CreateBarrageView looks up the dialog by this name, "web", through the uniWebViewName
        // field below.
        UniWebViewDialog web = new UniWebViewDialog(game, "web");
        web.show();
        BarrageManager.Init("Barrage", "{}");
        long barrage = BarrageManager.CreateBarrageView("{\"uniWebViewName\":\"web\"}");
        // Idling runs the posted work that attaches the barrage view before a barrage is added.
        idle();
        BarrageManager.AddBarrage(barrage, "{\"text\":\"gg\",\"textColor\":\"0xFFFF0000\",\"textSize\":\"20\"}");
        ViewGroup content = web.findViewById(android.R.id.content);
        // The barrage view is taken as the last child of the dialog's content view, the one added
        // most recently.
        DanmakuView danmaku = (DanmakuView) content.getChildAt(content.getChildCount() - 1);
        System.out.println("barrage " + barrage + " shows: " + danmaku.getItems().get(0).text);
        BarrageManager.DestroyBarrageView(barrage);
        web.dismiss();

        step("images: album -> crop");
        SDKImageHelper.Init(game, "Image");
        // An empty row gives a content URI, and the image written to its backing file is what the
        // album screen returns.
        Uri picked = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        jpeg(media.file(picked), 400);
        SDKImageHelper.OpenAlbum(new File(dir, "avatar").getPath(), false, 0);
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        // peek leaves the crop request queued for answer() below. The crop intent is wrapped in a
        // chooser under EXTRA_INTENT, and the cropped image must be written to its output URI
        // before answering.
        Intent crop = shadowOf(game).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        jpeg(media.file((Uri) crop.getParcelableExtra("output")), 150);
        answer(Activity.RESULT_OK, new Intent());

        step("screenshots");
        // The listener's callback writes to this list while the wait below reads it, so a
        // thread-safe list is used.
        List<String> shots = new CopyOnWriteArrayList<>();
        // The first callback is ignored here; the second receives each capture path.
        ScreenshotListener.getInstance().startListen(game, error -> {}, shots::add);
        ContentValues row = new ContentValues();
        // A row shaped like a system screenshot save: a Screenshots relative path, a file name,
        // and a datetaken of now, which falls after the listener started.
        row.put("relative_path", "Pictures/Screenshots/");
        row.put("_display_name", "Screenshot_1.png");
        row.put("datetaken", System.currentTimeMillis());
        game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        TestKit.waitFor(() -> !shots.isEmpty());
        System.out.println("screenshot callback: " + shots);
        ScreenshotListener.getInstance().stopListen();

        step("VK: the login screen answers while the game is paused");
        VKManager.Init(game, "123", "secret", "5.131");
        VKManager.SetCallback("VK");
        VKManager.Login();
        Intent user = new Intent().putExtra("access_token", "tok").putExtra("user_id", "1")
                .putExtra("user", "{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_big\":\"big.jpg\"}")
                .putExtra("friends", "[{\"id\":2,\"first_name\":\"Olga\"}]");
        // The login screen is taken before pausing, so its result can be delivered while the
        // activity is paused.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        controller.pause();
        // The result arrives while the activity is paused; the name is read only after the resume
        // below.
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK, user);
        System.out.println("(result held while paused; resuming)");
        controller.resume();
        System.out.println("GetValue(name): " + VKManager.GetValue("name"));
        VKManager.GetFriendList();

        step("AdMob rewarded video");
        AdMobAdapterManager.Init(game, "Ads");
        AdMobAdapterManager.Load("RewardedVideo", "unit-1");
        // Each ad call is followed by an idle, so its posted callbacks reach Unity before the next
        // call.
        idle();
        AdMobAdapterManager.Show("RewardedVideo", "unit-1");
        idle();

        step("short video: record the screen, cut a clip, list the clips");
        QiniuShortVideoManager.Init(game, "Video", "{}");
        File record = new File(dir, "record.mp4");
        // Clearing started services makes getNextStartedService below return the service this
        // recording step starts.
        shadowOf(game.getApplication()).clearStartedServices();
        QiniuShortVideoManager.StartRecordScreen(record.getPath(), "{\"RecordWidth\":640,\"RecordHeight\":360,\"RecordFps\":30,\"RecordBitrate\":2000}");
        // Answers the screen that StartRecordScreen opened for a result with RESULT_OK.
        answer(Activity.RESULT_OK, new Intent());
        // the system starts the recording service that the capture result asked for
        Robolectric.buildService(RecordScreenService.class, shadowOf(game.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        idle();
        QiniuShortVideoManager.StopRecordScreen();
        // ShadowMediaMetadataRetriever answers only for paths registered with it. So the
        // recording's 12000 ms duration, and the clip's 5000 ms duration and one 8 by 8 frame, are
        // registered before the clip is made and listed.
        ShadowMediaMetadataRetriever.addMetadata(record.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        File clip = new File(dir, "clips/clip.mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The clip goes under clips/, so its parent folder is the collection listed below.
        QiniuShortVideoManager.GenerateCompositionVideoWithTimeArray(record.getPath(), "0,3;6,2", clip.getPath(), "{}");
        idle();
        QiniuShortVideoManager.GetVideosByCollectionName(clip.getParent());

        step("TikTok share; TikTok answers through the entry activity");
        PackageInfo tiktok = new PackageInfo();
        // Installs a package under TikTok's first known package name, plus a ShareActivity that
        // resolves TikTok's share action in it, so IsAppSupportShare and Share find an app to
        // open.
        tiktok.packageName = TiktokOpenApi.PACKAGES[0];
        shadowOf(game.getPackageManager()).installPackage(tiktok);
        ResolveInfo shareScreen = new ResolveInfo();
        shareScreen.activityInfo = new ActivityInfo();
        shareScreen.activityInfo.packageName = tiktok.packageName;
        shareScreen.activityInfo.name = "ShareActivity";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(TiktokOpenApi.ACTION_SHARE).setPackage(tiktok.packageName), shareScreen);
        TikTokManager.Init(game, "TT", "{}");
        System.out.println("IsAppSupportShare: " + TikTokManager.IsAppSupportShare());
        // Shares the shot.jpg written in the upload step.
        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + shot.getPath() + "\"}");
        Intent toTikTok = shadowOf(game).getNextStartedActivity();
        // The outgoing intent names the caller's package and local entry activity. TikTok's answer
        // is built as an intent to that component with type 4 and error_code 0, and create()
        // delivers it.
        Robolectric.buildActivity(TikTokEntryActivity.class, new Intent().setComponent(new ComponentName(
                toTikTok.getStringExtra("caller_package"), toTikTok.getStringExtra("caller_local_entry")))
                .putExtra("type", 4).putExtra("error_code", 0)).create();

        step("ad-event logger");
        // Builds b8 over the game context, calls A8T with a token and a one-entry map, and prints
        // the newest entry of A01.sent with its category and type.
        b8 logger = (b8) b8.A01(new Wc(game));
        logger.A8T("tok", Collections.singletonMap("k", "v"));
        J2 event = logger.A01.sent.get(logger.A01.sent.size() - 1);
        System.out.println("logged " + event.token + " " + event.map + " as " + event.category + "/" + event.type);

        // UnityPlayer.messages is not cleared during this run, so the total covers every step.
        step("done: " + UnityPlayer.messages.size() + " messages to Unity");
    }
}
