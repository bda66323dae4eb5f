/*
 * Error kinds, logged by name; a variable read with a mismatched type is reported as one.
 */
package com.apptimize;

enum ErrorType {
    VariableHasWrongType
}
