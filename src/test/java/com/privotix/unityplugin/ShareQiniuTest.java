package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ShareQiniuTest {
    private final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ShareQiniu share;

    /** An upload server on this machine: takes PUT, answers 500 under /fail, holds /slow until released. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(exchange.getRequestMethod())) {
                bodies.add(read(exchange.getRequestBody()));
            }
            try {
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        UnityPlayer.messages.clear();
        share = new ShareQiniu(null);
        HashMap<String, String> callbacks = new HashMap<>();
        callbacks.put("progress", "OnUploadProgress");
        callbacks.put("complete", "OnUploadComplete");
        share.registerCallback("Share", callbacks);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String file(int size) throws Exception {
        File file = File.createTempFile("share", ".jpg");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file.getPath();
    }

    private void upload(String filePath, String token, String key) {
        HashMap<String, String> params = new HashMap<>();
        params.put("FilePath", filePath);
        params.put("Token", token);
        params.put("Key", key);
        share.upload(params);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits (up to 10 s) for Unity's n-th message, then gives the texts of all, as "method: text". */
    private static List<String> messages(int n) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            synchronized (UnityPlayer.messages) {
                if (UnityPlayer.messages.size() >= n) {
                    for (String[] m : UnityPlayer.messages) {
                        assertEquals("Share", m[0]);
                        texts.add(m[1] + ": " + m[2]);
                    }
                    return texts;
                }
            }
            Thread.sleep(10);
        }
        return texts;
    }

    @Test
    public void uploadPutsTheFileThenReportsProgressAndComplete() throws Exception {
        upload(file(3000), url("/ok"), "k1");
        assertEquals(Arrays.asList("OnUploadProgress: 1.0", "OnUploadComplete: complete, , key: k1, result: HTTP 200"), messages(2));
        assertArrayEquals(new byte[3000], bodies.get(0));
    }

    @Test
    public void failuresEndInOneFailedCompleteAndAMissingFieldInNone() throws Exception {
        upload(file(10), "", "k0");
        upload(file(10), url("/fail"), "k1");
        assertEquals(Arrays.asList("OnUploadComplete: failed, , key: k1, result: HTTP 500"), messages(1));
        upload(file(4 * 1024 * 1024 + 1), url("/ok"), "k2");
        assertEquals("OnUploadComplete: failed, , key: k2, result: java.lang.IllegalStateException: picture too large", messages(2).get(1));
        upload(file(10), "ftp://127.0.0.1/x", "k3");
        assertEquals("OnUploadComplete: failed, , key: k3, result: java.lang.IllegalArgumentException: token is not an upload URL", messages(3).get(2));
        assertEquals(1, bodies.size());
    }

    @Test
    public void aBusyUploadTakesNoOtherAndACancelledOneEndsCancelled() throws Exception {
        upload(file(10), url("/slow"), "k1");
        for (int i = 0; i < 1000 && bodies.isEmpty(); i++) {
            Thread.sleep(10);
        }
        upload(file(10), url("/ok"), "k2");
        share.setCancelled(true);
        release.countDown();
        assertEquals(Arrays.asList("OnUploadComplete: cancelled"), messages(1));
        upload(file(10), url("/ok"), "k3");
        assertEquals("OnUploadComplete: complete, , key: k3, result: HTTP 200", messages(3).get(2));
        assertEquals(2, bodies.size());
    }
}
