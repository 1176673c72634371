// Stand-in for EasyRTMP's pusher (a native RTMP library that no registry serves). It does the
// socket work for real: initPush connects to the rtmp URL's host and port (1935 if none) and
// reports state 1 (connecting), then 2 (connected) or 3 (failed); push writes the frame bytes as
// they are (no RTMP handshake or packaging) and drops them while bPause is set; stop closes it.
package org.easydarwin.easyrtmp.push;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;

public class EasyRTMP {
    public static boolean bPause = false;
    private static String sKey;
    private Socket mSocket;
    private OutputStream mOut;
    private boolean mStopped;

    public interface OnInitPusherCallback {
        void onCallback(int state);
    }

    public EasyRTMP(Context context) {
    }

    /** The pusher works only where the app may open sockets (INTERNET is granted when asked for). */
    public static boolean isValidate(Context context) {
        try {
            String[] asked = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return asked != null && Arrays.asList(asked).contains(Manifest.permission.INTERNET);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setKey(String key) {
        sKey = key;
    }

    /** Connects on its own thread, as the library does; without a key it fails. */
    public void initPush(final String url, Context context, final OnInitPusherCallback callback) {
        new Thread("EasyRTMP") {
            @Override
            public void run() {
                callback.onCallback(1);
                Socket socket = new Socket();
                try {
                    if (sKey == null || sKey.isEmpty())
                        throw new IOException("no key");
                    URI uri = URI.create(url);
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
                    synchronized (EasyRTMP.this) {
                        if (mStopped)
                            throw new IOException("stopped");
                        mSocket = socket;
                        mOut = socket.getOutputStream();
                    }
                } catch (Exception e) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    callback.onCallback(3);
                    return;
                }
                callback.onCallback(2);
            }
        }.start();
    }

    public synchronized void push(byte[] data, int offset, int length, long timestamp, int type) {
        if (bPause || mOut == null)
            return;
        try {
            mOut.write(data, offset, length);
            mOut.flush();
        } catch (IOException e) {
            System.out.println("EasyRTMP push: " + e);
        }
    }

    public synchronized void stop() {
        mStopped = true;
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException ignored) {
        }
        mSocket = null;
        mOut = null;
    }
}
