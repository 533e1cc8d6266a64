/*
 * Runs ServerConfigApplier with a history database name and a user affinity flag, and checks the
 * settings stored on the GCXI Server object. With a database name absent from the metadata, run
 * throws and the metadata file stays byte-identical to the sample.
 */
package com.daldario.gcxi.mstr.utils;

import static java.util.stream.Collectors.toMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerConfigApplierTest extends ToolTestBase {

    @Test
    void setsHistoryDbAndUserAffinityOnTheServerDefinition() throws Exception {
        start(new ServerConfigApplier(args("mstr.history.db=History List DB", "mstr.user.affinityFlag=2")));

        Map<String, String> settings = find("object", "GCXI Server").getChildren("setting").stream()
                .collect(toMap(e -> e.getAttributeValue("id"), e -> e.getAttributeValue("value")));
        assertEquals(Map.of("108", "DB01", "109", "1", "124", "2", "125", "2"), settings);
    }

    @Test
    void unknownDbRoleChangesAndSavesNothing() throws Exception {
        ServerConfigApplier app = new ServerConfigApplier(args("mstr.history.db=No DB", "mstr.user.affinityFlag=2"));
        // Connects without start so that run alone sits inside assertThrows.
        app.connectToServer();

        assertThrows(RuntimeException.class, app::run);
        assertTrue(metadataUnchanged());
    }
}
