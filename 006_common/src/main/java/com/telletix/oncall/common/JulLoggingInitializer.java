/*
 * Replaces the java.util.logging configuration with one that routes every record to the SLF4J
 * bridge handler, so constructing it once early in main is enough.
 */
package com.telletix.oncall.common;

import java.io.ByteArrayInputStream;
import java.util.logging.LogManager;

/**
 * Create this object at the start of main in order to initialize
 * Java Util Logging to use the SLF4J bridge handler.
 */
public class JulLoggingInitializer {

    public JulLoggingInitializer() {
        try {
            // readConfiguration resets the LogManager first and drops any handlers configured
            // earlier. Failures are swallowed, so the constructor never throws.
            LogManager.getLogManager().readConfiguration(
                    new ByteArrayInputStream(
                            "handlers = org.slf4j.bridge.SLF4JBridgeHandler".getBytes("UTF-8")));
        } catch (Exception ignore) {
        }
    }
}
