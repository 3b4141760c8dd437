/*
 * Looks up a Jena datatype by full XSD datatype URI. The lookup uses a static table that is filled
 * once when the class loads and is only read afterwards.
 */
package com.calvilia.triplestore.util;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;

import java.util.HashMap;

public class RDFTypeMapper {

	/**
	 * Keys are full URIs, built by joining XSD_NS, through its toString, with the local type name.
	 */
	private static HashMap<String, RDFDatatype> TYPEMAP = new HashMap<String, RDFDatatype>();

	static {
		TYPEMAP.put(Namespace.XSD_NS + "string", XSDDatatype.XSDstring);
		TYPEMAP.put(Namespace.XSD_NS + "int", XSDDatatype.XSDint);
		TYPEMAP.put(Namespace.XSD_NS + "anyURI", XSDDatatype.XSDanyURI);
		TYPEMAP.put(Namespace.XSD_NS + "base64Binary",
				XSDDatatype.XSDbase64Binary);
		TYPEMAP.put(Namespace.XSD_NS + "boolean", XSDDatatype.XSDboolean);
		TYPEMAP.put(Namespace.XSD_NS + "byte", XSDDatatype.XSDbyte);
		TYPEMAP.put(Namespace.XSD_NS + "date", XSDDatatype.XSDdate);
		TYPEMAP.put(Namespace.XSD_NS + "dateTime", XSDDatatype.XSDdateTime);
		TYPEMAP.put(Namespace.XSD_NS + "decimal", XSDDatatype.XSDdecimal);
		TYPEMAP.put(Namespace.XSD_NS + "double", XSDDatatype.XSDdouble);
		TYPEMAP.put(Namespace.XSD_NS + "duration", XSDDatatype.XSDduration);
		TYPEMAP.put(Namespace.XSD_NS + "float", XSDDatatype.XSDfloat);
		TYPEMAP.put(Namespace.XSD_NS + "gDay", XSDDatatype.XSDgDay);
		TYPEMAP.put(Namespace.XSD_NS + "gMonth", XSDDatatype.XSDgMonth);
		TYPEMAP.put(Namespace.XSD_NS + "gMonthDay", XSDDatatype.XSDgMonthDay);
		TYPEMAP.put(Namespace.XSD_NS + "gYear", XSDDatatype.XSDgYear);
		TYPEMAP.put(Namespace.XSD_NS + "gYearMonth", XSDDatatype.XSDgYearMonth);
		TYPEMAP.put(Namespace.XSD_NS + "hexBinary", XSDDatatype.XSDhexBinary);
		TYPEMAP.put(Namespace.XSD_NS + "integer", XSDDatatype.XSDinteger);
		TYPEMAP.put(Namespace.XSD_NS + "long", XSDDatatype.XSDlong);

	}

	/**
	 * Returns null for any URI not in the table. This includes prefixed forms such as "xsd:int"
	 * and XSD types that were never added, such as short or time. PropertyType.getRDFDatatype
	 * covers more of these types.
	 */
	public static RDFDatatype getRDFDatatype(String xsdURI) {
		return TYPEMAP.get(xsdURI);
	}
}
