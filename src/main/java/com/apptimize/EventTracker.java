/*
 * Empty tracker type that the manager is built with.
 */
package com.apptimize;

public class EventTracker {
}
