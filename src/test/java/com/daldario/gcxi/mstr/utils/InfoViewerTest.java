/*
 * Writes an ids file mapping IDs to types and runs InfoViewer. It checks that the found RP02 is
 * listed under "found objects" with its backslash-separated folder path, while XX99 and MT01
 * appear under "not found objects" with the type given in the file.
 */
package com.daldario.gcxi.mstr.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class InfoViewerTest extends ToolTestBase {

    @Test
    void writesFolderPathsOfFoundObjectsAndTypesOfTheRest() throws Exception {
        Path ids = Files.writeString(dir.resolve("ids.properties"), "RP02=3\nXX99=4\nMT01=metric\n");
        Path out = dir.resolve("info.txt");
        start(new InfoViewer(args("mstr.ids=" + ids, "mstr.info.out=" + out)));

        String[] info = Files.readString(out).split("not found objects: \n");
        assertTrue(info[0].endsWith("found objects: \nRP02 path: Public Objects\\Reports\\Drafts\\Draft Report\n\n"));
        assertTrue(info[1].contains("XX99 type: 4\n"));
        assertTrue(info[1].contains("MT01 type: metric\n"));
    }
}
