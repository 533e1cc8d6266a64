/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import org.jdom2.Element;

/**
 * A database instance (type 29).
 */
public class WebDBRole extends WebObjectInfo {
    WebDBRole(Element element) {
        super(element);
    }
}
