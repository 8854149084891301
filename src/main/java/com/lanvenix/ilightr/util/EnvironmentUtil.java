/*
 * Resolves the external-storage directory where the app keeps its files, creating it with an empty
 * .nomedia marker when it is missing. getExternalStoragePath first checks the mount state through
 * externalStorageMediaIsMounted. It throws NoExternalStorageException when storage is not mounted
 * or the directory still cannot be made.
 */
package com.lanvenix.ilightr.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EnvironmentUtil
{
    public static final String TAG = "iLightr.EnvironmentUtil";

    public static boolean externalStorageMediaIsMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getExternalStoragePath() throws NoExternalStorageException
    {
        if (!externalStorageMediaIsMounted()) {
            throw new NoExternalStorageException();
        }

        String newBase = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.lanvenix.ilightr" + File.separator + "files" + File.separator;

        String oldBase = Environment.getExternalStorageDirectory().getPath() + File.separator + "ilightr" + File.separator;

        new File(newBase);

        File oldDir = new File(oldBase);

        // the legacy directory is the one actually used; it gets a .nomedia marker
        if (!oldDir.exists())
        {
            if (!oldDir.exists()) {
                oldDir.mkdirs();
            }

            // The marker is only written in the branch where the directory was missing, so an
            // existing directory without .nomedia is returned unchanged.
            if (oldDir.exists())
            {
                File noMedia = new File(oldDir, ".nomedia");
                if (!noMedia.exists()) {
                    try
                    {
                        // Opening and closing a stream creates the zero-length marker; a failure
                        // is only logged, and the path is still returned.
                        FileOutputStream fos = new FileOutputStream(noMedia);
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Could not touch .nomedia", e);
                    }
                }
            }
        }

        // mkdirs reports failure by return value rather than by throwing, so existence is checked
        // again; the returned path ends with a separator.
        if (!oldDir.exists()) {
            throw new NoExternalStorageException();
        }
        return oldBase;
    }

    public static class NoExternalStorageException extends Exception
    {
    }
}
