// Stand-in for the VK SDK 1.x access token (see VKSdk): the signed-in user, kept in memory.
package com.vk.sdk;

public class VKAccessToken {
    private static VKAccessToken current;

    public final String accessToken;
    public final String userId;
    /** The profile (JSON object) and friends (JSON array) that the login screen handed back. */
    public final String user;
    public final String friends;
    private final long expiresAt;

    VKAccessToken(String accessToken, String userId, int expiresIn, String user, String friends) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.user = user;
        this.friends = friends;
        this.expiresAt = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    public boolean isExpired() {
        return expiresAt > 0 && expiresAt < System.currentTimeMillis();
    }

    static void setCurrent(VKAccessToken token) {
        VKAccessToken old = current;
        current = token;
        if (old != token) {
            for (VKAccessTokenTracker tracker : VKAccessTokenTracker.TRACKING.toArray(new VKAccessTokenTracker[0])) {
                tracker.onVKAccessTokenChanged(old, token);
            }
        }
    }
}
