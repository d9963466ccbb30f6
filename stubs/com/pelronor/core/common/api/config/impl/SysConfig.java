/*
 * Stand-in for the framework core (com.pelronor.core), which no registry serves.
 * In a user's application the framework supplies this class; it is left out of the jar.
 * Here a switch is read from the JVM's system properties (-DisXSSFilter=false).
 */
package com.pelronor.core.common.api.config.impl;

public class SysConfig {

    public static boolean getSysConfigToBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
