/*
 * Decrypts bytes as they are read, with the AES/CTR keystream that EncryptingOutputStream starts
 * at position 0, so reading must begin at the file's start.
 */
package com.dalrito.sdk.storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Reads from its start a stream written by {@link EncryptingOutputStream}.
 */
public class DecryptingInputStream extends FilterInputStream
{
  private final Cipher cipher;

  public DecryptingInputStream (InputStream in)
          throws GeneralSecurityException
  {
    super(in);
    cipher = EncryptingOutputStream.keystream(0);
  }

  @Override
  public int read ()
          throws IOException
  {
    byte[] b = new byte[1];
    int read = read(b, 0, 1);
    // Masking keeps 0xff as 255, apart from the -1 returned at end of stream.
    return read == 1 ? b[0] & 0xff : -1;
  }

  @Override
  public int read (byte[] b, int off, int len)
          throws IOException
  {
    int read = in.read(b, off, len);
    // Only bytes actually read pass through the cipher, so the keystream stays at the file
    // position; -1 and 0 leave it unchanged.
    if (read > 0) {
      byte[] plain = cipher.update(b, off, read);
      System.arraycopy(plain, 0, b, off, read);
    }
    return read;
  }
}
