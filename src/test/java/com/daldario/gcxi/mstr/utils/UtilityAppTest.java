/*
 * Checks option handling through InfoViewer: -o names the property file, and -s replaces
 * mstr.server, URL-decoded only when -e true is given (the second construction, without -e, keeps
 * the raw value). Connecting with no port, user or password in the file fills in 34952,
 * Administrator and an empty password.
 */
package com.daldario.gcxi.mstr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UtilityAppTest extends ToolTestBase {

    @Test
    void commandLineReplacesFileKeysAndDefaultsFillTheConnection() throws Exception {
        String[] file = args();
        InfoViewer app = new InfoViewer(new String[] {file[0], file[1], "-e", "true", "-s", "my%20host", "-l", "bob"});
        assertEquals("my host", app.props.getProperty("mstr.server"));
        // mstr.user is not in the file, so -l is dropped
        assertNull(app.props.getProperty("mstr.user"));
        app.connectToServer();
        assertEquals(34952, app.serverPort);
        assertEquals("Administrator", app.userName);
        assertEquals("", app.userPassword);

        app = new InfoViewer(new String[] {file[0], file[1], "-s", "my%20host"});
        assertEquals("my%20host", app.props.getProperty("mstr.server"));
    }
}
