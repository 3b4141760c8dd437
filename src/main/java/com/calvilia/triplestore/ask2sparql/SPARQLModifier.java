/*
 * Lets callers plug in how a typed filter expression is serialized and which extra prefix
 * declarations go with it.
 */
package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.util.PropertyType;

public interface SPARQLModifier {

	public String serializeFilter(String _baseURI, PropertyType ptype, String var, String comp, ASTPropertyValue value, String lang);

	public String getAdditionalPrefixes();

}
