package com.calvilia.triplestore.ask2sparql;

import com.calvilia.triplestore.askparser.ASTProperty;
import com.calvilia.triplestore.askparser.ASTPropertyValue;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to create SPARQL constraints.
 *
 */
class SPARQLConstraint {

	private String _lang;
	private String _baseURI;
	private List<String> _triples;
	private List<String> _optionalTriples;
	private List<String> _filterConstraints;
	private Map<String, String> _instances; // variable - instance
	private Map<String, PropertyType> _propertyTypes;
	private SPARQLModifier _filterSerializer;

	/**
	 * Creates a new instance to create SPARQL queries.
	 *
	 * @param propertyTypes
	 *            a map of properties and their corresponding types
	 * @param baseURI
	 *            base URI of the SPARQL endpoint
	 * @param lang
	 *            language code of the output
	 * @param filterSerializer
	 *            serializes the filter expressions
	 */
	protected SPARQLConstraint(String baseURI,
			Map<String, PropertyType> propertyTypes, String lang, SPARQLModifier filterSerializer) {
			_lang = lang;
			_baseURI = baseURI;
			_triples = new ArrayList<String>();
			_optionalTriples = new ArrayList<String>();
			_filterConstraints = new ArrayList<String>();
			_instances = new HashMap<String, String>();
			_propertyTypes = propertyTypes;
			_filterSerializer = filterSerializer;
	}

	/**
	 * Adds a constraint.
	 *
	 * @param var
	 *            the variable name to start with
	 * @param property
	 *            the annotated property
	 * @param value
	 *            the annotated value
	 * @param optional
	 *            true, if this must be an optional constraint
	 * @param pathVariable
	 * @param isSelected true, if the query started with the variable as a query parameter
	 * @return the generated variable for this constraint
	 */
	protected String addConstraint(String var, ASTProperty property,
			ASTPropertyValue value, boolean optional, String pathVariable, int level, boolean isSelected) {
		// synthetic variable for this constraint.
		String newVar = pathVariable != null ? pathVariable : generateSynthVar(property, level);
		// get annotated property type
		PropertyType ptype = _propertyTypes.get(property.getTitle());
		String propertyIRI = Ask2Sparql.createPropertyIRI(property, _baseURI, _lang);

				// ptype must not be null; a property title missing from the type map makes this
				// switch throw NullPointerException.
				switch (ptype) {
					case _dat:
						addTriple(var, propertyIRI, newVar, optional);
						addFilter(newVar, property.getComparator(), value, ptype, _lang);
						break;
					case _boo:
					case _num:
						addTriple(var, propertyIRI, newVar, optional);
						addFilter(newVar, property.getComparator(), value, ptype, _lang);
						break;
					case _qty:
						addTriple(var, propertyIRI, newVar, optional);
						addFilter(newVar, property.getComparator(), value, ptype, _lang);
						break;
					case _wpg:
						// A page value without comparator "!" is matched directly: the object is
						// the page IRI, or the selected pathVariable plus a value filter. In the
						// IRI case the returned newVar occurs in no triple.
						if (value.getValue() != null) {
							if("!".equals(property.getComparator())){
								addTriple(var, propertyIRI, newVar, optional);
								addFilter(newVar, property.getComparator(), value, ptype, _lang);
							}else {
								String[] nsAndTitle = NamespaceTransformer.parsePrefixedTitle(value.getValueAsDBKey(), _lang);
								if(!isSelected){
									addTriple(var, propertyIRI, Util.createIRI(_baseURI, nsAndTitle[0], nsAndTitle[1]), optional);
								}else{
									addTriple(var, propertyIRI, pathVariable, optional);
									addFilter(pathVariable, null, value, ptype, _lang);
								}
							}
						} else {
							// A null page value leaves the object unconstrained.
							addTriple(var, propertyIRI, newVar, optional);
						}
						break;
					default:
						addTriple(var, propertyIRI, newVar, optional);
						addFilter(newVar, property.getComparator(), value, ptype, _lang);
						break;
				}

		return newVar;
	}

	/**
	 * Adds a triple.
	 *
	 * @param subject
	 * @param predicate
	 * @param object
	 * @param optional
	 *            true, if this must be an optional triple.
	 */
	protected void addTriple(String subject, String predicate, String object,
			boolean optional) {
		// Example: ("?a", "<p>", "?b", false) stores "?a <p> ?b . ".
		addTriple(subject + " " + predicate + " " + object, optional);
	}

	/**
	 * Adds a triple; non-optional triples are not duplicated.
	 *
	 * The triples will be joined by dots.
	 *
	 * @param triple
	 *            to be appended to the query
	 * @param optional
	 *            true, if this must be an optional triple.
	 */
	protected void addTriple(String triple, boolean optional) {
		triple += " . ";
		if (optional) {
			this._optionalTriples.add(" OPTIONAL { " + triple + " } . ");
		} else {
			// Required triples are deduplicated by exact string; optional ones are not, and each
			// gets its own OPTIONAL block.
			if (!this._triples.contains(triple))
				this._triples.add(triple);
		}
	}

	/**
	 * Adds a namespace constraint.
	 *
	 * @param var
	 * @param namespace
	 *            the namespace to be filtered. If null the default namespace
	 *            will be used.
	 */
	protected void addNamespace(String var, String namespace) {
		// The regex test is a substring match on the IRI text.
		if (namespace == null) {
			// default namespace
			this._filterConstraints.add("regex(str(" + var + "), \"/a/\")");
		} else {
			WikiNamespace ns = WikiNamespace.fromWikiName(namespace);
			this._filterConstraints.add("regex(str(" + var + "), \""
					+ ns.getNamespaceSuffix() + "\")");
		}
	}

	/**
	 * Adds a simple filter to this query.
	 *
	 * @param var
	 *            the variable to filter
	 * @param comp
	 *            the comparator for the filter
	 * @param value
	 *            the value for the filter
	 * @param ptype
	 *            the property type to be filtered
	 */
	protected void addFilter(String var, String comp, ASTPropertyValue value, PropertyType ptype, String lang) {
		// An IllegalArgumentException from the serializer drops the filter silently while the
		// triple stays, so the constraint is looser than requested.
		try {
			String filter = this._filterSerializer.serializeFilter(_baseURI, ptype, var, comp, value, lang);
			this._filterConstraints.add(filter);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Adds a negation filter to this query. This prevents the selected variable
	 * from being bound to any value.
	 *
	 * @param var
	 *            the variable to filter
	 */
	protected void addNegationFilter(String var) {
		_filterConstraints.add("!bound(" + var + ")");
	}

	/**
	 * Adds an instance to this query.
	 *
	 * @param var
	 * @param instance
	 */
	protected void addInstance(String var, String instance) {
		// One variable can stand for only one instance; a second one throws.
		if (_instances.containsKey(var)) {
			throw new RuntimeException("Conjunction of instances not allowed.");
		}
		_instances.put(var, instance);
	}

	protected String getTripleConstraints() {
		String tripleConstraints = "";
		// first add all triples
		tripleConstraints += Util.join(this._triples, 0, "");
		// then add all optional triples
		tripleConstraints += Util.join(this._optionalTriples, 0, "");
		// Runs on the joined text, so instance variables are replaced in required and optional
		// triples alike; filters from serializeFilters are not rewritten.
		tripleConstraints = replacesInstances(tripleConstraints);
		return tripleConstraints;
	}

	protected Collection<String> getInstances() {
		// A live view of the map values, in no fixed order.
		return this._instances.values();
	}

	protected boolean hasTripleConstraints() {
		return (this._triples.size() > 0 || this._optionalTriples.size() > 0);
	}

	protected String serializeFilters() {
		if (_filterConstraints.isEmpty()) {
			return "";
		}

		// All filters share one FILTER joined by &&; filters "a" and "b" give " FILTER (a && b)".
		String result = " FILTER (";
		for (int i = 0; i < this._filterConstraints.size(); i++) {
			if (i == 0) {
				result += this._filterConstraints.get(i);
			} else {
				result += " && " + this._filterConstraints.get(i);
			}
		}
		result += ")";
		return result;
	}

	protected boolean hasFilters() {
		return !_filterConstraints.isEmpty();
	}

	/**
	 * Returns a synthetic variable to be used in this SPARQL constraint.
	 *
	 * @param property
	 */
	private String generateSynthVar(ASTProperty property, int level) {

		// level is not used, so the same property title always yields the same variable and
		// repeated constraints on it join.
		return "?" + Util.encodeAsAlphanumeric((property.getTitle()));
	}

	/**
	 * Replaces instance references in SPARQL by the contained instances.
	 *
	 * @param tripleConstraints
	 */
	private String replacesInstances(String tripleConstraints) {
		for (String var : this._instances.keySet()) {
			String instance = this._instances.get(var);
			// The backslash escapes the leading "?" of the variable, which replaceAll would
			// otherwise read as a regex quantifier.
			String[] nsAndTitle = NamespaceTransformer.parsePrefixedTitle(instance, _lang);
			// replace all occurrences of var in the constraints by the instance
			tripleConstraints = tripleConstraints.replaceAll("\\" + var,
					Util.createIRI(_baseURI, nsAndTitle[0], nsAndTitle[1]));
		}
		return tripleConstraints;
	}

}
