package com.dalrodex.utils;

import android.content.Context;

import com.dalrodex.utils.tools.StorageUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Files named relative to the app's internal or external folder.
 */
public class FileUtils {

    /**
     * The file of the given name in the app's private files folder, or in the app's folder on the
     * external storage when not internal.
     */
    public static File getFile(Context context, String name, boolean internal) {
        // External files go into the folder StorageUtils gives for this package name.
        File dir = internal ? context.getFilesDir()
                : StorageUtils.getExternalDirectory(context, context.getPackageName());
        return new File(dir, name);
    }

    public static boolean writeFile(Context context, String name, InputStream in, boolean internal) {
        // Returns StreamUtils' result for the write.
        return StreamUtils.writeToFile(in, getFile(context, name, internal));
    }
}
