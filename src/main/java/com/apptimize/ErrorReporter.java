/*
 * Reports an error by logging its enum name as a warning; getReporter returns this same instance.
 */
package com.apptimize;

public class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();

    ErrorReporter getReporter() {
        return this;
    }

    void report(ErrorType error) {
        Log.warn(TAG, error.name());
    }
}
