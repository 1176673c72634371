// Stand-in for a signed-in Google account (Google's sign-in service can't be had here).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mEmail, mId, mIdToken;

    GoogleSignInAccount(String email, String id, String idToken) {
        mEmail = email;
        mId = id;
        mIdToken = idToken;
    }

    public String getEmail() { return mEmail; }
    public String getId() { return mId; }
    public String getIdToken() { return mIdToken; }
}
