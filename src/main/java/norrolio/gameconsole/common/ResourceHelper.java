/*
 * Reads packaged assets as text or bytes through the Context's AssetManager, and reads and writes
 * files under the external storage directory. Every external path goes through getExternalFile,
 * which joins the relative path to the storage root and, only for writes, creates the parent
 * directories first; the private stream openers wrap it and turn unavailable storage into an
 * IOException. The string read and write methods delegate to their byte-array counterparts. Most
 * failures are logged and reported as null, an empty string or false; readAsset is the only path
 * that rethrows a missing asset.
 */
package norrolio.gameconsole.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class loads resources packed in the assets folder of the android
 * applications.
 */
public class ResourceHelper implements IResourceHelper {
    /**
     * Kept only to reach the AssetManager; the external-file methods use the process-wide storage
     * directory instead.
     */
    private Context mContext;

    @Inject
    public ResourceHelper(Context context) {
        mContext = context;
    }

    /** get a File for reading/writing an external file from the device's sdcard. */
    private File getExternalFile(String relativeFilePath, boolean createDirs) {
        // A null result is what every caller in this class treats as "storage unavailable".
        if (!AndroidUtils.hasSdCard()) {
            return null;
        }

        // On Android this is "/", so paths below are built with forward slashes.
        String fileSeperator = System.getProperty("file.separator");

        File extFileDir = Environment.getExternalStorageDirectory();
        if (extFileDir == null) {
            Ln.e("getExternalFile() failure, Environment.getExternalStorageDirectory() returned null!");
            return null;
        }

        // With root "/sdcard" and path "saves/slot1.dat", dirs becomes "/sdcard/saves", and the
        // leading-slash form "/saves/slot1.dat" gives the same; a bare name such as "slot1.dat"
        // has no separator and skips directory creation.
        if (createDirs) {
            // If sub directories in fileRelativePath create them.
            if (relativeFilePath.indexOf(fileSeperator) != -1) {

                String dirs = null;
                // Check if the relative path is starting with an absolute path,
                // if not make it one.
                if (!relativeFilePath.startsWith(fileSeperator)) {
                    dirs = extFileDir.getAbsolutePath() + fileSeperator
                            + relativeFilePath.substring(0, relativeFilePath.lastIndexOf(fileSeperator));
                } else {
                    dirs = extFileDir.getAbsolutePath() + relativeFilePath.substring(0, relativeFilePath.lastIndexOf(fileSeperator));
                }
                File extDirs = new File(dirs);
                // mkdirs() also returns false when the directory already exists, so the exists()
                // check keeps that case from being logged as a failure.
                if (!extDirs.mkdirs() && !extDirs.exists()) {
                    // Debug logging
                    if (Ln.isDebugEnabled()) {
                        Ln.d("getExternalFile(%s) Failed to creates dirs %s", relativeFilePath, dirs);
                    }
                }

                // We need to check again, since mkdirs() returns false if
                // the dir already exists.
                if (!extDirs.exists()) {
                    // Failed to creates dirs
                    Ln.e("getExternalFile(%s) Failed to creates dirs %s", relativeFilePath, dirs);
                }
            }
        }

        // Check if the file name is starting with a file seperator.
        String fullFilePath = extFileDir.getAbsolutePath() + relativeFilePath;
        // If the fileRelativePath doesn't have a fileSeperator add one.
        if (!relativeFilePath.startsWith(fileSeperator)) {
            // Without the inserted separator, "a.txt" would become "/sdcarda.txt" instead of
            // "/sdcard/a.txt".
            fullFilePath = extFileDir.getAbsolutePath() + fileSeperator + relativeFilePath;
        }

        return new File(fullFilePath);
    }

    /**
     * A missing file surfaces as the FileNotFoundException thrown by the FileInputStream
     * constructor, which callers catch as an IOException.
     */
    private FileInputStream openExternalFileInputStream(String relativeFilePath) throws IOException, NullPointerException {
        if (relativeFilePath == null)
            throw new NullPointerException("relativeFilePath must not be null!");

        File f = getExternalFile(relativeFilePath, /* createDirs = */false);
        if (f == null) {
            throw new IOException("External storage is unavailable, unable to read " + relativeFilePath);
        }

        return new FileInputStream(f);
    }

    /**
     * create and return a FileOutputStream for creating/writing to an external
     * file from the device's sdcard.
     */

    private FileOutputStream openExternalFileOutputStream(String relativeFilePath) throws IOException, NullPointerException {
        if (relativeFilePath == null)
            throw new NullPointerException("relativeFilePath must not be null!");

        // Directories are created before the stream is opened, since FileOutputStream can create
        // the file but not its parent folders.
        File f = getExternalFile(relativeFilePath, /* createDirs = */true);
        if (f == null) {
            throw new IOException("External storage is unavailable, unable to get external File " + relativeFilePath);
        }

        // Opening this stream truncates an existing file, so each write replaces the whole
        // content.
        return new FileOutputStream(f);

    }

    /** retrieve an asset as string. */
    private String readLocalAsset(String filePath) throws FileNotFoundException {
        // Stays empty when opening or reading fails with an IOException other than
        // FileNotFoundException.
        String ret = "";
        InputStream input = null;
        try {
            AssetManager f = mContext.getAssets();
            input = f.open(filePath);
            ret = StreamUtils.readToEnd(input);
        } catch (FileNotFoundException e) {
            if (L.isEnabled()) {
                L.w("asset file: %s was not found", filePath);
            }
            // Rethrown so callers can tell a missing asset apart from a read error, which yields
            // "".
            throw e;
        } catch (IOException e) {
            Ln.e(e, "readLocalAsset() unable to open %s", filePath);
            // We are returning empty string, so the std flow will continue..
        } finally {
            // input is still null when open() itself threw, so there is nothing to close.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Debug logging
                    if (Ln.isVerboseEnabled()) {
                        Ln.v(e, "readLocalAsset() unable to close %s", filePath);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public String readAsset(String filePath) throws FileNotFoundException {
        return readLocalAsset(filePath);
    }

    /** retrieve an external file as string. */
    @Override
    public String readExternalFile(String relativeFilePath) {
        // Null here, from a missing file or a failed read, passes straight through as a null
        // string.
        byte[] buffer = readExternalFileBinary(relativeFilePath);
        String ret = null;

        if (buffer != null) {
            // Decoded with the platform default charset, matching the encoding used by
            // writeExternalFile.
            ret = new String(buffer);
        }

        return ret;
    }

    /** retrieve an external file as byte array. */
    @Override
    public byte[] readExternalFileBinary(String relativeFilePath) {
        File f = getExternalFile(relativeFilePath, /* createDirs = */ false);
        if (L.isEnabled()) {
            if (f == null) {
                // Debug logging
                L.d("readExternalFileBinary() failed %s cannot be opened!", relativeFilePath);
            } else if (!f.exists()) {
                // Debug logging
                L.d("readExternalFileBinary() failed %s does not exist!", relativeFilePath);
            }
        }
        // Checking existence first lets a missing file return null quietly instead of logging an
        // error from the open attempt.
        if (f == null || !f.exists()) {
            return null;
        }
        byte[] buffer = null;
        FileInputStream in = null;
        try {
            in = openExternalFileInputStream(relativeFilePath);
            if (in != null) {
                // Debug logging
                if (L.isEnabled()) {
                    L.d("readExternalFileBinary() reading %s (size: %dbytes)", relativeFilePath, f.length());
                }
                // The buffer is sized from the length measured before the stream was opened.
                buffer = new byte[(int) f.length()];
                in.read(buffer, 0, buffer.length);
            } else {
                // Debug logging
                if (L.isEnabled()) {
                    L.d("readExternalFileBinary() file input stream is null when reading %s", relativeFilePath);
                }
            }
        } catch (IOException e) {
            // Any IOException discards the partly filled buffer so callers see null, not
            // incomplete data.
            L.e(e, "readExternalFileBinary(%s) failed", relativeFilePath);
            // A failed read yields no data.
            buffer = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Debug logging
                    if (Ln.isVerboseEnabled()) {
                        Ln.v(e, "readExternalFileBinary(%s) unable to close.", relativeFilePath);
                    }
                }
            }
        }

        return buffer;
    }

    @Override
    public byte[] readImageFromAssets(String relativeFilePath) {
        byte[] buffer = null;
        InputStream in = null;
        if (Ln.isDebugEnabled()) {
            Ln.d("Retrieving image from: %s", relativeFilePath);
        }

        try {
            AssetManager f = mContext.getAssets();
            in = f.open(relativeFilePath);
            // On success the whole asset is returned; on either caught failure buffer stays null.
            buffer = StreamUtils.readAllBytes(in);
        } catch (FileNotFoundException e) {
            L.e(e, "readImageFromAssets() failed file not found: %s", relativeFilePath);
        } catch (IOException e) {
            L.e(e, "readImageFromAssets() failed reading %s", relativeFilePath);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Debug logging
                    if (Ln.isVerboseEnabled()) {
                        Ln.v(e, "readImageFromAssets() unable to close %s", relativeFilePath);
                    }
                }
            }
        }
        return buffer;
    }

    /** create/write an external file. */
    @Override
    public boolean writeExternalFile(String relativeFilePath, String fileContent) {
        // fileContent must not be null; it is encoded with the platform default charset.
        byte[] buffer = fileContent.getBytes();
        return writeExternalFileBinary(relativeFilePath, buffer);
    }

    /** create/write an external file. */
    @Override
    public boolean writeExternalFileBinary(String relativeFilePath, byte[] buffer) {
        FileOutputStream out = null;
        try {
            // A null path throws NullPointerException, which is not caught here and reaches the
            // caller instead of returning false.
            out = openExternalFileOutputStream(relativeFilePath);
            if (out != null) {
                out.write(buffer);
            }
            // True is returned once write() completes; a later close failure in finally is only
            // logged and does not change the result.
            return true;
        } catch (IOException e) {
            Ln.e(e, "writeExternalFile(%s) failed", relativeFilePath);

            return false;

        } finally {

            // Close errors are logged only at verbose level and never turn a successful write into
            // false.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Debug logging
                if (Ln.isVerboseEnabled()) {
                    Ln.v(e, "writeExternalFile(%s) unable to close.", relativeFilePath);
                }
            }
        }
    }

}
