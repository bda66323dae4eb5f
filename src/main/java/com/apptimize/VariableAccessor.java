/*
 * Package-level reads of a variable's name and default; the type is the default's runtime class,
 * so a null default throws, and the string value is null unless the default is a String.
 */
package com.apptimize;

class VariableAccessor {
    static String getKey(ApptimizeVar<?> variable) {
        return variable.name;
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    static Class<?> getType(ApptimizeVar<?> variable) {
        return variable.defaultValue.getClass();
    }

    static String getStringValue(ApptimizeVar<?> variable) {
        return variable.defaultValue instanceof String ? (String) variable.defaultValue : null;
    }
}
