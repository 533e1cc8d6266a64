/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import org.jdom2.Element;

/**
 * An object element of the metadata: id, name, type and optional subtype.
 */
public class WebObjectInfo {
    final Element element;

    WebObjectInfo(Element element) {
        this.element = element;
    }

    static WebObjectInfo of(Element element) {
        switch (element.getAttributeValue("type")) {
            case "8": return new WebFolder(element);
            case "29": return new WebDBRole(element);
            case "33": return new WebServerDef(element);
            default: return new WebObjectInfo(element);
        }
    }

    public String getID() {
        return element.getAttributeValue("id");
    }

    public String getName() {
        return element.getAttributeValue("name");
    }

    public int getType() {
        return Integer.parseInt(element.getAttributeValue("type"));
    }

    /**
     * The folder holding this object; null above a project's root folder.
     */
    public WebObjectInfo getParent() {
        Element parent = element.getParentElement();
        return "object".equals(parent.getName()) ? of(parent) : null;
    }

    /**
     * The stand-in always reads whole objects, whatever the flags ask for.
     */
    public void setFlags(int flags) {
    }

    /**
     * Reads the object's contents from the metadata; a plain object has none.
     */
    public void populate() throws WebObjectsException {
    }

    /**
     * Writes changed contents back into the metadata before it is saved.
     */
    void store() {
    }
}
