/*
 * Translates URIs between two naming schemes held by the shared TSCURIStore instance. In a query,
 * URIs are replaced by what getTSCURI returns for them; in results, URI bindings are replaced by
 * what getWikiURI returns. rewriteQuery walks the pattern with a visitor that edits triple blocks,
 * path blocks, GRAPH names and FILTER constants in place, and rewriteResult edits the result
 * objects in place. A lookup that returns null means no mapping, and the original node is kept.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparulmapper.TSCURIStore;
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

public class SPARQLURIMappingRewriter extends SPARQLRewriter {

	public SPARQLURIMappingRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
	}


	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		Element qp = query.getQueryPattern();
		if (qp == null) {
			return query;
		}
		URIRewriterVisitor v = new URIRewriterVisitor();
		// The visitor changes the pattern's element lists directly, so the returned Query is the
		// same object.
		qp.visit(v);
		
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result, AskParams askParams, String wikiGraph) {
		TSCURIStore store = TSCURIStore.getInstance();
		// Walks every result in the two-dimensional array; an empty array or empty rows simply do
		// nothing.
		for (int i=0,n=result.length;i<n;i++) {
			for (int j=0,m=result[i].length;j<m;j++) {
				SPARQLResult r = result[i][j];
				for (SPARQLResult.Binding b : r.getBindings()) {
					// Only bindings whose value is a URI are looked up; literals, blank nodes and
					// unbound values keep their value.
					if (b.getValue() != null && b.getValue().isURI()) {
						Node tscURI = store.getWikiURI(b.getValue());
						if (tscURI != null) {
							// The binding's metadata is carried over, so only its value changes.
							r.replaceBinding(b, tscURI, b.getMetadata());
						}
					}
				}
			}
		}
		return result;
	}

	private class URIRewriterVisitor implements ElementVisitor {

		/**
		 * Fetched once when the visitor is made and used for every lookup in one query.
		 */
		private TSCURIStore store;
		
		public URIRewriterVisitor() {
			store = TSCURIStore.getInstance();
		}
		
		@Override
		public void visit(ElementTriplesBlock etb) {
			List<Triple> triples = etb.getPattern().getList();
			// mapTriples writes into the block's own list, so the change shows up in the query.
			mapTriples(triples);
		}

		@Override
		public void visit(ElementFilter filter) {
		}

		@Override
		public void visit(ElementAssign assign) {
		}

		@Override
		public void visit(ElementUnion union) {
			List<Element> elements = union.getElements();
			for (Element e : elements) {
				e.visit(this);
			}			
		}

		@Override
		public void visit(ElementOptional op) {
			op.getOptionalElement().visit(this);
		}

		@Override
		public void visit(ElementGroup eg) {
			// Dispatches by type instead of calling e.visit, so child kinds not listed here, such
			// as EXISTS, MINUS, BIND, SERVICE or subqueries, are not mapped.
			List<Element> elements = eg.getElements();
			int n = elements.size();
			for (int i=0;i<n;i++) {
				Element e = elements.get(i);

				if (e instanceof ElementTriplesBlock) {
					visit((ElementTriplesBlock) e);
				}
				else if (e instanceof ElementPathBlock) {
					visit((ElementPathBlock) e);
				}
				else if (e instanceof ElementNamedGraph) {
					// Replace the graph name by its TSC URI, if one is known
					ElementNamedGraph eng = (ElementNamedGraph) e;
					Node gNode = eng.getGraphNameNode();					
					Node tscgNode = store.getTSCURI(gNode);
					if (tscgNode != null) {
						eng = new ElementNamedGraph(tscgNode, eng.getElement());
					}
					// The same element is set back when no mapping exists. The inner pattern is
					// visited either way, so GRAPH <g> { ... } becomes GRAPH <mapped g> { ... }
					// with its triples mapped too.
					elements.set(i, eng);
					visit(eng);
				}
				else if (e instanceof ElementGroup) {
					visit((ElementGroup) e);
				} 
				else if (e instanceof ElementOptional) {
					visit((ElementOptional) e);
				}
				else if (e instanceof ElementUnion) {
					visit((ElementUnion) e);
				}
				else if (e instanceof ElementFilter) {
					ElementFilter ef = (ElementFilter) e;
					Expr rewrittenCopy = rewriteExpr(ef.getExpr());
					elements.set(i, new ElementFilter(rewrittenCopy));
				}
			}
		}

		private void mapTriples(List<Triple> triples) {
			int n = triples.size();
			for (int i=0;i<n;i++) {
				Triple t = triples.get(i);
				t = mapTriple(t);
				triples.set(i, t);
			}
		}
		
		/**
		 * Looks up subject, predicate and object separately and builds a new triple only if at
		 * least one of them has a mapping, keeping the original node wherever a lookup gave null.
		 * For example, with only the predicate mapped, (s, p, o) becomes (s, p', o). With no
		 * mapping at all, the same Triple instance is returned.
		 */
		private Triple mapTriple(Triple t) {
			Node s = t.getSubject();
			Node p = t.getPredicate();
			Node o = t.getObject();
			Node s_tsc = store.getTSCURI(s);
			Node p_tsc = store.getTSCURI(p);
			Node o_tsc = store.getTSCURI(o);
			if (s_tsc == null && p_tsc == null && o_tsc == null) {
				return t;
			}
			if (s_tsc == null) {
				s_tsc = s;
			}
			if (p_tsc == null) {
				p_tsc = p;
			}
			if (o_tsc == null) {
				o_tsc = o;
			} 
			return Triple.create(s_tsc, p_tsc, o_tsc);
		}
		
		@Override
		public void visit(ElementDataset dataset) {
		}

		@Override
		public void visit(ElementNamedGraph ng) {
			if (ng.getElement() != null) {
				ng.getElement().visit(this);
			}
		}

		@Override
		public void visit(ElementService service) {
		}

		@Override
		public void visit(ElementSubQuery subQuery) {
		}

		@Override
		public void visit(ElementPathBlock epb) {
			// Only plain triple entries are mapped; real property paths stay unchanged.
			int n = epb.getPattern().size();
			for (int i=0;i<n;i++) {
				TriplePath tp = epb.getPattern().get(i);
				if (tp.isTriple()) {
					Triple t = mapTriple(tp.asTriple());
					epb.getPattern().getList().set(i, new TriplePath(t));
				}
			}
		}

		@Override
		public void visit(ElementExists exists) {
		}

		@Override
		public void visit(ElementNotExists notExists) {
		}

		@Override
		public void visit(ElementFetch fetch) {
		}

		@Override
		public void visit(ElementMinus el) {
		}

		@Override
		public void visit(ElementBind bind) {
		}
		
		
		/**
		 * Rebuilds a filter expression recursively, mapping constant URIs inside one- and
		 * two-argument functions. Other expressions are deep-copied without mapping, and null
		 * gives null.
		 */
		private Expr rewriteExpr(Expr e) {
			if (e == null) {
				return null;
			}			
			if (e instanceof ExprFunction2) {
				return copyExprFunction2((ExprFunction2) e);
			}
			if (e instanceof ExprFunction1) {
				return copyExprFunction1((ExprFunction1) e);
			} 
			if (e instanceof NodeValue) {
				return rewriteNodeValue((NodeValue) e);
			}
			return e.deepCopy();
		}

		private Expr copyExprFunction1(ExprFunction1 e) {
			
			Expr op1 = null;
			
			op1 = e.getArg();
			
			op1 = op1 instanceof NodeValue ? rewriteNodeValue((NodeValue) op1) : op1;
			
			return e.copy(rewriteExpr(op1));
			
		}
		
		private Expr copyExprFunction2(ExprFunction2 ef2) {

			Expr op1 = null;
			Expr op2 = null;
			
			op1 = ef2.getArg1();
			op2 = ef2.getArg2();		

			op1 = op1 instanceof NodeValue ? rewriteNodeValue((NodeValue) op1) : op1;
			op2 = op2 instanceof NodeValue ? rewriteNodeValue((NodeValue) op2) : op2; 
			
			// return copy
			return ef2.copy(rewriteExpr(op1), rewriteExpr(op2));
			

		}
		
		private Expr rewriteNodeValue(NodeValue nv) {
			// A constant URI with a mapping becomes a new constant for the mapped node, so
			// FILTER(?p = <a>) turns into ?p = <mapped a>. Without a mapping, the same NodeValue
			// instance is returned rather than a copy, and non-URI values are deep-copied.
			if (nv.isConstant() && nv.asNode().isURI()) {
				Node tscURI = store.getTSCURI(nv.asNode());
				return tscURI != null ? NodeValue.makeNode(tscURI) : nv;
			}
			return nv.deepCopy();
		}

	}
}
