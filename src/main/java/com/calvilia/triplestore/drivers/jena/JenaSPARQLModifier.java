/*
 * Adapts SPARQL query generation for Jena. It adds the tsctype prefix and changes how quantity
 * filters are written. Built-in XSD types and page values use the default filter. Quantities
 * compared with an ordering or equality operator are turned into a numeric filter on the
 * normalized value.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.ask2sparql.DefaultSPARQLModifier;
import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;

public class JenaSPARQLModifier extends DefaultSPARQLModifier {

	@Override
	public String getAdditionalPrefixes() {
		return "PREFIX tsctype:<" + Namespace.USERTYPE_NS + ">";
	}
	
	@Override
	public String serializeFilter(String baseURI, PropertyType type, String var, String comparator,
			ASTPropertyValue value, String lang) {
		// _wpg is handled like the built-in XSD types, by the default filter.
		if (type.isBuiltinXSDType() || (type == PropertyType._wpg))
			return super.serializeFilter(baseURI, type, var, comparator, value, lang);
		
		switch (type) {
		case _qty:
			// Filtering on quantities requires normalization of values & units.
			if ((comparator == null) || "!=".equals(comparator)) {
				// Apply filter on the textual representation
				return super.serializeFilter(baseURI, type, var, comparator, value, lang);
			} else {
				String filter;
				// Apply filter on the normalized values
				Measure m = Measure.parse(value.getValue());
				// The quantity text goes through Measure, and the normalized number is then
				// filtered as a plain _num value.
				double normalizedValue = m.getNormalizedValue();
				
				type = PropertyType._num;
				// This changes the caller's value object, which afterwards holds the normalized
				// number as text.
				value.setValue(new Double(normalizedValue).toString());
				filter = super.serializeFilter(baseURI, type, var, comparator, value, lang);
				return filter;
			}
		// Any type other than the ones above throws, rather than producing a filter.
		default: throw new IllegalArgumentException("JenaSPARQLModifier: unknown property type: " + type);
		}	
	}
}
