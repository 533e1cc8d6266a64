/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import java.util.UUID;

import org.jdom2.Element;
import org.jdom2.filter.Filters;

public class WebObjectSource {
    private final WebIServerSession session;

    WebObjectSource(WebIServerSession session) {
        this.session = session;
    }

    /**
     * The selected project's root folder.
     */
    public WebFolder getRoot() throws WebObjectsException {
        return new WebFolder(session.projectRoot());
    }

    public WebObjectInfo getObject(String id, int type, boolean populate) throws WebObjectsException {
        for (Element e : session.connect().getDescendants(Filters.element("object"))) {
            if (id.equals(e.getAttributeValue("id")) && String.valueOf(type).equals(e.getAttributeValue("type"))) {
                WebObjectInfo result = WebObjectInfo.of(e);
                if (populate) {
                    result.populate();
                }
                return result;
            }
        }
        throw new WebObjectsException("Object '" + id + "' of type " + type + " does not exist");
    }

    /**
     * Path is backslash-separated below the project's root folder, e.g. "Public Objects\Searches".
     */
    public WebObjectInfo getObjectByPath(String path, int type) throws WebObjectsException {
        Element e = session.projectRoot();
        for (String name : path == null ? new String[0] : path.split("\\\\")) {
            e = child(e, name, null);
            if (e == null) {
                throw new WebObjectsException("Path '" + path + "' does not exist");
            }
        }
        if (!e.getAttributeValue("type").equals(String.valueOf(type))) {
            throw new WebObjectsException("Object '" + path + "' is not of type " + type);
        }
        return WebObjectInfo.of(e);
    }

    /**
     * The ID of the configuration folder marked with that folder number.
     */
    public String getFolderID(int folderName) throws WebObjectsException {
        for (Element e : session.connect().getDescendants(Filters.element("object"))) {
            if (String.valueOf(folderName).equals(e.getAttributeValue("folder"))) {
                return e.getAttributeValue("id");
            }
        }
        throw new WebObjectsException("Folder " + folderName + " does not exist");
    }

    public WebSearch getNewSearchObject() throws WebObjectsException {
        session.connect();
        return new WebSearch(session);
    }

    /**
     * Stores the search's definition as a search object (type 39) with a new ID in the folder.
     */
    public WebObjectInfo saveAs(WebSearch search, String name, WebFolder folder, boolean overwrite)
            throws WebObjectsException {
        session.connect();
        Element existing = child(folder.element, name, "39");
        if (existing != null) {
            if (!overwrite) {
                throw new WebObjectsException("Search '" + name + "' already exists");
            }
            folder.element.removeContent(existing);
        }
        Element e = new Element("object").setAttribute("id", UUID.randomUUID().toString().replace("-", "").toUpperCase())
                .setAttribute("name", name).setAttribute("type", "39").setAttribute("domain", String.valueOf(search.domain));
        for (Integer type : search.types) {
            e.addContent(new Element("searchType").setText(type.toString()));
        }
        for (WebFolder excluded : search.excludeRoots) {
            e.addContent(new Element("exclude").setAttribute("id", excluded.getID()));
        }
        folder.element.addContent(e);
        session.save("saved search '" + name + "' in folder '" + folder.getName() + "'");
        return WebObjectInfo.of(e);
    }

    public void save(WebObjectInfo object) throws WebObjectsException {
        session.connect();
        object.store();
        session.save("saved object '" + object.getName() + "'");
    }

    private static Element child(Element parent, String name, String type) {
        for (Element e : parent.getChildren("object")) {
            if (e.getAttributeValue("name").equals(name) && (type == null || type.equals(e.getAttributeValue("type")))) {
                return e;
            }
        }
        return null;
    }
}
