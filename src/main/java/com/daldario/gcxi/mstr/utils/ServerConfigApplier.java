/*
 * Applies two settings from props to the connected MicroStrategy server's definition: the history
 * database and the user affinity flag. run finds the first server definition object in the folder,
 * populates it, changes only the settings whose property is non-empty, and saves the definition.
 * setHistoryDB resolves the database name through getDBInstance, which scans the list from
 * getDBInstances. currSrvrDef is set and populated by run before either setter reads it.
 */
package com.daldario.gcxi.mstr.utils;

import com.martiansoftware.jsap.Parameter;
import com.microstrategy.web.objects.WebDBRole;
import com.microstrategy.web.objects.WebFolder;
import com.microstrategy.web.objects.WebObjectInfo;
import com.microstrategy.web.objects.WebObjectSource;
import com.microstrategy.web.objects.WebObjectsException;
import com.microstrategy.web.objects.WebSearch;
import com.microstrategy.web.objects.WebServerDef;
import com.microstrategy.web.objects.WebServerSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerConfigApplier extends UtilityApp {
	private WebServerDef currSrvrDef;

	public static void main(String[] args) {
		// Stays null until construction succeeds, so finally disconnects only a created app, after
		// both success and failure.
		ServerConfigApplier applier = null;
		try {
			applier = new ServerConfigApplier(args);
			applier.connectToServer();
			applier.run();
		} catch (Exception ex) {
			// Also receives the RuntimeException setHistoryDB throws for an unknown database name,
			// since run catches only WebObjectsException.
			logger.error(ex);
			ex.printStackTrace();
		} finally {
			if (applier != null) {
				applier.disconnect();
			}
		}
	}

	public ServerConfigApplier(String[] args) throws WebObjectsException,
			IOException {
		super(args);
	}

	@Override
	public void run() {
		try {
			String dbName = props.getProperty("mstr.history.db");
			String userAffinityFlag = props
					.getProperty("mstr.user.affinityFlag");

			WebObjectSource objectSource = session.getFactory()
					.getObjectSource();

			// get WebServerDef
			String serverDefFolderID = objectSource.getFolderID(59);
			WebFolder serverDefFolder = (WebFolder) objectSource.getObject(
					serverDefFolderID, 8, true);
			// The first object of type 33 wins; if none exists, currSrvrDef stays null and nothing
			// is changed or saved.
			for (int i = 0; i < serverDefFolder.size(); i++) {
				WebObjectInfo woi = serverDefFolder.get(i);
				if (woi.getType() == 33) { // DSSXMLObjectTypes.DssXmlTypeServerDefinition
					currSrvrDef = (WebServerDef) woi;
					currSrvrDef.populate();
					break;
				}
			}

			if (currSrvrDef != null) {
				// modify current WebServerDef
				if (dbName !=null && !dbName.isEmpty()) {
					setHistoryDB(dbName);
				}
				if (userAffinityFlag !=null && !userAffinityFlag.isEmpty()) {
					setUserAffinity(userAffinityFlag);
				}
				// update current WebServerDef
				objectSource.save(currSrvrDef);
			}
		} catch (WebObjectsException ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

	private void setUserAffinity(String value) {

		logger.info("DssXmlServerUserAffinityFlag --> " + value);
		WebServerSetting setting = currSrvrDef.getServerSettings()
				.getItemByID(124); // DssXmlServerUserAffinityFlag

		setting.setValue(value);
		// The same value is written to item 125 as well as 124.
		setting = currSrvrDef.getServerSettings().getItemByID(125);
		setting.setValue(value);

	}

	private void setHistoryDB(String dbName) throws WebObjectsException {
		logger.info("DssXmlServerCSDBRole --> " + dbName);
		WebDBRole targetInstance = getDBInstance(dbName);
		if (targetInstance == null) {
			throw new RuntimeException("DB instance '" + dbName
					+ "' does not exist");
		} else {
			logger.info("DBInstance: '" + targetInstance.getName() + "' id: '"
					+ targetInstance.getID() + "'");
		}

		// Item 109 is set to "1" and item 108 to the ID of the resolved DB instance.
		WebServerSetting setting = currSrvrDef.getServerSettings()
				.getItemByID(109);
		setting.setValue("1");
		setting = currSrvrDef.getServerSettings().getItemByID(108);
		setting.setValue(targetInstance.getID());
	}

	// returns the DB instance with the given name on the server, or null
	public WebDBRole getDBInstance(String dbName) throws WebObjectsException {
		WebDBRole targetInstance = null;
		WebObjectSource objectSource = session.getFactory().getObjectSource();
		List<WebDBRole> dbInstances = getDBInstances(objectSource);

		// Exact, case-sensitive name match; the first match wins, and null is returned when none
		// matches.
		for (WebDBRole dbInstance : dbInstances) {
			if (dbInstance.getName().equals(dbName)) {
				targetInstance = dbInstance;
				break;
			}
		}

		return targetInstance;
	}

	public List<WebDBRole> getDBInstances(WebObjectSource objSource)
			throws WebObjectsException {
		// Create new search
		WebSearch search = objSource.getNewSearchObject();
		search.types().add(29); // EnumDSSXMLObjectTypes.DssXmlTypeDbRole
		search.setDomain(3);

		search.setAsync(false);
		// The domain and flags are passed as is; the flag bits are ORed onto the existing ones.
		search.setFlags(search.getFlags() | 0x4100);
		// Submit the ad hoc search
		search.submit();

		// Return the results of the ad hoc search
		WebFolder results = search.getResults();
		List<WebDBRole> result;
		// Null results yield an empty list, so getDBInstance returns null and setHistoryDB throws.
		if (results == null) {
			result = Collections.emptyList();
		} else {
			result = new ArrayList<WebDBRole>();
			for (int i = 0; i < results.size(); i++) {
				// Each result is cast to WebDBRole, relying on the search being limited to type
				// 29.
				WebDBRole dbInstance = (WebDBRole) results.get(i);
				result.add(dbInstance);
			}
		}
		return result;
	}

	@Override
	protected List<Parameter> createCommandLineParams() {
		List<Parameter> result = super.createCommandLineParams();
		// Only the history DB is added as a command-line option here, while run also reads
		// mstr.user.affinityFlag from props.
		result.add(newOptionalArg('d', "mstr.history.db", "History DB name"));
		return result;
	}

}
