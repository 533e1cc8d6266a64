/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import java.util.HashMap;
import java.util.Map;

public class WebServerSettings {
    final Map<Integer, WebServerSetting> items = new HashMap<>();

    /**
     * The setting with that number, or null.
     */
    public WebServerSetting getItemByID(int id) {
        return items.get(id);
    }
}
