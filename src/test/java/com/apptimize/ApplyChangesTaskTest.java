/*
 * Robolectric tests of change application through ConfigManager and of the scroll offset. The
 * helper builds a manager over the shared change list and posts the task. It then drains the main
 * looper before reading the counter. One change is expected to run twice when immediate and once
 * when not, and an empty list should run nothing but log at debug level.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplyChangesTaskTest {
    private final List<Runnable> changes = new ArrayList<>();
    private int applied;

    private int applyChanges(boolean applyImmediately) {
        new ConfigManager(() -> changes).applyChanges(applyImmediately);
        // Without idling, the posted task would not have run yet and the count would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        return applied;
    }

    @Test
    public void appliesEachChangeOnceMoreOnlyWhenImmediate() {
        changes.add(() -> applied++);
        assertEquals(2, applyChanges(true));
        // Reset so the second count covers only the non-immediate run.
        applied = 0;
        assertEquals(1, applyChanges(false));
    }

    @Test
    public void logsWithoutApplyingWhenThereAreNoChanges() {
        ShadowLog.clear();
        assertEquals(0, applyChanges(true));
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag(ConfigManager.TAG).get(0).type);
    }

    @Test
    public void scrollOffsetHoldsTheViewsVerticalOffset() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        // x is 3 and y is 7; only the vertical 7 should show up, as the single entry.
        view.scrollTo(3, 7);
        JSONObject json = new ScrollTracker().getScrollOffset(view);
        assertEquals(1, json.length());
        assertEquals(7, json.getInt(json.keys().next()));
    }
}
