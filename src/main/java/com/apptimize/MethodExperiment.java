/*
 * The method name is stored as the value, so getMethodName casts it back to String.
 */
package com.apptimize;

/** A code-block experiment: its value names the variant method to run. */
public class MethodExperiment extends Experiment {
    public MethodExperiment(String methodName, boolean overridden) {
        super(methodName, overridden);
    }

    String getMethodName() {
        return (String) getValue();
    }
}
