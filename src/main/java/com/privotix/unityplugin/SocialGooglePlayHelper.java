/*
 * Builds one Google sign-in client and routes its results to a `SignInListener` registered by the
 * caller. Silent sign-in answers through a task callback, while the sign-in and account-picker
 * screens answer through `onActivityResult`. `mCloseReconnect` is the shared state: sign-out,
 * revoke or a cancelled sign-in screen set it, and only `ResetCloseReconnectFlag` clears it. Each
 * Games call looks up the last signed-in account at call time and only logs when there is none.
 */
package com.privotix.unityplugin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in and Play Games for SocialGooglePlay. Sign-in asks an ID token for the client id it
 * was built with; the sign-in and account-picker screens answer through onActivityResult, which the
 * host activity forwards. Leaderboards and achievements need a signed-in account.
 */
public class SocialGooglePlayHelper {
    private static final String TAG = "SocialGooglePlayHelper";
    /**
     * `onActivityResult` reacts only to the first two codes. Results coming back for `RC_GAMES_UI`
     * are ignored.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_CHOOSE_ACCOUNT = 9002;
    private static final int RC_GAMES_UI = 9003;

    /**
     * Only the interactive path hands over email, account id and token; `onSignInSilently` carries
     * no account data.
     */
    public interface SignInListener {
        void onSignInSilently();

        void onSignInSucceeded(String email, String account, String token);

        void onSignInFailed(String error);
    }

    public interface ChooseAccountCallback {
        void onChoose(String email);

        void onCancel();
    }

    private final Activity mActivity;
    private final GoogleSignInClient mClient;
    private SignInListener mListener;
    private ChooseAccountCallback mChooseAccountCallback;
    /** Set when the player signs out, revokes or leaves the sign-in screen: no silent sign-in until reset. */
    private boolean mCloseReconnect;

    public SocialGooglePlayHelper(Activity activity, String clientId) {
        mActivity = activity;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(clientId).build();
        mClient = GoogleSignIn.getClient(activity, options);
    }

    public void setSignInListener(SignInListener listener) {
        mListener = listener;
    }

    /** The kind of token that onSignInSucceeded hands on: an ID token issued for the client id. */
    public String getTokenType() {
        return "IdToken";
    }

    /**
     * Only one picker callback is held, so a second call before the result replaces the first
     * callback.
     */
    public void chooseAccount(ChooseAccountCallback callback) {
        mChooseAccountCallback = callback;
        mActivity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, null, null, null, null), RC_CHOOSE_ACCOUNT);
    }

    public void ResetCloseReconnectFlag() {
        mCloseReconnect = false;
    }

    public void signInSilently() {
        // While the flag is set, this returns without calling the listener at all.
        if (mCloseReconnect) return;
        mClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    failed(task.getException());
                } else if (mListener != null) {
                    mListener.onSignInSilently();
                }
            }
        });
    }

    /**
     * Does not clear `mCloseReconnect`; only a successful result leaves it as it was.
     */
    public void signIn() {
        mActivity.startActivityForResult(mClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void signOut() {
        // The flag is set before sign-out without waiting for its task, so a silent sign-in
        // requested afterwards is already blocked.
        mCloseReconnect = true;
        mClient.signOut();
    }

    public void revokeAccess() {
        mCloseReconnect = true;
        mClient.revokeAccess();
    }

    public void submitScore(String leaderboardId, String score) {
        // The score arrives as text and must parse as a `long`. "1500" is submitted as 1500, while
        // "15.5" is logged and dropped.
        GoogleSignInAccount account = account("submitScore");
        if (account == null) return;
        try {
            Games.getLeaderboardsClient(mActivity, account).submitScore(leaderboardId, Long.parseLong(score));
        } catch (NumberFormatException e) {
            Utile.LogError(TAG, "submitScore, not a score: " + score);
        }
    }

    public void showLeaderboard(String leaderboardId) {
        GoogleSignInAccount account = account("showLeaderboard");
        // The leaderboard screen opens only if its intent task succeeds; a failed task is silently
        // ignored.
        if (account != null) show(Games.getLeaderboardsClient(mActivity, account).getLeaderboardIntent(leaderboardId));
    }

    public void unlockAchievement(String achievementId) {
        GoogleSignInAccount account = account("unlockAchievement");
        if (account != null) Games.getAchievementsClient(mActivity, account).unlock(achievementId);
    }

    public void showAchievements() {
        GoogleSignInAccount account = account("showAchievements");
        if (account != null) show(Games.getAchievementsClient(mActivity, account).getAchievementsIntent());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_CHOOSE_ACCOUNT && mChooseAccountCallback != null) {
            // The callback is cleared before it runs, so a callback that calls `chooseAccount`
            // again keeps its new callback. `RESULT_OK` with no data reports a null email.
            ChooseAccountCallback callback = mChooseAccountCallback;
            mChooseAccountCallback = null;
            if (resultCode == Activity.RESULT_OK) {
                callback.onChoose(data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } else {
                callback.onCancel();
            }
        } else if (requestCode == RC_SIGN_IN) {
            // A cancelled screen sets the flag, but the data is still parsed, so the listener
            // normally hears the failure through `failed` as well.
            if (resultCode != Activity.RESULT_OK) mCloseReconnect = true;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (!task.isSuccessful()) {
                failed(task.getException());
            } else if (mListener != null) {
                GoogleSignInAccount account = task.getResult();
                mListener.onSignInSucceeded(account.getEmail(), account.getId(), account.getIdToken());
            }
        }
    }

    /** Hands on the failure's own message, null when it has none. */
    private void failed(Exception e) {
        Utile.LogError(TAG, "sign-in failed: " + e);
        // For an `ApiException` the status message is passed on; for other exceptions the plain
        // message is used.
        if (mListener != null) mListener.onSignInFailed(e instanceof ApiException ? ((ApiException) e).getStatusMessage() : e.getMessage());
    }

    private GoogleSignInAccount account(String call) {
        // Reads the last signed-in account each time, so it reflects sign-out immediately.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account == null) Utile.LogError(TAG, call + ", not signed in");
        return account;
    }

    private void show(Task<Intent> intent) {
        intent.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent i) {
                mActivity.startActivityForResult(i, RC_GAMES_UI);
            }
        });
    }
}
