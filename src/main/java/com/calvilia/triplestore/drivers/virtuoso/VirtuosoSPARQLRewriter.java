/*
 * Swaps boolean literals in a SPARQL query for literals typed with the Virtuoso boolean datatype,
 * and leaves results unchanged. rewriteQuery runs a BooleanLiteralRewriter visitor over the query
 * pattern. The visitor walks groups, unions, optionals and named graphs, retyping xsd:boolean
 * objects in triple and path blocks. It also replaces filters that sit directly in a group with
 * copies whose boolean constants are retyped. The pattern is edited in place, so the caller's
 * Query carries the rewrite.
 */
package com.calvilia.triplestore.drivers.virtuoso;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.TriplePath;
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

/**
 * Rewrites the SPARQL query for Virtuoso specific 
 * features, such as boolean datatypes. Results are returned unchanged.
 *  
 *
 */
public class VirtuosoSPARQLRewriter extends SPARQLRewriter{

	/**
	 * Constructor.
	 */
	public VirtuosoSPARQLRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
	}

	/**
	 * The same Query instance is returned after its pattern is edited in place; a query without a
	 * pattern comes back untouched.
	 */
	@Override
	public Query rewriteQuery(Query query,
			AskParams askParams, String wikiGraph) {
		Element qp = query.getQueryPattern();
		if (qp==null) return query;
		BooleanLiteralRewriter rewriter = new BooleanLiteralRewriter();
		qp.visit(rewriter);
		return query;
	}

	/**
	 * Virtuoso needs no result conversion, so the array is passed back as given.
	 */
	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}
	
	
	/**
	 * Rewrites the query to cast the boolean datatypes.
	 * 
	 * 
	 *
	 */
	private class BooleanLiteralRewriter implements ElementVisitor {

		/**
		 * Each triple whose object is an xsd:boolean literal is replaced, by index in the block's
		 * own list, with one keeping subject, predicate and lexical form but typed with
		 * VirtuosoBooleanDatatype.INSTANCE. For example, "true"^^xsd:boolean becomes "true" with
		 * the Virtuoso type. Setting by index keeps the list size, so the cached count stays
		 * valid.
		 */
		@Override
		public void visit(ElementTriplesBlock etb) {
			List<Triple> triples = etb.getPattern().getList();
			int n = triples.size();
			for (int i=0; i<n; i++)		{
				Triple t = triples.get(i); 
				if (t.getObject().isLiteral() && 
					t.getObject().getLiteralDatatypeURI()!=null && 
					t.getObject().getLiteralDatatypeURI().equals(XSDDatatype.XSDboolean.getURI())) {
					Triple newTriple = Triple.create(t.getSubject(), t.getPredicate(), 
							Node.createLiteral(t.getObject().getLiteralLexicalForm(),"",VirtuosoBooleanDatatype.INSTANCE));
					etb.getPattern().getList().set(i, newTriple);
				}
			}
		}

		/**
		 * Works like the triples-block visit, except that entries for which asTriple yields null,
		 * such as property paths, are skipped. Rewritten entries are wrapped back into a plain
		 * TriplePath.
		 */
		@Override
		public void visit(ElementPathBlock epb) {
			List<TriplePath> triples = epb.getPattern().getList();
			int n = triples.size();
			for (int i=0; i<n; i++)		{
				Triple t = triples.get(i).asTriple(); 
				if (t==null) continue;
				if (t.getObject().isLiteral() && 
					t.getObject().getLiteralDatatypeURI()!=null && 
					t.getObject().getLiteralDatatypeURI().equals(XSDDatatype.XSDboolean.getURI())) {
					Triple newTriple = Triple.create(t.getSubject(), t.getPredicate(), 
							Node.createLiteral(t.getObject().getLiteralLexicalForm(),"",VirtuosoBooleanDatatype.INSTANCE));
					epb.getPattern().getList().set(i, new TriplePath(newTriple));
				}
			}
		}

		/**
		 * Left empty because filters are handled by the group visit, which replaces the filter
		 * element in the group's list.
		 */
		@Override
		public void visit(ElementFilter f) {
		}

		@Override
		public void visit(ElementAssign assign) {
			
		}

		@Override
		public void visit(ElementBind bind) {
			
		}

		@Override
		public void visit(ElementUnion union) {
			List<Element> elements = union.getElements();
			for (Element e : elements) {
				e.visit(this);
			}
		}

		@Override
		public void visit(ElementMinus minus) {
			
		}

		@Override
		public void visit(ElementOptional op) {
			op.getOptionalElement().visit(this);
		}

		/**
		 * Children are dispatched by type instead of through e.visit, so a filter can be swapped
		 * out of this list. Child kinds not listed, such as MINUS, BIND or subqueries, are left
		 * unchanged.
		 */
		@Override
		public void visit(ElementGroup eg) {
			List<Element> elements = eg.getElements();
			int n = elements.size();
			for (int i=0; i<n; i++) {
				Element e = elements.get(i);
				if (e instanceof ElementTriplesBlock)
					visit((ElementTriplesBlock)e);
				else if (e instanceof ElementPathBlock)
					visit((ElementPathBlock)e);
				else if (e instanceof ElementNamedGraph)
					visit((ElementNamedGraph)e);
				else if (e instanceof ElementGroup)
					visit((ElementGroup)e);
				else if (e instanceof ElementOptional)
					visit((ElementOptional)e);
				else if (e instanceof ElementUnion)
					visit((ElementUnion)e);
				else if (e instanceof ElementFilter) {
					// The filter is replaced by a new ElementFilter built from a rewritten copy of
					// its expression; for example, FILTER(?b = true) gets its constant operand
					// retyped.
					ElementFilter ef = (ElementFilter)e;
					Expr rewrittenCopy = rewriteExpr(ef.getExpr());
					elements.set(i, new ElementFilter(rewrittenCopy));
				}
			}
		}

		@Override
		public void visit(ElementDataset dataset) {
			
		}

		@Override
		public void visit(ElementNamedGraph ng) {
			// A named graph's inner pattern may be null, and only a present one is visited.
			if (ng.getElement()!=null)  ng.getElement().visit(this);
		}

		@Override
		public void visit(ElementExists exists) { }

		@Override
		public void visit(ElementNotExists notExists) { }

		@Override
		public void visit(ElementService service) { }

		@Override
		public void visit(ElementFetch fetch) { }

		@Override
		public void visit(ElementSubQuery subQuery) { }
		
		/**
		 * Expression rewriter. 
		 * 
		 * @return the rewritten expression, null if e is null
		 */
		private Expr rewriteExpr(Expr e) {
			// One- and two-argument function calls are copied with their arguments rewritten
			// recursively, so !(?b = true) is reached too. Constants go through rewriteNodeValue,
			// and anything else, such as a variable or a longer call, is deep-copied unchanged.
			if (e==null) return null;
			if (e instanceof ExprFunction2) {
				return copyExprFunction2((ExprFunction2)e);
			} else if (e instanceof ExprFunction1) {
				return copyExprFunction1((ExprFunction1)e);
			} else if (e instanceof NodeValue) {
				return rewriteNodeValue((NodeValue)e);
			}
			return e.deepCopy();
		}
		
		/**
		 * Copies the expr function1 rewritting the node values within it.
		 */
		private Expr copyExprFunction1(ExprFunction1 e) {
			// A constant argument is retyped first and then deep-copied again by rewriteExpr;
			// other arguments are rewritten by that recursive call alone.
			Expr op1 = e.getArg();
			op1 = op1 instanceof NodeValue?
					rewriteNodeValue((NodeValue) op1):op1;
			return e.copy(rewriteExpr(op1));
		}

		/**
		 * Copies the expr function2 rewritting the node values within it.
		 */
		private Expr copyExprFunction2(ExprFunction2 ef2) {
			Expr op1 = ef2.getArg1();
			Expr op2 = ef2.getArg2();
			op1 = op1 instanceof NodeValue?
					rewriteNodeValue((NodeValue) op1):op1;
			op2 = op2 instanceof NodeValue?
					rewriteNodeValue((NodeValue) op2):op2;
			return ef2.copy(rewriteExpr(op1),rewriteExpr(op2));
		}
		
		/**
		 * Rewrites the NodeValue for boolean datatypes. 
		 */
		private Expr rewriteNodeValue(NodeValue nv) {
			// Only constant xsd:boolean literals are rebuilt, keeping the lexical form under the
			// URI of VirtuosoBooleanDatatype.INSTANCE. Everything else is returned as a deep copy.
			if (nv.isConstant() && nv.asNode().isLiteral() && 
					nv.asNode().getLiteralDatatypeURI()!=null &&
					nv.asNode().getLiteralDatatypeURI().equals(XSDDatatype.XSDboolean.getURI())) {
				return NodeValue.makeNode(nv.asNode().getLiteralLexicalForm(), "", 
						Node.createURI(VirtuosoBooleanDatatype.INSTANCE.getURI()));
			}
			return nv.deepCopy();
		}
		
	}

}
