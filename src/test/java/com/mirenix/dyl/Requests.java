package com.mirenix.dyl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

/** What came back from the program: the stand-in server's requests and the native report lines. */
public final class Requests {

    private Requests() {
    }

    public static boolean has(String method, String pathPrefix) {
        return find(method, pathPrefix) != null;
    }

    /** The first request of the method whose path starts with the prefix, or null. */
    public static StandInServer.Request find(String method, String pathPrefix) {
        for (StandInServer.Request request : StandInServer.requests()) {
            if (request.method.equals(method) && request.path.startsWith(pathPrefix)) {
                return request;
            }
        }
        return null;
    }

    public static List<String> reportLines() throws IOException {
        File report = new File(Host.app().getFilesDir(), "dalrodex_report.log");
        return report.exists() ? Files.readAllLines(report.toPath()) : Collections.<String>emptyList();
    }
}
