/*
 * Plays a live stream end to end under Robolectric. The game-facing FacebookStreamManager and
 * ShareStream start StreamService, and a capture permission result is fed in by hand. The
 * service's encoder output is read back from a loopback socket standing in for the RTMP server. A
 * fake AVC codec copies each queued unit to its output and records the format it was configured
 * with, so tests check both the encoder settings and the exact bytes pushed. Each test gets a
 * freshly bound service, a new server port, a cleared static stream and an empty message list.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * MediaProjection has no Robolectric shadow, so no virtual display draws into the encoder: the
 * test plays the screen by queueing H.264 units into the encoder that StreamService made
 * (Robolectric's MediaCodec hands them on as its output). A local socket plays the RTMP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookStreamManagerTest {
    /**
     * Queued as raw encoder input; the push loop test shows an IDR unit is only sent once CONFIG
     * has gone before it.
     */
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, 4, 5};
    private static final byte[] P = {0, 0, 0, 1, 0x41, 6};

    private final List<MediaFormat> encoderFormats = new ArrayList<>();
    private Activity activity;
    private StreamService service;
    private ServerSocket rtmpServer;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Registers a 64x64 AVC encoder whose process step copies input straight to output and
        // records each configured format, so encoderFormats.get(0) is the format of the first
        // encoder made.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        encoderFormats.add(format);
                    }
                }));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.setupService(StreamService.class);
        // The system's part of bindService: it hands out the service's binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, StreamService.class), service.onBind(null));
        // Port 0 picks a free port, the backlog is 5 and only loopback is bound; accept gives up
        // after 10 s instead of hanging.
        rtmpServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        rtmpServer.setSoTimeout(10000);
        url = "rtmp://127.0.0.1:" + rtmpServer.getLocalPort() + "/live/stream-key";
        // Clears the static stream so InitStream and StartLive start uninitialised in every test.
        ReflectionHelpers.setStaticField(FacebookStreamManager.class, "shareStream", null);
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() throws IOException {
        rtmpServer.close();
    }

    @Test
    public void liveFromTheGamesCalls() throws Exception {
        assertEquals(0, FacebookStreamManager.InitStream(activity));
        FacebookStreamManager.InitEasyRTMP("serial-key");
        FacebookStreamManager.setFPS(25);
        FacebookStreamManager.setBitrate(800 * 1000);
        FacebookStreamManager.setIFrameInterval(1);
        FacebookStreamManager.setScreenScale(0.5f);
        FacebookManager.SetLiveEventData("Live", "1234", url);

        FacebookStreamManager.StartLive();
        shadowOf(Looper.getMainLooper()).idle();
        // StartLive posts its work to the main looper; after idling, the activity has asked for a
        // result with request code 1002, and that result is handed back to StreamManager by hand.
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        StreamManager.onActivityResult(1002, Activity.RESULT_OK, new Intent());
        assertLastMessage("OnStartLiveSucceeded", "");

        // Returns once the service dials the server after the OK result.
        Socket client = rtmpServer.accept();
        waitFor(FacebookStreamManager::IsStreaming);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        MediaFormat format = encoderFormats.get(0);
        assertEquals(25, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(800 * 1000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));

        // The service's own encoder, taken by reflection, is fed directly; the copying codec
        // passes each unit on as output.
        MediaCodec encoder = ReflectionHelpers.getField(service, "mMediaCodec");
        encode(encoder, CONFIG);
        encode(encoder, IDR);
        // CONFIG and IDR reach the socket unchanged and in order, with nothing framed around them.
        assertArrayEquals(concat(CONFIG, IDR), read(client, CONFIG.length + IDR.length));

        // Pausing only makes the manager report not streaming; the service keeps streaming.
        FacebookStreamManager.PauseLive();
        assertFalse(FacebookStreamManager.IsStreaming());
        assertTrue(service.isStreaming());
        FacebookStreamManager.ResumeLive();
        assertTrue(FacebookStreamManager.IsStreaming());

        FacebookStreamManager.SetMicrophoneMute(true);
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        // Android ignores the mute unless the app holds this permission.
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.MODIFY_AUDIO_SETTINGS));

        FacebookStreamManager.StopLive();
        // read returns -1 because the service closed its end on StopLive.
        assertEquals(-1, client.getInputStream().read());
        assertFalse(FacebookStreamManager.IsStreaming());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void startLiveReportsNoInitNoEventAndDeniedCapture() {
        FacebookManager.SetLiveEventData("Live", "1234", url);
        FacebookStreamManager.StartLive();
        // Each failure reaches Unity as OnStartLiveFailed on the Live object, with its own error
        // text: first no InitStream, then empty event data, then a cancelled capture request.
        assertLastMessage("OnStartLiveFailed", FacebookStreamManager.ERROR_UNINIT);

        assertEquals(0, FacebookStreamManager.InitStream(activity));
        FacebookManager.SetLiveEventData("Live", "", "");
        FacebookStreamManager.StartLive();
        assertLastMessage("OnStartLiveFailed", FacebookStreamManager.ERROR_NO_EVENTDATA);

        FacebookManager.SetLiveEventData("Live", "1234", url);
        FacebookStreamManager.StartLive();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        StreamManager.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertLastMessage("OnStartLiveFailed", FacebookStreamManager.ERROR_START_STREAM_FAILED);
        assertFalse(FacebookStreamManager.IsStreaming());
        // No encoder was configured, since the capture request was refused.
        assertTrue(encoderFormats.isEmpty());
    }

    @Test
    public void settersKeepTheirRangesAndTheScaleTruncatesTheScreenSize() {
        // Each setter gets a valid value first and then out-of-range ones, which are ignored: 60
        // fps stays over 0 and 61, 4,000,000 bps over 0 and one more, interval 3 over 0, and scale
        // 0.25 over 0.
        StreamService.setFPS(60);
        StreamService.setFPS(0);
        StreamService.setFPS(61);
        StreamService.setBitrate(4000 * 1000);
        StreamService.setBitrate(0);
        StreamService.setBitrate(4000 * 1000 + 1);
        StreamService.setIFrameInterval(3);
        StreamService.setIFrameInterval(0);
        StreamService.setScreenScale(0.25f);
        StreamService.setScreenScale(0);
        // A port nothing listens on: the connection fails and only the encoder is made.
        service.startStreaming("rtmp://127.0.0.1:1/live/x", activity);
        service.stopStreaming();

        MediaFormat format = encoderFormats.get(0);
        assertEquals(60, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(4000 * 1000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(3, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        // Robolectric's screen is 320x470: a quarter is 80x117.5, truncated to 80x117.
        assertEquals(80, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(117, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void pushLoopSendsKeyFramesOnlyBehindTheirConfig() throws Exception {
        FacebookStreamManager.InitEasyRTMP("serial-key");
        service.startStreaming(url, activity);
        Socket client = rtmpServer.accept();
        waitFor(service::isStreaming);

        MediaCodec encoder = ReflectionHelpers.getField(service, "mMediaCodec");
        // The IDR queued before any CONFIG never reaches the socket, P passes at once, and the
        // later IDR follows its CONFIG, giving P, CONFIG, IDR.
        encode(encoder, IDR);
        encode(encoder, CONFIG);
        encode(encoder, P);
        encode(encoder, IDR);
        assertArrayEquals(concat(P, CONFIG, IDR), read(client, P.length + CONFIG.length + IDR.length));
        service.stopStreaming();
        assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void resumeWhileStreamingKeepsOneWakeLockAndStopUnbindsBeforeTheConnection() {
        ShareStream stream = new ShareStream(activity);
        stream.start("1234", "rtmp://127.0.0.1:1/live/x", null);
        shadowOf(Looper.getMainLooper()).idle();
        stream.onActivityResult(1002, Activity.RESULT_OK, new Intent());
        // The wake lock taken when capture is granted; resume while already streaming must leave
        // neither it nor a second lock held after stop.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        stream.resume();
        stream.stop();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Stopping straight after start, before the server has accepted, must still leave no bound
        // connection to the service.
        stream.start("1234", url, null);
        stream.stop();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    private static void encode(MediaCodec encoder, byte[] unit) {
        // Waits up to one second, given in microseconds, for a free input buffer.
        int index = encoder.dequeueInputBuffer(1000 * 1000);
        encoder.getInputBuffer(index).put(unit);
        // Queued with presentation time 0 and no flags.
        encoder.queueInputBuffer(index, 0, unit.length, 0, 0);
    }

    private static byte[] read(Socket client, int length) throws IOException {
        // readFully blocks until exactly length bytes have come and throws EOFException if the
        // socket closes first; the 10 s timeout keeps a silent server from hanging the test.
        client.setSoTimeout(10000);
        byte[] bytes = new byte[length];
        new DataInputStream(client.getInputStream()).readFully(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        // The parts must total at most 64 bytes or put throws BufferOverflowException; flip and
        // get then copy out just the bytes written.
        ByteBuffer all = ByteBuffer.allocate(64);
        for (byte[] part : parts)
            all.put(part);
        byte[] bytes = new byte[all.position()];
        all.flip();
        all.get(bytes);
        return bytes;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, then asserts, so a condition never met
        // fails as an assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static void assertLastMessage(String method, String text) {
        // Unity messages are kept as {object, method, text}; only the newest one is compared.
        assertArrayEquals(new String[]{"Live", method, text}, UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }
}
