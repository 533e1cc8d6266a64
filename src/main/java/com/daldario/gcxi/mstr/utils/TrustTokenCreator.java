/*
 * Creates or recovers a trusted-authentication token for a web server instance and keeps up to
 * three copies: the token file in the Tomcat web application's WEB-INF/xml folder, a row in a
 * metadata database table, and a backup file under TrustTokenRestorer.BACKUP_DIR. run first checks
 * the folder. If the token file already exists, it only backs that file up; otherwise it asks the
 * server session for a new token, writes the file and inserts or updates the database row. If the
 * server reports the web server as already registered, the token is read back from the database
 * instead. Most failures end the process with exit code 1.
 */
package com.daldario.gcxi.mstr.utils;

import com.martiansoftware.jsap.Parameter;
import com.microstrategy.web.objects.WebObjectsException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class TrustTokenCreator extends UtilityApp {

    /**
     * Opened lazily by connectMetaDB, reused by every query, and closed by closeMetaDBConn.
     */
    private Connection _metaDBConn = null;

    private File _tokenFile;
    private String _webAlias;
    private String _token;

    /**
     * Field initializers run after the UtilityApp constructor has loaded props, so these lookups
     * work; a missing property ends the process before run.
     */
    private final String _tokenTable = loadMandatoryProp("mstr.db.token.table");
    private final String _webinstColumn = loadMandatoryProp("mstr.db.token.column.webinst");
    private final String _tokenvalColumn = loadMandatoryProp("mstr.db.token.column.tokenval");

    public static void main(String[] args) throws IOException, WebObjectsException {
        TrustTokenCreator creator = new TrustTokenCreator(args);
        creator.connectToServer();
        creator.run();
        creator.disconnect();
    }

    public TrustTokenCreator(String[] args) throws WebObjectsException, IOException {
        super(args);
    }

    @Override
    public void run() {
        // Read properties
        String tomcatRoot = loadMandatoryProp("mstr.trust.tomcat.path");
        String trustServer = props.getProperty("mstr.trust.server", serverName);
        this._webAlias = props.getProperty("mstr.trust.webinstance", "http://" + trustServer.toLowerCase() + ":8080/MicroStrategy/servlet/");

        String path = tomcatRoot + "/webapps/MicroStrategy/WEB-INF/xml";
        File tokenDir = new File(path);
        if (! tokenDir.exists() && !tokenDir.isDirectory() ) {
            logger.error("Can not find folder: '" + path + "'");
            // The session is closed here because System.exit skips the disconnect call in main.
            disconnect();
            System.exit(1);
        }

        // Check token
        path += "/" + trustServer.toUpperCase() + ".token";
        this._tokenFile = new File(path);
        try {
            byte[] tokenBytes = null;
            // An existing file is left untouched and neither the server nor the database is
            // changed; only a backup copy is made.
            if ( _tokenFile.exists() && !_tokenFile.isDirectory()) {
                logger.warn("Token '" + path + "' already exists in system.");
                // Read token for future backup creation
                tokenBytes = readFile(this._tokenFile);
            }
            else {
                // Token is generated in session
                this._token = session.generateNewTrustToken(this._webAlias);
                // The token file is written in UTF-16, and the backup bytes below use the same
                // UTF-16 encoding.
                writeToken();
                tokenBytes = this._token.getBytes("UTF-16");
                logger.info("Trust token was created successfully.");

                // Runs after the file is written, so a database failure exits with the token file
                // already in place.
                writeTokenToMetaDB();
            }

            if (tokenBytes != null) {
                createBackUpFile(tokenBytes, trustServer);
            }

            closeMetaDBConn();
        }
        catch (WebObjectsException e) {
            // The server error is recognised only by its message text; it means the alias is
            // already registered, so the stored token is used instead of a new one.
            if (e.getMessage() != null && e.getMessage().contains("There is a registered trusted web server with name")) {
                // Null when the table has no row for this alias.
                this._token = readTokenFromMetaDB();

                if (this._token != null) {
                    writeToken();
                    logger.info("Restored token for web server instance '" + this._webAlias + "' from meta DB.");

                    createBackUpFile(this._token.getBytes(StandardCharsets.UTF_16), trustServer);
                }
                else {
                    // In this case no file or backup is written and the process does not exit with
                    // an error code.
                    logger.error("Token for webserver instance '" + this._webAlias + "' can't be restored.\n"
                        + "Trust connection was NOT established. See GCLOUD-8783 for details.\n"
                        + "It can be set up manually using different 'Web Server Application' alias."
                        );
                }
                closeMetaDBConn();
            }
            else {
                // Any other server error closes the session and ends the process.
                disconnect();
                logger.error(e.getMessage(), e);
                System.exit(1);
            }
        }
        catch (Exception ex){
            disconnect();
            closeMetaDBConn();
            logger.error(ex.getMessage(), ex);
            System.exit(1);
        }
    }

    /**
     * Writes _token as UTF-16 to _tokenFile, so run must set both fields before calling it.
     */
    private void writeToken() {
        try {
            writeFile(this._tokenFile, this._token, "UTF-16");
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            System.exit(1);
        }
    }

    private String readTokenFromMetaDB() {
        String  token = null;

        // Table and column names come from configuration and are concatenated into the SQL; only
        // the alias is bound as a parameter.
        String sql = "SELECT " + this._tokenvalColumn +
                " FROM " + this._tokenTable + " " +
                "WHERE " + this._webinstColumn + " = ?";
        try (PreparedStatement stmt = connectMetaDB().prepareStatement(sql) ) {
            stmt.setString(1, this._webAlias);
            ResultSet rs = stmt.executeQuery();

            // Only the first matching row is read.
            if(rs.next())
                token = rs.getString(this._tokenvalColumn);
        }
        catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
            System.exit(1);
        }

        return token;
    }

    private void writeTokenToMetaDB() {
        String sql;
        String  action;
        String firstValue;
        String secondValue;
        // Looks for an existing row to choose between insert and update, reusing the same lazily
        // opened connection.
        String token = readTokenFromMetaDB();
        if (token == null){
            sql = "INSERT INTO " + this._tokenTable + " (" + this._webinstColumn +
                    ", " + this._tokenvalColumn + ") " +
                    "VALUES (?, ?)";
            firstValue = this._webAlias;
            secondValue = this._token;
            action = "Inserted ";
        }
        else {
            // The parameter order is reversed for the update: the token comes first for SET and
            // the alias second for WHERE.
            sql = "UPDATE " + this._tokenTable + " " +
                    "SET " + this._tokenvalColumn + " = ? " +
                    "WHERE " + this._webinstColumn + " = ?";
            firstValue = this._token;
            secondValue = this._webAlias;
            action = "Upadted ";
        }

        try ( PreparedStatement stmt = connectMetaDB().prepareStatement(sql)) {
            stmt.setString(1, firstValue);
            stmt.setString(2, secondValue);
            stmt.executeUpdate();
            logger.info(action + " token for web server instance '" + this._webAlias + "' in meta DB.");

        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
            System.exit(1);
        }
    }

    /**
     * Driver class, URL and credentials are read only on first use, so they are needed only when a
     * code path reaches the database.
     */
    private Connection connectMetaDB() {
        if (this._metaDBConn == null) {
            try {
                String clazz = loadMandatoryProp("mstr.db.driver");
                String url = loadMandatoryProp("mstr.db.url");
                String user = loadMandatoryProp("mstr.db.login");
                String password = loadMandatoryProp("mstr.db.password");

                // Loading the driver class registers it with DriverManager for drivers that need
                // explicit loading.
                Class.forName(clazz);
                this._metaDBConn = DriverManager.getConnection(url, user, password);
                logger.info("Connection success to '" + this._metaDBConn.getMetaData().getURL() + "'");
            } catch (SQLException | ClassNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
                System.exit(1);
            }
        }
        return this._metaDBConn;
    }

    /**
     * Does nothing when no connection was opened; errors on close are logged only.
     */
    private void closeMetaDBConn() {
        if ( this._metaDBConn != null ) {
            try {
                this._metaDBConn.close();
            } catch (SQLException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * The backup is written to BACKUP_DIR relative to the working directory and named after the
     * upper-cased server name, the same name TrustTokenRestorer reads back.
     */
    private void createBackUpFile(byte[] token, String serverName) {
        try {
            File dir = new File(TrustTokenRestorer.BACKUP_DIR);
            dir.mkdirs();

            File file = new File(dir, serverName.toUpperCase() + ".token");
            writeFile(file, token);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            System.exit(1);
        }
    }

    /**
     * Returns only non-null values; a missing property is logged and ends the process.
     */
    private String loadMandatoryProp(String name){
        String  val = props.getProperty(name);

        if (val == null) {
            logger.error("Mandatory property missing: '" + name + "'.");
            System.exit(1);
        }
        return val;
    }

    @Override
	protected List<Parameter> createCommandLineParams( ) {
        List<Parameter> result = super.createCommandLineParams();

        // Long flags equal the property names read in run, so these options override the matching
        // entries in the property file.
        result.add( newOptionalArg('c', "mstr.trust.tomcat.path", "Catalina home page.") );
        result.add( newOptionalArg('t', "mstr.trust.server", "MicroStrategy trust server.") );

        return result;
    }
}
