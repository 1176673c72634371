// Stand-in for Google sign-in (Google's sign-in service can't be had here). The sign-in screen is
// the host's: the intent of GoogleSignInClient.getSignInIntent asks it, and the activity result it
// gives back carries the account as the extras "email", "id" and "idToken", or a failure as the
// Status extra "googleSignInStatus". The signed-in account is kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    private static Context sContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sContext = activity.getApplicationContext();
        return new GoogleSignInClient(sContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(p.getString("email", null), id, p.getString("idToken", null));
    }

    /** Reads the sign-in screen's result; a success is kept as the signed-in account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (data == null) {
            source.setException(new ApiException(Status.RESULT_CANCELED));
        } else if (TextUtils.isEmpty(data.getStringExtra("email")) || TextUtils.isEmpty(data.getStringExtra("id"))) {
            Status status = data.getParcelableExtra("googleSignInStatus");
            source.setException(new ApiException(status != null ? status : Status.RESULT_INTERNAL_ERROR));
        } else {
            prefs(sContext).edit().putString("email", data.getStringExtra("email")).putString("id", data.getStringExtra("id"))
                    .putString("idToken", data.getStringExtra("idToken")).apply();
            source.setResult(getLastSignedInAccount(sContext));
        }
        return source.getTask();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
