/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

/**
 * Each instance holds one session and the object source working through it.
 */
public class WebObjectsFactory {
    private final WebIServerSession session = new WebIServerSession(this);
    private final WebObjectSource objectSource = new WebObjectSource(session);

    public static WebObjectsFactory getInstance() {
        return new WebObjectsFactory();
    }

    public WebIServerSession getIServerSession() {
        return session;
    }

    public WebObjectSource getObjectSource() {
        return objectSource;
    }
}
