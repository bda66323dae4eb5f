/*
 * Self-typed builder base: self returns the concrete subclass and build produces an R.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T, R>, R> {
    protected abstract T self();

    public abstract R build();
}
