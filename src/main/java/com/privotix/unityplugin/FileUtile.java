/*
 * Gives Unity helpers over the app's packaged assets. All of them go through one static
 * AssetManager, which SetAssetManager must set first. Until then the unzip reports back at once,
 * IsFileExist returns false, ReadFile returns null and ListAllFiles does nothing. UnzipResToFolder
 * shows a spinner on the calling thread and extracts a zip asset into a folder on a background
 * thread. Through a Handler on the main looper it then dismisses the spinner and calls a named
 * Unity method. The dialog is static and shared by overlapping calls. DeleteFolder works on the
 * file system instead, passing the path to DirectoryUtil.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtile {
    private static final String TAG = "FileUtile";

	/**
	 * This is non-null while an unzip runs, so an overlapping call shows no second dialog. The
	 * first unzip to finish dismisses it, and later finishers find it already null.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Holds only the most recent call's handler; each unzip thread posts through its own local
	 * reference instead.
	 */
	private static Handler mHandler;
	private static AssetManager mAssetManager = null;

    /**
     * The dialog is created and shown on the calling thread, before the unzip thread starts.
     */
    public static void UnzipResToFolder(final Activity activity,
                                        final String resName,
                                        final String folder,
                                        final String UnityGameObjectName,
                                        final String UnityFunctionName) {
        //Create a new progress dialog
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        //Create a handler for the UI thread to update the progress dialog
        final Handler handler = mHandler = new Handler(activity.getMainLooper()) {
            // handleMessage ignores msg.what. Success (0) and each early exit or failure (1, 2, 3)
            // end the same way: the dialog closes and the Unity method receives an empty string.
            @Override
            public void handleMessage(Message msg) {
                // Clearing the field lets the next call create a fresh dialog. Each unzip thread
                // keeps its own call's handler, so it notifies that caller's Unity target.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
            }
        };

        //The thread to unzip the assets
        Thread unzipThread = new Thread() {
            @Override
            public void run() {
            	try{
                	// Lowers this worker's priority; if that throws, the error is ignored and the
                	// unzip still runs.
                	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            	}catch(Throwable t){
            		
            	}
            	
                // This is checked on the worker thread, after the dialog is already showing, so a
                // missing AssetManager still reaches the handler and closes the dialog.
                if (mAssetManager == null) {
	                Log.e("Native", "mAssetManager is nil");
	                handler.sendEmptyMessage(1);
	                return;
                }
                
                try {
                    // Open the file and do the unzip
                    InputStream inputStream = mAssetManager.open(resName);
                    if (inputStream == null) {
                    	Log.e("Native", "Cant open " + resName);
                        handler.sendEmptyMessage(2);
                        return;
                    }

                    BufferedInputStream bi = new BufferedInputStream(inputStream);
                    ZipInputStream zi = new ZipInputStream(bi);

                    ZipEntry ze = zi.getNextEntry();
                    byte readedByte[] = new byte[4096];
                    while (ze != null) {
                        // Each entry name is appended to folder: entry "a/b.txt" under folder
                        // "/data/x" becomes "/data/x/a/b.txt".
                        String fileName = ze.getName();
                        String filePath = folder + File.separator + fileName;
                        final File file = new File(filePath);
                        // Names ending in "/" are directory entries; they are only created, and no
                        // data is copied.
                        if (fileName.endsWith("/")) {
                            file.mkdirs();
                            ze = zi.getNextEntry();
                            continue;
                        }
                        // Parent folders are made before writing, so a file entry works even when
                        // it comes before its directory entry or has none.
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        // Any existing file at the path is overwritten.
                        FileOutputStream oos = new FileOutputStream(file);

                        // zi.read returns -1 at the end of the current entry, not of the whole
                        // zip, so this loop copies exactly one entry in chunks of up to 4096
                        // bytes.
                        while (true) {
                            int size = zi.read(readedByte);
                            if (size == -1) {
                                break;
                            }
                            oos.write(readedByte, 0, size);
                        }

                        oos.flush();
                        oos.close();

                        ze = zi.getNextEntry();
                    }

                    bi.close();
                    zi.closeEntry();
                    zi.close();

                    //All done, notify the handler that the UI thread can update now
                    handler.sendEmptyMessage(0);

                } catch (Throwable e) {
                    // Any failure ends here, including one partway through; files already written
                    // stay in the folder, and the handler gets code 3.
                    Log.v("AssetsHandler.unZip EX", e.toString());
                    handler.sendEmptyMessage(3);
                }
            }
        };

        unzipThread.start();
    }

    public static void SetAssetManager(AssetManager manager){
		mAssetManager = manager;
    }

    /**
     * Returns true only when the asset opens and available() is above zero, so an empty asset
     * counts as absent. A failure to open is swallowed and gives false.
     */
    public static boolean IsFileExist(String target){
    	 if(mAssetManager == null)
    	 {
    		return false; 
    	 }
    	 
    	 InputStream stream = null;
    	 
    	 try{
    		 stream = mAssetManager.open(target);
    		 
    		 if(stream == null){
        		return false; 
        	 }
    	 }catch(Throwable t){
    		 
    	 }
    	 
    	 boolean ret = false;
    	 
    	 if(stream != null){
    		 try{
    			 if(stream.available() > 0){
    				 ret = true;
    			 }
    		 }catch(Throwable t){
    			 
    			 if (Utile.isDebug())
                     Utile.LogError(TAG, "IsFileExist, available Throwable: " + t.toString());
    		 }
    		 
    		 try{
    			 stream.close();
    		 }catch(Throwable t){
    			 if (Utile.isDebug())
                     Utile.LogError(TAG, "IsFileExist, close Throwable: " + t.toString());
    		 }
    	 }
    	 
    	 return ret;
    }

    /**
     * Writes the path of every asset under dir, into its folders, to the debug log. Failures from
     * list() are only logged in debug builds.
     */
    public static void ListAllFiles(String dir) {
        if (mAssetManager == null) {
            return;
        }

        try {

            String[] dirs = mAssetManager.list(dir);
            if (dirs == null) {
                return;
            }
            for (String name : dirs) {
                // Paths are built relative to the asset root: from dir "" the entry "data" gives
                // "data", and inside it "x.bin" gives "data/x.bin".
                String path = dir.isEmpty() ? name : dir + "/" + name;
                // A file lists nothing; a folder is gone through in turn.
                if (mAssetManager.list(path).length > 0) {
                    ListAllFiles(path);
                } else if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "ListAllFiles, " + path);
                }
            }
        } catch (Throwable t) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "ListAllFiles, Throwable: " + t.toString());
        }
    }

    /**
     * Returns the asset's bytes, or null when there is no AssetManager, the asset cannot be
     * opened, or available() reports zero or throws.
     */
    public static byte[] ReadFile(String target)
    {
    	if (mAssetManager == null) {
    		return null;
    	}
    	
    	InputStream stream = null;
    	
    	try{
    		stream = mAssetManager.open(target);
    		
    		if(stream == null){
    			return null;
    		}
    	}catch(Throwable t){
    		
    	}
    	
    	byte[] result = null;
    	
    	if(stream != null){
    		int dwSize = 0;
    		try{
    			dwSize = stream.available();
    		}catch(Throwable t){
    			if (Utile.isDebug())
                    Utile.LogError(TAG, "ReadFile, available Throwable: " + t.toString());
    		}
    		
    		if(dwSize > 0){
    			try{
    				// The buffer is sized from available() and filled by a single read call.
    				result = new byte[dwSize];
    				stream.read(result);
    			}catch(Throwable t){
    				if (Utile.isDebug())
                        Utile.LogError(TAG, "ReadFile, read Throwable: " + t.toString());
    			}
    		}
    		
    		// The stream is closed on every path that opened it, even after a failed read.
    		try{
    			stream.close();
    		}catch(Throwable t){
    			if (Utile.isDebug())
                    Utile.LogError(TAG, "ReadFile, close Throwable: " + t.toString());
    		}
    	}
    	
		return result;
    }

	public static void DeleteFolder(String target){
		// Any throwable is caught and logged only in debug builds; the method returns nothing
		// either way.
		try{
			File folder = new File(target);
			DirectoryUtil.DeleteDirectory(folder);
		}catch(Throwable t){
			if (Utile.isDebug())
                Utile.LogError(TAG, "DeleteFolder, Throwable: " + t.toString());
		}
    }
}
