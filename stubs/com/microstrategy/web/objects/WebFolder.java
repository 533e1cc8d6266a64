/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * A folder (type 8), or the results of a search; its children are read by populate.
 */
public class WebFolder extends WebObjectInfo {
    final List<WebObjectInfo> children = new ArrayList<>();

    WebFolder(Element element) {
        super(element);
    }

    @Override
    public void populate() {
        children.clear();
        for (Element child : element.getChildren("object")) {
            children.add(of(child));
        }
    }

    public int size() {
        return children.size();
    }

    public int getChildCount() {
        return children.size();
    }

    public WebObjectInfo get(int index) {
        return children.get(index);
    }
}
