/*
 * Looks up MicroStrategy objects listed by ID in a properties file and writes a plain-text report
 * of where each was found. main connects, runs and disconnects in that order. run reads the
 * project, input and output paths from props, resolves each ID with the numeric type given as its
 * value, and collects successes and failures separately. Found objects are reported with their
 * folder path from getFullPath, missing ones with the type they were listed with.
 */
package com.daldario.gcxi.mstr.utils;

import com.martiansoftware.jsap.Parameter;
import com.microstrategy.web.objects.WebObjectInfo;
import com.microstrategy.web.objects.WebObjectSource;
import com.microstrategy.web.objects.WebObjectsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class InfoViewer extends UtilityApp {
	public static void main(String[] args) throws WebObjectsException,
			IOException {
		InfoViewer viewer = new InfoViewer(args);
		viewer.connectToServer();
		viewer.run();
		viewer.disconnect();
	}

	public InfoViewer(String[] args) throws WebObjectsException, IOException {
		super(args);
	}

	@Override
	public void run() {
		setProject(props.getProperty("mstr.project.name"));
		String filePath = props.getProperty("mstr.ids");
		logger.info("read file: '" + filePath + "'");
		HashMap<String, WebObjectInfo> found = new HashMap<String, WebObjectInfo>();
		List<String> notFound = new LinkedList<String>();
		try {
			Properties ids = readIDs(filePath);
			WebObjectSource objectSource = session.getFactory()
					.getObjectSource();
			// Each property key is an object ID and its value the object type as a decimal number,
			// e.g. an entry whose value is 4 is looked up as type 4.
			for (String id : ids.stringPropertyNames()) {
				try {
					int type = Integer.parseInt(ids.getProperty(id));
					WebObjectInfo info = objectSource.getObject(id, type, true);
					found.put(id, info);
				} catch (WebObjectsException | IllegalArgumentException ex) {
					notFound.add(id);
				}
			}
			StringBuilder sb = new StringBuilder(
					"object types:\nFilter = 1\nMetric = 4\nFolder = 8\nPrompt = 10\nFunction = 11\nAttribute = 12\nFact = 13\nDrillMap = 56\n\n");
			sb.append("found objects: \n");
			// Found objects are listed in HashMap iteration order, not in file order.
			for (String key : found.keySet()) {
				sb.append(key).append(" path: ").append(getFullPath(found.get(key))).append("\n");
			}
			sb.append("\nnot found objects: \n");
			for (String key : notFound) {
				sb.append(key).append(" type: ").append(ids.getProperty(key)).append("\n");
			}
			File out = new File(props.getProperty("mstr.info.out"));
			logger.info("write file: '" + out.getAbsolutePath() + "'");
			writeFile(out, sb.toString(), "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

	private Properties readIDs(String path) throws FileNotFoundException,
			IOException {
		Properties result = new Properties();
		File file = new File(path);
		// A missing file raises a RuntimeException, which run's catch turns into exit status 1.
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				result.load(in);
			}
		} else {
			throw new RuntimeException("can not find property file: '" + path
					+ "'");
		}
		return result;
	}

	private String getFullPath(WebObjectInfo info) {
		String path = "";
		// Climbs parents until an ancestor named projectName, prepending a backslash and the name
		// at each step; an object Revenue in folder Metrics under the project root builds
		// "\Metrics\Revenue".
		while (!projectName.equals(info.getName())) {
			path = "\\" + info.getName() + path;
			info = info.getParent();
		}
		// Drops the leading backslash, giving "Metrics\Revenue"; the path stays empty when the
		// object itself carries the project's name.
		return path.length() < 1 ? path : path.substring(1);
	}

	@Override
	protected List<Parameter> createCommandLineParams() {
		List<Parameter> result = super.createCommandLineParams();
		result.add(newOptionalArg('n', "mstr.project.name",
				"MicroStrategy project name."));
		result.add(newOptionalArg('i', "mstr.ids", "Objects ID for search"));
		result.add(newOptionalArg('f', "mstr.info.out", "Output file."));

		return result;
	}

}
