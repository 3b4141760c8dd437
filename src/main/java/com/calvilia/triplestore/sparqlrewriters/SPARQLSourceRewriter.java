/*
 * Wraps the whole WHERE pattern of a query in a SERVICE clause aimed at the endpoint named by the
 * ask parameter "source". If that parameter is absent, has no colon, or the query has no pattern,
 * the query is returned unchanged. rewriteQuery first runs a visitor over the pattern to check for
 * an existing SERVICE clause, and it wraps the pattern only when none is found. Results pass
 * through unchanged.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.util.Namespace;
import com.hp.hpl.jena.query.Query;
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

public class SPARQLSourceRewriter extends SPARQLRewriter {

	private static final Logger _log = Logger.getLogger(SPARQLSourceRewriter.class);
	
	/**
	 * A SPARQL PREFIX line that binds smw-lde to the namespace from Namespace.SMW_LDE_NS, ending
	 * in a newline.
	 */
	public static final String QUERY_PREFIXES =
			"PREFIX smw-lde: <" + Namespace.SMW_LDE_NS.getNamespace() + "> \n";

	// Looks for an existing SERVICE clause in the query pattern
	private class SourceRewriterVisitor implements ElementVisitor {

		/**
		 * Set when a SERVICE element is reached and never cleared. rewriteQuery makes a new
		 * visitor for each query, so the flag starts false each time.
		 */
		private boolean serviceFound = false;
		
		public boolean isServiceFound() {
			return serviceFound;
		}

		@Override
		public void visit(ElementTriplesBlock etb) {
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
			// Every child of a group goes through its own visit method, so SERVICE clauses inside
			// nested groups, unions and optionals are found at any depth.
			List<Element> elements = eg.getElements();
			for (int i=0;i<elements.size();i++) {
				Element e = elements.get(i);
				e.visit(this);				
			}
		}

		@Override
		public void visit(ElementDataset dataset) {
		}

		/**
		 * Not descended into, so a SERVICE inside a GRAPH block is not detected; the same holds
		 * for EXISTS, MINUS and subqueries, whose methods are empty.
		 */
		@Override
		public void visit(ElementNamedGraph namedGraph) {
		}

		@Override
		public void visit(ElementService service) {
			serviceFound = true;			
		}

		@Override
		public void visit(ElementSubQuery subQuery) {
		}

		@Override
		public void visit(ElementPathBlock pathBlock) {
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
		
	}
	
	public SPARQLSourceRewriter(ITripleStoreDriver driver) {
		super(driver);
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {

		// if source parameter is not present, return 
		// else build SERVICE element
		String endpoint = askParams.getRawParameter("source");
		if (endpoint == null) {
			return query;
		}
	
		// The colon is the only test applied to the value. "tsc" has no colon and stops here,
		// while any value containing one, such as an absolute http URI, is used as the endpoint as
		// written.
		if (endpoint.indexOf(":") == -1) {
			// A non-URI relative source (such as TSC) is given
			return query;
		}
		Element qp = query.getQueryPattern();
		if (qp == null) {
			return query;
		}
		
		// Don't overwrite SERVICE clauses if there is already one
		
		SourceRewriterVisitor visitor = new SourceRewriterVisitor();
		qp.visit(visitor);
		if (visitor.isServiceFound()) {
			_log.warn("SERVICE clause found in query. Will not add another one.");
			return query;
		}
		
		// The old pattern becomes the body of the SERVICE, giving WHERE { SERVICE <endpoint> {
		// original pattern } }. The select list, modifiers and dataset are left as they were.
		ElementService serviceClause = new ElementService(endpoint, qp);

		query.setQueryPattern(serviceClause);
		
		return query;
	}
	
	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		// Do nothing
		return result;
	}

}
