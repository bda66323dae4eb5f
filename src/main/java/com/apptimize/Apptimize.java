/*
 * Holds the listener interface that the store calls each time a test's access is recorded.
 */
package com.apptimize;

public class Apptimize {
    public interface OnExperimentRunListener {
        void onExperimentRun(ApptimizeTestInfo testInfo);
    }
}
