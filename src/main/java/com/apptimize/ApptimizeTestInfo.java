/*
 * Immutable snapshot of one test: the store fills it with the experiment key, the string form of
 * its value as the variant, and whether an access was recorded.
 */
package com.apptimize;

public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    private final boolean hasRun;

    ApptimizeTestInfo(String testName, String variantName, boolean hasRun) {
        this.testName = testName;
        this.variantName = variantName;
        this.hasRun = hasRun;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public boolean hasRun() {
        return hasRun;
    }
}
