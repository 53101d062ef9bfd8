/*
 * Writes one file into a new zip archive at outFile as a single entry named filename, copying the
 * data through an 8 KB buffer until read returns -1. An existing outFile is overwritten. Both
 * streams are closed in the finally block whether or not the copy succeeds.
 */
package com.dalrodex.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static void CreateZip(File file, File outFile, String filename) throws IOException {
        ZipOutputStream out         =   null;
        InputStream     input       =   null;

        try {
            out             =   new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
            ZipEntry entry  =   new ZipEntry(filename);
            out.putNextEntry(entry);

            byte[] buf          =   new byte[8192];
            input               =   new FileInputStream(file);
            int bytesRead       =   input.read(buf, 0, buf.length);

            while (bytesRead != -1) {
                out.write(buf, 0, bytesRead);
                bytesRead = input.read(buf, 0, buf.length);
            }

            // Finishes the entry; the following out.close writes the archive's central directory,
            // without which the zip cannot be read.
            out.closeEntry();
        } finally {
            if (out != null) {
                out.close();
            }

            if (input != null) {
                input.close();
            }
        }
    }
}
