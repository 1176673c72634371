// Stand-in for Firebase's app options (Google's service can't be had here): build() needs an
// application id and an API key, as the service does.
package com.google.firebase;

public final class FirebaseOptions {
    /**
     * The real options expose these values through getters such as getApiKey; this stub keeps them
     * with no way to read them back.
     */
    private final String mApiKey, mApplicationId, mDatabaseUrl, mGcmSenderId, mStorageBucket;

    private FirebaseOptions(Builder b) {
        mApiKey = b.mApiKey;
        mApplicationId = b.mApplicationId;
        mDatabaseUrl = b.mDatabaseUrl;
        mGcmSenderId = b.mGcmSenderId;
        mStorageBucket = b.mStorageBucket;
    }

    public static final class Builder {
        private String mApiKey, mApplicationId, mDatabaseUrl, mGcmSenderId, mStorageBucket;

        public Builder setApiKey(String v) { mApiKey = v; return this; }
        public Builder setApplicationId(String v) { mApplicationId = v; return this; }
        public Builder setDatabaseUrl(String v) { mDatabaseUrl = v; return this; }
        public Builder setGcmSenderId(String v) { mGcmSenderId = v; return this; }
        public Builder setStorageBucket(String v) { mStorageBucket = v; return this; }

        public FirebaseOptions build() {
            if (mApplicationId == null || mApplicationId.isEmpty()) throw new IllegalStateException("ApplicationId must be set.");
            if (mApiKey == null || mApiKey.isEmpty()) throw new IllegalStateException("ApiKey must be set.");
            return new FirebaseOptions(this);
        }
    }
}
