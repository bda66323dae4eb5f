/*
 * Thin wrappers over android.util.Log at info, debug, warn and error levels, so the package logs
 * through one class, always with a tag and a message.
 */
package com.apptimize;

class Log {
    static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    static void info(String tag, String msg, Throwable throwable) {
        android.util.Log.i(tag, msg, throwable);
    }

    static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    static void error(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, msg, throwable);
    }
}
