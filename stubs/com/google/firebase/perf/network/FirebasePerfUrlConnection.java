// Stand-in for the performance-monitoring library's URL instrumentation, which no registry here
// serves. It measures nothing: it hands back the connection it was given, so the download runs.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) throws IOException {
        // Firebase's instrument wraps HTTP connections for timing; this returns the connection
        // unwrapped.
        return connection;
    }
}
