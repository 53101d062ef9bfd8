package com.mirenix.dyl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import com.dalrodex.utils.FileUtils;

import norrolio.common.logger.AndroidRemoteLogger;
import server.StandInServer;

/** What came back from the program: the stand-in server's requests, the native report lines, the remote log. */
public final class Requests {

    private Requests() {
    }

    /**
     * True if any recorded request matches, by the same rule as find.
     */
    public static boolean has(String method, String pathPrefix) {
        return find(method, pathPrefix) != null;
    }

    /** The first request of the method whose path starts with the prefix, or null. */
    public static StandInServer.Request find(String method, String pathPrefix) {
        for (StandInServer.Request request : StandInServer.requests()) {
            // This is a prefix match, so a prefix may reach into the query string. The first
            // request in recorded order wins.
            if (request.method.equals(method) && request.path.startsWith(pathPrefix)) {
                return request;
            }
        }
        return null;
    }

    /**
     * When nothing has written the file yet, this returns an empty list rather than failing, so a
     * caller can take the size before any report.
     */
    public static List<String> reportLines() throws IOException {
        File report = new File(Host.app().getFilesDir(), "dalrodex_report.log");
        return report.exists() ? Files.readAllLines(report.toPath()) : Collections.<String>emptyList();
    }

    /** What the remote logger has written to its active log file (flushed first). */
    public static String remoteLog() {
        AndroidRemoteLogger.getInstance().platformForceFlush();
        File log = FileUtils.getFile(Host.app(), AndroidRemoteLogger.LOG_FILE_NAME, false);
        try {
            // A log that does not exist reads as an empty string. The bytes are read as UTF-8.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
