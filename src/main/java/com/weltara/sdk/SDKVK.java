/*
 * Connects a Unity game to the VK Android SDK for login, reading the user's profile, sharing,
 * getting the friend list and sending messages, and reports each outcome to a Unity game object
 * through UnityPlayer.UnitySendMessage with "__VK_" method names. configDeveloperInfo must run
 * first: it starts the token tracker and initializes the SDK on the UI thread. A login goes
 * through VKSdk.login, then the host's forwarded onActivityResult, then mActivityResultCallback,
 * then getUserInformation, and finally mLoginRequestListener, which fills mDictinaryData for
 * getValue. Login results that arrive while the game is paused are held in mPendingAction until
 * onResume. SDK calls are wrapped to catch Throwable and log only when debug is on, and callbacks
 * are dropped while no game object name is set.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiMessages;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class SDKVK {
	private static final String TAG = "SDKVK";
	/**
	 * Permission scope passed to VKSdk.login on every interactive login.
	 */
	private static final String[] sMyScope = new String[] {
			"friends",
			"wall",
			"photos",
			"messages",
			"docs"
		};

	/**
	 * Gates all logging; with it off, caught exceptions leave no trace.
	 */
	private boolean mDebug = false;
	/**
	 * Codes for mPendingAction, where 0 means nothing is pending.
	 */
	private static int PENDING_ACTION_LOGIN_SUCCESS = 1;
	private static int PENDING_ACTION_LOGIN_FAILED = 2;

	/*AppId*/
	protected String mAppKey;
	/*AppSecret*/
	protected String mAppSecret;
	/*Api Version*/
	protected String mApiVer;
	
	/*current context*/
	protected Context mContext = null;
	/*user info*/
	private Hashtable<String, String> mDictinaryData = new Hashtable<String, String>();
	/*share info*/
	private HashMap<String, String> mShareDictionary = new HashMap<String, String>();
	/**
	 * Holds the map given to the latest SendMessage by reference; its result entries are added to
	 * that same map.
	 */
	private Map<String, Object> mSendMessageParameters = new HashMap<String, Object>();
	
	protected SDKVK mAdapter;
	
	/**
	 * Set only when a login result arrives while paused; only the latest result is kept, so a
	 * later failure replaces an earlier success.
	 */
	private int mPendingAction = 0;
	/**
	 * True once the profile has been stored; cleared by logout and by the token tracker on a null
	 * token.
	 */
	private boolean mIsLoginSuccess = false;
	private boolean mIsGamePaused = false;
	/**
	 * Makes configDeveloperInfo take effect once per instance.
	 */
	private boolean mIsInited = false;
	
	/*gameobject name*/
	private String mGameObjectName = "";
	
	/**
	 * The context must be an Activity, because every UI-thread call casts it.
	 */
	public SDKVK(Context context) {
		mContext = context;
		mAdapter = this;
	}
	
	public void setGameObjectName(String name) {
		mGameObjectName = name;
	}
	
	/**
	 * Returns whether VK handled the result; also false when the SDK throws.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		try {
			result = VKSdk.onActivityResult(requestCode, resultCode, data, mActivityResultCallback);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "onActivityResult, error: " + e.toString());
			}
		}
		
		return result;
	}
	
	public void setDebug(boolean debug) {
		mDebug = debug;
	}
	
	/**
	 * The flag is set before initialization is tried, so a failed initialization is not retried by
	 * a second call.
	 */
	public void configDeveloperInfo(String appId, String appSecret, String apiVer) {
		if (mIsInited) {
			return;
		}
		
		if (mDebug) {
			Log.d(TAG, "configDeveloperInfo, appId: " + appId + ", apiVer: " + apiVer);
		}
		
		mIsInited = true;
		
		mAppKey = appId;
		mAppSecret = appSecret;
		mApiVer = apiVer;
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					mVkAccessTokenTracker.startTracking();
					// A non-numeric appId makes parseInt throw, which, like any customInitialize
					// error, falls back to plain VKSdk.initialize; tracking has already started by
					// then.
					VKSdk.customInitialize(mContext, Integer.parseInt(mAppKey), mApiVer);
				} catch (Throwable e) {
					if (mDebug) {
						Log.w(TAG, "configDeveloperInfo, customInitialize, error: " + e.toString());
					}
					
					try {
						VKSdk.initialize(mContext);
					} catch (Throwable ee) {
						if (mDebug) {
							Log.w(TAG, "configDeveloperInfo, initialize, error: " + ee.toString());
						}
					}
				}
			}
		});
	}
	
	/**
	 * Reports success at once if the profile is already loaded; otherwise fetches the profile for
	 * a valid stored token, or else opens VK login.
	 */
	public void login() {
		if (mIsLoginSuccess) {
			if (mDebug) {
				Log.d(TAG, "login, is login, sendLoginSuccess");
			}
			
			sendLoginSuccess();
			return;
		}
		
		if (isLoggedIn()) {
			if (mDebug) {
				Log.d(TAG, "login, is login, getUserInformation");
			}
			
			getUserInformation();
			return;
		}
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mDebug) {
						Log.d(TAG, "login");
					}
					
					// The result comes back through the activity's onActivityResult, which must be
					// forwarded to this class's onActivityResult.
					VKSdk.login((Activity)mContext, sMyScope);
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "login, error: " + e.toString());
					}
				}
			}
		});
	}
	
	/**
	 * Local state is cleared before VKSdk.logout, so it is cleared even if the SDK throws.
	 */
	public void logout() {
		mDictinaryData.clear();
		mShareDictionary.clear();
		mSendMessageParameters.clear();
		mIsLoginSuccess = false;
		
		try {
			VKSdk.logout();
			
			if (mDebug) {
				Log.d(TAG, "logout");
			}
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "logout, error: " + e.toString());
			}
		}
	}
	
	/**
	 * Returns "" for unknown keys or before login; mLoginRequestListener stores "token", "id",
	 * "name", "email" and "photoURL".
	 */
	public String getValue(String key) {
		if (mDictinaryData != null && mDictinaryData.containsKey(key)) {
			return mDictinaryData.get(key);
		}
		
		return "";
	}
	
	/**
	 * With no current token it returns without telling the game anything.
	 */
	private void getUserInformation() {
		VKAccessToken token = VKAccessToken.currentToken();
		if (token == null) {
			if (mDebug) {
				Log.e(TAG, "getUserInformation, error: currentToken is null");
			}
			
			return;
		}
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
		            // Requests every photo size that the fallback chain in mLoginRequestListener
		            // reads.
		            VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,photo_big,photo_max," +
		            		"photo_medium,photo,photo_max_orig")).executeWithListener(mLoginRequestListener);
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "getUserInformation, error: " + e.toString());
					}
				}
			}
		});
	}
	
	/**
	 * An expired token counts as logged out.
	 */
	private boolean isLoggedIn() {
		VKAccessToken token = VKAccessToken.currentToken();
		if (token == null) {
			return false;
		}
		
		return !token.isExpired();
	}
	
	/**
	 * A null token is ignored. An error, such as a cancelled login, reaches the game as a login
	 * failure.
	 */
	private final VKCallback<VKAccessToken> mActivityResultCallback = new VKCallback<VKAccessToken>() {
		@Override
		public void onResult(VKAccessToken res) {
			if (res != null) {
				if (mDebug) {
					Log.d(TAG, "onActivityResult, accessToken: " + res.toString());
				}
				
				getUserInformation();
			}
		}

		@Override
		public void onError(VKError error) {
			if (mDebug) {
				Log.e(TAG, "onActivityResult, error: " + error.toString());
			}
			sendLoginFailed(error.toString());
		}
	};
	
	/**
	 * Only a null new token is acted on, clearing cached user, share and message state; a replaced
	 * non-null token changes nothing here.
	 */
	private final VKAccessTokenTracker mVkAccessTokenTracker = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
			if (newToken == null) {
				if (mDebug) {
					Log.w(TAG, "onVKAccessTokenChanged, newToken is null");
				}
				
				mDictinaryData.clear();
				mShareDictionary.clear();
				mSendMessageParameters.clear();
				mIsLoginSuccess = false;
			}
		}
	};	
	
	private final VKRequest.VKRequestListener mLoginRequestListener = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(VKResponse response) {
			try {
				if (mDebug) {
					Log.d(TAG, "mLoginRequestListener, onComplete, vkResponse: " + response.toString());
				}
				
				String token = "";
				VKAccessToken vkAccessToken = VKAccessToken.currentToken();
				if (vkAccessToken != null && vkAccessToken.accessToken != null) {
					token = vkAccessToken.accessToken;
				}
				
				// Takes the first user of the "response" array; getString throws for an absent
				// field, which ends in the catch below as a login failure.
				JSONObject userInfo = response.json.getJSONArray("response").getJSONObject(0);
				String id = userInfo.getString("id");				
				String name = userInfo.getString("first_name") + " " + userInfo.getString("last_name");
				
				// Tries photo_big, photo_max, photo_medium, photo, then photo_max_orig, keeping
				// the first non-empty value; e.g. photo_big "" and photo_max "p" gives "p".
				String photoURL = userInfo.getString("photo_big");
				if (photoURL.isEmpty()) {
					photoURL = userInfo.getString("photo_max");
				}
				
				if (photoURL.isEmpty()) {
					photoURL = userInfo.getString("photo_medium");
				}
				
				if (photoURL.isEmpty()) {
					photoURL = userInfo.getString("photo");
				}
				
				if (photoURL.isEmpty()) {
					photoURL = userInfo.getString("photo_max_orig");
				}
				
				// The token is "" when no current token or access string exists.
				mDictinaryData.put("token", token);
				mDictinaryData.put("id", id);
				mDictinaryData.put("name", name);
				mDictinaryData.put("email", name);
				mDictinaryData.put("photoURL", photoURL);
				
				// Set before notifying, so a later login() reports success without a network call.
				mIsLoginSuccess = true;
				sendLoginSuccess();
			} catch (Throwable e) {
				if (mDebug) {
					Log.e(TAG, "mLoginRequestListener, onComplete, error: " + e.toString());
				}
				
				sendLoginFailed(e.toString());
				// Clearing the session makes the next login() open VK login instead of reusing the
				// token.
				logout();
			}
		}
		
		@Override
		public void onError(VKError error) {
			if (mDebug) {
				Log.e(TAG, "mLoginRequestListener, onError, error: " + error.toString());
			}
			
			sendLoginFailed(error.toString());
		}
		
		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			if (mDebug) {
				Log.e(TAG, "mLoginRequestListener, attemptFailed, error: " + request.toString());
			}
			// The request is tried again; onError reports the failure once all attempts fail.
		}
		
		public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {}
	};
	
	/**
	 * Delivering clears any pending action; with no game object name the message is dropped but
	 * the pending action is still cleared.
	 */
	private void sendLoginSuccess() {
		// When the game is paused, we need to delay
		if (mIsGamePaused) {
			mPendingAction = PENDING_ACTION_LOGIN_SUCCESS;
			return;
		}
		mPendingAction = 0;
		
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		// Carries no data; the game reads the profile through getValue.
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_LoginSuccess", "");
	}
	
	private void sendLoginFailed(String msg) {
		// When the game is paused, we need to delay
		if (mIsGamePaused) {
			mPendingAction = PENDING_ACTION_LOGIN_FAILED;
			return;
		}
		mPendingAction = 0;
		
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		// The argument is the error text.
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_LoginFailed", msg);
	}
	
	/**
	 * Reads "description" as the post text, "title" and "link" for the attached link, and "url" as
	 * a local image file path; the map is kept by reference.
	 */
	public void Share(final HashMap<String, String> dictionary) {
		mShareDictionary.clear();
		mShareDictionary = dictionary;
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Null when the file is missing, cannot be decoded or decoding throws.
					Bitmap bitmap = getPhoto();
					
					// No previously uploaded photos are attached; the image goes in as a new PNG
					// upload.
					VKPhotoArray mVKPhotoArray = new VKPhotoArray();
					
					FragmentManager fragmentManager = ((Activity)mContext).getFragmentManager();
					mVKShareDialogBuilder = new VKShareDialogBuilder();
					mVKShareDialogBuilder.setText(mShareDictionary.get("description"));
					mVKShareDialogBuilder.setUploadedPhotos(mVKPhotoArray);
					mVKShareDialogBuilder.setAttachmentImages(new VKUploadImage[] {new VKUploadImage(bitmap, VKImageParameters.pngImage())});
					mVKShareDialogBuilder.setAttachmentLink(mShareDictionary.get("title"), mShareDictionary.get("link"));
					mVKShareDialogBuilder.setShareDialogListener(mShareDialogListener);
					
					try {
						// "show" is looked up by reflection with a FragmentManager and String
						// signature; if it is missing or throws, the error is only logged and the
						// game gets no share message.
						Method method = VKShareDialogBuilder.class.getMethod("show", FragmentManager.class, String.class);
						if (method != null) {
							method.invoke(mVKShareDialogBuilder, fragmentManager, "VK_SHARE_DIALOG");
						}
					} catch (Throwable e) {
						if (mDebug) {
							Log.e(TAG, "Share, show, Throwable: " + e.toString());
						}
					}
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "Share, error: " + e.toString());
					}
				}
			}
		});
	}
	
	/**
	 * Any Throwable from decoding yields null.
	 */
	private Bitmap getPhoto() {
		try {
			return BitmapFactory.decodeFile(mShareDictionary.get("url"));
		} catch (Throwable e) {
			return null;
		}
	}
	
	private VKShareDialogBuilder mVKShareDialogBuilder = null;
	/**
	 * Each dialog outcome maps to one Unity message; the post id is not passed on.
	 */
	private final VKShareDialogBuilder.VKShareDialogListener mShareDialogListener = new VKShareDialogBuilder.VKShareDialogListener() {
		@Override
		public void onVkShareComplete(int postId) {
			VKShareSuccess();
		}
        
		@Override
		public void onVkShareCancel() {
			VKShareCanceled();
		}
		
		@Override
		public void onVkShareError(VKError error) {
			VKShareFailed(error.toString());
		}
	};
	
	private void VKShareSuccess() {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_ShareSuccess", "");
	}
	
	private void VKShareFailed(String msg) {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_ShareFailed", msg);
	}
	
	private void VKShareCanceled() {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_ShareCanceled", "");
	}
	
	/**
	 * On success the "response" object is sent to the game as JSON text; a parse error, an error
	 * or a failed attempt each send a failure message.
	 */
	private final VKRequest.VKRequestListener mFriendRequestListener = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(VKResponse response) {
			try {
				JSONObject friend = response.json.getJSONObject("response");
				VKGetFriendListSuccess(friend);
			} catch (Throwable e) {
				VKGetFriendListFailed(e.toString());
			}
		}
		
		@Override
		public void onError(VKError error) {
			VKGetFriendListFailed(error.toString());
		}
		
		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			VKGetFriendListFailed(request.toString());
		}
		
		public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {}
	};
	
	/**
	 * With no current token it returns without notifying the game.
	 */
	public void VKGetFriendList() {
		VKAccessToken token = VKAccessToken.currentToken();
		if (token == null) {
			return;
		}
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
		            // Only the "id" field is requested for each friend.
		            VKApi.friends().get(VKParameters.from("fields", "id")).executeWithListener(mFriendRequestListener);
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "VKGetFriendList, error: " + e.toString());
					}
				}
			}
		});
	}
	
	private void VKGetFriendListSuccess(JSONObject friend) {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_GetFriendListSuccess", friend.toString());
	}
	
	private void VKGetFriendListFailed(String msg) {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_GetFriendListFailed", msg);
	}
	
	/**
	 * With no current token nothing is sent and the game gets no message.
	 */
	public void SendMessage(Map<String, Object> parameters) {
		VKAccessToken token = VKAccessToken.currentToken();
		if (token == null) {
			return;
		}
		
		mSendMessageParameters.clear();
		mSendMessageParameters = parameters;
		
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The map is read when the UI thread runs this, so a later SendMessage
					// arriving first would replace it.
					VKParameters parameters = new VKParameters(mSendMessageParameters);
	                new VKApiMessagesExtension().send(parameters).executeWithListener(mSendMessageListener);
				} catch (Throwable e) {
					if (mDebug) {
						Log.e(TAG, "SendMessage, error: " + e.toString());
					}
				}
			}
		});
	}
	
	private final VKRequest.VKRequestListener mSendMessageListener = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(VKResponse response) {
			onSendMessageSuccess();
		}
		
		@Override
		public void onError(VKError error) {
			onSendMessageFailed(error.toString());
		}
		
		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			// The request is tried again; onError reports the failure once all attempts fail.
		}
		
		public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {}
	};
	
	private void onSendMessageSuccess() {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		String msg = "";
		try {
			// The reply is the caller's parameters plus result and msg; e.g. {"message":"hi"}
			// becomes {"message":"hi","result":"true","msg":""}, and existing keys with these
			// names are overwritten.
			mSendMessageParameters.put("result", "true");
			mSendMessageParameters.put("msg", "");
			msg = new JSONObject(mSendMessageParameters).toString();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "onSendMessageSuccess, error: " + e.toString());
			}
		}
		
		if (mDebug) {
			Log.w(TAG, "onSendMessageSuccess, msg: " + msg);
		}
		// Success and failure share one Unity method; the game tells them apart by "result", and
		// gets "" if building the JSON threw.
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_OnSendMessage", msg);
	}
	
	private void onSendMessageFailed(String error) {
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		String msg = "";
		try {
			// Same reply shape with "result" "false" and the error text as "msg".
			mSendMessageParameters.put("result", "false");
			mSendMessageParameters.put("msg", error);
			msg = new JSONObject(mSendMessageParameters).toString();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "onSendMessageFailed, error: " + e.toString());
			}
		}
		
		if (mDebug) {
			Log.w(TAG, "onSendMessageFailed, msg: " + msg);
		}
		UnityPlayer.UnitySendMessage(mGameObjectName, "__VK_OnSendMessage", msg);
	}
	
	/**
	 * Only login messages are held; share, friend list and message results are still sent while
	 * paused.
	 */
	public void onPause() {
		mIsGamePaused = true;
	}
	
	/**
	 * The flag is cleared first so the send methods deliver instead of pending again.
	 */
	public void onResume() {
		try {
			mIsGamePaused = false;
			
			// Request was completed while paused, so execute saved pending action
			if (PENDING_ACTION_LOGIN_SUCCESS == mPendingAction) {
				sendLoginSuccess();
				mPendingAction = 0;
			}
			
			// Request failed while paused, so execute saved pending action
			if (PENDING_ACTION_LOGIN_FAILED == mPendingAction) {
				// The original error text is not kept; the game receives "onResume" as the
				// message.
				sendLoginFailed("onResume");
				mPendingAction = 0;
			}
		} catch (Throwable e) {}
	}
	
	/**
	 * Exposes the messages "send" API method, with the request built by the base class's
	 * prepareRequest.
	 */
	private class VKApiMessagesExtension extends VKApiMessages {
        public VKRequest send(VKParameters params) {
            return prepareRequest("send", params);
        }
    }
}
