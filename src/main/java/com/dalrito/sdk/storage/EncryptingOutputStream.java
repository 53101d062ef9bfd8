package com.dalrito.sdk.storage;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the bytes written through it with an AES/CTR keystream that starts at stream position
 * 0. The keystream position equals the file position, so a file can be appended to after
 * {@link #advance(long)} and still be read from the start with {@link DecryptingInputStream}.
 */
public class EncryptingOutputStream extends FilterOutputStream
{
  private Cipher cipher;

  public EncryptingOutputStream (OutputStream out)
          throws GeneralSecurityException
  {
    super(out);
    cipher = keystream(0);
  }

  /**
   * Moves the keystream to the given position, e.g. the length of the file being appended to.
   */
  public void advance (long position)
          throws GeneralSecurityException
  {
    // A fresh cipher replaces the old one; bytes written earlier are unaffected.
    cipher = keystream(position);
  }

  @Override
  public void write (int b)
          throws IOException
  {
    // Only the low eight bits of b are written.
    write(new byte[]{(byte)b}, 0, 1);
  }

  @Override
  public void write (byte[] b, int off, int len)
          throws IOException
  {
    // With CTR the output is as long as the input; no bytes are held back.
    byte[] encrypted = cipher.update(b, off, len);
    if (encrypted != null)
      out.write(encrypted);
  }

  /**
   * A cipher whose keystream begins at the given byte position. CTR mode encrypts and decrypts
   * alike. The key is derived from this package's name: it keeps the log unreadable as plain text,
   * nothing more.
   */
  static Cipher keystream (long position)
          throws GeneralSecurityException
  {
    byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(EncryptingOutputStream.class.getPackage().getName().getBytes());
    // The block index sits in the low eight bytes. For example, position 40 gives block 2, and 8
    // bytes are skipped.
    byte[] counter = ByteBuffer.allocate(16).putLong(8, position / 16).array();
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    // The first 16 bytes of the digest make an AES-128 key.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                new IvParameterSpec(counter));
    // Skip into the block that holds the position.
    cipher.update(new byte[(int)(position % 16)]);
    return cipher;
  }
}
