package com.dalrodex.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StreamUtils {

	/** Creates a stream from a string using the default encoding of UTF-8. */  
	public static InputStream createInputStream(String string) {
		return createInputStream(string, "UTF-8");
	}

	/** Creates a stream from a string using the specified encoding.
	 * 
	 * @param string the string from which the stream is created 
	 * @param encoding the name of a supported encoding 
	*/
	public static InputStream createInputStream(String string, String encoding) {
		ByteArrayInputStream bais = null;
		try {
			// Returns null if the encoding isn't supported, so callers must handle a null stream.
			bais = new ByteArrayInputStream(string.getBytes(encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bais;
	}
	
	/**
	 * Reads until read returns 0 or -1 and leaves the stream open; a stream that returns 0 before
	 * its end is cut short there.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int numOfBytes = is.read(buffer);
	    while (numOfBytes > 0) {
	        baos.write(buffer, 0, numOfBytes);
            numOfBytes = is.read(buffer);
        }
	    
	    return baos.toByteArray();
	}
	
	/** Reads the entire stream using the encoding of UTF-8.
	 * 
	 * @param is the input stream (will be closed after use)
	 * @return the entire stream content as string 
	 */
	public static String readToEnd(InputStream is) {
		return readToEnd(is, "utf-8");
	}

	/** Reads the entire stream using the specified encoding.
	 * 
	 * @param is the input stream (will be closed after use)
	 * @param encoding the encoding of the stream data 
	 * @return the entire stream content as string 
	 */
	public static String readToEnd(InputStream is, String encoding) {
		// Despite the variable name, this uses whatever encoding is given; an unknown name throws
		// from Charset.forName.
		final Charset utf8 = Charset.forName(encoding);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is, utf8), 8*1024);
		StringBuilder result = new StringBuilder();

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line, including the last, ends with '\n', and "\r\n" endings become "\n";
				// an empty stream gives "".
				result.append(line + "\n");
			}
		} catch (IOException e) {
			// A read error is only printed; the text read so far is returned.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result.toString();
	}
	
	public static boolean writeToFile(InputStream inStream, File outFile) {
	    boolean success = true;
	    FileOutputStream out = null;
        // Kept only for the error message; a null outFile makes the FileOutputStream constructor
        // throw NullPointerException, which isn't caught.
        Object filename = (outFile != null) ? outFile.getAbsoluteFile() : "";
	    try {
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int numOfBytes = inStream.read(buffer);
            // Like readAllBytes, stops at the first read of 0 or less; the input stream is never
            // closed here.
            while (numOfBytes > 0) {
                out.write(buffer, 0, numOfBytes);
                numOfBytes = inStream.read(buffer);
            }
        } catch (IOException e) {
            success = false;
            L.e(e , "Failed writing file: %s", filename);
        } finally {
            if (out != null) {
                try {
                    out.close();    
                } catch (IOException e) {
                    // A close failure is logged but doesn't change the returned success value.
                    if (L.isEnabled() && outFile != null) {
                        L.e("Error closing output stream for file: %s", outFile.getAbsoluteFile());
                    }
                }
            }
        }
	    
	    return success;
	}
}
