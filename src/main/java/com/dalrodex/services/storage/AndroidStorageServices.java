/*
 * Implements StorageServices with app-private internal files: each property key is a file name, so
 * reads, existence checks, writes and deletes go through openFileInput, openFileOutput and
 * deleteFile on the application context. openDownlodableFile instead writes into a folder named
 * after the package under the public Downloads directory.
 */
package com.dalrodex.services.storage;

import android.content.Context;
import android.os.Environment;

import com.dalrodex.utils.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidStorageServices implements StorageServices {

	private Context mContext;

	public AndroidStorageServices() {
		mContext = AppContextHolder.getApplicationContext();
	}

	@Override
	public byte[] getProperty(String key) {
        byte[] buffer;
        try {
            // Any IOException here, including a missing file, returns null, which matches the
            // interface's null-when-unset rule.
            FileInputStream fis = mContext.openFileInput(key);
            buffer = new byte[fis.available()];
            fis.read(buffer);

            fis.close();
        } catch (IOException e) {
            return null;
        }
        return buffer;
	}

	@Override
	public boolean propertyExists(String key) {
        try {
            FileInputStream fis = mContext.openFileInput(key);

            try {
                fis.close();
            } catch (IOException ex) {
            }

            return true;
        } catch (FileNotFoundException ignored) {
            return false;
        }
	}


    @Override
	public void removeProperty(String key) {
        // A key with no file is not an error; deleteFile's result is ignored.
        mContext.deleteFile(key);
	}

	@Override
	public void setProperty(String key, byte[] value) throws IOException {
        FileOutputStream fos;
        // MODE_PRIVATE replaces any existing file, so setting a key again overwrites its old
        // bytes.
        fos = mContext.openFileOutput(key, Context.MODE_PRIVATE);
        fos.write(value);
        fos.close();
	}


    @Override
    public byte[] readFileBytes(String filePath) throws IOException {
        // Opens the path in the same internal files area as the property keys, so readFileBytes(k)
        // reads what setProperty(k, ...) wrote.
        Context context = AppContextHolder.getApplicationContext();
        InputStream is = context.openFileInput(filePath);

        byte[] data = new byte[is.available()];

        int numRead = 0;
        int offset = 0;
        // Repeats reads until the buffer is full or the stream ends, since one read may return
        // fewer bytes than asked.
        do {
            numRead = is.read(data, offset, data.length - offset);
            offset += numRead;
        } while (numRead != -1 && offset < data.length);

        is.close();

        return data;
    }

    @Override
	public OutputStream openDownlodableFile(String filename) throws IOException {
		File  downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File appDirectory = new File(downloadsDirectory, mContext.getPackageName());
		File f = new File(appDirectory, filename);
		
		// If the folder cannot be created, the FileOutputStream constructor throws
		// FileNotFoundException, an IOException, to the caller.
		appDirectory.mkdirs();
		
		return new FileOutputStream(f);
	}

	

}
