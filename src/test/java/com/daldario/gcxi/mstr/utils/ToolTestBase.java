package com.daldario.gcxi.mstr.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tools against a temporary copy of the stand-in server's sample metadata.
 */
abstract class ToolTestBase {
    @TempDir
    Path dir;

    Path metadata;

    @BeforeEach
    void copyMetadata() throws IOException {
        metadata = Files.copy(Path.of("stubs/iserver.xml"), dir.resolve("iserver.xml"));
        System.setProperty("iserver.metadata", metadata.toString());
    }

    /**
     * Writes a property file for the sample server and project plus the given lines, and returns
     * the arguments naming it.
     */
    String[] args(String... lines) throws IOException {
        Path file = dir.resolve("test.properties");
        Files.writeString(file, "mstr.server=gcxi-host\nmstr.project.name=GCXI\n" + String.join("\n", lines));
        return new String[] {"-o", file.toString()};
    }

    static <T extends UtilityApp> T start(T app) {
        app.connectToServer();
        app.run();
        app.disconnect();
        return app;
    }

    /**
     * The first element of the saved metadata with that tag and name attribute.
     */
    Element find(String tag, String name) throws Exception {
        for (Element e : new SAXBuilder().build(metadata.toFile()).getDescendants(Filters.element(tag))) {
            if (name.equals(e.getAttributeValue("name"))) {
                return e;
            }
        }
        return null;
    }

    boolean metadataUnchanged() throws IOException {
        return Files.mismatch(metadata, Path.of("stubs/iserver.xml")) == -1;
    }
}
