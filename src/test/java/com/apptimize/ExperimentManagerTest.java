/*
 * Tests ExperimentManager over a real ExperimentStore and its user and event caches, which are
 * backed by temporary files. Each test gets fresh files and a new manager from setUp. The store
 * keeps the same experiments map the tests fill, so experiments put in a test are visible to the
 * manager. The tests cover running code-block variants, reading variables, tracking and attributes
 * written out by flushStores, reading settings from Properties, and the built options.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Experiment> experiments = new HashMap<>();
    /**
     * Built once per test instance; the last test checks that the manager hands back this same
     * object.
     */
    private final BuilderResult options = new Builder().setStartDelay(5).setRetryCount(3).setTimeout(900).build();
    private File userFile;
    private File eventFile;
    private ExperimentManager manager;

    /**
     * Minimal concrete settings builder, whose self returns this so chained setters can end in
     * build.
     */
    static class Builder extends SettingsBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Records the name of each method that runs, so a test can tell which variant ran; checked
     * declares a checked exception and fails always throws.
     */
    public static class Delegate extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantB() {
            ran.add("variantB");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }

        public void fails() {
            throw new IllegalStateException("fails");
        }
    }

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives each test new files, so cache contents never carry over between
        // tests.
        userFile = folder.newFile("user.json");
        eventFile = folder.newFile("events.json");
        Cache userCache = new Cache(userFile);
        Cache eventCache = new Cache(eventFile);
        // The same two Cache objects go to the store and the manager, so what the store writes is
        // what flushStores puts in these files, as the tracking test checks.
        ExperimentStore store = new ExperimentStore("7", experiments, userCache, eventCache);
        manager = new ExperimentManager(store, new EventTracker(), new ErrorReporter(),
                RuntimeEnvironment.getApplication(), "app-key", userCache, eventCache, options);
    }

    @Test
    public void runTestRunsTheNamedVariantAndReportsTheRun() {
        experiments.put("checkout", new MethodExperiment("variantB", false));
        List<ApptimizeTestInfo> runs = new ArrayList<>();
        manager.addExperimentRunListener(runs::add);
        Delegate delegate = new Delegate();

        // A null result means the variant ran without throwing.
        assertNull(manager.runTest("checkout", delegate));

        assertEquals(Collections.singletonList("variantB"), delegate.ran);
        assertEquals(1, runs.size());
        assertEquals("checkout", runs.get(0).getTestName());
        assertEquals("variantB", runs.get(0).getVariantName());
        // The access was recorded, so the test's info now reports it has run.
        assertTrue(manager.getTestInfos().get("checkout").hasRun());
    }

    @Test
    public void runTestFallsBackToBaseline() {
        // Three fallbacks: absent has no experiment, missing names a method Delegate lacks, and
        // checked names a method that declares a checked exception.
        experiments.put("missing", new MethodExperiment("variantZ", false));
        experiments.put("checked", new MethodExperiment("checked", false));
        for (String test : new String[] {"absent", "missing", "checked"}) {
            Delegate delegate = new Delegate();
            assertNull(manager.runTest(test, delegate));
            // The test name is the assertion message, so a failure shows which case went wrong.
            assertEquals(test, Collections.singletonList("baseline"), delegate.ran);
        }
        // Falling back to baseline records no access, so checked has not run.
        assertFalse(manager.getTestInfos().get("checked").hasRun());
    }

    @Test
    public void runTestHandsBackTheVariantsRuntimeException() {
        // fails throws IllegalStateException, which runTest is expected to return rather than
        // throw.
        experiments.put("checkout", new MethodExperiment("fails", false));
        RuntimeException thrown = manager.runTest("checkout", new Delegate());
        assertTrue(thrown instanceof IllegalStateException);
    }

    @Test
    public void getVariableValueGivesTheExperimentsValueOrTheDefault() {
        experiments.put("count", new Experiment(7, false));
        experiments.put("forced", new Experiment(7, true));
        experiments.put("plain", new Experiment("red", false));
        experiments.put("other", new StringExperiment("red", "green", false));
        experiments.put("color", new StringExperiment("red", "blue", false));

        // An Integer experiment read with an Integer default gives the experiment's value, 7.
        assertEquals(7, (int) manager.getVariableValue(new ApptimizeVar<>("count", 1)));
        // color's stored string blue equals the default blue, so its value red comes back.
        assertEquals("red", manager.getVariableValue(new ApptimizeVar<>("color", "blue")));
        // No experiment is stored under absent, so the default 1 is returned.
        assertEquals(1, (int) manager.getVariableValue(new ApptimizeVar<>("absent", 1)));
        // forced is overridden, so the default wins over its value 7.
        assertEquals(1, (int) manager.getVariableValue(new ApptimizeVar<>("forced", 1)));
        // Clearing the log first means the next check sees only the warning from the wrong-type
        // read.
        ShadowLog.clear();
        // count holds an Integer but the default is a String, so the default comes back and
        // VariableHasWrongType is logged.
        assertEquals("blue", manager.getVariableValue(new ApptimizeVar<>("count", "blue")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("VariableHasWrongType")));
        // plain is an Experiment and not a StringExperiment, so a String variable gets its
        // default.
        assertEquals("blue", manager.getVariableValue(new ApptimizeVar<>("plain", "blue")));
        // other's stored string green differs from the default blue, so the default wins.
        assertEquals("blue", manager.getVariableValue(new ApptimizeVar<>("other", "blue")));
    }

    @Test
    public void trackingAndAttributesReachTheCacheFiles() throws Exception {
        manager.trackMetric("spent", 1);
        // The second spent adds a separate event; it does not replace the first.
        manager.trackMetric("spent", 2);
        manager.setMetric("level", 1);
        // setMetric overwrites, leaving level at 4.
        manager.setMetric("level", 4);
        manager.trackEventWithProperties("bought", EventType.Event, Collections.singletonMap("price", 3));
        manager.setAttribute("plan", "pro");
        Entity entity = new Entity("team-1");
        manager.setEntityAttribute(entity, "size", 5);
        manager.setEntityAttributes(entity, Collections.singletonMap("tier", "gold"));
        // Both calls added to the same entity map; Map.of compares by contents.
        assertEquals(Map.of("size", 5, "tier", "gold"), manager.getEntityAttributes(entity));

        // Only after this are the files read; the tracking calls above changed only the in-memory
        // entries.
        manager.flushStores();

        JSONObject events = new JSONObject(Files.readString(eventFile.toPath()));
        // Two spent events and then bought, in call order: index 1 is the second spent with value
        // 2.0, and index 2 is bought.
        assertEquals(3, events.getJSONArray("events").length());
        assertEquals(2.0, events.getJSONArray("events").getJSONObject(1).getDouble("value"), 0);
        assertEquals(3, events.getJSONArray("events").getJSONObject(2).getJSONObject("properties").getInt("price"));
        assertEquals(4.0, events.getJSONObject("metrics").getDouble("level"), 0);
        JSONObject user = new JSONObject(Files.readString(userFile.toPath()));
        assertEquals("pro", user.getJSONObject("attributes").getString("plan"));
        assertEquals("gold", user.getJSONObject("entities").getJSONObject("team-1").getString("tier"));

        // Clearing removes the entity's map, and reading an unknown entity gives an empty map.
        manager.clearEntityAttributes(entity);
        assertTrue(manager.getEntityAttributes(entity).isEmpty());
    }

    @Test
    public void settingsReadTheKnownProperty() throws Exception {
        // Every getter below is expected to read this one name, the first one that validKeys
        // yields.
        String name = ExperimentManager.validKeys.iterator().next();
        Properties properties = new Properties();
        // With the name unset, getBoolean gives false and the other getters give null.
        assertFalse(ExperimentManager.getBoolean(properties));
        assertNull(ExperimentManager.getBooleanOrNull(properties));
        assertNull(ExperimentManager.getAppKey(properties));
        assertNull(ExperimentManager.getEnvironment(properties));
        assertNull(ExperimentManager.getStringProperty(properties));
        assertNull(ExperimentManager.getLong(properties));

        // The spaces are expected to be trimmed: the long reads 42 and every string getter reads
        // 42.
        properties.setProperty(name, " 42 ");
        ExperimentManager.validateProperties(properties);
        assertEquals(42L, (long) ExperimentManager.getLong(properties));
        assertEquals("42", ExperimentManager.getAppKey(properties));
        assertEquals("42", ExperimentManager.getEnvironment(properties));
        assertEquals("42", ExperimentManager.getStringProperty(properties));

        // The text true reads as true for both the plain and the nullable boolean getters.
        properties.setProperty(name, "true");
        assertTrue(ExperimentManager.getBoolean(properties));
        assertTrue(ExperimentManager.getBooleanOrNull(properties));
    }

    @Test
    public void settingsRefuseUnknownNamesAndBadNumbers() {
        Properties unknown = new Properties();
        unknown.setProperty("unknown", "1");
        Properties badNumber = new Properties();
        badNumber.setProperty(ExperimentManager.validKeys.iterator().next(), "many");
        // fail is reached only if no exception was thrown.
        try {
            ExperimentManager.validateProperties(unknown);
            fail("unknown name accepted");
        } catch (ApptimizeException expected) {
        }
        try {
            ExperimentManager.getLong(badNumber);
            fail("bad number accepted");
        } catch (ApptimizeException expected) {
        }
    }

    @Test
    public void builtSettingsAreTheManagersOptions() {
        // The manager keeps the built options object itself, not a copy.
        assertSame(options, manager.getOptions());
        // The values chained on the builder come back unchanged: 5, 3 and 900.
        assertEquals(5, options.getStartDelay());
        assertEquals(3, options.getRetryCount());
        assertEquals(900, options.getTimeout());
    }
}
