/*
 * Static helpers for the debug, info, warning and error levels; each passes tag and message to
 * android.util.Log only when BuildSettings.IS_LOGCAT_ENABLED is true, so a build with it false
 * writes nothing to logcat.
 */
package br.com.zenmelio.emlurb.fiscalizacao.util;

import android.util.Log;

/**
 * Writes to logcat through android.util.Log while BuildSettings.IS_LOGCAT_ENABLED is set.
 */
public class LogWrapper {

    public static void d(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.e(tag, message);
        }
    }
}
