/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.preferences;

import com.microstrategy.web.objects.WebIServerSession;
import com.microstrategy.web.objects.WebObjectsException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values set by level, written to the server by save.
 */
public class Preferences {
    private final WebIServerSession session;
    private final Map<PreferenceLevel, Map<String, String>> values = new LinkedHashMap<>();

    Preferences(WebIServerSession session) {
        this.session = session;
    }

    public void setValues(PreferenceLevel level, Map<String, String> newValues) {
        values.computeIfAbsent(level, l -> new HashMap<>()).putAll(newValues);
    }

    public void save() throws PreferencesException {
        try {
            for (Map.Entry<PreferenceLevel, Map<String, String>> level : values.entrySet()) {
                session.savePreferences(level.getKey().name, level.getValue());
            }
        } catch (WebObjectsException e) {
            throw new PreferencesException(e);
        }
    }
}
