/*
 * Fluent builder for three long settings: start delay, retry count and timeout. Each setter stores
 * its value and returns self() so calls can chain. build() passes the builder itself to a new
 * BuilderResult. Any setting left unset stays 0.
 */
package com.apptimize;

public abstract class SettingsBuilder<T extends SettingsBuilder<T>> extends BaseBuilder<T, BuilderResult> {
    private long startDelay;
    private long retryCount;
    private long timeout;

    public T setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return self();
    }

    public T setRetryCount(long retryCount) {
        this.retryCount = retryCount;
        return self();
    }

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    @Override
    public BuilderResult build() {
        return new BuilderResult(this);
    }

    // Package-level readers used by BuilderResult
    static long getStartDelay(SettingsBuilder<?> builder) {
        return builder.startDelay;
    }

    static long getRetryCount(SettingsBuilder<?> builder) {
        return builder.retryCount;
    }

    static long getTimeout(SettingsBuilder<?> builder) {
        return builder.timeout;
    }
}
