/*
 * Stand-in for the framework core (com.pelronor.core), which no registry serves.
 * In a user's application the framework supplies this class; it is left out of the jar.
 */
package com.pelronor.core.common.api.util;

public class ValidateUtil {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
