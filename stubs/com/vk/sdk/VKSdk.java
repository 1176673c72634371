// Stand-in for the VK Android SDK 1.x (VK sign-in, a service that can't be had here): login opens
// the host's VK login screen as an activity; its result (token, user id, profile, friends) comes
// back through onActivityResult and is kept in memory.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {
    /** Request code of the login screen. */
    public static final int LOGIN_REQUEST_CODE = 0x564B;
    /** Opens the VK login screen; its result carries the extras access_token, user_id,
     *  expires_in (seconds, 0 = never), user (profile JSON) and friends (JSON array). */
    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";

    private static int appId;
    private static String apiVersion;

    public static void customInitialize(Context context, int id, String apiVer) {
        if (id <= 0) {
            throw new IllegalArgumentException("bad VK app id: " + id);
        }
        appId = id;
        apiVersion = apiVer;
    }

    /** Reads the app id from the integer resource com_vk_sdk_AppId. */
    public static void initialize(Context context) {
        int res = context.getResources().getIdentifier("com_vk_sdk_AppId", "integer", context.getPackageName());
        customInitialize(context, res == 0 ? 0 : context.getResources().getInteger(res), null);
    }

    public static void login(Activity activity, String... scope) {
        if (appId == 0) {
            throw new IllegalStateException("VKSdk is not initialized");
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("client_id", appId)
                .putExtra("scope", TextUtils.join(",", scope)).putExtra("v", apiVersion), LOGIN_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        String userId = data == null ? null : data.getStringExtra("user_id");
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
            callback.onError(new VKError(VKError.CANCELED, "login canceled or without token"));
            return true;
        }
        VKAccessToken accessToken = new VKAccessToken(token, userId, data.getIntExtra("expires_in", 0),
                data.getStringExtra("user"), data.getStringExtra("friends"));
        VKAccessToken.setCurrent(accessToken);
        callback.onResult(accessToken);
        return true;
    }

    public static void logout() {
        VKAccessToken.setCurrent(null);
    }
}
