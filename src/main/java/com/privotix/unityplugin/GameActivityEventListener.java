package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Base for activity event callbacks. Every method is an empty default, so subclasses override only
 * the events they handle.
 */
public abstract class GameActivityEventListener {
	/** @param permissionRequestCode application-defined code that you passed to requestPermissions()
     *  @param permissions the requested permissions
     *  @param grantResults the grant results for the corresponding permissions
     * */
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults){
    }

    /**
     * Called when splash playback finishes. The default does nothing.
     */
    public void onSplashPlayFinished(){
    }

    /** @param activityRequestCode application-defined code
     *  @param activityResultCode returned by child activity through its setResult()
     *  @param data an Intent, which can return result data to the caller
     * */
    public void onActivityResult(int activityRequestCode, int activityResultCode,Intent data){
    }
}
