/*
 * Rewrites SERVICE clauses so each one names a concrete SPARQL endpoint URL. rewriteQuery hands
 * the query pattern to ServiceRewriterVisitor, which, for each SERVICE element found directly in a
 * group, either builds the local endpoint URL from the driver's config or asks the store, through
 * getSPARQLServiceURL, for the data source's endpoint location. The query is changed in place and
 * results pass through unchanged.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.util.Graph;
import com.calvilia.triplestore.util.Namespace;
import com.hp.hpl.jena.graph.Node;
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

/**
 * Rewrite SERVICE clauses. It can route the
 * SERVICE queries either to external servers or to the local installation.
 * 
 *
 */

public class SPARQLLocalServiceRewriter extends SPARQLRewriter {

	private static final Logger _log = Logger.getLogger(SPARQLLocalServiceRewriter.class);
	/**
	 * Declares the smw-lde prefix used by the endpoint lookup in getSPARQLServiceURL.
	 */
	public static final String QUERY_PREFIXES = 
		"PREFIX smw-lde: <"+ Namespace.SMW_LDE_NS.getNamespace() +"> \n"; 
	/**
	 * A SERVICE whose node equals this URI goes to this installation's own endpoint instead of
	 * being looked up in the data source graph.
	 */
	private static final Node localSource = Node.createURI(Namespace.LOD_DATASOURCES_NS.getNamespace()+"local");

	/**
	 * Edits the pattern in place; only groups, unions and optionals are descended into, so SERVICE
	 * clauses inside MINUS, EXISTS, subqueries, named graphs or another SERVICE are left as they
	 * are.
	 */
	private class ServiceRewriterVisitor implements ElementVisitor {

		public void visit(ElementTriplesBlock el) {}
		public void visit(ElementFilter el) {}
		public void visit(ElementAssign el) {}
		

		public void visit(ElementUnion el) {
			List<Element> elements = el.getElements();
			for (Element e: elements) {
				e.visit(this);
			}
		}

		public void visit(ElementOptional el) {
			el.getOptionalElement().visit(this);
		}

		public void visit(ElementGroup el) {
			List<Element> elements = el.getElements();
			for (int i=0; i<elements.size(); i++) {
				Element e = elements.get(i);
				if(e instanceof ElementService) {
					ElementService oldService = (ElementService) e;
					String serviceURL;
					if (oldService.getServiceNode().equals(localSource)) {
						//TODO: Save this somewhere globally
						String host = _driver.getConfig().getProperty("wshost", "localhost");
						String port = _driver.getConfig().getProperty("wsport", "8080");
						serviceURL = "http://"+host+":"+port+"/sparql";
					} else { 
						serviceURL = getSPARQLServiceURL(oldService.getServiceNode());
					}
					// A null URL leaves the original SERVICE untouched; set replaces at the same
					// index, so the list size and the loop position stay valid.
					if(serviceURL != null) {
						ElementService newService = new ElementService(serviceURL, oldService.getElement());
						elements.set(i, newService);
					}
				} else {
					e.visit(this);
				}
			}
		}

		public void visit(ElementDataset el) {}
		public void visit(ElementNamedGraph el) {}
		public void visit(ElementService el) {}
		public void visit(ElementSubQuery el) {}

		public void visit(ElementPathBlock el) {}
		public void visit(ElementExists el) {}
		public void visit(ElementNotExists el) {}
		public void visit(ElementFetch el) {}
		public void visit(ElementMinus el) {}
		public void visit(ElementBind el) {}
		
	}
	
	
	public SPARQLLocalServiceRewriter(ITripleStoreDriver driver) {
		super(driver);
	}

	/**
	 * Returns the first smw-lde:sparqlEndpointLocation recorded for the data source in the LOD
	 * data source graph, or null when the node is not a URI, nothing matches, or the store call
	 * throws and the error is logged.
	 */
	private String getSPARQLServiceURL(Node datasource) {
		if (!datasource.isURI())
			return null;
		
		String graphQuery =
			QUERY_PREFIXES+
			"SELECT ?url \n" +
			" FROM <"+Graph.LOD_DATASOURCE_GRAPH.getGraphURI()+"> WHERE {\n" +
			"		{ \n" +
			"			<"+datasource.getURI()+"> smw-lde:sparqlEndpointLocation ?url . \n" +
			"} } \n";
		try {
			Node[][] result = _driver.querySelect(graphQuery, Graph.LOD_DATASOURCE_GRAPH.getGraphURI(), false);
			// Row 0 is not read as a match and the first answer sits at index 1, so one row or
			// fewer means no endpoint is known.
			if(result.length <= 1)
				return null;
			return result[1][0].getURI();
		} catch (TripleStoreException e) {
			_log.error(e);
		} catch (MalformedQuery e) {
			_log.error(e);
		} catch (QueryRequestRefused e) {
			_log.error(e);
		}
		return null;
	}
	
	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		Element qp = query.getQueryPattern();
		if (qp == null)
			return query;
		qp.visit(new ServiceRewriterVisitor());
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}

}
