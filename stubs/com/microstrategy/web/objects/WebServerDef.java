/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import org.jdom2.Element;

/**
 * A server definition (type 33) with numbered settings, read by populate and written by
 * WebObjectSource.save.
 */
public class WebServerDef extends WebObjectInfo {
    private final WebServerSettings settings = new WebServerSettings();

    WebServerDef(Element element) {
        super(element);
    }

    @Override
    public void populate() {
        settings.items.clear();
        for (Element setting : element.getChildren("setting")) {
            int id = Integer.parseInt(setting.getAttributeValue("id"));
            settings.items.put(id, new WebServerSetting(setting.getAttributeValue("value")));
        }
    }

    public WebServerSettings getServerSettings() {
        return settings;
    }

    @Override
    void store() {
        for (Element setting : element.getChildren("setting")) {
            WebServerSetting item = settings.getItemByID(Integer.parseInt(setting.getAttributeValue("id")));
            if (item != null) {
                setting.setAttribute("value", item.value);
            }
        }
    }
}
