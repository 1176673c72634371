// Stand-in for Play Games leaderboards (see Games): best score per account and leaderboard.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private static final Map<String, Long> sBest = new HashMap<>();
    private final String mPlayer;

    LeaderboardsClient(String player) {
        mPlayer = player;
    }

    /**
     * Here a higher score always replaces the kept best, held only in memory; real leaderboards
     * can be set so that a lower score is better.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (sBest) {
            Long best = sBest.get(mPlayer + "/" + leaderboardId);
            if (best == null || score > best) sBest.put(mPlayer + "/" + leaderboardId, score);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
        synchronized (sBest) {
            Long best = sBest.get(mPlayer + "/" + leaderboardId);
            if (best != null) intent.putExtra("score", best.longValue());
        }
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        source.setResult(intent);
        return source.getTask();
    }
}
