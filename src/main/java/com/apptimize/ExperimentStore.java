/*
 * Looks up experiments by key, records which keys were accessed and tells listeners, and writes
 * tracking data into two caches. Events and metrics go to the event cache; attributes and entity
 * attributes go to the user cache. Each kind lives in its own section, a collection stored under a
 * fixed name in the cache's entries and created empty on first use. Data reaches a file only when
 * the cache's entries are flushed, which this class never does.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The experiments of one version, and the caches that tracking and attributes write to. */
public class ExperimentStore {
    private final String version;
    private final Map<String, Experiment> experiments;
    private final Cache userCache;
    private final Cache eventCache;
    /**
     * Keys whose access was recorded; testInfo reads it for hasRun, and keys are only ever added.
     */
    private final Set<String> accessed = new HashSet<>();
    /**
     * Called in the order they were added, on the thread that records the access.
     */
    private final List<Apptimize.OnExperimentRunListener> listeners = new ArrayList<>();

    public ExperimentStore(String version, Map<String, Experiment> experiments, Cache userCache, Cache eventCache) {
        this.version = version;
        this.experiments = experiments;
        this.userCache = userCache;
        this.eventCache = eventCache;
    }

    Experiment getExperiment(String key) {
        return experiments.get(key);
    }

    /**
     * A repeated key stays in the set once, but listeners are told on every call.
     */
    void recordAccess(String key) {
        accessed.add(key);
        // Built after the key is added, so listeners always see hasRun as true.
        ApptimizeTestInfo info = testInfo(key);
        for (Apptimize.OnExperimentRunListener listener : listeners) {
            listener.onExperimentRun(info);
        }
    }

    Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();
        for (String key : experiments.keySet()) {
            infos.put(key, testInfo(key));
        }
        return infos;
    }

    private ApptimizeTestInfo testInfo(String key) {
        // The key must have an experiment, since its value is read directly; String.valueOf turns
        // a null value into the text null.
        return new ApptimizeTestInfo(key, String.valueOf(experiments.get(key).getValue()), accessed.contains(key));
    }

    String getVersion() {
        return version;
    }

    void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        listeners.add(listener);
    }

    void trackEvent(String name) {
        addEvent(name, EventType.Event, "properties", Collections.emptyMap());
    }

    void trackEventWithProperties(String name, EventType type, Map<String, Object> properties) {
        addEvent(name, type, "properties", properties);
    }

    void trackMetric(String name, double value) {
        // Each call appends a new event, so tracking spent as 1 and then 2 leaves two events;
        // setMetric overwrites instead.
        addEvent(name, EventType.Metric, "value", value);
    }

    /**
     * The detail goes under properties for plain events and under value for tracked metrics.
     */
    private void addEvent(String name, EventType type, String detailName, Object detail) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("type", type.name());
        event.put(detailName, detail);
        // Appends in call order, and the list becomes a JSON array in the same order.
        section(eventCache, "events", new ArrayList<>()).add(event);
    }

    void setMetric(String name, double value) {
        // Keyed by name, so setting level to 1 and then 4 leaves only 4.
        section(eventCache, "metrics", new HashMap<String, Object>()).put(name, value);
    }

    void setAttribute(String name, Object value) {
        section(userCache, "attributes", new HashMap<String, Object>()).put(name, value);
    }

    void setEntityAttribute(Entity entity, String name, Object value) {
        entityAttributes(entity).put(name, value);
    }

    void setEntityAttributes(Entity entity, Map<String, Object> values) {
        entityAttributes(entity).putAll(values);
    }

    void clearEntityAttributes(Entity entity) {
        // Drops the entity's whole map; a later write creates it again, empty.
        entities().remove(entity.id);
    }

    Map<String, Object> getEntityAttributes(Entity entity) {
        Map<String, Object> attributes = entities().get(entity.id);
        // Returns a copy, so changes to the result don't reach the cache; an unknown entity gets a
        // new empty map.
        return attributes == null ? new HashMap<>() : new HashMap<>(attributes);
    }

    private Map<String, Object> entityAttributes(Entity entity) {
        // Creates the entity's map on the first write, so later puts add to that same map.
        return entities().computeIfAbsent(entity.id, id -> new HashMap<>());
    }

    private Map<String, Map<String, Object>> entities() {
        return section(userCache, "entities", new HashMap<>());
    }

    /** The collection stored under name in the cache's entries, put there empty on first use. */
    @SuppressWarnings("unchecked")
    private static <T> T section(Cache cache, String name, T empty) {
        // putIfAbsent returns the stored value, or null when empty was just stored; the cast is
        // unchecked, so a different type under the name fails only where the caller uses it.
        Object existing = cache.get().putIfAbsent(name, empty);
        return existing == null ? empty : (T) existing;
    }
}
