/*
 * Tests TrustTokenCreator and TrustTokenRestorer against the copied metadata, an in-memory H2
 * database built from trust_token.sql, and a Tomcat folder in the temporary directory. The creator
 * should register a token for the alias, write it to the token file in UTF-16, record it in
 * trust_token and copy the file to the backup folder. An existing token file is reused without
 * touching the server or database, a registered alias gets the same token back, and an existing
 * row is updated. The restorer puts the backup back, and a failed login ends the creator process
 * with status 1.
 */
package com.daldario.gcxi.mstr.utils;

import static java.nio.charset.StandardCharsets.UTF_16;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TrustTokenCreator and TrustTokenRestorer, with an in-memory meta DB made from the shipped schema.
 */
class TrustTokenTest extends ToolTestBase {
    /**
     * The name the creator is expected to register as a trusted server, also used as the
     * web_instance key of the database row.
     */
    private static final String ALIAS = "http://gcxi-host:8080/MicroStrategy/servlet/";

    private Connection db;
    private String[] args;
    private Path token, backup;

    @BeforeEach
    void prepare() throws Exception {
        // Naming the database after the temporary folder gives each test its own database.
        // DB_CLOSE_DELAY=-1 keeps it open after this connection for as long as the JVM runs, so
        // the tools' own connections see the schema.
        String url = "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1";
        db = DriverManager.getConnection(url, "sa", "");
        try (InputStream schema = getClass().getResourceAsStream("/trust_token.sql")) {
            db.createStatement().execute(new String(schema.readAllBytes()));
        }
        Path tomcat = dir.resolve("tomcat");
        // The server is gcxi-host in the properties, yet the tests expect the token file under the
        // upper-case name.
        token = Files.createDirectories(tomcat.resolve("webapps/MicroStrategy/WEB-INF/xml")).resolve("GCXI-HOST.token");
        // BACKUP_DIR is static, so it is set before every test to point the backup into that
        // test's own folder.
        TrustTokenRestorer.BACKUP_DIR = dir.resolve("TrustBackup").toString();
        backup = dir.resolve("TrustBackup/GCXI-HOST.token");
        args = args("mstr.trust.tomcat.path=" + tomcat, "mstr.db.driver=org.h2.Driver", "mstr.db.url=" + url,
                "mstr.db.login=sa", "mstr.db.password=", "mstr.db.token.table=trust_token",
                "mstr.db.token.column.webinst=web_instance", "mstr.db.token.column.tokenval=token_value");
    }

    private List<String> rows() throws Exception {
        List<String> result = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery("SELECT web_instance, token_value FROM trust_token");
        while (rs.next()) {
            result.add(rs.getString(1) + "=" + rs.getString(2));
        }
        return result;
    }

    @Test
    void createsTokenFileRecordsItAndBacksItUp() throws Exception {
        start(new TrustTokenCreator(args));

        String registered = find("trustedServer", ALIAS).getAttributeValue("token");
        assertEquals(registered, Files.readString(token, UTF_16));
        assertEquals(List.of(ALIAS + "=" + registered), rows());
        assertArrayEquals(Files.readAllBytes(token), Files.readAllBytes(backup));
    }

    @Test
    void restorerPutsBackTheCreatorsBackupForALowerCaseServer() throws Exception {
        start(new TrustTokenCreator(args));
        byte[] created = Files.readAllBytes(token);
        Files.delete(token);

        new TrustTokenRestorer(args).run();

        assertArrayEquals(created, Files.readAllBytes(token));
    }

    @Test
    void loginFailureEndsWithStatusOneAndNoToken() throws Exception {
        // Appends a wrong password to the properties written in prepare. The creator then runs in
        // a separate JVM aimed at the same metadata, so that its exit status can be read.
        Files.writeString(dir.resolve("test.properties"), "\nmstr.password=wrong", StandardOpenOption.APPEND);
        Process creator = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Diserver.metadata=" + metadata, "-cp", System.getProperty("java.class.path"),
                TrustTokenCreator.class.getName(), args[0], args[1]).inheritIO().start();

        assertEquals(1, creator.waitFor());
        assertFalse(Files.exists(token));
    }

    @Test
    void existingTokenFileIsReusedWithoutTheServerOrDb() throws Exception {
        Files.writeString(token, "OLD", UTF_16);

        start(new TrustTokenCreator(args));

        assertEquals("OLD", Files.readString(token, UTF_16));
        assertEquals(List.of(), rows());
        assertNull(find("trustedServer", ALIAS));
        assertArrayEquals(Files.readAllBytes(token), Files.readAllBytes(backup));
    }

    @Test
    void registeredAliasIsRestoredFromTheMetaDb() throws Exception {
        start(new TrustTokenCreator(args));
        byte[] created = Files.readAllBytes(token);
        Files.delete(token);
        Files.delete(backup);

        start(new TrustTokenCreator(args));

        assertArrayEquals(created, Files.readAllBytes(token));
        assertArrayEquals(created, Files.readAllBytes(backup));
    }

    @Test
    void newTokenForAKnownAliasUpdatesItsRow() throws Exception {
        PreparedStatement insert = db.prepareStatement("INSERT INTO trust_token VALUES (?, 'OLD')");
        insert.setString(1, ALIAS);
        insert.executeUpdate();

        start(new TrustTokenCreator(args));

        assertEquals(List.of(ALIAS + "=" + Files.readString(token, UTF_16)), rows());
    }
}
