/*
 * Keeps an append-only log written through EncryptingOutputStream, with one archive file beside it
 * named by adding .cl. The static log methods format each record as pipe-separated text, mirror it
 * to Logger and pass it to enqueue, which buffers it until initialize creates the single instance
 * and then writes through writeEntry. When the log reaches the size limit held in the LongSetting
 * it is rotated into the archive; readAll rotates and returns the archive's text, and
 * deleteArchive frees the slot for the next rotation.
 */
package com.dalrito.sdk.storage;

import com.dalrito.sdk.LongSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class RecordLog
{
  /**
   * First field of each record: 0 from log, 1 from logException, 2 from logExceptionWith.
   */
  private static final int EVENT_STACK_TRACE = 0;
  private static final int EVENT_EXCEPTION = 1;
  private static final int EVENT_STACK_TRACE_WITH = 2;

  private final File logFile;
  private final File archiveFile;
  private final LongSetting settings;
  private static final byte[] recordSeparator = "||".getBytes();
  private static final String packagePrefix = derivePackagePrefix();
  private OutputStream output;
  /**
   * Bytes in the current log file, starting from its length at open, compared with the limit
   * before each write.
   */
  private long size;
  private static RecordLog instance = null;
  /**
   * Holds records logged before initialize; set to null once they are written.
   */
  private static List pendingEntries = new LinkedList();

  private RecordLog (File logFile, LongSetting settings)
  {
    this.logFile = logFile;
    this.archiveFile = new File(logFile.getAbsolutePath() + ".cl");
    this.settings = settings;
    openOutput();
  }

  public static RecordLog getInstance ()
  {
    return instance;
  }

  /**
   * Example: log(457, 458, "a", 5) produces 0|457|458|a|5; values go through StringBuilder.append,
   * so null prints as null.
   */
  public static void log (int category, int code, Object... values)
  {
    Logger.info(category, code, values);
    StringBuilder builder = new StringBuilder();
    builder.append(EVENT_STACK_TRACE)
           .append('|').append(category)
           .append('|').append(code);
    for (Object value : values) {
      builder.append('|');
      builder.append(value);
    }
    enqueue(builder.toString());
  }

  public static void logException (int category, Throwable e)
  {
    String message = e.getMessage();
    if (message != null)
      Logger.error(category, 0, message);

    StringBuilder builder = new StringBuilder();
    builder.append(EVENT_EXCEPTION)
           .append('|').append(category).append('|');
    appendStackTrace(e, builder);

    enqueue(builder.toString());
  }

  /**
   * Layout: 2|category|trace|code|values, with the trace from appendStackTrace.
   */
  public static void logExceptionWith (int category, Throwable e, int code, Object... values)
  {
    Logger.error(category, code, values);
    String message = e.getMessage();
    if (message != null)
      Logger.error(category, 236, e.getClass().getName(), message);
    else
      Logger.error(category, 235, e.getClass().getName());

    StringBuilder builder = new StringBuilder();
    builder.append(EVENT_STACK_TRACE_WITH)
           .append('|').append(category).append('|');
    appendStackTrace(e, builder);
    builder.append('|').append(code);
    for (Object value : values) {
      builder.append('|');
      builder.append(value);
    }

    enqueue(builder.toString());
  }

  /**
   * A second call replaces the instance; the buffer is null by then, so nothing is replayed.
   */
  public static void initialize (File logFile, LongSetting settings)
  {
    instance = new RecordLog(logFile, settings);
    if (pendingEntries != null) {
      for (Object entry : pendingEntries) {
        instance.writeEntry((String)entry);
      }
      pendingEntries = null;
    }
  }

  private static void enqueue (String item)
  {
    if (instance == null) {
      if (pendingEntries != null)
        pendingEntries.add(item);
    }
    else
      instance.writeEntry(item);
  }

  /**
   * Walks the cause chain; at the first frame containing packagePrefix it writes only the run of
   * matching frames after it, a tab and three dots, then stops the whole walk, e.g. frames
   * android.A, com.dalrito.B, com.dalrito.C, java.D give A, B, C but not D. A throwable with no
   * matching frame is written in full and its cause follows after Caused by:, and a null prefix
   * writes every frame of every cause.
   */
  public static void appendStackTrace (Throwable e, StringBuilder builder)
  {
    boolean found = false;
    while (true) {
      builder.append(e.toString()).append('\n');
      StackTraceElement[] trace = e.getStackTrace();
      for (int i = 0; i < trace.length; i++) {
        String line = trace[i].toString();
        builder.append('\t').append(line).append('\n');
        if (packagePrefix != null) {
          if (line.indexOf(packagePrefix) > -1) {
            found = true;
            for (i++; i < trace.length; i++) {
              line = trace[i].toString();
              if (line.indexOf(packagePrefix) > -1)
                builder.append('\t').append(line).append('\n');
              else
                break;
            }
            builder.append("\t...");
            break;
          }
        }
      }
      if (found)
        break;
      else {
        e = e.getCause();
        if (e != null)
          builder.append("Caused by: ");
        else
          break;
      }
    }
  }

  private void writeEntry (String item)
  {
    long trimmedCount = 0;
    // The check runs before writing, so the file may pass the limit by one record. An existing
    // archive has its length counted as trimmed and is deleted, letting rotate move the current
    // log into its place.
    if (size >= (Long)settings.getValue()) {
      if (archiveFile.exists()) {
        trimmedCount = archiveFile.length();
        archiveFile.delete();
      }
      rotate();
    }
    try {
      if (output != null) {
        if (trimmedCount > 0)
          log(31, 104, trimmedCount);
        output.write(recordSeparator);
        size += recordSeparator.length;
        String timestamp = Long.toString(System.currentTimeMillis());
        output.write(timestamp.getBytes());
        size += timestamp.length();
        output.write('|');
        size += 1;
        output.write(item.getBytes());
        size += item.length();
        output.flush();
      }
    }
    catch (IOException e) {
      Logger.error(31, 36, e.getMessage());
    }
  }

  /**
   * Any failure, such as a null package, returns null, which turns off frame trimming in
   * appendStackTrace; a name without a dot is used whole.
   */
  private static String derivePackagePrefix ()
  {
    try {
      String packageName = RecordLog.class.getPackage().getName();
      int i = packageName.indexOf('.');
      if (i != -1) {
        i++;
        int j = packageName.indexOf('.', i);
        // Keeps the first two name segments, e.g. "com.dalrito.sdk.storage" becomes "com.dalrito".
        if (j != -1)
          packageName = packageName.substring(0, j);
      }
      return packageName;
    }
    catch (Throwable t) {
      return null;
    }
  }

  private void openOutput ()
  {
    Exception exc = null;
    // Starting size at the existing length, with the file opened in append mode, lets a reopened
    // log continue where it ended.
    if (logFile.exists())
      size = logFile.length();
    else
      size = 0;
    OutputStream output = null;
    try {
      output = new FileOutputStream(logFile, true);
    }
    catch (FileNotFoundException e) {
      Logger.error(31, 32, e.getMessage());
    }
    if (output != null) {
      try {
        EncryptingOutputStream encryption = new EncryptingOutputStream(output);
        // The wrapper gets the existing length through advance before any write; if creating or
        // advancing it throws, the plain file stream is kept.
        encryption.advance(size);
        output = encryption;
      }
      catch (Exception e) {
        exc = e;
      }
    }
    if (output != null)
      this.output = new BufferedOutputStream(output);
    else
      this.output = null;
    // Logged only after the field is set, because logging re-enters writeEntry on the instance
    // when one exists.
    if (exc != null)
      logException(38, exc);
  }

  private void rotate ()
  {
    // Does nothing while an archive exists, so rotate itself never replaces one; otherwise the
    // current log becomes the archive and an empty log is opened.
    if (!archiveFile.exists()) {
      try {
        if (output != null)
          output.close();
      }
      catch (IOException e) {
        Logger.error(31, 35, e.getMessage());
      }
      logFile.renameTo(archiveFile);
      openOutput();
    }
  }

  /**
   * Returns null when no archive exists and a [32]-prefixed message when opening or reading fails;
   * when the DecryptingInputStream cannot be created the raw file bytes are read instead.
   */
  public String readAll ()
  {
    // Moves the current log into the archive first when none exists, so the text includes records
    // written up to now.
    getInstance().rotate();
    String result = null;
    if (archiveFile.exists()) {
      InputStream input = null;
      try {
        try {
          input = new FileInputStream(archiveFile);
        }
        catch (IOException e) {
          Logger.error(31, 32, e.getMessage());
          return "[32] " + e.getMessage();
        }
        InputStream decrypted;
        try {
          decrypted = new DecryptingInputStream(input);
        }
        catch (Exception e) {
          Logger.error(31, 37, e.getMessage());
          decrypted = input;
        }
        input = new BufferedInputStream(decrypted);
        StringBuilder builder = new StringBuilder();
        byte buffer[] = new byte[10240];
        while (true) {
          int read = input.read(buffer);
          if (read == -1)
            break;
          builder.append(new String(buffer, 0, read));
        }
        result = builder.toString();
      }
      catch (IOException e) {
        Logger.error(31, 32, e.getMessage());
        return "[32] " + e.getMessage();
      }
      finally {
        if (input != null)
          try {
            input.close();
          }
          catch (IOException e) {
            Logger.error(31, 33, e.getMessage());
          }
      }
    }
    return result;
  }

  public void deleteArchive ()
  {
    if (archiveFile.exists())
      archiveFile.delete();
  }
}
