/*
 * Gathers changes from an action source and runs them through a main-looper handler. applyChanges
 * wraps the manager in a task and posts it, so the task runs later on the main thread and not
 * inside the call. The filter only checks that the list is not empty. The applier runs each action
 * in list order on the thread that calls it, and an action that throws stops the rest.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

class ConfigManager {
    static final String TAG = ConfigManager.class.getSimpleName();

    final ActionSource actionSource;
    final ActionFilter actionFilter = new ActionFilter();
    final Applier applier = new Applier();
    final Scheduler scheduler = new Scheduler();

    ConfigManager(ActionSource actionSource) {
        this.actionSource = actionSource;
    }

    void applyChanges(boolean applyImmediately) {
        scheduler.schedule(new ApplyChangesTask(this, applyImmediately));
    }

    /** Supplies the current changes, each one a Runnable. */
    interface ActionSource {
        List<Runnable> getActions();
    }

    static class ActionFilter {
        boolean canApply(List<Runnable> actions) {
            return !actions.isEmpty();
        }
    }

    static class Applier {
        void apply(List<Runnable> actions) {
            for (Runnable action : actions) {
                action.run();
            }
        }
    }

    static class Scheduler {
        /**
         * Bound to the main looper, so posted tasks run on the main thread whichever thread
         * schedules them.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        void schedule(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
