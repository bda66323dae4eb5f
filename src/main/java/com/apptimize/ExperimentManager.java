/*
 * ExperimentManager routes test runs, variable reads, event tracking and attribute calls to an
 * ExperimentStore, and reads configuration values out of java.util.Properties. runTest looks up a
 * stored experiment under a formatted key and hands it to invokeTest. invokeTest finds a public
 * no-argument method on the delegate by name, invokes it by reflection and falls back to
 * delegate.baseline() when the method can't be found or used. getVariableValue checks a stored
 * experiment against the variable's type and fixed string value before returning its value or the
 * variable's default. The static helpers validate and read Properties through validKeys, aliases
 * and defaults, which the static initializer fills once using toChars and decode.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentManager {
    private static final String TAG = ExperimentManager.class.getSimpleName();
    private final ExperimentStore store;
    private final EventTracker eventTracker;
    private final ErrorReporter errorReporter;
    private final Context context;
    private final Cache userCache;
    private final Cache eventCache;
    private final ApptimizeOptions options;
    private final String apiKey;

    /**
     * Read-only lookup tables built in the static block: validKeys is what validateProperties
     * accepts as property names, aliases translates a value for getAppKey, and defaults translates
     * a value for getEnvironment.
     */
    static final Map<String, String> aliases;
    static final Map<String, String> defaults;
    static final Set<String> validKeys;

    /**
     * Message and key texts, built once at class load by passing each literal through toChars and
     * then decode. The methods below pick entries by fixed index, so inserting or removing an
     * entry shifts every later index and changes which text each call site uses. This field is
     * declared before the static block, so it is filled before that block runs.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        // Each table is wrapped unmodifiable once filled, so the static fields can't be changed
        // afterwards. Equal decoded keys collapse into one set entry or one map entry.
        Set<String> keys = new HashSet<>();
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        validKeys = Collections.unmodifiableSet(keys);
        Map<String, String> aliasMap = new HashMap<>();
        aliasMap.put(decode(toChars("")),
                decode(toChars("")));
        aliasMap.put(decode(toChars("")), decode(toChars("")));
        aliasMap.put(decode(toChars("")),
                decode(toChars("")));
        aliases = Collections.unmodifiableMap(aliasMap);
        Map<String, String> defaultMap = new HashMap<>();
        defaultMap.put(decode(toChars("")),
                decode(toChars("")));
        defaultMap.put(decode(toChars("")),
                decode(toChars("")));
        defaultMap.put(decode(toChars("")),
                decode(toChars("")));
        defaults = Collections.unmodifiableMap(defaultMap);
    }

    public ExperimentManager(ExperimentStore store, EventTracker eventTracker,
                             ErrorReporter errorReporter,
                             Context context, String apiKey, Cache userCache, Cache eventCache, ApptimizeOptions options) {
        this.store = store;
        this.eventTracker = eventTracker;
        this.errorReporter = errorReporter;
        this.context = context;
        this.apiKey = apiKey;
        this.userCache = userCache;
        this.eventCache = eventCache;
        this.options = options;
    }

    /**
     * Returns any RuntimeException from the test instead of throwing it, leaving the caller to
     * decide whether to rethrow. A failed lookup runs baseline here and returns what baseline
     * throws, or null. A missing experiment and an experiment of another type both leave
     * experiment null, so invokeTest then uses its default method name and records no access.
     */
    public RuntimeException runTest(String key, ApptimizeTest delegate) {

        MethodExperiment experiment = null;
        try {
            String testKey = LogFormatter.format(STRINGS[2], null, key);
            Experiment storedExperiment = store.getExperiment(testKey);

            if (storedExperiment == null) {

                Log.info(TAG, STRINGS[1] + key + STRINGS[5]);
            } else if (storedExperiment instanceof MethodExperiment) {
                experiment = (MethodExperiment) storedExperiment;
            } else {

                Log.debug(TAG, STRINGS[3] + key + STRINGS[4]);
            }
        } catch (Exception e) {

            Log.info(TAG, STRINGS[6], e);
            try {
                delegate.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }

        return invokeTest(delegate, experiment, key, store);
    }

    /**
     * Resolution first uses getMethod, which finds only public no-argument methods, inherited ones
     * included. If the name is missing, one rewritten name is tried. A method that declares a
     * checked exception, or can't be accessed, is not run, and baseline runs instead. store may be
     * null, and then no access is recorded.
     */
    public static RuntimeException invokeTest(ApptimizeTest delegate, MethodExperiment experiment, String key, ExperimentStore store) {
        String methodName = STRINGS[28];
        try {
            Method method = null;

            if (experiment != null) {
                methodName = experiment.getMethodName();
            }

            try {
                method = delegate.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                String backupName = null;
                String oldMethodName = methodName;

                // Two rewrites by substring replacement are tried. In the second branch
                // oldMethodName takes the rewritten name, so the warning below reports that name
                // rather than the first one.
                if (methodName.contains(STRINGS[9])) {
                    backupName = methodName.replace(STRINGS[18], STRINGS[27]);
                } else if (methodName.contains(STRINGS[37])) {
                    backupName = methodName.replace(STRINGS[30], STRINGS[32]);
                    oldMethodName = backupName;
                }

                if (backupName != null) {
                    try {
                        method = delegate.getClass().getMethod(backupName);
                        methodName = backupName;
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                // Reached when neither the experiment's name nor the rewritten name exists on the
                // delegate. Anything baseline throws here is caught by the outer handler and
                // returned.
                if (method == null) {
                    Log.warn(TAG, STRINGS[20] + oldMethodName + STRINGS[13] + key + STRINGS[21]);

                    methodName = STRINGS[39];
                    delegate.baseline();
                    return null;
                }
            }

            if (experiment != null) {
                Log.debug(TAG, STRINGS[15] + key + STRINGS[8] + methodName + STRINGS[29]);
            }

            // Any declared throws type not assignable to RuntimeException stops the call, and that
            // includes declared Error subclasses. For example, a method declared throws
            // IOException falls back to baseline, while one declared throws IllegalStateException
            // goes ahead.
            for (Class<?> klass : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(klass)) {
                    Log.warn(TAG, STRINGS[31] + methodName + STRINGS[34] + key + STRINGS[25]);
                    methodName = STRINGS[10];

                    delegate.baseline();
                    return null;
                }
            }

            // Access is recorded before the invoke, so it counts even if the variant then throws.
            // It happens only when a stored experiment was found.
            if (experiment != null && store != null) {
                store.recordAccess(LogFormatter.format(STRINGS[12], null, key));
            }
            try {
                method.invoke(delegate);
            } catch (IllegalAccessException e) {
                Log.error(TAG, STRINGS[23] + methodName + STRINGS[33] + key + STRINGS[38], e);
                methodName = STRINGS[22];
                delegate.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the variant throws. An unchecked cause is unwrapped
                // and handed back so the caller sees the variant's own exception.
                if (e.getCause() instanceof RuntimeException) {
                    Log.error(TAG, STRINGS[17] + methodName + STRINGS[36] + key + STRINGS[14], e);
                    return (RuntimeException) e.getCause();
                }

                // A checked cause is logged only, and the method then returns null. An Error cause
                // is rethrown because the RuntimeException return type can't carry it.
                Log.error(TAG, STRINGS[16] + methodName + STRINGS[26] + key + STRINGS[24], e);
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
            }
        } catch (RuntimeException e) {
            Log.error(TAG, STRINGS[11] + methodName + STRINGS[19] + key + STRINGS[35], e);
            return e;
        }
        return null;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }

    public ExperimentStore getStore() {
        return store;
    }

    public void trackEvent(String event) {
        store.trackEvent(event);
    }
    public void trackMetric(String event, double value) {
        store.trackMetric(event, value);
    }
    public void setMetric(String event, double value) {
        store.setMetric(event, value);
    }

    public void trackEventWithProperties(String eventName, EventType eventType, Map<String, Object> parameters) {
        // HashMap's copy constructor makes a shallow copy, so later changes to the caller's map
        // don't reach the store, though the value objects are shared. A null parameters map throws
        // NullPointerException here.
        final Map<String, Object> safeParams = new HashMap<String, Object>(parameters);
        store.trackEventWithProperties(eventName, eventType, safeParams);
    }

    /**
     * Checks run in order: the experiment exists, its type matches the variable's type, and any
     * fixed string value matches. Each failed check returns the default without recording access,
     * and the two mismatch checks also report VariableHasWrongType. The (T) casts are unchecked
     * because of erasure, so a wrong value type only fails where the caller uses the result.
     */
    public <T> T getVariableValue(ApptimizeVar<T> apptimizeVar) {
        Object defaultValue = VariableAccessor.getDefaultValue(apptimizeVar);

        String variableKey = VariableAccessor.getKey(apptimizeVar);

        Experiment experiment = store.getExperiment(variableKey);
        if (experiment == null) {

            Log.info(TAG, STRINGS[61] + LogFormatter.format(variableKey) + STRINGS[53]);
            return (T) defaultValue;
        } else if (!experiment.getType().equals(VariableAccessor.getType(apptimizeVar))) {

            Log.warn(TAG, STRINGS[54] + LogFormatter.format(variableKey) + STRINGS[60] + experiment.getType() + STRINGS[52]);
            errorReporter.getReporter().report(ErrorType.VariableHasWrongType);
            return (T) defaultValue;
        }

        String staticValue = VariableAccessor.getStringValue(apptimizeVar);

        // A non-null fixed string must equal the StringExperiment's value. For example, a fixed
        // value "a" against an expected "b" returns the default and reports an error.
        if (staticValue != null) {
            if (!(experiment instanceof StringExperiment)) {

                Log.warn(TAG, STRINGS[55] + LogFormatter.format(variableKey) + STRINGS[57]);
                errorReporter.getReporter().report(ErrorType.VariableHasWrongType);
                return (T) defaultValue;
            }

            String expected = ((StringExperiment) experiment).getStringValue();
            if (!staticValue.equals(expected)) {

                Log.warn(TAG, STRINGS[51] + LogFormatter.format(variableKey) + STRINGS[59] + expected + STRINGS[56]);
                errorReporter.getReporter().report(ErrorType.VariableHasWrongType);
                return (T) defaultValue;
            }
        }
        store.recordAccess(variableKey);

        // An overridden experiment still records access above but yields the variable's default
        // instead of the experiment's value.
        Object value = experiment.isOverridden() ? defaultValue : experiment.getValue();

        Log.debug(TAG, STRINGS[58] + LogFormatter.format(variableKey) + STRINGS[62] + value);

        return (T) value;

    }

    public void setAttribute(String name, Object value) {
        store.setAttribute(name, value);
    }

    public void setEntityAttribute(Entity entity, String name, Object value) {
        store.setEntityAttribute(entity, name, value);
    }

    public void setEntityAttributes(Entity entity, Map<String, Object> values) {
        store.setEntityAttributes(entity, values);
    }

    public void clearEntityAttributes(Entity entity) {
        store.clearEntityAttributes(entity);
    }

    public Map<String, Object> getEntityAttributes(Entity entity) {
        return store.getEntityAttributes(entity);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public String getVersion() {
        return store.getVersion();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener callback) {
        store.addExperimentRunListener(callback);
    }

    /**
     * Throws on the first name not in validKeys, and on a name whose getProperty is null, which
     * happens when a non-String value was stored with put. Values are trimmed and written back
     * into the caller's Properties, so calling this first lets getLong parse padded numbers.
     */
    public static void validateProperties(Properties properties) throws ApptimizeException {
        for (Enumeration<?> i = properties.propertyNames(); i.hasMoreElements();) {
            String key = (String) i.nextElement();
            String text = properties.getProperty(key);
            if (text == null || ! validKeys.contains(key)) {
                throw new ApptimizeException(STRINGS[7] + key);
            }
            text = text.trim();
            properties.setProperty(key, text);
        }
    }

    /**
     * When the key at STRINGS[50] is present, the property read at STRINGS[48] is returned as is.
     * Otherwise the value under STRINGS[49] is translated through aliases, or null is returned if
     * that key is absent.
     */
    public static String getAppKey(Properties properties) throws ApptimizeException {
        if (properties.containsKey(STRINGS[50])) {
            return properties.getProperty(STRINGS[48]);
        }
        return lookupMapped(properties, STRINGS[49], aliases);
    }

    /**
     * Same pattern as getAppKey, but the fallback value is translated through defaults.
     */
    public static String getEnvironment(Properties properties) throws ApptimizeException {
        if (properties.containsKey(STRINGS[45])) {
            return properties.getProperty(STRINGS[47]);
        }

        return lookupMapped(properties, STRINGS[46], defaults);
    }

    /**
     * Absent key gives null, a value with no entry in mapped throws, and a value with an entry
     * gives that entry. For example, with mapped {"x"→"y"}, the value "x" returns "y" and "z"
     * throws.
     */
    private static String lookupMapped(Properties properties, String key, Map<String, String> mapped) throws ApptimizeException {
        if (properties.containsKey(key)) {
            String text = properties.getProperty(key);
            if (!mapped.containsKey(text)) {
                throw new ApptimizeException(STRINGS[43] + key + STRINGS[44] + text);
            }
            return mapped.get(text);
        }
        return null;
    }

    /**
     * Absent gives null. Long.parseLong rejects fractions and surrounding spaces, so "12" gives 12
     * but "12.5" throws, and " 12" also throws unless validateProperties trimmed it first.
     */
    public static Long getLong(Properties properties) throws ApptimizeException {
        Long value = null;
        String text = properties.getProperty(STRINGS[41]);
        if (text != null) {
            try {
                value = Long.parseLong(text);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(STRINGS[42]);
            }
        }
        return value;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, and every other text gives
     * false. An absent property gives null, unlike getBoolean, which gives false.
     */
    public static Boolean getBooleanOrNull(Properties properties) {
        Boolean value = null;
        String text = properties.getProperty(STRINGS[63]);
        if (text != null) {
            value = Boolean.valueOf(text);
        }
        return value;
    }

    public static String getStringProperty(Properties properties) {
        return properties.getProperty(STRINGS[40]);
    }

    public static boolean getBoolean(Properties properties) {
        boolean value = false;
        String text = properties.getProperty(STRINGS[0]);
        if (text != null) {
            value = Boolean.valueOf(text);
        }
        return value;
    }

    /**
     * The user cache is flushed before the event cache. If the first flush throws, the event cache
     * is not flushed.
     */
    public void flushStores() {
        userCache.get().flush();
        eventCache.get().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    // First step of string decoding: single-character strings get their only character masked.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x7b;
        return chars;
    }

    // Second step of string decoding: each character is XORed with a value cycling over five positions.
    private static String decode(char[] chars) {
        // The early return is needed because the do-while would otherwise read chars[0] of an
        // empty array and throw ArrayIndexOutOfBoundsException.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int mask;
            // The mask depends on the position modulo 5, giving 33, 51, 80, 91 and 123 in turn.
            // For example, index 7 has 7 % 5 = 2 and uses 80.
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        // intern returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

}
