/*
 * A named variable whose default comes back when no matching experiment applies.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final T defaultValue;

    public ApptimizeVar(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
