package com.apptimize;

/** The manager's options: what a settings builder builds. */
public class ApptimizeOptions {
}
