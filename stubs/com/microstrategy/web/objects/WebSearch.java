/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * Collects the objects whose type or subtype is in types(), skipping the excluded folders' subtrees:
 * domain 2 searches the selected project, domain 3 the whole repository.
 */
public class WebSearch {
    private final WebIServerSession session;
    final List<Integer> types = new ArrayList<>();
    final List<WebFolder> excludeRoots = new ArrayList<>();
    int domain;
    private int searchFlags, flags;
    private WebFolder results;

    WebSearch(WebIServerSession session) {
        this.session = session;
    }

    public List<Integer> types() {
        return types;
    }

    public void setDomain(int domain) {
        this.domain = domain;
    }

    /**
     * The stand-in always searches synchronously.
     */
    public void setAsync(boolean async) {
    }

    public int getSearchFlags() {
        return searchFlags;
    }

    public void setSearchFlags(int searchFlags) {
        this.searchFlags = searchFlags;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public List<WebFolder> getSearchExcludeRoots() {
        return excludeRoots;
    }

    public void submit() throws WebObjectsException {
        Element scope = domain == 3 ? session.connect().getRootElement() : session.projectRoot();
        Set<String> excluded = new HashSet<>();
        for (WebFolder folder : excludeRoots) {
            excluded.add(folder.getID());
        }
        results = new WebFolder(null);
        collect(scope, excluded);
    }

    public WebFolder getResults() {
        return results;
    }

    private void collect(Element parent, Set<String> excluded) {
        for (Element child : parent.getChildren()) {
            if (excluded.contains(child.getAttributeValue("id"))) {
                continue;
            }
            String subtype = child.getAttributeValue("subtype");
            if ("object".equals(child.getName()) && (types.contains(Integer.valueOf(child.getAttributeValue("type")))
                    || subtype != null && types.contains(Integer.valueOf(subtype)))) {
                results.children.add(WebObjectInfo.of(child));
            }
            collect(child, excluded);
        }
    }
}
