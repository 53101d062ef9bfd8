package com.dalrodex.utils.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The folder of the given name on the external storage, made if missing.
     */
    public static File getExternalDirectory(Context context, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // The result of mkdirs is ignored, so the returned folder may not exist.
        dir.mkdirs();
        return dir;
    }
}
