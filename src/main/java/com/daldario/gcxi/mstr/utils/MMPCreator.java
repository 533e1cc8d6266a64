/*
 * Builds a MicroStrategy search that selects project objects for a merge package, then writes the
 * merge configuration that points at it. run reads an XML tree of folder names and turns it, via
 * defineExcludes, into project folders to leave out. It submits the search with those exclusions
 * and saves it under a project path. The saved object's ID goes to writeMergeConfigFile, which
 * fills a bundled XML template with that ID and with connection and file settings. The
 * objectSource and objects fields are set at the start of run and read by the later steps.
 */
package com.daldario.gcxi.mstr.utils;

import com.martiansoftware.jsap.Parameter;
import com.microstrategy.web.objects.WebFolder;
import com.microstrategy.web.objects.WebObjectInfo;
import com.microstrategy.web.objects.WebObjectSource;
import com.microstrategy.web.objects.WebObjectsException;
import com.microstrategy.web.objects.WebSearch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class MMPCreator extends UtilityApp {
	public static void main(String[] args) throws WebObjectsException,
			IOException {
		MMPCreator creator = new MMPCreator(args);
		creator.connectToServer();
		creator.run();
		creator.disconnect();
	}

	public MMPCreator(String[] args) throws WebObjectsException, IOException {
		super(args);
	}

	@Override
	public void run() {
		try {
			setProject(props.getProperty("mstr.project.name"));
			// The config root is the top of the folder tree, matched against the project's root
			// folder below.
			objects = readConfigFile(props.getProperty("mstr.objects"));
			objectSource = session.getFactory().getObjectSource();

			WebFolder root = objectSource.getRoot();

			WebSearch search = objectSource.getNewSearchObject();
			// The existing search flags are kept and one more bit is ORed in; the type codes added
			// below are passed to the search as is.
			search.setSearchFlags(search.getSearchFlags() | 0x20);
			search.setAsync(false);

			// object types included in the search
			search.types().add(3072);
			search.types().add(3328);
			search.types().add(256);
			search.types().add(14848);
			search.types().add(2048);
			search.types().add(3585);
			search.types().add(3587);
			search.types().add(3840);
			search.types().add(1024);
			search.types().add(1027);
			search.types().add(1028);
			search.types().add(10);
			search.types().add(768);
			search.types().add(769);
			search.types().add(774);
			search.types().add(770);
			search.types().add(771);
			search.types().add(775);
			search.types().add(14081);

			search.setDomain(2);

			List<WebFolder> excludedFolders = search.getSearchExcludeRoots();
			List<WebFolder> excludes = defineExcludes(objects, root);

			// Exclusions are added to the list obtained from the search before submit, so they
			// apply to this submission.
			excludedFolders.addAll(excludes);

			search.submit();

			logger.info("Find " + search.getResults().getChildCount()
					+ " objects");

			String path = props.getProperty("mstr.merge.search");

			// When mstr.merge.search is unset, the search is saved at DEFAULT_SEARCH_NAME.
			String id = saveSearchObject(objectSource, search, path == null
					? DEFAULT_SEARCH_NAME
					: path);
			writeMergeConfigFile(props.getProperty("mstr.merge.config"), id);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * With recursively="true" on the config node, only listed child folders marked exclude="true"
	 * are excluded; otherwise every project child folder not listed is excluded. E.g. a
	 * non-recursive node listing only A, over project folders A and B, excludes B and descends
	 * into A; unlisted folders in recursive mode are kept whole without descending.
	 */
	private List<WebFolder> defineExcludes(Element xmlParent, WebFolder webParent)
			throws WebObjectsException {
		boolean recursively = "true".equals(xmlParent
				.getAttributeValue("recursively"));
		List<WebFolder> result = new LinkedList<WebFolder>();
		List<WebFolder> children = getChildren(webParent);
		for (WebFolder webFolder : children) {
			Element xmlFolder = findChild(xmlParent, webFolder.getName());
			if (recursively) {
				// exclude only folders marked for exclusion
				if (xmlFolder != null
						&& "true".equals(xmlFolder.getAttributeValue("exclude"))) {
					result.add(webFolder);
					continue;
				}
			} else {
				// exclude only missed folders
				if (xmlFolder == null) {
					result.add(webFolder);
					continue;
				}
			}
			if (xmlFolder != null) {
				result.addAll(defineExcludes(xmlFolder, webFolder));
			}
		}
		return result;
	}

	private Element findChild(Element parent, String childName) {
		for (Element child : parent.getChildren()) {
			// Matches on the name attribute only, whatever the element name; the first match wins
			// and null means not listed.
			if (childName.equals(child.getAttributeValue("name"))) {
				return child;
			}
		}
		return null;
	}

	private List<WebFolder> getChildren(WebFolder parent)
			throws WebObjectsException {
		List<WebFolder> result = new LinkedList<WebFolder>();
		// Flags are set before populate so they apply to that fetch.
		parent.setFlags(536871039);
		parent.populate();
		for (int i = 0; i < parent.size(); ++i) {
			WebObjectInfo obj = parent.get(i);
			// Only children of type 8 are kept and cast to WebFolder; other objects in the folder
			// are skipped.
			if (obj.getType() == 8) {
				result.add((WebFolder) obj);
			}
		}
		return result;
	}

	private WebObjectSource objectSource;
	private Element objects;

	private String getParentPath(String path) {
		// Splits at the last backslash: "Public Objects\Searches\mmpSearch" gives "Public
		// Objects\Searches"; a path with no backslash, or only a leading one, gives null.
		int i = path.lastIndexOf("\\");
		if (i > 0) {
			return path.substring(0, i);
		} else {
			return null;
		}
	}

	private String saveSearchObject(WebObjectSource objectSource,
			WebSearch search, String path) throws WebObjectsException {
		logger.info("Save Search object to: '" + path + "'");
		String dirPath = getParentPath(path);
		// The object name is the text after the last backslash, e.g. "mmpSearch", or the whole
		// path when there is none.
		String name = path.substring(path.lastIndexOf("\\") + 1);
		WebFolder folder = (WebFolder) objectSource.getObjectByPath(dirPath, 8);
		WebObjectInfo obj = objectSource.saveAs(search, name, folder, true);
		// The saved object's ID becomes the ContainerID of the merge configuration.
		return obj.getID();
	}

	private void writeMergeConfigFile(String path, String id)
			throws IOException {
		path = path == null ? DEFAULT_CONFIG_NAME : path;
		File xmlFile = new File(path);
		File mmpFile = new File(props.getProperty("mstr.mmp.file"));
		File logFile = new File(props.getProperty("mstr.log.file"));
		logger.info("Save Config file to: '" + xmlFile.getAbsolutePath() + "'");
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		// The template is a classpath resource resolved relative to UtilityApp's package;
		// getTemplate returns null when it cannot be read or parsed.
		Element root = getTemplate("GII_Create_Template.xml");
		root.getChild("PackageFile").setText(mmpFile.getAbsolutePath());
		root.getChild("ContainerID").setText(id);
		Element sourceConnection = root.getChild("Connections").getChild(
				"SourceConnection");
		sourceConnection.getChild("Location").setText(
				props.getProperty("mstr.server"));
		sourceConnection.getChild("Project").setText(
				props.getProperty("mstr.project.name"));
		sourceConnection.getChild("Login").setText(
				props.getProperty("mstr.user"));
		root.getChild("Logs").getChild("Log").getChild("File")
				.setText(logFile.getAbsolutePath());

		// detach is needed because a JDOM element can have only one parent, and the template root
		// still belongs to the document it was parsed into.
		Document doc = new Document(root.detach());
		try (FileWriter writer = new FileWriter(xmlFile)) {
			outputter.output(doc, writer);
		}
	}

	@Override
	protected List<Parameter> createCommandLineParams() {
		List<Parameter> result = super.createCommandLineParams();
		result.add(newOptionalArg('n', "mstr.project.name",
				"MicroStrategy project name."));
		result.add(newOptionalArg('i', "mstr.objects", "Objects for search"));
		result.add(newOptionalArg('m', "mstr.mmp.file", "Output .mmp file name."));
		result.add(newOptionalArg('x', "mstr.merge.config",
				"Output .xml file name."));
		result.add(newOptionalArg('f', "mstr.merge.search",
				"Output search file path."));
		result.add(newOptionalArg('g', "mstr.log.file",
				"Output log file name."));

		return result;
	}

	private static final SAXBuilder builder = new SAXBuilder();

	static {
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	/**
	 * Backslash separators are what getParentPath and saveSearchObject split on.
	 */
	public static String DEFAULT_SEARCH_NAME = "Public Objects\\Searches\\mmpSearch";
	public static String DEFAULT_CONFIG_NAME = "mergeConfig.xml";
	public static String DEFAULT_MMP_NAME = "GCXI.mmp";

	private static Element readConfigFile(String path) throws JDOMException,
			IOException {
		File file = new File(path);
		if (file.exists()) {
			// Parsed with the shared builder, which has external entity resolution turned off.
			return builder.build(file).getRootElement();
		} else {
			throw new RuntimeException("File '" + path + "' does not exist.");
		}
	}

	private static Element getTemplate(String resource) {
		InputStream in = UtilityApp.class.getResourceAsStream(resource);
		Element result = null;
		try {
			result = builder.build(in).getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
