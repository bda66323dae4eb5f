/*
 * A checked exception with a message, which the settings checks throw for refused input.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
