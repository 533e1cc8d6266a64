/*
 * Copies a backed-up trust token into the Tomcat web application's WEB-INF/xml folder without
 * contacting the server. run builds the target path from mstr.trust.tomcat.path and the trust
 * server name, refuses to overwrite an existing token file, and writes the bytes of the matching
 * backup file unchanged.
 */
package com.daldario.gcxi.mstr.utils;

import com.microstrategy.web.objects.WebObjectsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TrustTokenRestorer extends UtilityApp {

    /**
     * Path relative to the working directory; TrustTokenCreator writes its backups here.
     */
    public static String BACKUP_DIR = "TrustBackup";

    public static void main(String[] args) throws IOException, WebObjectsException {
        TrustTokenRestorer restorer = new TrustTokenRestorer(args);
        restorer.run();
    }

    public TrustTokenRestorer(String[] args) throws WebObjectsException, IOException {
        super(args);
    }

    @Override
    public void run() {
        // Read properties
        String  path = this.props.getProperty("mstr.trust.tomcat.path");
        if (path == null) {
            logger.error("There is no property: 'mstr.trust.tomcat.path' ");
            // Unlike the later checks, a missing Tomcat path returns without exiting with code 1.
            return;
        }
        String trustServer = this.props.getProperty("mstr.trust.server");
        if (trustServer == null) {
            // Same default as TrustTokenCreator: the server name is used when no trust server is
            // given.
            trustServer = this.props.getProperty("mstr.server");
        }

        path += "/webapps/MicroStrategy/WEB-INF/xml";

        // Check folder:
        File file = new File(path);
        if (! file.exists() && !file.isDirectory() ) {
            logger.error("Can not find folder: '" + path + "'");
            System.exit(1);
        }

        // Check token
        path += "/" + trustServer.toUpperCase() + ".token";
        file = new File(path);
        // An existing token file is never overwritten; the process exits with code 1.
        if (file.exists()) {
            logger.warn("Token '" + path + "' has already exist in system.");
            System.exit(1);
        }

        try {
            // Read token
            byte[] token = readBackUpFile(trustServer);
            // Bytes are copied exactly as read, so the token file keeps whatever encoding the
            // backup has.
            writeFile(file, token);
            logger.warn("Token '" + path + "' was restored successfully.");
        }
        catch (Exception ex) {
            logger.error(ex);
            System.exit(1);
        }
    }

    private byte[] readBackUpFile(String serverName) throws IOException {
        // Example: server host1 gives TrustBackup/HOST1.token; a missing file raises
        // FileNotFoundException, which run turns into exit code 1.
        String  name = serverName.toUpperCase() + ".token";
        File file = new File(BACKUP_DIR + "/" + name);
        if ( !file.exists()) {
            throw new FileNotFoundException(name);
        }

        return readFile(file);
    }
}
