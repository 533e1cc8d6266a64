/*
 * Base class for the command-line tools. The constructor parses arguments with JSAP, loads the
 * property file named by the mandatory props option, overlays command-line values onto it and sets
 * up logging. Subclasses add options by overriding createCommandLineParams, which the constructor
 * calls before any subclass field is initialized, and they implement run. connectToServer fills an
 * Intelligence Server session from the mstr.* properties; setProject and disconnect act on that
 * session, so connectToServer must be called first. Helpers read and write whole files as bytes or
 * as encoded text.
 */
package com.daldario.gcxi.mstr.utils;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.microstrategy.utils.log.LogManager;
import com.microstrategy.web.objects.WebIServerSession;
import com.microstrategy.web.objects.WebObjectsException;
import com.microstrategy.web.objects.WebObjectsFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class UtilityApp {
    public static final String DEFAULT_CONFIG_PATH = "app.properties";

    /**
     * Used when mstr.port is absent.
     */
    public static final int     DEFAULT_PORT = 34952;

    /**
     * Command line properties
     */
    protected Properties props;

    protected WebIServerSession session;

    /**
     * Server to connect to
     */
    protected String  serverName, userName, userPassword, projectName;
    protected Integer serverPort;

    /**
     * Static, so each constructor replaces it with a logger named after its own class.
     */
    public static Logger logger;

    /**
     *
     * @param args - Command line arguments
     * @throws com.microstrategy.web.objects.WebObjectsException
     * @throws java.io.IOException
     */
    public UtilityApp(String[] args) throws WebObjectsException, IOException {

        // Parsing comes first because the mstr.log check below reads its result.
        props = processCommandLineArgs(args);

        logger = Logger.getLogger(getClass());
        // Only the exact value false triggers logOff, which reconfigures the MicroStrategy
        // LogManager and leaves this log4j logger as it is.
        if ("false".equals(props.getProperty("mstr.log"))) {
            logOff();
        }
    }

    /*
     * Connect and login to server
     * reading the server name / credentials from command line args
     */
    public void connectToServer() {
        readServerConfig();

        logger.info( "Connecting to: '" + serverName + ":" + serverPort + "' as: '" + userName + "'" );

        // The session object gets the server, port and credentials read above; setProject and the
        // subclasses' work use it afterwards.
        this.session = WebObjectsFactory.getInstance().getIServerSession();
        this.session.setApplicationType(8);
        this.session.setServerName(serverName);
        this.session.setServerPort(serverPort);
        this.session.setLogin(userName);
        this.session.setPassword(userPassword);
    }

    public void setProject(String projectName) {
        logger.info( "Select: '" + projectName + "'" );

        this.projectName = projectName;
        this.session.setProjectName(projectName);
    }

    public void disconnect() {
        try {
            // Errors on close are ignored.
            this.session.closeSession();
        } catch (WebObjectsException e) {}
    }

    /**
     * Read server and credentials configuration from command line args
     */
    private void readServerConfig() {

        serverName = props.getProperty("mstr.server");
        if (serverName == null) {
            throw new RuntimeException("There is no property: 'mstr.server' ");
        }

        String  portProperty = props.getProperty("mstr.port");
        // Example: with mstr.port absent the port is DEFAULT_PORT; a non-numeric value throws
        // NumberFormatException.
        serverPort = DEFAULT_PORT;
        if (portProperty != null) {
            serverPort = Integer.parseInt(portProperty);
        }

        userName = props.getProperty("mstr.user");
        if (userName == null) {
            // Missing user defaults to Administrator.
            userName = "Administrator";
        }

        userPassword = props.getProperty("mstr.password");
        if (userPassword == null) {
            userPassword = "";
        }

    }

    /*
     * Do the work
     */
    public abstract void run();

    /*
     * Load file, place it to byte array; return the array
     */
    public byte[] readFile(File file) throws IOException {
        FileInputStream fin = new FileInputStream(file);
        // The array is sized from available() and filled by a single read.
        byte[]  bytes = new byte[fin.available()];
        fin.read(bytes);
        fin.close();
        return bytes;
    }

    /*
     * Write file with charset content
     */
    public void writeFile(File file, String text, String charsetName) throws IOException {
        // Encodes the text with the named charset; TrustTokenCreator passes UTF-16.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charsetName));
        writer.write(text);
        writer.close();
    }

    /*
     * Write file with binary content
     */
    public void writeFile(File file, byte[] bytes) throws IOException {
        // Creates the file or truncates an existing one before writing.
        FileOutputStream fout = new FileOutputStream(file);
        fout.write(bytes);
        fout.close();
    }

    /**
     * @param args
     *            - command line arguments
     * @return - parsed properties from the args and external configuration
     * @throws java.io.IOException
     */
    protected Properties processCommandLineArgs(String[] args)
            throws IOException {
        SimpleJSAP jsap = null;

        // Calls the overridable method during construction, so overrides must not rely on their
        // own instance fields.
        List<Parameter> xparams = createCommandLineParams();
        Parameter[] params = new Parameter[xparams.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = xparams.get(i);
        }

        try {
            jsap = new SimpleJSAP("MstrSchemaGenerator", "", params);
        } catch (JSAPException e) {
            System.err.println(e);
            System.exit(1);
        }
        JSAPResult cmdLineArgs = jsap.parse(args);
        // True when SimpleJSAP printed help or a parse error, for example when props is missing,
        // so the tool exits instead of running.
        if (jsap.messagePrinted()) {
            System.exit(1);
        }

        // Command line values override the ones from the property file
        String cfgFileName = cmdLineArgs.getString("props");
        // Only keys already in the property file can be overridden; an option whose name is not a
        // key there is dropped. Example: -s Host2 replaces mstr.server only when the file defines
        // mstr.server.
        Properties props = loadConfiguration(cfgFileName);
        // When args_encoded is exactly true, each overriding value is URL-decoded as UTF-8, so
        // a%20b becomes a b.
        boolean encoded = "true".equals(cmdLineArgs.getString("args_encoded"));
        for(String name: props.stringPropertyNames()) {
            String value = cmdLineArgs.getString(name);
            if (value != null) {
                props.setProperty(name, encoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }

        return props;

    }

    /**
     * Create command line params presumably to be extended in derived classes.
     *
     * @return List of command line params.
     */
    protected List<Parameter> createCommandLineParams() {

        List<Parameter> result = new ArrayList<>();
        result.add(newOptionalArg('e', "args_encoded", "Are the cmd line args URL encoded?"));
        // Connection parameters
        result.add(newOptionalArg('s', "mstr.server", "MicroStrategy server name."));
        result.add(newOptionalArg('p', "mstr.port", "Port for MicroStrategy server connection."));
        result.add(newOptionalArg('l', "mstr.user", "Login for MicroStrategy server connection."));
        result.add(newOptionalArg('w', "mstr.password", "Password for MicroStrategy server connection."));
        // Config file to load parameters
        result.add(newMandatoryArg('o', "props", "Property file."));

        return result;
    }

    protected FlaggedOption newMandatoryArg(char shortFlag, String longFlag, String help) {
        // The long flag also serves as the option ID, so results are fetched by property name;
        // required=true makes JSAP report a missing value.
        return new FlaggedOption(longFlag, JSAP.STRING_PARSER, null, true, shortFlag, longFlag, help);
    }

    protected FlaggedOption newOptionalArg(char shortFlag, String longFlag, String help) {
        // Same as newMandatoryArg, but with required=false, so an absent option yields null.
        return new FlaggedOption(longFlag, JSAP.STRING_PARSER, null, false, shortFlag, longFlag, help);
    }

    /**
     * fileName comes from the mandatory props option; a missing file throws FileNotFoundException
     * out of the constructor.
     */
    private Properties loadConfiguration(String fileName) throws IOException {
        Properties result = new Properties();
        InputStream in = new FileInputStream(fileName);
        result.load(in);
        in.close();
        return result;
    }

    private void logOff() throws IOException {
        // Sets both the root level and the console handler level to OFF.
        String logSettings = "level=OFF\n"
                + "handlers=consoleH\n"
                + "consoleH.class=com.microstrategy.utils.log.ConsoleHandler\n"
                + "consoleH.formatter=com.microstrategy.utils.log.ExtendedFormatter\n"
                + "consoleH.level=OFF";
        InputStream logSettingsStream = new ByteArrayInputStream(logSettings.getBytes(StandardCharsets.UTF_8));
        LogManager.getLogManager().readConfiguration(logSettingsStream);
        logSettingsStream.close();
    }
}
