/*
 * Normalizes measure literals in SPARQL queries and converts or rounds measure values in their
 * results. rewriteQuery walks the query pattern with an inner visitor that replaces filters inside
 * groups by copies in which quantity-typed literals become plain numbers in their normalized unit,
 * changing the query object in place. rewriteResult hands the result table to
 * doLinearTransformations, which finds each printout's column in the header row, first converts
 * its values from the property's base unit to the requested unit, then rounds them to the
 * requested decimals. Both steps rewrite bindings of the given result array, which is also
 * returned.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.ask2sparql.AskPrintout;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreUnitCache;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprFunction1;
import com.hp.hpl.jena.sparql.expr.ExprFunction2;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementFetch;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitor;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Rewrites a query where measures are involved.
 *
 */

/**
 * query rewriting
 * 1. rewrite measure literals in the query patterns to values in their normalized unit
 * result rewriting
 * 2. decimals
 * 3. unit conversions 
 */
public class SPARQLMeasureRewriter extends SPARQLRewriter {

	/**
	 * Receives warnings for rejected decimals options and for values that fail to parse or
	 * convert.
	 */
	static private Logger log = Logger.getLogger(SPARQLMeasureRewriter.class);

	/**
	 * The driver is only passed on to SPARQLRewriter.
	 */
	public SPARQLMeasureRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
	}

	/**
	 * The main rewrite method
	 * @param query
	 */
	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph){
		// A query without a pattern has nothing to rewrite and is returned as is; otherwise the
		// visitor edits the pattern tree in place, so the same query instance is returned.
		Element qp = query.getQueryPattern();
		if (qp == null) return query;
		MeasureLiteralRewriterVisitor pv = new MeasureLiteralRewriterVisitor();
		qp.visit(pv);
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result, AskParams askParams, String wikiGraph) {
		return doLinearTransformations(wikiGraph, result, askParams);
	}

	/**
	  * 1. rewrite measure literals in the query to values in their normalized unit
	 *
	 */
	private class MeasureLiteralRewriterVisitor implements ElementVisitor {

		public void visit(ElementTriplesBlock etb) {

		}

		public void visit(ElementPathBlock epb) {

		}

		/**
		 * A filter reached through this method is not rewritten, because replacing it needs the
		 * element list of the enclosing group; filters are handled in visit(ElementGroup) instead.
		 */
		public void visit(ElementFilter filter) {

		}

		public void visit(ElementAssign assign) {

		}

		/**
		 * Each branch of a union is walked so that filters in its nested groups are rewritten.
		 */
		public void visit(ElementUnion union) {
			List<Element> elements = union.getElements();
			for (Element e : elements) {
				e.visit(this);
			}
		}

		public void visit(ElementOptional op) {
			op.getOptionalElement().visit(this);
		}

		/**
		 * Walks the group's own element list by index so a filter at position i can be swapped for
		 * its rewritten copy with set; nested groups, optionals, unions and named graphs recurse,
		 * while other kinds such as MINUS, EXISTS or subqueries are skipped and their filters keep
		 * the original literals.
		 */
		public void visit(ElementGroup eg) {
			List<Element> elements = eg.getElements();
			int n = elements.size();
			for (int i = 0; i < n; i++) {
				Element e = elements.get(i);
				if (e instanceof ElementTriplesBlock) {
					visit((ElementTriplesBlock) e);
				} else if (e instanceof ElementPathBlock) {
					visit((ElementPathBlock) e);
				} else if (e instanceof ElementNamedGraph) {
					visit((ElementNamedGraph) e);
				} else if (e instanceof ElementGroup) {
					visit((ElementGroup) e);
				} else if (e instanceof ElementOptional) {
					visit((ElementOptional) e);
				} else if (e instanceof ElementUnion) {
					visit((ElementUnion) e);
				} else if (e instanceof ElementFilter){
					// only filters are rewritten: their measure literals are replaced by normalized numbers
					ElementFilter ef = (ElementFilter) e;
					// The copy is built fresh, so the original expression tree is not modified;
					// e.g. a qty literal with lexical form "5 km" in a comparison becomes a num
					// literal holding the normalized value of that measure.
					Expr rewrittenCopy = rewriteExpr(ef.getExpr());
					elements.set(i, new ElementFilter(rewrittenCopy));
				} 
			}
		}

		public void visit(ElementDataset dataset) {

		}

		public void visit(ElementNamedGraph ng) {
			if (ng.getElement() != null) ng.getElement().visit(this);
		}

		public void visit(ElementExists exists) {

		}

		public void visit(ElementNotExists notExists) {

		}

		public void visit(ElementService service) {

		}

		public void visit(ElementFetch fetch) {

		}

		public void visit(ElementSubQuery subQuery) {

		}

		/**
		 * Unary and binary functions are rebuilt with rewritten arguments, literals go through
		 * rewriteNodeValue, and any other expression, including variables and functions of other
		 * arity, is deep-copied unchanged; null stays null.
		 */
		private Expr rewriteExpr(Expr e) {
			if (e==null) return null;
			if (e instanceof ExprFunction2) return copyExprFunction2((ExprFunction2)e);
			if (e instanceof ExprFunction1) return copyExprFunction1((ExprFunction1)e);
			if (e instanceof NodeValue) return rewriteNodeValue((NodeValue)e);	
			return e.deepCopy();
		}
		
		private Expr copyExprFunction1(ExprFunction1 e) {
			Expr op1 = e.getArg();
			// A literal argument is normalized first and then passed through rewriteExpr again;
			// the second pass sees a num literal, which no longer matches the qty test and is only
			// deep-copied.
			op1 = op1 instanceof NodeValue ? rewriteNodeValue((NodeValue)op1) : op1;
			return e.copy(rewriteExpr(op1));
		}

		private Expr copyExprFunction2(ExprFunction2 ef2) {
			Expr op1 = ef2.getArg1();
			Expr op2 = ef2.getArg2();
			// Non-literal operands recurse through rewriteExpr, so literals nested inside && or ||
			// comparisons are reached as well.
			op1 = op1 instanceof NodeValue ? rewriteNodeValue((NodeValue)op1) : op1;
			op2 = op2 instanceof NodeValue ? rewriteNodeValue((NodeValue)op2) : op2;
			return ef2.copy(rewriteExpr(op1), rewriteExpr(op2));
		}

		private Expr rewriteNodeValue(NodeValue nv) {
			// we rewrite nodevalue literals with property type qty into num properties expressed in basisunits 
			if ( 	nv.isLiteral() && nv.asNode().isLiteral() && nv.asNode().getLiteralDatatypeURI() != null &&
					nv.asNode().getLiteralDatatypeURI().equals(PropertyType._qty.getXSDURI()))
			{
				// The lexical form is parsed as a measure and replaced by its normalized value;
				// the new literal is typed num and its lexical form is Double.toString of that
				// value.
				double normalizedValue = Measure.parse(nv.asNode().getLiteralLexicalForm()).getNormalizedValue(); 
				return NodeValue.makeNode((new Double(normalizedValue)).toString(), null, PropertyType._num.getXSDURI());
			}
			// Literals of any other datatype and non-literal node values are copied unchanged.
			return nv.deepCopy();
		}

		public void visit(ElementMinus minus) {

		}

		public void visit(ElementBind bind) {

		}
	}

	/**
	 * Applies unit conversions and decimal rounding to the result columns of the printouts.
	 * @param graph
	 * @param result
	 * @param params
	 */
	public static SPARQLResult[][] doLinearTransformations(String graph, SPARQLResult[][] result, AskParams params){

		// When a variable has several printouts their columns are named var$0, var$1 and so on in
		// list order; a single printout uses the plain variable name.
		for (String var : params.getPrintOutMap().keySet()){
			int c = 0;
			List<AskPrintout> printOuts = params.getPrintOutMap().get(var);
			for (AskPrintout po : printOuts){
				Node var_r = printOuts.size() == 1 ? Node.createVariable(var) : Node.createVariable(var+"$"+c);
				c++; 
				// The property URI is the wiki graph plus the property namespace suffix plus the
				// printout's selected variable, and the unit cache supplies its base unit.
				Node property = Node.createURI(graph+WikiNamespace.PROPERTY.getNamespaceSuffix()+po.getSelectedVariable());
				String baseUnit = TripleStoreUnitCache.getInstance().getBaseUnit(property);

				// Without a base unit, this printout gets no unit conversion, only rounding.
				if (baseUnit == null && !po.needsDecimalRounding()) continue;
				// A display constraint is the target unit only when the printout asks for
				// conversion; a constraint of "-" falls back to the base unit, so values are
				// converted to the base unit itself, which still appends the unit and rounds to
				// two places.
				String unit = po.needsUnitConversion() ? po.getDisplayConstraint() : baseUnit;
				if (unit != null && unit.equals("-")) unit = baseUnit;
				int i;
				// Row 0 is the header: each cell holds its column variable as first binding; the
				// scan stops at the first match or leaves i equal to the column count when the
				// variable is absent.
				for (i = 0; i < result[0].length && !result[0][i].getFirstBinding().getValue().equals(var_r) ; i++);
				if (i < result[0].length && baseUnit != null) convertUnit(graph, result, unit, baseUnit, i);
				// now deal with rounding
				if (po.needsDecimalRounding()){
					int decimals;
					try {
						decimals = Integer.parseInt(po.getParameter("decimals"));
						
						// The column is searched again because i may have been left past the end
						// by the earlier scan; conversion has already run, so values may now carry
						// a unit suffix.
						for (i = 0; i < result[0].length && !result[0][i].getFirstBinding().getValue().equals(var_r) ; i++);
						if (i < result[0].length) convertDecimal(result, decimals, i);
					} catch (NumberFormatException e) {
						log.warn("decimals printout option was no valid number: " + e.getMessage());
					}	

				}
			}
		}	
		return result;
	}

	private static void convertDecimal(SPARQLResult[][] result, int decimals, int i){
		// Data rows start at 1 after the header row; every literal binding in column i is
		// rewritten and non-literals are skipped.
		for (int j = 1; j < result.length; j++) {
			Number newval;
			try {
				for (SPARQLResult.Binding b : result[j][i].getBindings()) {
					Node o = b.getValue();
					if (o == null || !o.isLiteral()) continue;
					String lex = o.getLiteralLexicalForm();
					// A value may carry a unit after its first space, as convertUnit produces;
					// only the number before it is parsed and the suffix, space included, is
					// appended back, e.g. "3.14159 m" with 2 decimals becomes "3.14 m".
					int sp = lex.indexOf(' ');
					double value = Double.parseDouble(sp < 0 ? lex : lex.substring(0, sp));

					List<SPARQLResult.Metadata> metadata = result[j][i].getFirstBinding().getMetadata();
					// With 0 decimals the value is rounded to the nearest integer, so 2.7 becomes 3
					// and -2.7 becomes -3.
					int test = (int) Math.round(value);
					if (decimals == 0) newval = new Integer(test);
					else newval = new Double(SPARQLMeasureRewriter.round(value, decimals));
					// The new literal keeps the datatype of the property type that matches the old
					// literal's datatype URI.
					PropertyType pt = PropertyType.getPropertyTypeFromURI(o.getLiteralDatatypeURI());
					Node l = Node.createLiteral(newval + (sp < 0 ? "" : lex.substring(sp)), null, pt.getRDFDatatype());  
					result[j][i].replaceBinding(b, l, metadata != null ? metadata : null);
				}
			} catch (IllegalArgumentException e) {
				log.warn(e);
			}
		}
	}

	private static void convertUnit(String graph, SPARQLResult[][] result, String unit, String baseUnit, int i) {
		TripleStoreUnitCache unitCache = TripleStoreUnitCache.getInstance(); 
		for (int j = 1; j < result.length; j++){
			try{
				for (SPARQLResult.Binding b : result[j][i].getBindings()) {

					Node o = b.getValue();
					if (o == null) continue;
					if (!o.isLiteral()) continue;
					// Stored values are read as plain numbers in the base unit: the base unit is
					// appended before parsing, then the cache converts the measure to the target
					// unit for this graph.
					Measure m = Measure.parse(o.getLiteralLexicalForm() + " " + baseUnit);
					double conv = unitCache.convertValueToUnit(m, unit, graph);

					List<SPARQLResult.Metadata> metadata = result[j][i].getFirstBinding().getMetadata();
					// The converted value is rounded to two places and typed qty with the target
					// unit appended, e.g. a converted 1.23456 in unit km gives "1.23 km".
					Node l = Node.createLiteral(round(conv, 2) + " " + unit, null, PropertyType._qty.getRDFDatatype());  
					result[j][i].replaceBinding(b, l, metadata != null ? metadata : null);
				}	
			} catch (IllegalArgumentException e) {
				// Parse or conversion failures skip the rest of that row's bindings and are only
				// logged.
				log.warn(e);
			}
		}
	}

	/**
	 * Rounds to the given number of decimal places; values with a magnitude below 1
	 * get additional places for their leading zeros.
	 * e.g., round(1.2345, 2) gives 1.23
	 * round(0.0012345, 2) gives 0.00123
	 * @param n the value to round 
	 * @param digits the number of digits to keep
	 * @return the rounded value
	 */
	private static double round(double n, int digits){
		double rfactor = 1;
		long mult;
		// Magnitudes below 1 get extra places from the rounded negative log10: for 0.4567 with 2
		// digits, -log10 is about 0.34, which rounds to 0, so the result is 0.46 with no extra
		// places.
		if (Math.abs(n) < 1) {
			mult = Math.round(-Math.log10(Math.abs(n))) + digits;
		} else {
			mult = digits;
		}
		// rfactor becomes 10 to the power mult; for n equal to 0, mult is Long.MAX_VALUE plus
		// digits, which wraps negative for positive digits, so the loop is skipped and 0.0 is
		// returned.
		for (long i = mult; i > 0; i--){
			rfactor *= 10;
		}
		// Scales, rounds to the nearest long with halves going up, and scales back, so round(-2.5,
		// 0) gives -2.0.
		return (double) Math.round(rfactor*n) / rfactor;
	}
}
