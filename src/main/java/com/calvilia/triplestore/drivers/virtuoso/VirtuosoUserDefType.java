/*
 * Keeps one datatype instance per URI and treats values as plain text: parse returns the lexical
 * form unchanged, and unparse uses the value's toString.
 */
package com.calvilia.triplestore.drivers.virtuoso;

import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.datatypes.DatatypeFormatException;

import java.util.HashMap;
import java.util.Map;

public class VirtuosoUserDefType extends BaseDatatype  {

	private static Map<String,VirtuosoUserDefType> _types = null;
	
	/**
	 * The map is created on the first call; later calls with the same URI return the instance
	 * stored then.
	 */
	public static VirtuosoUserDefType getType(String uri){
		if (_types==null)
			_types = new HashMap<String,VirtuosoUserDefType>();
		if (_types.containsKey(uri))
			return _types.get(uri);
		VirtuosoUserDefType newtype = new VirtuosoUserDefType(uri);
		_types.put(uri, newtype);
		return newtype;
	}
	
		
	
	private VirtuosoUserDefType(String uri) {
		super(uri);
	}

	@Override
	public String unparse(Object value) {
		return value.toString();
	}

	@Override
	public Object parse(String lexicalForm) throws DatatypeFormatException {
		return lexicalForm;
	}

}
