/*
 * Builds key and log strings; the single-value form prints null as the text null.
 */
package com.apptimize;

class LogFormatter {
    // The store key of a code-block test: the prefix, then the separator if any, then the test's name.
    static String format(String prefix, String separator, String name) {
        return prefix + (separator == null ? "" : separator) + name;
    }

    static String format(Object value) {
        return String.valueOf(value);
    }
}
