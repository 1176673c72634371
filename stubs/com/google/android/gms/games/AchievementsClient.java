// Stand-in for Play Games achievements (see Games): the unlocked achievements of each account.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, ArrayList<String>> sUnlocked = new HashMap<>();
    private final String mPlayer;

    AchievementsClient(String player) {
        mPlayer = player;
    }

    /**
     * Unlocks live only in this process's memory, keyed by account id, whereas the real client
     * records them with the Play Games service.
     */
    public void unlock(String achievementId) {
        synchronized (sUnlocked) {
            if (!sUnlocked.containsKey(mPlayer)) sUnlocked.put(mPlayer, new ArrayList<String>());
            if (!sUnlocked.get(mPlayer).contains(achievementId)) sUnlocked.get(mPlayer).add(achievementId);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        synchronized (sUnlocked) {
            ArrayList<String> unlocked = sUnlocked.get(mPlayer);
            intent.putStringArrayListExtra("unlocked", unlocked == null ? new ArrayList<String>() : new ArrayList<>(unlocked));
        }
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        source.setResult(intent);
        return source.getTask();
    }
}
