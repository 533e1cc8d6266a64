/*
 * Merges object descriptions from a tree of exported XML files into one destination XML document.
 * main walks the "classes" subfolder of the source folder. iterateFolder mirrors each directory as
 * a nested "folder" element, found or created by name. iterateFile copies the "description" text
 * of every top-level element in the recognised files onto a matching element under the current
 * folder. The static currentElement is a cursor shared by these methods: iterateFolder moves it
 * down on entry and back to the parent on exit, so calls must stay strictly nested; each folder's
 * children are sorted before the result overwrites the destination file.
 */
package com.daldario.gcxi.mstr.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class DescriptionUpdater {

	protected static final SAXBuilder builder = new SAXBuilder();
	protected static final XMLOutputter outputter = new XMLOutputter(
			Format.getPrettyFormat());

	static {
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	/**
	 * Only files whose names are exactly in this set are merged; any other file in a scanned
	 * folder is ignored.
	 */
	private static final Set<String> fileNames = new HashSet<String>();
	static {
		fileNames.add("attributes.xml");
		fileNames.add("facts.xml");
		fileNames.add("hierarchies.xml");
		fileNames.add("tables.xml");
		fileNames.add("metrics.xml");
		fileNames.add("prompts.xml");
		fileNames.add("filters.xml");
		fileNames.add("reports.xml");
	}

	public static void main(String[] args) {

		sourceFolder = args[0];
		destFile = args[1];

		File folder = new File(sourceFolder);
		// A missing source folder is only reported here; execution is not stopped at this point.
		if (!folder.exists()) {
			System.err.println(folder.getAbsolutePath() + " - does not exist.");
		}
		File startFolder = new File(folder, "classes");
		try {
			Document doc = loadXML(new File(destFile));
			// The destination's root is the cursor for the top level, so first-level directories
			// become "folder" children of the root.
			currentElement = doc.getRootElement();
			// Only directories directly under "classes" are walked; plain files at this level are
			// skipped.
			for (File file : startFolder.listFiles()) {
				if (file.isDirectory()) {
					iterateFolder(file);
				}
			}
			// The top level is sorted last, after every nested folder was sorted on its way out of
			// iterateFolder.
			currentElement.sortChildren(COMPARATOR);
			saveXml(doc, new File(destFile));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String sourceFolder, destFile;
	private static Element currentElement;
	
	private static void iterateFolder(File folder) throws JDOMException,
			IOException {
		// Moves the cursor down into the folder element named after this directory, so files and
		// subfolders below merge into it.
		currentElement = getChild(currentElement, "folder", "name",
				folder.getName());

		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				iterateFolder(file);
			} else if (fileNames.contains(file.getName())) {
				iterateFile(file);
			}
		}
		currentElement.sortChildren(COMPARATOR);
		// Restoring the parent lets sibling directories and the caller continue at the right
		// level; without it later folders would be attached beneath this one.
		currentElement = currentElement.getParentElement();
	}

	private static void iterateFile(File file) throws JDOMException, IOException {
		Document doc = loadXML(file);
		Element root = doc.getRootElement();

		// Each top-level element is matched by element name plus name attribute, e.g. a metric
		// named Revenue updates only that metric, not an attribute also named Revenue.
		for (Element child : root.getChildren()) {
			String name = child.getName();
			String objName = child.getAttributeValue("name");
			Element elem = getChild(currentElement, name, "name", objName);
			Element descr = elem.getChild("description");
			// An element that already existed without a description child gets one here, since
			// getChild adds a description only to elements it creates.
			if(descr == null){
				descr = new Element("description");	
				elem.addContent(descr);
			}
			setText(descr, child.getChildText("description"));
		}
	}

	/**
	 * Matches on the element name and the attribute value. When nothing matches, a new element with
	 * an empty description is appended.
	 */
	private static Element getChild(Element parent, String name, String attr,
			String value) {
		for (Element elem : parent.getChildren()) {
			if (name.equals(elem.getName()) && value.equals(elem.getAttributeValue(attr))) {
				return elem;
			}
		}
		// create new element, if not found
		Element result = new Element(name).setAttribute(attr, value)
				.addContent(new Element("description"));
		parent.addContent(result);
		return result;
	}

	private static void setText(Element elem, String text) {
		// Null or empty source text leaves any existing description untouched, so a blank export
		// never erases text already in the destination.
		if (text == null || text.isEmpty()) {
			return;
		}
		// Text holding &, < or > is stored as CDATA, e.g. "Sales & Cost" becomes a CDATA section
		// while "Sales" stays plain text.
		if (needCdata(text)) {
			elem.setContent(new CDATA(text));
		} else {
			elem.setText(text);
		}
	}

	private static boolean needCdata(String txt) {
		// Stops at the first of the three characters; an empty string yields false.
		boolean result = false;
		for (int i = 0; i < txt.length(); ++i) {
			if (needCdata(txt.charAt(i))) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean needCdata(char c) {
		return c == '&' || c == '<' || c == '>';
	}

	/**
	 * Writes the document pretty-printed in UTF-8, replacing the file's previous contents.
	 */
	public static void saveXml(Document document, File file) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), "UTF-8"));
		outputter.output(document, writer);
		writer.flush();
		writer.close();
	}

	public static Document loadXML(File file) throws JDOMException, IOException {
		return builder.build(file);
	}

	/**
	 * Description maps to a key starting "aa" and folder to "ab", so descriptions sort before
	 * folders, and both before element names comparing after "ab"; elements with the same
	 * effective key are ordered by their name attribute.
	 */
	private static final Comparator<Element> COMPARATOR = new Comparator<Element>() {

		@Override
		public int compare(Element first, Element second) {
			String name1 = first.getName();
			if ("folder".equals(name1)) {
				name1 = "ab";
			} else if ("description".equals(name1)) {
				name1 = "aa";
			}

			String name2 = second.getName();
			if ("folder".equals(name2)) {
				name2 = "ab";
			} else if ("description".equals(name2)) {
				name2 = "aa1";
			}

			if (name1.equals(name2)) {
				name1 = first.getAttributeValue("name");
				name2 = second.getAttributeValue("name");
			}
			return name1.compareTo(name2);
		}
	};
}
