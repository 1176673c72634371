package com.privotix.unityplugin;

import java.io.File;

/** Folder helpers of the plug-ins. */
public class DirectoryUtil {
    /** Deletes the folder and all it holds; true when it is gone. */
    public static boolean DeleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                DeleteDirectory(child);
            }
        }
        return dir.delete();
    }
}
