/*
 * Base for code-block tests; in the manager tests, baseline runs whenever no named variant
 * applies.
 */
package com.apptimize;

/** A code-block test: variants are further public methods, without arguments, of a subclass. */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
