/*
 * Runs when the scheduler calls it and passes the manager's current actions from its source
 * straight to the applier, with no filter check.
 */
package com.apptimize;

/** Applies the source's current changes once more, when the scheduler runs it. */
class ApplyCallback implements Runnable {
    private final ApplyChangesTask task;

    ApplyCallback(ApplyChangesTask task) {
        this.task = task;
    }

    public void run() {
        ConfigManager configManager = task.configManager;
        configManager.applier.apply(configManager.actionSource.getActions());
    }
}
