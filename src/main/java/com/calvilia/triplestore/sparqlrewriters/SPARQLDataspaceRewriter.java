package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprFunctionOp;
import com.hp.hpl.jena.sparql.expr.ExprVisitorBase;
import com.hp.hpl.jena.sparql.expr.ExprWalker;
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
import com.hp.hpl.jena.sparql.syntax.PatternVars;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Filter the input query by using the data spaces listed in askparams.
 * 
 * This class searches in the DataSourceInformationGraph
 * (http://www.example.org/smw-lde/smwGraphs/DataSourceInformationGraph) for entries
 * having smw-lde:ID property that matches the specified query. The IDs returned are used
 * to find the corresponding graphs into the ProvenanceGraph
 * (http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph). Every graph returned has been
 * asserted by the data sources matching the data sources specified in the query. These graphs
 * are then used as named graphs in the original query.
 * 
 */
public class SPARQLDataspaceRewriter extends SPARQLRewriter {

	private static final Logger _log = Logger.getLogger(SPARQLDataspaceRewriter.class);
	
	public static final String BASE_URI = "http://www.example.org/smw-lde/";
	public static final String PROVENANCE_GRAPH = "smwGraphs:ProvenanceGraph";
	public static final String DSI_GRAPH = "smwGraphs:DataSourceInformationGraph";
	public static final String DSI_GRAPH_FULL = BASE_URI + "smwGraphs/DataSourceInformationGraph";
	public static final String PROVENANCE_GRAPH_FULL = BASE_URI + "smwGraphs/ProvenanceGraph";
	public static final String QUERY_PREFIXES = 
		"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> \n" +
		"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n" +
		"PREFIX swp: <http://www.w3.org/2004/03/trix/swp-2/> \n" +
		"PREFIX smwGraphs: <"+BASE_URI+"smwGraphs/> \n" +
		"PREFIX smw-lde: <"+BASE_URI+"smw-lde.owl#> \n";
	
	/**
	 * Visitor that moves the basic patterns of every group (triples, paths) into a GRAPH
	 * ?__gN clause. It recurses into unions, optionals and nested groups so that each group gets
	 * its own clause.
	 */
	private class DataspaceRewriterVisitor implements ElementVisitor {

		/**
		 * Numbering starts at 1 for each visitor instance. A new visitor is made per rewriteQuery
		 * call, so each query gets ?__g1, ?__g2 and so on.
		 */
		private int _graphVariableIndex = 1;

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
			Vector<Element> patterns = new Vector<Element>();
			List<Element> elements = el.getElements();
			for(Element e: elements) {
				// Filters stay in the outer group so they still see the variables bound by its
				// optionals and other nested elements.
				if(e instanceof ElementTriplesBlock || e instanceof ElementPathBlock) {
					patterns.add(e);
				} else if(!(e instanceof ElementFilter)) {
					e.visit(this);
				}
			}
			// A filter moves along only when every variable it mentions is bound by the moved
			// patterns; otherwise it stays in the outer group, where the optionals and nested
			// groups that bind its other variables are in scope.
			Set<Var> bound = new HashSet<Var>();
			for(Element p : patterns) bound.addAll(PatternVars.vars(p));
			for(Element e: elements) {
				if(e instanceof ElementFilter && !patterns.isEmpty()
						&& movesWithPatterns(((ElementFilter)e).getExpr(), bound)) {
					patterns.add(e);
				}
			}
			// Wrapping happens after the loop because wrapPatterns removes entries from the list
			// being iterated, which a for-each loop would not allow.
			wrapPatterns(el, patterns);
		}

		public void visit(ElementDataset el) {}
		public void visit(ElementNamedGraph el) {}
		public void visit(ElementService el) {}
		public void visit(ElementSubQuery el) {}
		
		/**
		 * A filter with EXISTS / NOT EXISTS keeps moving into the GRAPH group, so its pattern is
		 * still matched in a named graph; any other filter moves only if the moved patterns bind
		 * all of its variables.
		 */
		private boolean movesWithPatterns(Expr expr, Set<Var> bound) {
			final boolean[] hasExists = {false};
			ExprWalker.walk(new ExprVisitorBase() {
				@Override
				public void visit(ExprFunctionOp op) { hasExists[0] = true; }
			}, expr);
			return hasExists[0] || bound.containsAll(expr.getVarsMentioned());
		}

		private void wrapPatterns(ElementGroup elementGroup, Vector<Element> patterns) {
			// If theres no triples blocks there's not point in adding
			// an empty Graph clause, as it would just return a false
			// result and strip out the whole block
			if(patterns.size() == 0)
				return;
			ElementGroup newGroup = new ElementGroup();
			List<Element> elements = elementGroup.getElements();
			int position = elements.indexOf(patterns.get(0));
			for(Element pattern: patterns) {
				elements.remove(pattern);
				newGroup.addElement(pattern);
			}
			// Each group gets a distinct variable, so separate groups may match different named
			// graphs. The clause takes the place of the first moved pattern, so it stays before
			// any optionals that followed that pattern.
			ElementNamedGraph graph = new ElementNamedGraph(Node.createVariable("__g"+_graphVariableIndex++), newGroup);
			elements.add(position, graph);
		}

		public void visit(ElementPathBlock el) {}
		public void visit(ElementExists el) {}
		public void visit(ElementNotExists el) {}
		public void visit(ElementFetch el) {}

		public void visit(ElementMinus el) {
			el.getMinusElement().visit(this);
		}

		public void visit(ElementBind el) {
			System.out.println("bind");
		}
		
	}
	
	public SPARQLDataspaceRewriter(ITripleStoreDriver driver) {
		super(driver);
	}

	@Override
	public boolean onlyInQuadMode() {
		return true;
	}
	
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		
		// Both lists must be non-null here. If both are empty, the query is returned untouched.
		List<String> dataSpaces = askParams.getDataSpaces();
		List<String> graphs = askParams.getGraphs();
		if (dataSpaces.size() == 0 && graphs.size() == 0)
			return query;

		// A set, so a graph asserted by several matching data sources is added only once.
		HashSet<String> sourceGraphs = new HashSet<String>();

		for(String source: dataSpaces) {
			// escape the value so it cannot leave the string literal
			String escapedSource = source.replace("\\", "\\\\").replace("\"", "\\\"");
			String graphQuery =
				QUERY_PREFIXES+
				"SELECT ?sourceGraph \n" +
		        "WHERE {\n" +
				"		GRAPH " + DSI_GRAPH + " { \n" +
				"			?dataSource smw-lde:ID ?id . \n" +
				"			FILTER regex(str(?id), \""+escapedSource+"\", \"i\" ) \n" + 
				"		} \n" + 
				"		GRAPH " + PROVENANCE_GRAPH + " { \n" +
				"			?warrant swp:authority ?dataSource .\n "+
				"			?sourceGraph swp:assertedBy ?warrant .\n "+
				"		} \n" + 	
				"}";
			try {
				Node[][] result = _driver.querySelect(graphQuery, null, false);
				// Row 0 is skipped. Results start at index 1, as in
				// SPARQLLocalServiceRewriter.getSPARQLServiceURL.
				for(int i=1; i<result.length; i++) {
					sourceGraphs.add(result[i][0].getURI());
				}
			} catch (TripleStoreException e) {
				_log.error(e);
			} catch (MalformedQuery e) {
				_log.error(e);
			} catch (QueryRequestRefused e) {
				_log.error(e);
			}
		}
		// With nothing to restrict to, the only named graph added is one meant to hold no data.
		// The GRAPH clauses then match nothing, instead of the query running over every graph.
		if(sourceGraphs.size() == 0 && graphs.size() == 0) {
			_log.debug("No valid source was specified");
			//TODO: Find a better way to return an empty result.
			query.addNamedGraphURI("http://___invalid_graph___/");
		} else {
			for(String sg: sourceGraphs) {
				query.addNamedGraphURI(sg);
			}
			for(String gr: graphs) {
				query.addNamedGraphURI(gr);
			}
		}

		Element qp = query.getQueryPattern();
		if (qp == null)
			return query;

		// Wrapping runs after the named graphs are set, so the wrapped patterns are matched only
		// against those graphs.
		qp.visit(new DataspaceRewriterVisitor());
		_log.debug("Query w/dataspaces:\n" + query.toString());
	
		return query;
	}

	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}

}
