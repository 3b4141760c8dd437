/*
 * Maps datatype URIs to property kinds and looks up each kind's localized wiki type name through
 * LanguageStore, using the constant name as the key.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * Types of properties, each identified by the datatype URIs it covers.
 *
 *
 */
public enum PropertyType {
	
	TYPE_PAGE,
	TYPE_STRING(XSDDatatype.XSDstring.getURI(), XSDDatatype.XSDnormalizedString.getURI(), RDFS.Literal.getURI()
			, "http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral", "http://www.w3.org/1999/02/22-rdf-syntax-ns#text"),
	TYPE_NUMBER(XSDDatatype.XSDdouble.getURI(), XSDDatatype.XSDfloat.getURI(),
			XSDDatatype.XSDint.getURI(), XSDDatatype.XSDinteger.getURI(), XSDDatatype.XSDunsignedInt.getURI(), XSDDatatype.XSDunsignedByte.getURI(), 
			XSDDatatype.XSDunsignedLong.getURI(), XSDDatatype.XSDunsignedShort.getURI(), XSDDatatype.XSDdecimal.getURI()),
	TYPE_URI(XSDDatatype.XSDanyURI.getURI()),
	TYPE_DATETIME(XSDDatatype.XSDdateTime.getURI(), XSDDatatype.XSDdate.getURI()),
	TYPE_BOOLEAN(XSDDatatype.XSDboolean.getURI()),
	TYPE_USERDEFINED;
	
	
	private String[] _uris;
	
	/**
	 * A constant declared with no URIs, such as TYPE_PAGE, gets an empty array, so fromURI can
	 * never return it.
	 */
	private PropertyType(String... uri) {
		_uris = uri;
	}
	
	public String[] getURIs() {
		return _uris;
	}
	
	/**
	 * Gets the representation as type definition for MediaWiki.
	 */
	public String getWikiType(String lang) {
		
		return this.getTranslation(lang);
	}
	
	/**
	 * Returns null when the language file has no entry for this constant's name.
	 */
	public String getTranslation(String lang) {
		return LanguageStore.getInstance().getLangString(lang, this.name());
	}
	
	public static PropertyType fromURI(String uri) {
		// Constants are scanned in declaration order and the first exact match wins; an unlisted
		// URI such as xsd:long yields TYPE_USERDEFINED.
		for (PropertyType pt : PropertyType.values()) {
			String[] uris = pt.getURIs();
			for (String u : uris) {
				if (uri.equals(u)) {
					return pt;
				}
			}
		}
		return TYPE_USERDEFINED;
	}
	
}
