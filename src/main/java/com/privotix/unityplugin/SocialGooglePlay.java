/*
 * Connects Unity to SocialGooglePlayHelper for Google Play sign-in, account choice, leaderboards
 * and achievements, all through static state shared process-wide. Init may replace the client id.
 * InitSocialGooglePlay then passes that id to the helper it builds, so Init takes effect only when
 * called first. InitSocialGooglePlay also stores the activity and Unity game object and installs a
 * listener that turns sign-in results into UnitySendMessage calls. Until the helper exists, the
 * other entry points return without effect, except ChooseAccount, which reports ERROR_UNINIT to
 * Unity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class SocialGooglePlay {
    private static final String TAG = "SocialGooglePlay";
    private static Context mContext;
    private static String mUnityGameObject = "";
    private static SocialGooglePlayHelper mSocialGooglePlayHelper;
    /**
     * Used when Init is never called or supplies an empty id.
     */
    private static String mClientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    private static final String ERROR_NO_ACCOUNT = "ERROR_NO_ACCOUNT";
    private static final String ERROR_UNINIT = "ERROR_UNINIT";

    public static void Init(Map<String, Object> params) {
        if (params == null) {
            if (Utile.isDebug()) {
                Utile.LogError("SocialGooglePlay, Init, Error: parameters is null");
            }
            return;
        }

        String clientId = "";
        if (params.containsKey("clientId")) {
            // A present clientId must be non-null, since its toString() is taken; any object type
            // is accepted.
            clientId = params.get("clientId").toString();
        }

        if (Utile.isDebug()) {
            Utile.LogDebug("SocialGooglePlay, Init, clientId: " + clientId);
        }

        // An empty id keeps the current value rather than clearing it.
        if (clientId != null && !clientId.isEmpty()) {
            mClientId = clientId;
        }
    }

    public static void InitSocialGooglePlay(Activity activity, String unityGameObject) {
        mContext = activity;
        mUnityGameObject = unityGameObject;
        // The helper captures the client id current at this moment; a later Init does not reach an
        // existing helper.
        mSocialGooglePlayHelper = new SocialGooglePlayHelper(activity, mClientId);
        mSocialGooglePlayHelper.setSignInListener(new SocialGooglePlayHelper.SignInListener() {
            @Override
            public void onSignInSilently() {
                if (mUnityGameObject == null || mUnityGameObject.isEmpty()) {
                    return;
                }
                // The token type is sent first, before the success message, and the same holds in
                // the two callbacks below.
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLightLoginSuccess", "");
            }

            @Override
            public void onSignInSucceeded(String email, String account, String token) {
                if (mUnityGameObject == null || mUnityGameObject.isEmpty()) {
                    return;
                }
                // Email, account and token go out in this order, with OnSignInSucceeded last.
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", account);
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", token);
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
            }

            @Override
            public void onSignInFailed(String error) {
                // A null error gets fixed text, so Unity never receives null here.
                if (error == null) {
                    error = "Unkhown Error";
                }
                if (mUnityGameObject == null || mUnityGameObject.isEmpty()) {
                    return;
                }
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", error);
            }

        });
    }

    public static boolean isGooglePlayServicesAvailable() {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // Any code other than SUCCESS, or any throwable, for instance from a context not yet
            // set, yields false.
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(mContext);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("SocialGooglePlay, isGooglePlayServicesAvailable, Throwable: " + e.toString());
            }
        }
        return false;
    }


    public static void ChooseAccount() {
        if (mSocialGooglePlayHelper != null) {
            SocialGooglePlayHelper.ChooseAccountCallback callback = new SocialGooglePlayHelper.ChooseAccountCallback() {
                @Override
                public void onChoose(String email) {
                    // A null or empty email counts as no account and is reported as
                    // ERROR_NO_ACCOUNT; cancelling is reported as "USER CANCEL".
                    final boolean isUserAccountAvailable = (email != null) && (!email.isEmpty());
                    final String errorMsg = isUserAccountAvailable ? "" : ERROR_NO_ACCOUNT;
                    _onChooseAccountCallback(isUserAccountAvailable, errorMsg);
                }

                @Override
                public void onCancel() {
                    _onChooseAccountCallback(false, "USER CANCEL");
                }
            };
            mSocialGooglePlayHelper.chooseAccount(callback);
        } else {
            _onChooseAccountCallback(false, ERROR_UNINIT);
        }
    }

    public static void LoginWithoutToken() {
        if (mSocialGooglePlayHelper == null) return;
        // The flag is reset before the silent sign-in, in that order.
        mSocialGooglePlayHelper.ResetCloseReconnectFlag();
        mSocialGooglePlayHelper.signInSilently();
    }


    public static void Login() {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.signIn();
    }

    public static void Logout() {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.signOut();
    }

    public static void RevokeAccess() {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.revokeAccess();
    }

    public static void SubmitScore(String leaderboardID, String score) {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.submitScore(leaderboardID, score);
    }

    public static void ShowLeaderboard(String leaderboardID) {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.showLeaderboard(leaderboardID);
    }


    public static void UnlockAchievement(String achievementID) {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.unlockAchievement(achievementID);
    }

    public static void ShowAchievements() {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.showAchievements();
    }


    /**
     * The host must forward activity results here for the helper's sign-in and UI flows to finish.
     */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSocialGooglePlayHelper == null) return;
        mSocialGooglePlayHelper.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only the error text reaches Unity, under onChooseGooglePlayAccount, so an empty string means
     * success; a failure with empty text gets a generated message instead.
     */
    private static void _onChooseAccountCallback(boolean isUserAccountAvailable, String error) {
        if (!isUserAccountAvailable && (error == null || error.isEmpty())) {
            error = TAG + ", onChooseAccountCallback, error: undefined error";
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onChooseAccountCallback, success: " + isUserAccountAvailable + ", errorMsg: " + error);
        }

        if (mUnityGameObject == null || mUnityGameObject.isEmpty()) {
            return;
        }
        UnityPlayer.UnitySendMessage(mUnityGameObject, "onChooseGooglePlayAccount", error);
    }

}
