/*
 * Keeps a single shared mapping from wiki URIs to store URIs, the reverse of it, and a mapping
 * from wiki page titles to store URIs; mapTriple and mapTriples read it through getTSCURI.
 * insertMapping, deleteMapping and replaceMapping build the title key in the same way: the local
 * name alone for WikiNamespace.INSTANCE, otherwise the namespace name, a colon, then the local
 * name.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.graph.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * The store to lookup Wikimedia - triple store connection, the class contains mapping between wikimedia uri's and tsc
 * ids and it is used by mapTriple.
 */
public class TSCURIStore {

	/**
	 * Three views of the same mappings. insertMapping, deleteMapping and replaceMapping update
	 * them together under the instance lock, and the getters read under it too.
	 */
	private Map<Node, Node>					wikiURI2TSCURI		= new HashMap<Node, Node>();
	private Map<Node, Node>					tscURI2WikiURI		= new HashMap<Node, Node>();
	private Map<String, Node>				wikiTitle2TSCURI	= new HashMap<String, Node>();

	protected static TSCURIStore			_instance			= null;

	private TSCURIStore() {
	}

	/**
	 * Synchronized so that callers arriving together on the first call all get the same instance.
	 */
	public static synchronized TSCURIStore getInstance() {
		if (_instance == null) {
			_instance = new TSCURIStore();
		}
		return _instance;
	}

	public void clear() {
		synchronized (this) {
			wikiURI2TSCURI.clear();
			tscURI2WikiURI.clear();
			wikiTitle2TSCURI.clear();
		}
	}

	/**
	 * Returns the live map itself, so callers see later changes and read it without taking the
	 * instance lock.
	 */
	public Map<Node, Node> getAllWiki2TSCMappings() {
		return wikiURI2TSCURI;
	}

	public void deleteMapping(Node from, String graph) {
		synchronized (this) {
			Node to = wikiURI2TSCURI.get(from);
			tscURI2WikiURI.remove(to);
			wikiURI2TSCURI.remove(from);
			String localname = from.getLocalName();
			// Takes the last path segment of the namespace, skipping its trailing separator: for
			// "a/b/Category/" the search starts at index 11, finds '/' at 3, and substring(4, 12)
			// gives "Category".
			int namespaceStartIndex = from.getNameSpace().lastIndexOf('/', from.getNameSpace().length() - 2) + 1;
			int namespaceEndIndex = from.getNameSpace().length() - 1;

			WikiNamespace wns = WikiNamespace.fromWikiName(from.getNameSpace().substring(namespaceStartIndex,
					namespaceEndIndex));
			if (wns == WikiNamespace.INSTANCE) {
				wikiTitle2TSCURI.remove(localname);
			} else {
				wikiTitle2TSCURI.remove(wns.getName() + ":" + localname);
			}
		}
	}

	public void insertMapping(Node from, Node to, String graph) {
		synchronized (this) {
			wikiURI2TSCURI.put(from, to);
			tscURI2WikiURI.put(to, from);
			String localname = from.getLocalName();
			int namespaceStartIndex = from.getNameSpace().lastIndexOf('/', from.getNameSpace().length() - 2) + 1;
			int namespaceEndIndex = from.getNameSpace().length() - 1;
			WikiNamespace wns = WikiNamespace.fromWikiName(from.getNameSpace().substring(namespaceStartIndex,
					namespaceEndIndex));
			if (wns == WikiNamespace.INSTANCE) {
				wikiTitle2TSCURI.put(localname, to);
			} else {
				wikiTitle2TSCURI.put(wns.getName() + ":" + localname, to);
			}
		}
	}

	public void replaceMapping(Node oldFrom, Node newFrom, String graph) {
		synchronized (this) {
			// The store URI is kept and only the wiki side moves, so put overwrites the reverse
			// entry instead of removing it.
			Node tscURI = wikiURI2TSCURI.get(oldFrom);
			wikiURI2TSCURI.remove(oldFrom);
			wikiURI2TSCURI.put(newFrom, tscURI);
			tscURI2WikiURI.put(tscURI, newFrom);
			String oldLocalName = oldFrom.getLocalName();
			String newLocalname = newFrom.getLocalName();
			int namespaceStartIndex = newFrom.getNameSpace().lastIndexOf('/', newFrom.getNameSpace().length() - 2) + 1;
			int namespaceEndIndex = newFrom.getNameSpace().length() - 1;
			WikiNamespace wns = WikiNamespace.fromWikiName(newFrom.getNameSpace().substring(namespaceStartIndex,
					namespaceEndIndex));
			int oldStartIndex = oldFrom.getNameSpace().lastIndexOf('/', oldFrom.getNameSpace().length() - 2) + 1;
			WikiNamespace oldWns = WikiNamespace.fromWikiName(oldFrom.getNameSpace().substring(oldStartIndex,
					oldFrom.getNameSpace().length() - 1));
			// The old title is removed before the new one is put, so when both titles are equal
			// the entry is kept rather than lost.
			if (oldWns == WikiNamespace.INSTANCE) {
				wikiTitle2TSCURI.remove(oldLocalName);
			} else {
				wikiTitle2TSCURI.remove(oldWns.getName() + ":" + oldLocalName);
			}

			if (wns == WikiNamespace.INSTANCE) {
				wikiTitle2TSCURI.put(newLocalname, tscURI);
			} else {
				wikiTitle2TSCURI.put(wns.getName() + ":" + newLocalname, tscURI);
			}
		}
	}

	public Node getTSCURI(Node wikiURI) {
		synchronized (this) {
			return wikiURI2TSCURI.get(wikiURI);
		}
	}

	public Node getWikiURI(Node tscURI) {
		synchronized (this) {
			return tscURI2WikiURI.get(tscURI);
		}
	}

	public Node getTSCURIByWikiTitle(String wikiTitle) {
		synchronized (this) {
			return wikiTitle2TSCURI.get(wikiTitle);
		}
	}
}
