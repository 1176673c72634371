/*
 * Static entry points for the Unity game, sharing one SDKVK instance made by Init. Every other
 * method does nothing until Init has run, returning "" or false where a value is due, and each
 * catches any Throwable and logs it only when debug is on. SetDebug must come before Init to reach
 * the instance, because Init copies the flag once.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class VKManager {
	private static String mTAG = "VKManager";
	/**
	 * Copied into the SDKVK instance only when Init creates it.
	 */
	private static boolean mDebug = false;
	/**
	 * One instance for the process, bound to the activity passed to the first Init.
	 */
	private static SDKVK staticVK = null;
	
	public static void SetDebug(boolean debug) {
		mDebug = debug;
	}
	
	/**
	 * Later calls are ignored, even with a different appId or activity.
	 */
	public static void Init(Activity context, String appId, String appSecret, String apiVer) {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK Init");
			}
			
			if (staticVK == null) {
				staticVK = new SDKVK(context);
				staticVK.setDebug(mDebug);
				staticVK.configDeveloperInfo(appId, appSecret, apiVer);
			} else {
				if (mDebug) {
					Log.w(mTAG, "VK Init Twice");
				}
			}
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK Init, error: " + e.toString());
			}
		}
	}
	
	/**
	 * Results reach Unity only after this is set; the named object receives the "__VK_" messages.
	 */
	public static void SetCallback(String gameObjectName) {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK SetCallback: " + gameObjectName);
			}
			
			if (staticVK == null) {
				if (mDebug) {
					Log.w(mTAG, "Need Init VK First");
				}
				return;
			}
			
			staticVK.setGameObjectName(gameObjectName);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK SetCallback, error: " + e.toString());
			}
		}
	}
	
	/**
	 * Returns "" before Init or on any error.
	 */
	public static String GetValue(String key) {
		try {
			if (staticVK == null) {
				return "";
			}
			
			if (mDebug) {
				Log.d(mTAG, "VK GetValue, key: " + key);
			}
			
			return staticVK.getValue(key);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK GetValue, error: " + e.toString());
			}
			
			return "";
		}
	}
	
	/**
	 * Must be called from the host activity's onActivityResult for a VK login to finish; false
	 * before Init.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		
		try {
			if (staticVK == null) {
				return false;
			}
			
			if (mDebug) {
				Log.d(mTAG, "VK onActivityResult");
			}
			
			result = staticVK.onActivityResult(requestCode, resultCode, data);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK onActivityResult, error: " + e.toString());
			}
		}
		
		return result;
	}
	
	/**
	 * Forwarded from the game activity's onPause and onResume: login results that arrive in
	 * between are held and delivered on resume.
	 */
	public static void onPause() {
		try {
			if (staticVK == null) {
				return;
			}
			
			if (mDebug) {
				Log.d(mTAG, "VK onPause");
			}
			
			staticVK.onPause();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK onPause, error: " + e.toString());
			}
		}
	}
	
	/**
	 * Delivers any login result held while paused.
	 */
	public static void onResume() {
		try {
			if (staticVK == null) {
				return;
			}
			
			if (mDebug) {
				Log.d(mTAG, "VK onResume");
			}
			
			staticVK.onResume();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK onResume, error: " + e.toString());
			}
		}
	}
	
	/**
	 * The outcome arrives later as a Unity message, not as a return value.
	 */
	public static void Login() {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK Login");
			}
			
			if (staticVK == null) {
				if (mDebug) {
					Log.w(mTAG, "Need Init VK First");
				}
				return;
			}
			
			staticVK.login();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK Login, error: " + e.toString());
			}
		}
	}
	
	/**
	 * Sends no Unity message.
	 */
	public static void Logout() {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK Logout");
			}
			
			if (staticVK == null) {
				if (mDebug) {
					Log.w(mTAG, "Need Init VK First");
				}
				return;
			}

			staticVK.logout();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK Logout, error: " + e.toString());
			}
		}
	}
	
	/**
	 * The map is kept by SDKVK and read later on the UI thread.
	 */
	public static void Share(HashMap<String, String> dictionary) {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK Share");
			}
			
			if (staticVK == null) {
				if (mDebug) {
					Log.w(mTAG, "Need Init VK First");
				}
				return;
			}
			
			staticVK.Share(dictionary);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK Share, error: " + e.toString());
			}
		}
	}
	
	/**
	 * The list arrives later as a Unity message; nothing arrives if no token exists.
	 */
	public static void GetFriendList() {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK GetFriendList");
			}
			
			if (staticVK == null) {
				if (mDebug) {
					Log.w(mTAG, "Need Init VK First");
				}
				return;
			}
			
			staticVK.VKGetFriendList();
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK GetFriendList, error: " + e.toString());
			}
		}
	}
	
	/**
	 * SDKVK keeps this map and adds "result" and "msg" entries to it when the request finishes.
	 */
	public static void SendMessage(HashMap<String, Object> parameters) {
		try {
			if (mDebug) {
				Log.d(mTAG, "VK SendMessage, parameters: " + parameters.toString());
			}
			
			if (staticVK == null) {
				if (mDebug) {
					Log.w(mTAG, "Need Init VK First");
				}
				return;
			}
			
			staticVK.SendMessage(parameters);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(mTAG, "VK SendMessage, error: " + e.toString());
			}
		}
	}
}
