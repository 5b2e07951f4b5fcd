/*
 * Hands out one static SystemStreamLog, created when the class loads, so every caller writes
 * through the same instance.
 */
package de.dranovia.utils;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugin.logging.SystemStreamLog;

/**
 * Shared helpers. Nothing hands in a Mojo's log, so this logs to Maven's console log, the one a
 * Mojo falls back to.
 */
public final class Utils {

    private static final Log LOG = new SystemStreamLog();

    public static Log getLog() {
        return LOG;
    }
}
