// Stand-in for Google Play Games (Google's service can't be had here): per signed-in account it
// keeps the best score of each leaderboard and the unlocked achievements in memory; the screens
// that show them are the host's, asked by intents that carry what is kept.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getId());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }
}
