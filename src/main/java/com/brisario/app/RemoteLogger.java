/*
 * Writes each tagged message to logcat at info level through android.util.Log.
 */
package com.brisario.app;

import android.util.Log;

public final class RemoteLogger {

    private RemoteLogger() {}

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
