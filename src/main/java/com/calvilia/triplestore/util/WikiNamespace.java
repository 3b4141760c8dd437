/*
 * Keeps one shared, ordered registry of MediaWiki and SMW namespace descriptors and maps between
 * numeric namespace IDs, names and URI suffixes. The static initializer fills the list with the
 * built-in entries through initializeDefaults. readNamespacesFromWiki then fetches name=index
 * pairs from the wiki, renaming matching entries or appending new ones. The lookup methods scan
 * the list in order and return the first match, so list order decides which entry wins when two
 * IDs or names collide.
 */
package com.calvilia.triplestore.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * @file
 * @ingroup DIQATripleStore
 */

/**
 * This class enumerates <b>all</b> namespaces which can be found in an MediaWiki/SMW installation. It can read
 * the namespaces delivered by the wiki through {@link WikiNamespace#readNamespacesFromWiki}
 * to get other ones in addition to the predefined ones.
 *
 *
 * @ingroup DIQATripleStore
 */
public class WikiNamespace {
	private String _name;
	private String _ns_suffix;
	private final int _namespaceID;
	/**
	 * Zero for core MediaWiki namespaces; extension namespaces use the SMW index base and store
	 * only their offset in _namespaceID.
	 */
	private final int _defaultBase;
	/**
	 * Shared by all lookups and mutated by initializeDefaults and readNamespacesFromWiki; the
	 * lookups depend on its order because they return the first match.
	 */
	private static List<WikiNamespace> _namespaces;
	
	/**
	 * INSTANCE uses ID 0 and TALK uses ID 1, the standard MediaWiki indices.
	 */
	public static final WikiNamespace INSTANCE = new WikiNamespace("a", 0, 0);
	public static final WikiNamespace TALK = new WikiNamespace("talk", 1, 0);
	
	public static final WikiNamespace FILE = new WikiNamespace("file", 6, 0);
	public static final WikiNamespace FILE_TALK = new WikiNamespace("file_talk", 7, 0);
	public static final WikiNamespace TEMPLATE = new WikiNamespace("template", 10, 0);
	public static final WikiNamespace TEMPLATE_TALK = new WikiNamespace("template_talk", 11, 0);
	public static final WikiNamespace USER = new WikiNamespace("user", 2, 0);
	public static final WikiNamespace USER_TALK = new WikiNamespace("user_talk", 3, 0);
	public static final WikiNamespace MEDIAWIKI = new WikiNamespace("mediawiki", 8, 0);
	public static final WikiNamespace MEDIAWIKI_TALK = new WikiNamespace("mediawiki_talk", 9, 0);
	public static final WikiNamespace HELP = new WikiNamespace("help", 12, 0);
	public static final WikiNamespace HELP_TALK = new WikiNamespace("help_talk", 13, 0);
	public static final WikiNamespace CATEGORY = new WikiNamespace("category", 14, 0);
	public static final WikiNamespace CATEGORY_TALK = new WikiNamespace("category_talk", 15, 0);
	
	/**
	 * The local offsets here overlap core IDs (PROPERTY and USER both use 2), so only the added
	 * base keeps them apart.
	 */
	public static final WikiNamespace PROPERTY = new WikiNamespace("property", 2, Constant.SMW_NS_INDEX);
	public static final WikiNamespace PROPERTY_TALK = new WikiNamespace("property_talk", 3, Constant.SMW_NS_INDEX);
	public static final WikiNamespace TYPE = new WikiNamespace("type", 4, Constant.SMW_NS_INDEX);
	public static final WikiNamespace TYPE_TALK = new WikiNamespace("type_talk", 5, Constant.SMW_NS_INDEX);
	public static final WikiNamespace CONCEPT = new WikiNamespace("concept", 8, Constant.SMW_NS_INDEX);
	public static final WikiNamespace CONCEPT_TALK = new WikiNamespace("concept_talk", 9, Constant.SMW_NS_INDEX);
	public static final WikiNamespace FORM = new WikiNamespace("form", 6, Constant.SMW_NS_INDEX);
	public static final WikiNamespace FORM_TALK = new WikiNamespace("form_talk", 7, Constant.SMW_NS_INDEX);

	/**
	 * RULE and UNKNOWN are never added to the list, so no lookup ever finds RULE, and UNKNOWN only
	 * comes back as the fallback result.
	 */
	public static final WikiNamespace SYSTEM = new WikiNamespace("system", -100, 0);
	public static final WikiNamespace RULE = new WikiNamespace("rule", -101, 0);	

	public static final WikiNamespace UNKNOWN = new WikiNamespace("unknown", -200, 0);

	private static final Logger _log = Logger.getLogger(WikiNamespace.class);

	static {
		// This block runs after the static constants above it have been built, because static
		// initializers run in textual order, so the list receives non-null entries.
		initializeDefaults();
	}

	private WikiNamespace(String name, int namespaceID, int defaultBase) {
		_name = name;
		// A name is wrapped in slashes, so "category" gives "/category/".
		_ns_suffix = "/" + name + "/";
		_namespaceID = namespaceID;
		_defaultBase = defaultBase;
	}

	public static final List<WikiNamespace> getNamespaces() {
		return _namespaces;
	}

	public final String getNamespaceSuffix() {
		return _ns_suffix;
	}

	/**
	 * Pass the bare name; the slashes are added here, the same way the constructor adds them.
	 */
	public final void setNamespaceSuffix(String ns_suffix) {
		_ns_suffix = "/" + ns_suffix + "/";
	}

	public final int getNamespaceID() {
		// Returns the effective ID: for PROPERTY this is the SMW index base plus 2.
		return _namespaceID + _defaultBase;
	}

	public final int getDefaultBase() {
		return _defaultBase;
	}

	public final String getName() {
		return _name;
	}

	public final void setName(String name) {
		this._name = name;
	}

	/**
	 * Ignores the stored base and adds the caller's base instead, so extension namespaces can be
	 * resolved against a wiki-specific base.
	 */
	public final int getNamespaceID(int smwnsindexbase) {
		return _namespaceID + smwnsindexbase;
	}

	/**
	 * Returns a WikiNamespace given a namespace ID and the SMW base ID
	 * 
	 * @param namespaceID
	 * @param smwnsindexbase
	 * @return
	 */
	public static WikiNamespace fromNamespaceID(int namespaceID, int smwnsindexbase) {
		for (WikiNamespace wns : _namespaces) {
			// Core entries keep their fixed ID, while SMW entries are rebased: with smwnsindexbase
			// 100, PROPERTY matches 102 and USER still matches 2.
			int nsID = wns.getDefaultBase() == 0 ? wns.getNamespaceID() : wns.getNamespaceID(smwnsindexbase);
			if (nsID == namespaceID) {
				return wns;
			}
		}

		return UNKNOWN;
	}

	/**
	 * Returns a WikiNamespace given lower case wiki name after reading the names from the wiki
	 * 
	 * @param name
	 * @return
	 */
	public static WikiNamespace fromWikiName(String name) {
		for (WikiNamespace wns : _namespaces) {
			String nsName = wns.getName();
			// The comparison ignores case, and it sees any names that readNamespacesFromWiki
			// replaced through setName.
			if (nsName.equalsIgnoreCase(name)) {
				return wns;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Initialize the namespace array all namespaces that are <b>always</b> used independently from the language
	 */
	public static void initializeDefaults() {

		/**
		 * the order need to be from top down per prio<br>
		 * so instance come > pagecategory
		 * 
		 */

		_namespaces = new ArrayList<WikiNamespace>();
		_namespaces.add(INSTANCE);
		_namespaces.add(CATEGORY);
		_namespaces.add(PROPERTY);
		_namespaces.add(TYPE);
		_namespaces.add(FORM);
		_namespaces.add(CONCEPT);

		_namespaces.add(FILE);
		_namespaces.add(TEMPLATE);
		_namespaces.add(USER);
		_namespaces.add(HELP);
		_namespaces.add(MEDIAWIKI);

		_namespaces.add(TALK);
		_namespaces.add(CATEGORY_TALK);
		_namespaces.add(PROPERTY_TALK);
		_namespaces.add(TYPE_TALK);
		_namespaces.add(FORM_TALK);
		_namespaces.add(CONCEPT_TALK);

		_namespaces.add(FILE_TALK);
		_namespaces.add(TEMPLATE_TALK);
		_namespaces.add(USER_TALK);
		_namespaces.add(HELP_TALK);
		_namespaces.add(MEDIAWIKI_TALK);
		_namespaces.add(SYSTEM);
	}

	/**
	 * Unlike fromNamespaceID, this uses each entry's own base and returns null instead of UNKNOWN;
	 * readNamespacesFromWiki relies on the null to decide whether to add an entry.
	 */
	public static WikiNamespace getNamespace(int nsKey) {
		for (WikiNamespace wns : _namespaces) {
			if (wns.getNamespaceID() == nsKey) return wns;
		}
		return null;
	}

	/**
	 * Reads the namespace indices and names from the wiki. They will be used for initializing the _ns_suffix.
	 * 
	 * @param wikiURL
	 * @param credentials
	 *            (user:password) if authentification is needed
	 * @throws IOException
	 */
	public static void readNamespacesFromWiki(String wikiURL, String credentials) throws IOException {

		_log.info("Read wiki namespaces");

		// This ensures that index.php is appended as a path segment under the wiki base.
		if (!wikiURL.endsWith("/")) {
			wikiURL += "/";
		}
		// MalformedURLException is thrown from here, outside the try; failures after this point
		// are only logged.
		URL wiki = new URL(wikiURL + "index.php?action=ajax&rs=smwf_ts_getWikiNamespaces");
		try {
			URLConnection urlConnection = wiki.openConnection();
			if (credentials != null) {
				// HTTP Basic authentication; the credential bytes come from the platform default
				// charset.
				String base64credentials = Base64.getEncoder().encodeToString(credentials.getBytes());
				urlConnection.setRequestProperty("Authorization", "Basic " + base64credentials);
			}
			StringBuilder result = new StringBuilder();
			try (InputStream raw = urlConnection.getInputStream();
					InputStream is = "gzip".equalsIgnoreCase(urlConnection.getContentEncoding()) ? new GZIPInputStream(raw) : raw) {
				String contentType = urlConnection.getContentType();
				int csIdx = contentType != null ? contentType.toLowerCase().indexOf("charset=") : -1;
				// For "text/plain; charset="UTF-8"; x=y", the text after "charset=" is cut at ";",
				// trimmed and unquoted, giving UTF-8. An unknown charset name throws, which the
				// generic catch below logs.
				Charset charset = csIdx >= 0 ? Charset.forName(contentType.substring(csIdx + 8).split(";")[0].trim().replace("\"", "")) : Charset.defaultCharset();

				result.append(new String(is.readAllBytes(), charset));
			}

			String namespacesResult = result.toString();
			// Expects comma-separated name=index pairs; any piece without exactly one '=' is
			// skipped silently.
			String[] namespaces = namespacesResult.split(",");

			for (String s : namespaces) {
				String[] nskey = s.split("=");
				if (nskey.length == 2) {
					try {
						// The index is not trimmed, so an entry like "12 " raises
						// NumberFormatException and is logged and skipped.
						int nsIndex = Integer.parseInt(nskey[1]);
						
						String nsName = nskey[0].toLowerCase().trim();
						// An empty name maps to "a", the same name that INSTANCE uses.
						if (nsName.isEmpty()) {
							nsName = "a";
							nskey[0] = "a";
						}
						WikiNamespace wns = getNamespace(nsIndex);
						if (wns == null) {
							// New entries go to the end of the list, so existing entries win any
							// lookup collision.
							_namespaces.add(new WikiNamespace(nsName, nsIndex, 0));
						} else {
							// The suffix gets the lowercased, trimmed name, while the stored name
							// keeps the raw text from the response.
							wns.setNamespaceSuffix(nsName);
							wns.setName(nskey[0]);
						}
						_log.info("Register namespace: '" + nsName + "'/" + nsIndex);
					} catch (NumberFormatException e) {
						_log.error("NamespaceIndex could not be parsed: " + e);
					}
				}
			}
		} catch (SSLHandshakeException e) {
			_log.error("SSL certificate could probably not be verified. Is it privately signed and, thus, must be added to Java keystore?");
			_log.error(e);
		} catch (Exception e) {
			_log.error(e);
		}
	}
}
