/*
 * Checks whether a file URI points to an APK: the file must open as a zip archive and contain an
 * AndroidManifest.xml entry. A bad URI, an unreadable file or a broken archive gives false instead
 * of an exception.
 */
package com.dalrodex.utils;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ApkUtils {

    private static final String ANDROID_MANIFEST_XML_ENTRY = "AndroidManifest.xml";

    public boolean isValidApk(Uri uri) {
        boolean result = false;
        Ln.v("validating file = %s", uri);
        ZipFile zipFile = null;
        try {
            // The URI must be an absolute file URI, otherwise the File constructor throws
            // IllegalArgumentException, which is caught below.
            zipFile = new ZipFile(new File(new URI(uri.toString())));
            ZipEntry entry = zipFile.getEntry(ANDROID_MANIFEST_XML_ENTRY);
            // Only the presence of the manifest entry is checked; its contents are not read.
            result = entry != null;
        } catch (ZipException e) {
            Ln.e(e, "zip exception caught while parsing downloaded apk");
        } catch (IOException e) {
            Ln.e(e, "IO caught while parsing downloaded apk");
        } catch (URISyntaxException e) {
            Ln.e(e, "invalid uri format received");
        } catch (IllegalArgumentException e) {
            Ln.e(e, "invalid uri format received");
        } finally {
            // The archive is closed on every path, and any error on close is ignored so that the
            // result computed above is kept.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return result;
    }
}
