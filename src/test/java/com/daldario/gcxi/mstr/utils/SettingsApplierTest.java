/*
 * Runs SettingsApplier with web preference properties and checks the project-level preference
 * elements saved in the metadata: colorTheme keeps its value, while the grid style name squares is
 * stored as the ID AS02. A style name that is not found makes run throw and leaves the metadata
 * unchanged.
 */
package com.daldario.gcxi.mstr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsApplierTest extends ToolTestBase {

    @Test
    void savesPrefsAsProjectPreferencesWithGridStyleNameAsId() throws Exception {
        start(new SettingsApplier(args("mstr.web.prefs.colorTheme=dark", "mstr.web.prefs.defGridStyleID=squares")));

        assertEquals("dark", find("preference", "colorTheme").getAttributeValue("value"));
        assertEquals("AS02", find("preference", "defGridStyleID").getAttributeValue("value"));
        assertEquals("project", find("preference", "defGridStyleID").getAttributeValue("level"));
    }

    @Test
    void unknownAutoStyleSavesNoPreference() throws Exception {
        SettingsApplier app = new SettingsApplier(args("mstr.web.prefs.colorTheme=dark", "mstr.web.prefs.defGridStyleID=None"));
        app.connectToServer();

        assertThrows(RuntimeException.class, app::run);
        assertTrue(metadataUnchanged());
    }
}
