/*
 * Defines the namespace URIs and their short prefixes that the rest of the store builds names
 * from. Each constant's toString returns the namespace URI, so joining a constant with a string
 * gives a full URI.
 */
package com.calvilia.triplestore.util;

/**
 * Container for often-used namespace constants.
 */
public enum Namespace {
	XML_NS("http://www.w3.org/XML/1998/namespace", "xml"), 
	SPARQL_XML_NS("http://www.w3.org/2005/sparql-results#","sparqlxml"),
	OWL_NS("http://www.w3.org/2002/07/owl#","owl"), 
	RDF_NS("http://www.w3.org/1999/02/22-rdf-syntax-ns#","rdf"), 
	RDFS_NS("http://www.w3.org/2000/01/rdf-schema#","rdfs"), 
	XSD_NS("http://www.w3.org/2001/XMLSchema#","xsd"), 
	FOAF_0_1("http://xmlns.com/foaf/0.1/","foaf"), 
	SKOS_CORE("http://www.w3.org/2004/02/skos/core#","skos"),
	R2R_NS("http://www4.wiwiss.fu-berlin.de/bizer/r2r/","r2r"),
	DC_NS("http://purl.org/dc/elements/1.1/","dc"),
	SMW_LDE_NS("http://www.example.org/smw-lde/smw-lde.owl#","smw-lde"), 
	LOD_BASE_NS("http://www.example.org/smw-lde/","lod-base"),
	/**
	 * LOD_BASE_NS is declared earlier, so it is already set up when this is built. Joining it
	 * through toString gives the base namespace followed by smwDatasources/; the graphs constant
	 * on the next line is built the same way.
	 */
	LOD_DATASOURCES_NS(LOD_BASE_NS+"smwDatasources/","sds"), //base/smwDatasources
	LOD_GRAPHS_NS(LOD_BASE_NS+"smwGraphs/","lod-graph"), //base/smwGraphs
	SWP_NS("http://www.w3.org/2004/03/trix/swp-2/","swp"),
	USERTYPE_NS("http://www.vendor.example/smwplus/tsc/unittype#","tsctype"), 
	METADATA_NS("http://www.vendor.example/smwplus/tsc/metadata#","metadata"),
	HALOCAT_NS("http://www.vendor.example/smwplus/tsc/halocat#","halocat"),
	HALOPROP_NS("http://www.vendor.example/smwplus/tsc/haloprop#","haloprop"),
	SMW_TYPE_NS("http://semantic-mediawiki.org/swivt/1.0#","smwtype");

	private String _ns;
	private String _prefix;

	Namespace(String ns, String prefix) {
		this._ns = ns;
		this._prefix = prefix;
	}

	public String getNamespace() {
		return this._ns;
	}

	public String getPrefix() {
		return this._prefix;
	}

	/**
	 * Returns the URI rather than the constant name. Callers such as PropertyType and
	 * RDFTypeMapper rely on this when they build URIs by joining a constant with a local name.
	 */
	@Override
	public String toString() {
		return getNamespace();
	}
}
