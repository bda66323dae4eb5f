/*
 * Forwards messages to the Log wrapper at debug level.
 */
package com.apptimize;

class DebugLog {
    static void log(String tag, String msg) {
        Log.debug(tag, msg);
    }
}
