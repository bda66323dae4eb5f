/*
 * Runnable that fetches the config manager's actions and checks them with its filter. If the
 * filter rejects them, it logs a fixed message. Otherwise it hands the actions to the applier.
 * When the task was built with applyImmediately set, a successful apply also schedules an
 * ApplyCallback that wraps this task.
 */
package com.apptimize;

import java.util.List;

class ApplyChangesTask implements Runnable {

    private static final String CANNOT_APPLY_MESSAGE;

    static {
        // Decode the stored text by XOR with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters and is chosen by i % 5; index 7 gives 7 % 5 =
            // 2, so that character is XORed with 56.
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        CANNOT_APPLY_MESSAGE = new String(chars).intern();
    }

    final boolean applyImmediately;
    final ConfigManager configManager;

    ApplyChangesTask(ConfigManager configManager, boolean applyImmediately) {
        this.configManager = configManager;
        this.applyImmediately = applyImmediately;
    }

    public void run() {
        List<Runnable> actions = configManager.actionSource.getActions();
        if (!configManager.actionFilter.canApply(actions)) {
            DebugLog.log(ConfigManager.TAG, CANNOT_APPLY_MESSAGE);
        } else {
            configManager.applier.apply(configManager.actionSource.getActions());
            // The callback is scheduled only after apply returns, so it never runs for rejected
            // actions.
            if (applyImmediately) {
                configManager.scheduler.schedule(new ApplyCallback(this));
            }
        }
    }
}
