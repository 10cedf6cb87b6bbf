/*
 * Chooses root folders for storage and copies files. Both root lookups apply the same test to the
 * external storage state: a null state, a mounted volume or non-removable storage selects one
 * location, and anything else falls back. getStorageRoot picks between the device-wide external
 * storage directory and the system root. getFilesRoot picks between the app's external files
 * folder and its internal files folder.
 */
package com.miratia.peam.framework.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static String getStorageRoot() {
        String storageState = Environment.getExternalStorageState();
        String rootPath = null;
        // Within this branch, a null state still selects the system root directory instead of
        // external storage.
        if (storageState == null || Environment.MEDIA_MOUNTED.equals(storageState) || !Environment.isExternalStorageRemovable()) {
            File root = (storageState == null) ? Environment.getRootDirectory() : Environment.getExternalStorageDirectory();
            rootPath = root == null ? null : root.getPath();
            if (rootPath == null) return null;
        } else {
            File root = Environment.getRootDirectory();
            rootPath = root == null ? null : root.getPath();
            if (rootPath == null) return null;
        }
        return rootPath;
    }

    public static String getFilesRoot(Context context) {
        String storageState = Environment.getExternalStorageState();
        String rootPath = null;
        if (storageState == null || Environment.MEDIA_MOUNTED.equals(storageState) || !Environment.isExternalStorageRemovable()) {
            // A null state selects the internal files folder, otherwise the app-specific external
            // folder; if that lookup gives null, null is returned.
            File root = (storageState == null) ? context.getFilesDir() : context.getExternalFilesDir(null);
            rootPath = root == null ? null : root.getPath();
            if (rootPath == null) return null;
        } else {
            File root = context.getFilesDir();
            rootPath = root == null ? null : root.getPath();
            if (rootPath == null) return null;
        }
        return rootPath;
    }

    /**
     * Copies in 1024-byte chunks and returns true only after the whole source has been read. Any
     * IOException, including a missing source or an output that cannot be opened, gives false.
     */
    public static boolean copyFile(File src, File dst) {
        try {
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out;
            try {
                out = new FileOutputStream(dst);
            } catch (FileNotFoundException e) {
                // The input stream is closed before the exception is rethrown, so the outer catch
                // can return false.
                in.close();
                throw e;
            }
            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
