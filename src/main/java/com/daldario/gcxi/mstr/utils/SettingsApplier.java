/*
 * Applies MicroStrategy web preferences at project level. run selects the project named by
 * mstr.project.name, collects every property whose key starts with mstr.web.prefs., strips that
 * prefix, passes some values through a converter keyed by the stripped name, and writes the result
 * through the Preferences API. The only converter turns a grid auto style name for defGridStyleID
 * into that style's object ID by scanning the AutoStyles folder. main must set up the session
 * before run, and it disconnects in a finally block so the session is closed even when run throws.
 */
package com.daldario.gcxi.mstr.utils;

import com.martiansoftware.jsap.Parameter;
import com.microstrategy.web.objects.WebFolder;
import com.microstrategy.web.objects.WebIServerSession;
import com.microstrategy.web.objects.WebObjectInfo;
import com.microstrategy.web.objects.WebObjectSource;
import com.microstrategy.web.objects.WebObjectsException;
import com.microstrategy.web.preferences.EnumPreferenceLevels;
import com.microstrategy.web.preferences.PreferenceLevel;
import com.microstrategy.web.preferences.Preferences;
import com.microstrategy.web.preferences.PreferencesException;
import com.microstrategy.web.preferences.PreferencesMgr;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsApplier extends UtilityApp {

    /**
     * Property converters by property names.
     * These properties are converted after their values are loaded from
     * external configuration and before are applied to MSTR server.
     */
    private Map<String, PropertyConverter> _propertyConverters;

    /**
     * Property converter base class.
     */
    private static abstract class PropertyConverter {
        /**
         * Returns the value to store in place of the configured one; implementations throw a
         * RuntimeException to abort the run before anything is saved.
         */
        abstract String convert(String value);
    }

    /**
     * Property converter that converts auto style name back to auto style ID.
     */
    private static class AutoStyleFinder extends PropertyConverter {

        /**
         * Object source from the session's factory, used to look up the AutoStyles folder on every
         * conversion.
         */
        private final WebObjectSource _objSource;

        AutoStyleFinder(WebObjectSource objectSource) {
            super();
            _objSource = objectSource;
        }

        @Override
        String convert(String value) {
            // Stays null unless a matching auto style is found, which leads to the not-found
            // exception below.
            String result = null;

            try {
                // Search auto styles by name (object type 8 is a folder)
                WebFolder folder = (WebFolder) _objSource.getObjectByPath("Public Objects\\AutoStyles", 8);
                folder.setFlags(127);    // Option to make WebFolder to populate  'objs' data member.
                folder.populate();
                // Linear scan with a case-insensitive name match where the first hit wins; for
                // example, the value classic matches an auto style named Classic.
                for(int i = 0; i < folder.size(); i ++){
                    WebObjectInfo obj = folder.get(i);
                    // object type 6 is an auto style
                    if( obj.getType() == 6 &&
                           obj.getName().equalsIgnoreCase(value)) {
                        result = obj.getID();
                        break;
                    }
                }
            }
            catch(WebObjectsException e) {
                // Server errors are wrapped unchecked because convert declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }

            if (result == null) {
                throw new RuntimeException("Grid auto style named '" + value + "' not found");
            }

            return result;
        }
    }

    public static void main(String[] args) throws WebObjectsException, IOException {
        SettingsApplier applier = new SettingsApplier(args);
        applier.connectToServer();
        try {
            applier.run();
        } finally {
            applier.disconnect();
        }
    }

    public SettingsApplier(String[] args) throws WebObjectsException, IOException {
        super(args);
    }

    @Override
    public void run() {
        try {
            String prjName = props.getProperty("mstr.project.name");

            // The project must be set before converters are built and preferences saved, because
            // both use this session.
            setProject(prjName);
            initPropertyConverters();

            // Example: the property mstr.web.prefs.colorTheme=Dark becomes the entry colorTheme ->
            // Dark.
            Map<String,String> prefValues = loadPreferencesFromCfg();
            applyPreferences(this.session, EnumPreferenceLevels.PROJECT, prefValues);
        }
        catch (PreferencesException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void initPropertyConverters() {
        _propertyConverters = new HashMap<>();
        // Keyed by the name with the mstr.web.prefs. prefix already removed, matching the keys
        // produced by loadPreferencesFromCfg.
        _propertyConverters.put("defGridStyleID", new AutoStyleFinder(this.session.getFactory().getObjectSource()));
    }

    private Map<String,String> loadPreferencesFromCfg() throws IOException {
        Map<String,String> result = new HashMap<>();

        // Only keys present in the loaded properties appear; UtilityApp copies command-line values
        // only onto keys the property file already defines, so the -c and -t options need matching
        // entries in that file.
        for(String name: this.props.stringPropertyNames()) {
            if (name.startsWith("mstr.web.prefs.")) {
                result.put(name.substring("mstr.web.prefs.".length()), this.props.getProperty(name));
            }
        }

        return result;
    }

    private void applyPreferences(WebIServerSession session, PreferenceLevel level, Map<String,String> prefValues) throws PreferencesException {
        PreferencesMgr prefsMgr = PreferencesMgr.getInstance();
        // Values are written at the level passed in, which run sets to PROJECT.
        Preferences prefs = prefsMgr.getUserPreferences(session);

        // Works on a copy so the caller's map keeps the raw configured values.
        Map<String,String> finalValues = new HashMap<>(prefValues);

        for(String key: finalValues.keySet()) {
            String value = finalValues.get(key);

            PropertyConverter converter = _propertyConverters.get(key);
            if (converter != null) {
                String newValue = converter.convert(value);
                // Replacing the value of a key that already exists leaves the key set unchanged,
                // so this put is allowed during the iteration.
                finalValues.put(key, newValue);
                logger.info("  setting " + key + " => " + value + " => " + newValue);
            }
            else {
                logger.info("  setting " + key + " => " + value);
            }
        }

        // All values are set in one call and then persisted by save; a converter failure above
        // throws before this point, so nothing is saved.
        prefs.setValues(level, finalValues);
        prefs.save();
    }

    @Override
    protected List<Parameter> createCommandLineParams() {
        List<Parameter> result = super.createCommandLineParams();

		// Long flags equal the property names, so each option overrides the same key in the
		// property file.
		result.add( newOptionalArg('n', "mstr.project.name", "MicroStrategy project name.") );
        result.add( newOptionalArg('c', "mstr.web.prefs.colorTheme", "Default color theme.") );
        result.add( newOptionalArg('t', "mstr.web.prefs.defGridStyleID", "Default grid style name.") );

        return result;
    }
}
