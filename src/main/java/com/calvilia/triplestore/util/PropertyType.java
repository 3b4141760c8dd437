/*
 * Maps wiki property type codes to XSD or custom datatype URIs, short prefixed names, SMW type
 * URIs and Jena datatypes. Each constant builds its URIs once, in the constructor, from a
 * Namespace constant and a local name. Three static lookups search values() in declaration order
 * and return the first match. So where several constants share a URI, the one declared earliest
 * wins.
 */
package com.calvilia.triplestore.util;

import com.calvilia.triplestore.drivers.UnitDatatype;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;

/**
 * An enumeration value representing all possible property types.
 */
public enum PropertyType {

	/**
	 * _str, _txt, _geo and _cod all map to xsd:string. A lookup by XSD type or by URI therefore
	 * returns _str, because it is declared first.
	 */
	_str(Namespace.XSD_NS, "string", true, XSDDatatype.XSDstring),
	_num(Namespace.XSD_NS, "double", true, XSDDatatype.XSDdouble),
	_flt(Namespace.XSD_NS, "float", true, XSDDatatype.XSDfloat),
	_txt(Namespace.XSD_NS, "string", true, XSDDatatype.XSDstring),
	_boo(Namespace.XSD_NS, "boolean", true, XSDDatatype.XSDboolean),
	_dat(Namespace.XSD_NS, "dateTime", true, XSDDatatype.XSDdateTime), 
	/**
	 * _qty and _tem share the custom unit type URI. A lookup by URI returns _qty.
	 */
	_qty(Namespace.USERTYPE_NS, "unit", false, UnitDatatype.RDF_UNITTYPE),
	_tem(Namespace.USERTYPE_NS, "unit", false, UnitDatatype.RDF_UNITTYPE),
	// Additional XSD types
	_int(Namespace.XSD_NS, "int", true, XSDDatatype.XSDint),
	_integer(Namespace.XSD_NS, "integer", true, XSDDatatype.XSDinteger),
	_gyear(Namespace.XSD_NS, "gYear", true, XSDDatatype.XSDgYear),
	_gday(Namespace.XSD_NS, "gDay", true, XSDDatatype.XSDgDay),
	_gmonth(Namespace.XSD_NS, "gMonth", true, XSDDatatype.XSDgMonth),
	_gmonthday(Namespace.XSD_NS, "gMonthDay", true, XSDDatatype.XSDgMonthDay),
	_gyearmonth(Namespace.XSD_NS, "gYearMonth", true, XSDDatatype.XSDgYearMonth),
	_dte(Namespace.XSD_NS, "date", true, XSDDatatype.XSDdate),
	_dec(Namespace.XSD_NS, "decimal", true, XSDDatatype.XSDdecimal),
	//XSD subtypes
	_base64Binary(Namespace.XSD_NS, "base64Binary", true, XSDDatatype.XSDbase64Binary),
	_byte(Namespace.XSD_NS, "byte", true, XSDDatatype.XSDbyte),
	_duration(Namespace.XSD_NS, "duration", true, XSDDatatype.XSDduration),
	_hexBinary(Namespace.XSD_NS, "hexBinary", true, XSDDatatype.XSDhexBinary),
	_ID(Namespace.XSD_NS, "ID", true, XSDDatatype.XSDID),
	_IDREF(Namespace.XSD_NS, "IDREF", true, XSDDatatype.XSDIDREF),
	_language(Namespace.XSD_NS, "language", true, XSDDatatype.XSDlanguage),
	_long(Namespace.XSD_NS, "long", true, XSDDatatype.XSDlong),
	_Name(Namespace.XSD_NS, "Name", true, XSDDatatype.XSDName),
	_NCName(Namespace.XSD_NS, "NCName", true, XSDDatatype.XSDNCName),
	_negativeInteger(Namespace.XSD_NS, "negativeInteger", true, XSDDatatype.XSDnegativeInteger),
	_ENTITY(Namespace.XSD_NS, "ENTITY", true, XSDDatatype.XSDENTITY),
	_NMTOKEN(Namespace.XSD_NS, "NMTOKEN", true, XSDDatatype.XSDNMTOKEN),
	_nonNegativeInteger(Namespace.XSD_NS, "nonNegativeInteger", true, XSDDatatype.XSDnonNegativeInteger),
	_nonPositiveInteger(Namespace.XSD_NS, "nonPositiveInteger", true, XSDDatatype.XSDnonPositiveInteger),
	_normalizedString(Namespace.XSD_NS, "normalizedString", true, XSDDatatype.XSDnormalizedString),
	_NOTATION(Namespace.XSD_NS, "NOTATION", true, XSDDatatype.XSDNOTATION),
	_positiveInteger(Namespace.XSD_NS, "positiveInteger", true, XSDDatatype.XSDpositiveInteger),
	_short(Namespace.XSD_NS, "short", true, XSDDatatype.XSDshort),
	_time(Namespace.XSD_NS, "time", true, XSDDatatype.XSDtime),
	_token(Namespace.XSD_NS, "token", true, XSDDatatype.XSDtoken),
	_unsignedByte(Namespace.XSD_NS, "unsignedByte", true, XSDDatatype.XSDunsignedByte),
	_unsignedInt(Namespace.XSD_NS, "unsignedInt", true, XSDDatatype.XSDunsignedInt),
	_unsignedLong(Namespace.XSD_NS, "unsignedLong", true, XSDDatatype.XSDunsignedLong),
	_unsignedShort(Namespace.XSD_NS, "unsignedShort", true, XSDDatatype.XSDunsignedShort),
	_QName(Namespace.XSD_NS, "QName", true, XSDDatatype.XSDQName),
	_geo(Namespace.XSD_NS, "string", true, XSDDatatype.XSDstring), 
	_cod(Namespace.XSD_NS, "string", true, XSDDatatype.XSDstring),
	/**
	 * _uri, _anu, _ema and _tel all map to anyURI. A reverse lookup yields _uri.
	 */
	_uri(Namespace.XSD_NS, "anyURI", true, XSDDatatype.XSDanyURI), 
	_anu(Namespace.XSD_NS, "anyURI", true, XSDDatatype.XSDanyURI),
	_ema(Namespace.XSD_NS, "anyURI", true, XSDDatatype.XSDanyURI), 
	_tel(Namespace.XSD_NS, "anyURI", true, XSDDatatype.XSDanyURI), 
	/**
	 * These four constants have no Jena datatype. They are never matched by
	 * getPropertyTypeFromXSD, because their XSD flag is false.
	 */
	_pln(Namespace.RDF_NS, "PlainLiteral", false, null),
	_udf(Namespace.USERTYPE_NS, "typeURI", false, null),
	_wpg(Namespace.USERTYPE_NS, "page", false, null),
	_rec(Namespace.USERTYPE_NS, "record", false, null);

	private String localname;
	private String typeURI;
	private String prefixURI;
	private boolean isXSDType;
	private RDFDatatype rdfDatatype;
	private String smwURI;

	PropertyType(Namespace namespace, String localname, boolean isXSDType,
			RDFDatatype rdfDatatype) {
		this.localname = localname;
		// Concatenates through Namespace.toString. For example, _num gets the XSD namespace URI
		// followed by "double".
		this.typeURI = namespace != null && localname != null ? namespace
				+ localname : null;
		this.isXSDType = isXSDType;
		this.rdfDatatype = rdfDatatype;
		// Uses the namespace's short prefix. For example, _num gets "xsd:double" and _qty gets
		// "tsctype:unit".
		this.prefixURI = namespace != null ? namespace.getPrefix() + ":"
				+ localname : null;
		// Uses the constant's own name, so _num becomes the SMW type namespace followed by "_num".
		// This is the value getPropertyFromWikiType matches against.
		this.smwURI = Namespace.SMW_TYPE_NS + name();
	}

	public final boolean isBuiltinXSDType() {
		return this.isXSDType;
	}

	public RDFDatatype getRDFDatatype() {
		return rdfDatatype;
	}

	public String getSMWURI() {
		return smwURI;
	}

	/**
	 * Accepts either "xsd:string" or "string": the prefix is stripped and the rest is compared
	 * with the full XSD URI. Only constants flagged as built-in XSD types can match. Null input or
	 * an unknown name returns null, so "xsd:string" yields _str.
	 */
	public static PropertyType getPropertyTypeFromXSD(String xsdType) {
		if (xsdType == null) {
			return null;
		}

		if (xsdType.startsWith("xsd:")) {
			xsdType = xsdType.substring(4);
		}

		// Iterate over all enum values of this enum class and return the
		// matching XSD type, if any
		for (PropertyType t : PropertyType.values()) {
			if (t.isXSDType
					&& t.typeURI != null
					&& t.typeURI.equals(Namespace.XSD_NS.getNamespace()
							+ xsdType)) {
				return t;
			}
		}

		return null;
	}

	/**
	 * A null URI means a plain literal. A non-null URI is compared exactly with every constant's
	 * full type URI, including custom ones. Anything unmatched is treated as a user-defined type,
	 * _udf.
	 */
	public static PropertyType getPropertyTypeFromURI(String uri) {
		if (uri == null) {
			return _pln;
		}

		for (PropertyType t : PropertyType.values()) {
			if (t.typeURI != null) {
				if (t.getXSDURI().equals(uri)) {
					return t;
				}
			}
		}
		
		return _udf;
	}

	/**
	 * Accepts either the full SMW type URI or the bare code such as "_num". Null falls back to a
	 * wiki page type, _wpg.
	 */
	public static PropertyType getPropertyFromWikiType(String wikiType) {
		if (wikiType == null) {
			return _wpg;
		}

		for (PropertyType t : PropertyType.values()) {
			// Compares against the full SMW URI built in the constructor and the short code.
			if (t.getSMWURI().equals(wikiType) || t.name().equals(wikiType)) {
				return t;
			}
		}

		// special check if wiki type is not (yet) an enum value
		if (wikiType.startsWith("_")) {
			// default
			return _str;
		} else {
			// A value without a leading underscore that matched no constant falls back to the
			// quantity type _qty.
			return _qty;
		}
	}

	/**
	 * Returns the full type URI for every constant, including those in non-XSD namespaces.
	 */
	public String getXSDURI() {
		return this.typeURI;
	}

	public String getPrefixURI() {
		return this.prefixURI;
	}

	public final String getXSDLocal() {
		return localname;
	}
}
