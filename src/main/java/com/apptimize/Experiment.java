/*
 * One experiment's value and whether it is overridden; getType is the value's runtime class, so a
 * null value makes it throw.
 */
package com.apptimize;

public class Experiment {
    private final Object value;
    private final boolean overridden;

    public Experiment(Object value, boolean overridden) {
        this.value = value;
        this.overridden = overridden;
    }

    Object getValue() {
        return value;
    }

    boolean isOverridden() {
        return overridden;
    }

    Class<?> getType() {
        return value.getClass();
    }
}
