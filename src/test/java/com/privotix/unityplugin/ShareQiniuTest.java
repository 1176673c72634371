/*
 * Tests ShareQiniu.upload against a local HttpServer that records each request body. A success
 * ends in OnProgress(1.0) and OnComplete. An empty token sends nothing, an HTTP 500 or a file over
 * 4 MiB ends in one failed OnComplete, and an upload started while another is running is refused.
 * setUp registers the callback names under "Share" and clears the static UnityPlayer.messages,
 * whose count upload() waits on.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareQiniuTest {
    /**
     * The server's handler threads fill this list while the test reads it, hence the thread-safe
     * list.
     */
    private final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    /**
     * /slow waits on this latch until the test counts it down, for up to 10 s; other paths wait 0
     * s and pass straight on.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Built with a null context; the uploads below need none.
     */
    private final ShareQiniu share = new ShareQiniu(null);
    private HttpServer server;

    /** An upload server on this machine: keeps each body, answers 500 under /fail, holds /slow until released. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            bodies.add(body.toByteArray());
            try {
                release.await(path.equals("/slow") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // 500 for /fail and 200 otherwise; -1 sends no body.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        UnityPlayer.messages.clear();
        HashMap<String, String> callbacks = new HashMap<>();
        callbacks.put("progress", "OnProgress");
        callbacks.put("complete", "OnComplete");
        share.registerCallback("Share", callbacks);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Uploads a file of this size to the token (a path on the server above; empty stays empty); waits for Unity's n-th message. */
    private void upload(int size, String token, String key, int n) throws Exception {
        File file = File.createTempFile("share", ".jpg");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        HashMap<String, String> params = new HashMap<>();
        params.put("FilePath", file.getPath());
        // An empty token is passed as is; any other token becomes a path on the local server.
        params.put("Token", token.isEmpty() ? token : "http://127.0.0.1:" + server.getAddress().getPort() + token);
        params.put("Key", key);
        share.upload(params);
        // Waits until n messages exist in total; when n is already reached, it returns at once.
        TestKit.waitFor(() -> UnityPlayer.messages.size() >= n);
    }

    @Test
    public void uploadPutsTheFileThenReportsProgressAndComplete() throws Exception {
        upload(3000, "/ok", "k1", 2);
        // 3000 bytes end in one progress of 1.0 and a complete with HTTP 200.
        assertEquals("Share.OnProgress(1.0)\nShare.OnComplete(complete, , key: k1, result: HTTP 200)\n", TestKit.messages());
        assertArrayEquals(new byte[3000], bodies.get(0));
    }

    @Test
    public void failuresEndInOneFailedCompleteAndAMissingFieldInNone() throws Exception {
        // An empty token sends no message and no request, so n stays 0.
        upload(10, "", "k0", 0);
        upload(10, "/fail", "k1", 1);
        // 4 * 1024 * 1024 + 1 is 4194305 bytes, one over 4 MiB, and it is rejected before any
        // request is sent; only /fail reaches the server.
        upload(4 * 1024 * 1024 + 1, "/ok", "k2", 2);
        assertEquals("Share.OnComplete(failed, , key: k1, result: HTTP 500)\n"
                + "Share.OnComplete(failed, , key: k2, result: java.lang.IllegalStateException: picture too large)\n",
                TestKit.messages());
        assertEquals(1, bodies.size());
    }

    @Test
    public void aBusyUploadTakesNoOtherAndACancelledOneEndsCancelled() throws Exception {
        // /slow holds the first upload open; the wait makes sure its body has arrived before the
        // second upload starts.
        upload(10, "/slow", "k1", 0);
        TestKit.waitFor(() -> !bodies.isEmpty());
        // This upload is refused while the first one runs: no request and no message.
        upload(10, "/ok", "k2", 0);
        // Cancelling and then releasing the server ends the first upload with only
        // OnComplete(cancelled). k3 still completes normally afterwards, so the flag does not
        // block later uploads.
        share.setCancelled(true);
        release.countDown();
        TestKit.waitFor(() -> !UnityPlayer.messages.isEmpty());
        upload(10, "/ok", "k3", 3);
        assertEquals("Share.OnComplete(cancelled)\nShare.OnProgress(1.0)\nShare.OnComplete(complete, , key: k3, result: HTTP 200)\n",
                TestKit.messages());
        // Two bodies reached the server: the slow one and k3.
        assertEquals(2, bodies.size());
    }
}
