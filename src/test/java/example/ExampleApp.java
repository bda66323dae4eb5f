/*
 * Runnable example that wires the library together on Robolectric's application and prints what
 * happens. It builds options, and two file caches under the app's files directory. It then builds
 * a store with one code-block test and one numeric variable, and a manager over them all. After
 * that it runs the test, reads the variable, tracks an event, a metric and an attribute, and
 * flushes. Printing the cache files at the end shows what the tracking calls stored.
 */
package example;

import android.app.Application;

import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.BuilderResult;
import com.apptimize.Cache;
import com.apptimize.ErrorReporter;
import com.apptimize.EventTracker;
import com.apptimize.EventType;
import com.apptimize.Experiment;
import com.apptimize.ExperimentManager;
import com.apptimize.ExperimentStore;
import com.apptimize.MethodExperiment;
import com.apptimize.SettingsBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** How an app uses the library; Robolectric is its host. Run with: mvn -B -q test -Dtest=ExampleApp */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static class Settings extends SettingsBuilder<Settings> {
        @Override
        protected Settings self() {
            return this;
        }
    }

    public static class Checkout extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("checkout: baseline");
        }

        public void oneClick() {
            System.out.println("checkout: oneClick");
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BuilderResult options = new Settings().setStartDelay(0).setRetryCount(3).setTimeout(5000).build();
        // Both files sit in the app's files directory; a flush creates or replaces them.
        File userFile = new File(app.getFilesDir(), "user.json");
        File eventFile = new File(app.getFilesDir(), "events.json");
        Cache userCache = new Cache(userFile);
        Cache eventCache = new Cache(eventFile);
        // Map.of gives an immutable map, which works here because the store only reads its
        // experiments map.
        ExperimentStore store = new ExperimentStore("1", Map.of(
                "checkout", new MethodExperiment("oneClick", false),
                "maxItems", new Experiment(12, false)), userCache, eventCache);
        ExperimentManager manager = new ExperimentManager(store, new EventTracker(), new ErrorReporter(),
                app, "example-key", userCache, eventCache, options);

        // Added before runTest, so the run of checkout gets printed.
        manager.addExperimentRunListener(info ->
                System.out.println("ran " + info.getTestName() + " as " + info.getVariantName()));
        // checkout maps to oneClick, so that variant prints; runTest's result is null when nothing
        // was thrown.
        System.out.println("runTest gave back " + manager.runTest("checkout", new Checkout()));
        // maxItems holds 12 and the default 10 is also an Integer, so 12 is printed.
        System.out.println("maxItems = " + manager.getVariableValue(new ApptimizeVar<>("maxItems", 10)));
        manager.trackEventWithProperties("purchase", EventType.Event, Map.of("total", 19.5));
        manager.trackMetric("basketSize", 3);
        manager.setAttribute("plan", "pro");
        // Writes both caches' entries to their files, which the reads below print.
        manager.flushStores();

        // getOptions is cast back to BuilderResult to reach getTimeout, which is 5000 here.
        System.out.println("timeout = " + ((BuilderResult) manager.getOptions()).getTimeout());
        System.out.println("user cache: " + Files.readString(userFile.toPath()));
        System.out.println("event cache: " + Files.readString(eventFile.toPath()));
    }
}
