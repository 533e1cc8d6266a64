/*
 * Runs MMPCreator against the copied metadata with an objects XML listing folders, then reads back
 * from the metadata file the saved search named mmpSearch. The first test checks that the search
 * sits in the Searches folder and excludes the folders missing from the XML. It also checks that
 * the merge config names the search's ID, the package file, the source server and project, and the
 * log file. The second test checks that with recursively='true' only folders marked exclude='true'
 * are excluded.
 */
package com.daldario.gcxi.mstr.utils;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class MMPCreatorTest extends ToolTestBase {

    /**
     * Writes the objects XML and runs the tool with the package, merge config and log paths inside
     * the temporary directory. find gives null if no object named mmpSearch was saved.
     */
    private Element run(String objects) throws Exception {
        Path xml = Files.writeString(dir.resolve("objects.xml"), objects);
        start(new MMPCreator(args("mstr.objects=" + xml, "mstr.mmp.file=" + dir.resolve("GCXI.mmp"),
                "mstr.merge.config=" + dir.resolve("merge.xml"), "mstr.log.file=" + dir.resolve("merge.log"))));
        return find("object", "mmpSearch");
    }

    private static Set<String> excluded(Element search) {
        return search.getChildren("exclude").stream().map(e -> e.getAttributeValue("id")).collect(toSet());
    }

    @Test
    void savesSearchExcludingFoldersMissingFromTheXmlAndWritesMergeConfig() throws Exception {
        Element search = run("<objects><folder name='Public Objects'><folder name='Reports'/></folder>"
                + "<folder name='Schema Objects'/></objects>");

        assertEquals("Searches", search.getParentElement().getAttributeValue("name"));
        assertEquals(Set.of("P110", "P120", "P131", "P300"), excluded(search));
        Element config = new SAXBuilder().build(dir.resolve("merge.xml").toFile()).getRootElement();
        assertEquals(search.getAttributeValue("id"), config.getChildText("ContainerID"));
        assertEquals(dir.resolve("GCXI.mmp").toAbsolutePath().toString(), config.getChildText("PackageFile"));
        Element source = config.getChild("Connections").getChild("SourceConnection");
        assertEquals("gcxi-host", source.getChildText("Location"));
        assertEquals("GCXI", source.getChildText("Project"));
        assertEquals(dir.resolve("merge.log").toAbsolutePath().toString(),
                config.getChild("Logs").getChild("Log").getChildText("File"));
    }

    @Test
    void recursiveEntriesExcludeOnlyFoldersMarkedExclude() throws Exception {
        Element search = run("<objects recursively='true'><folder name='Public Objects' exclude='true'/>"
                + "<folder name='Schema Objects'/></objects>");

        assertEquals(Set.of("P100"), excluded(search));
    }
}
