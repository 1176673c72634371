// Stand-in for Unity's player (the host engine, not rebuilt): it keeps and prints each message the
// Java side sends to the game, so that runs and tests can read them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, in order, as {object, method, text}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String text) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, text});
        }
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + text + ")");
    }
}
