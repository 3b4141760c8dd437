package com.calvilia.triplestore.drivers.virtuoso;

import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.datatypes.DatatypeFormatException;

/**
 * Custom RDF boolean datatype used for Virtuoso.
 * The given URI is ignored; the datatype always uses its own fixed URI.
 *
 */
public class VirtuosoBooleanDatatype extends BaseDatatype {

	public static final VirtuosoBooleanDatatype INSTANCE = new VirtuosoBooleanDatatype("virtuoso_boolean");
	
	public VirtuosoBooleanDatatype(String uri) {
		super("http://datatypes.example/booleantype");
	}

	@Override
	public Object parse(String lexicalForm) throws DatatypeFormatException {
		// Any lexical form other than "true", in any letter case, parses to false; for example "1"
		// and "yes" both become false.
		return new Boolean(lexicalForm.equalsIgnoreCase("true"));
	}

	@Override
	public String unparse(Object value) {
		// The value must be a Boolean.
		Boolean b = (Boolean)value;
		return b.toString();
	}
	
}
