/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.preferences;

public interface EnumPreferenceLevels {
    /**
     * Preferences of the session's project.
     */
    PreferenceLevel PROJECT = new PreferenceLevel("project");
}
