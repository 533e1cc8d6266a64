/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.preferences;

public class PreferenceLevel {
    final String name;

    PreferenceLevel(String name) {
        this.name = name;
    }
}
