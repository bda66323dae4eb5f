/*
 * Each constant's name is stored as the event's type string in the event cache.
 */
package com.apptimize;

/** The kinds of event that the store records. */
public enum EventType {
    Event,
    Metric
}
