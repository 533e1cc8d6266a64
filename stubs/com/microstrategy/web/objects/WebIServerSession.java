/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import com.microstrategy.utils.log.LogManager;

/**
 * Loads the metadata file on the first call to the server, checking the login and the project,
 * and writes it back after each change.
 */
public class WebIServerSession {
    private final WebObjectsFactory factory;
    private String serverName, login, password, projectName;
    private int serverPort;
    private File file;
    private Document metadata;

    WebIServerSession(WebObjectsFactory factory) {
        this.factory = factory;
    }

    public WebObjectsFactory getFactory() {
        return factory;
    }

    /**
     * The type is ignored in this stub, unlike the SDK, where it sets the session's application
     * type.
     */
    public void setApplicationType(int type) {
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Here the port only appears in connect's error message, whereas the SDK session connects to
     * the server on it.
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Here closing only drops the loaded metadata, so the next call re-reads the file and checks
     * the login again. The SDK instead ends the session on the server.
     */
    public void closeSession() throws WebObjectsException {
        metadata = null;
    }

    public String generateNewTrustToken(String alias) throws WebObjectsException {
        Element root = connect().getRootElement();
        for (Element trusted : root.getChildren("trustedServer")) {
            if (alias.equals(trusted.getAttributeValue("name"))) {
                throw new WebObjectsException("There is a registered trusted web server with name '" + alias + "'");
            }
        }
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String token = HexFormat.of().withUpperCase().formatHex(bytes);
        root.addContent(new Element("trustedServer").setAttribute("name", alias).setAttribute("token", token));
        save("registered trusted web server '" + alias + "'");
        return token;
    }

    /**
     * Stores the values as preferences of the selected project at the given level.
     */
    public void savePreferences(String level, Map<String, String> values) throws WebObjectsException {
        Element project = projectRoot().getParentElement();
        for (Map.Entry<String, String> value : values.entrySet()) {
            Element pref = null;
            for (Element e : project.getChildren("preference")) {
                if (level.equals(e.getAttributeValue("level")) && value.getKey().equals(e.getAttributeValue("name"))) {
                    pref = e;
                }
            }
            if (pref == null) {
                pref = new Element("preference").setAttribute("level", level).setAttribute("name", value.getKey());
                project.addContent(pref);
            }
            pref.setAttribute("value", value.getValue());
        }
        save("saved " + level + " preferences of project '" + projectName + "'");
    }

    Document connect() throws WebObjectsException {
        if (metadata == null) {
            String path = System.getProperty("iserver.metadata");
            if (path == null) {
                throw new WebObjectsException("Cannot connect to " + serverName + ":" + serverPort + ": -Diserver.metadata is not set");
            }
            try {
                file = new File(path);
                metadata = new SAXBuilder().build(file);
            } catch (JDOMException | IOException e) {
                throw new WebObjectsException("Cannot read metadata '" + path + "': " + e.getMessage());
            }
            boolean known = false;
            for (Element user : metadata.getRootElement().getChildren("user")) {
                known |= user.getAttributeValue("login").equals(login) && user.getAttributeValue("password").equals(password);
            }
            if (!known) {
                metadata = null;
                throw new WebObjectsException("Login failure for user '" + login + "'");
            }
        }
        if (projectName != null) {
            projectRoot(metadata);
        }
        return metadata;
    }

    /**
     * The root folder of the selected project.
     */
    Element projectRoot() throws WebObjectsException {
        return projectRoot(connect());
    }

    private Element projectRoot(Document metadata) throws WebObjectsException {
        for (Element project : metadata.getRootElement().getChildren("project")) {
            if (project.getAttributeValue("name").equals(projectName)) {
                return project.getChild("object");
            }
        }
        throw new WebObjectsException("Project '" + projectName + "' does not exist");
    }

    void save(String change) throws WebObjectsException {
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(metadata, out);
        } catch (IOException e) {
            throw new WebObjectsException("Cannot write metadata: " + e.getMessage());
        }
        LogManager.getLogManager().log(change);
    }
}
