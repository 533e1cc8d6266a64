/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.utils.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The stand-in's log: one line to stderr for each change the server writes, silenced by a
 * configuration with level=OFF.
 */
public class LogManager {
    private static final LogManager INSTANCE = new LogManager();

    private boolean off;

    public static LogManager getLogManager() {
        return INSTANCE;
    }

    public void readConfiguration(InputStream in) throws IOException {
        Properties settings = new Properties();
        settings.load(in);
        off = "OFF".equalsIgnoreCase(settings.getProperty("level"));
    }

    public void log(String message) {
        if (!off) {
            System.err.println("[iserver] " + message);
        }
    }
}
