/*
 * Options made from a settings builder: the constructor copies the start delay, retry count and
 * timeout as primitive longs, so later changes to the builder do not reach a built result.
 */
package com.apptimize;

public class BuilderResult extends ApptimizeOptions {
    private final long startDelay;
    private final long retryCount;
    private final long timeout;

    BuilderResult(SettingsBuilder<?> builder) {
        startDelay = SettingsBuilder.getStartDelay(builder);
        retryCount = SettingsBuilder.getRetryCount(builder);
        timeout = SettingsBuilder.getTimeout(builder);
    }

    public long getStartDelay() {
        return startDelay;
    }

    public long getRetryCount() {
        return retryCount;
    }

    public long getTimeout() {
        return timeout;
    }
}
