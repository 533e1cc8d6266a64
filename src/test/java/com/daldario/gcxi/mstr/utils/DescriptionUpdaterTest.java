/*
 * Runs DescriptionUpdater.main on a temporary source tree and summary.xml, then checks three
 * things: a second run leaves the summary byte-for-byte the same, description text containing an
 * ampersand is written as CDATA, and the Agents folder's children come out in a fixed order.
 */
package com.daldario.gcxi.mstr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DescriptionUpdaterTest {
    @TempDir
    Path dir;

    @Test
    void mergesDescriptionsSortedAndARerunChangesNothing() throws Exception {
        // createDirectories returns the Queues path, so agents is its parent Agents, and the empty
        // Queues directory is expected to appear as folder Queues.
        Path agents = Files.createDirectories(dir.resolve("src/classes/Agents/Queues")).getParent();
        Files.writeString(agents.resolve("metrics.xml"), "<metrics><metric name='Handle Time'><description>Talk &amp; hold"
                + "</description></metric><metric name='Abandoned'><description>Lost calls</description></metric>"
                + "<metric name='Queues'><description>Waiting</description></metric></metrics>");
        Files.writeString(dir.resolve("src/classes/readme.txt"), "notes");
        Files.writeString(agents.resolve("attributes.xml"), "<attributes><attribute name='Zone'><description>Site"
                + "</description></attribute></attributes>");
        Path summary = Files.writeString(dir.resolve("summary.xml"), "<summary><folder name='Agents'><metric name='Handle Time'>"
                + "<description>old</description></metric><description>Agent objects</description></folder></summary>");
        String[] args = {dir.resolve("src").toString(), summary.toString()};

        DescriptionUpdater.main(args);
        String once = Files.readString(summary);
        DescriptionUpdater.main(args);

        assertEquals(once, Files.readString(summary));
        assertTrue(once.contains("<description><![CDATA[Talk & hold]]></description>"));
        Element folder = DescriptionUpdater.loadXML(summary.toFile()).getRootElement().getChild("folder");
        List<String> order = folder.getChildren().stream()
                .map(e -> e.getName() + " " + e.getAttributeValue("name")).collect(Collectors.toList());
        // The folder's own description comes first (it has no name attribute, hence null), then
        // the subfolder, then attributes, then metrics by name. So the summary's stale Handle Time
        // entry and trailing description are both reordered.
        assertEquals(List.of("description null", "folder Queues", "attribute Zone", "metric Abandoned", "metric Handle Time",
                "metric Queues"), order);
    }
}
