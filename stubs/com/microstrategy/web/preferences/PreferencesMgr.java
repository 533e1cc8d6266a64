/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.preferences;

import com.microstrategy.web.objects.WebIServerSession;

public class PreferencesMgr {
    private static final PreferencesMgr INSTANCE = new PreferencesMgr();

    public static PreferencesMgr getInstance() {
        return INSTANCE;
    }

    public Preferences getUserPreferences(WebIServerSession session) throws PreferencesException {
        return new Preferences(session);
    }
}
