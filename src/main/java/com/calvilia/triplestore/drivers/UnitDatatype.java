package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.Namespace;
import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.graph.impl.LiteralLabel;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase2;
import com.hp.hpl.jena.sparql.function.FunctionRegistry;
import com.hp.hpl.jena.sparql.util.Symbol;

/**
 * Class to add a user type for unit values to the Jena engine class
 * hierarchy. This can currently not be configured but will be added if this
 * class is loaded.
 * 
 */
public class UnitDatatype extends BaseDatatype {

	/**
	 * This is the actual object to be used as the transport type.
	 */
	public static final RDFDatatype RDF_UNITTYPE = new UnitDatatype();
	/**
	 * The comparison functions below are registered under this namespace as "lessThan" and
	 * "lessThanOrEqual".
	 */
	public static final String SPARQL_FUNCTION_NS = "http://www.ontoprise.de/smwplus/tsc/sparql-function#";

	/**
	 * Creates and registers the datatype. This constructor is private for
	 * singleton support.
	 */
	private UnitDatatype() {
		// The datatype URI is the user-type namespace followed by "unit".
		super(Namespace.USERTYPE_NS.getNamespace() + "unit");
		// The constructor runs only for RDF_UNITTYPE, so the functions are registered once, when
		// this class is initialized, and not before.
		FunctionRegistry.get().put(SPARQL_FUNCTION_NS + "lessThan", LessThanFunction.class);
		FunctionRegistry.get().put(SPARQL_FUNCTION_NS + "lessThanOrEqual", LessThanOrEqualFunction.class);
	}

	/**
	 * Unparse of a Measure value.
	 * 
	 * @param measure
	 *            An instance of Measure
	 */
	@Override
	public String unparse(Object measure) {
		return Measure.unparse((Measure) measure);
	}

	/**
	 * Parse of a measure literal, which must be a String of the form '[value]
	 * [unit]'
	 * 
	 * @param measureStr
	 * @throws DatatypeFormatException
	 */
	@Override
	public Object parse(String measureStr) throws DatatypeFormatException {
		try {
			Measure measure = Measure.parse(measureStr);
			return measure;
		} catch (IllegalArgumentException e) {
			// Any parse failure is reported as Jena's format exception for this datatype.
			throw new DatatypeFormatException(measureStr, RDF_UNITTYPE, "");
		}
	}

	/**
	 * Return true if two matching measures value objects are the same. This is
	 * a precise match, not the same as 'value equality', just as to graph
	 * equivalence. The datatypes must match, the lexical form is irrelevant.
	 * 
	 * @param value1
	 * @param value2
	 */
	@Override
	public boolean isEqual(LiteralLabel value1, LiteralLabel value2) {
		// Datatypes are compared by identity, and values with Measure.equals. Two lexical forms
		// that parse to equal Measures are equal.
		return (value1.getDatatype() == value2.getDatatype()) && value1.getValue().equals(value2.getValue());
	}

	/**
	 * Return a hash code for a measure literal
	 * 
	 * @param literal
	 */
	@Override
	public int getHashCode(LiteralLabel literal) {
		// The hash uses only the value, matching isEqual, which also ignores the lexical form.
		return literal.getValue().hashCode();
	}

	/**
	 * Comparison function for quantity types.
	 */
	public static class LessThanFunction extends FunctionBase2 {

		private static final NodeValue TRUE = NodeValue.makeBoolean(true);
		private static final NodeValue FALSE = NodeValue.makeBoolean(false);
		private static final Symbol GRAPH = Symbol.create("graph");
		private static final TripleStoreUnitCache UC = TripleStoreUnitCache.getInstance();

		@Override
		public NodeValue exec(NodeValue left, NodeValue right) {
			// The graph comes from the "graph" symbol in the execution context. If it is absent,
			// null selects the first loaded graph's units.
			String graph = (String) getContext().get(GRAPH, null);
			// Both arguments must be literals of this datatype, or the casts fail.
			Measure n0 = (Measure) left.getNode().getLiteral().getValue();
			Measure n1 = (Measure) right.getNode().getLiteral().getValue();
			// True only when the left value is smaller in base units and both have the same
			// dimension. Example: 500 g < 1 kg becomes 0.5 < 1.0.
			return UC.convertValueToBase(n0, graph) < UC.convertValueToBase(n1, graph)
					&& UC.sameDimension(n0, n1, graph) ? TRUE : FALSE;
		}
	}

	/**
	 * Comparison function for quantity types.
	 */
	public static class LessThanOrEqualFunction extends FunctionBase2 {

		private static final NodeValue TRUE = NodeValue.makeBoolean(true);
		private static final NodeValue FALSE = NodeValue.makeBoolean(false);
		private static final Symbol GRAPH = Symbol.create("graph");
		private static final TripleStoreUnitCache UC = TripleStoreUnitCache.getInstance();

		@Override
		public NodeValue exec(NodeValue left, NodeValue right) {
			String graph = (String) getContext().get(GRAPH, null);
			Measure n0 = (Measure) left.getNode().getLiteral().getValue();
			Measure n1 = (Measure) right.getNode().getLiteral().getValue();
			// Same as LessThanFunction except that equal base values also count, e.g. 1000 g <= 1
			// kg.
			return UC.convertValueToBase(n0, graph) <= UC.convertValueToBase(n1, graph)
					&& UC.sameDimension(n0, n1, graph) ? TRUE : FALSE;
		}
	}
}
