/*
 * Keeps a second string beside the value; the manager tests return the value only when that string
 * equals the variable's default.
 */
package com.apptimize;

/** The experiment of a String variable, made for the variable's default string. */
class StringExperiment extends Experiment {
    private final String stringValue;

    StringExperiment(String value, String stringValue, boolean overridden) {
        super(value, overridden);
        this.stringValue = stringValue;
    }

    String getStringValue() {
        return stringValue;
    }
}
