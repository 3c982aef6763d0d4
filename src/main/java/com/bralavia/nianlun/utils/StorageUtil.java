package com.bralavia.nianlun.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps book packs and sounds.
 */
public class StorageUtil {

    /**
     * The app's own files folder on external storage, or in internal storage when there is none;
     * made if missing.
     */
    public static String getStorageFilePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
