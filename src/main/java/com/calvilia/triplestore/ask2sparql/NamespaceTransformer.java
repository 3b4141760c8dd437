package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.util.WikiNamespace;

class NamespaceTransformer {

	/**
	 * Parses a prefixed title and returns the WikiNamespace suffix together
	 * with the localPart of the prefixed title.
	 * @param prefixedTitle to parse
	 * @param lang the language of the prefixed title
	 * @return a String pair in which [0] is the namespace suffix and [1] the localPart of the title
	 */
	public static String[] parsePrefixedTitle(String prefixedTitle, String lang) {
		WikiNamespace ns = getNamespaceOfTitle(prefixedTitle, lang);
		return new String[] { ns.getNamespaceSuffix(),
				truncateNamespace(prefixedTitle, ns) };
	}

	/**
	 * Only the text before the first colon is tested; no colon, or a prefix that maps to UNKNOWN,
	 * falls back to INSTANCE.
	 */
	private static WikiNamespace getNamespaceOfTitle(String prefixedTitle, String lang) {
		if (!prefixedTitle.contains(":"))
			return WikiNamespace.INSTANCE;
		String ns = prefixedTitle.substring(0, prefixedTitle.indexOf(':'));
		WikiNamespace wns = WikiNamespace.fromWikiName(ns);
		return wns==WikiNamespace.UNKNOWN ? WikiNamespace.INSTANCE : wns;
	}

	

	/**
	 * Splits at the first colon, so "X:Y:Z" with a known prefix X gives "Y:Z". INSTANCE titles are
	 * kept whole, prefix included.
	 */
	private static String truncateNamespace(String prefixedTitle, WikiNamespace ns) {
		if (ns==WikiNamespace.INSTANCE)
			return prefixedTitle;
		if (!prefixedTitle.contains(":"))
			return prefixedTitle;

		return prefixedTitle.substring(prefixedTitle.indexOf(':') + 1);
	}
}
