/*
 * Holds the namespace URIs and schema location for the MediaWiki export XML, plus the XML Schema
 * instance and datatype namespaces.
 */
package com.calvilia.triplestore.onto2mwxml;

public class Namespace {

	public static final String MW_XML_EXPORT = "http://www.mediawiki.org/halowikiexport/";
	public static final String XSI_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSI_SCHEMALOCATION = "http://www.vendor.example/halowikiexport-1.0.xsd";
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

}
