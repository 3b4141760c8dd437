/*
 * Turns a SPARUL INSERT or INSERT DATA node into a command and applies it through a triple store
 * driver. parse collects the target graph, the template triples and a PREFIX header built from all
 * known prefixes. For the WHERE form it also collects the serialized pattern and the graphs that
 * pattern reads. execute either inserts the template triples directly or runs one SELECT over the
 * WHERE pattern and inserts every template once per result row. Each inserted triple is reported
 * to every registered command modifier, and finalizeModification is called on all of them whether
 * execution succeeds or fails.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulparser.ASTConstructTemplate;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.ASTWhereClause;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Insert command
 * 
 */
public class InsertCommand extends SparulCommand {

	private final Logger _log;
	private final String _graph;
	private final List<Triple> _constructTriples;
	/**
	 * Null for INSERT DATA or an INSERT without WHERE; execute uses that to choose the
	 * direct-insert path.
	 */
	private final String _wherePatternString;
	private final Set<Node> _whereGraphs;
	/**
	 * Holds one "PREFIX p:<uri> " entry per known prefix and is prepended to the generated SELECT.
	 */
	private final String _prefixString;

	protected InsertCommand(String namedgraph, List<Triple> constructTriples, String prefixString, String wherePatternString, Set<Node> whereGraphs) {
		_graph = namedgraph;
		_constructTriples = constructTriples;
		_prefixString = prefixString;
		_wherePatternString = wherePatternString;
		_whereGraphs = whereGraphs;
		_log = Logger.getLogger(InsertCommand.class);
	}

	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		String graph = null;
		List<Triple> constructTriples = new ArrayList<Triple>();
		String wherePatternString = null;
		String prefixString = "";
		Set<Node> whereGraphs = null;
		for (Prefix p : prefixes.values()) {
			prefixString += "PREFIX " + p.getPrefix() + ":<" + p.getURI() + "> ";
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			switch (n.getId()) {
			// Each IRI child overwrites graph, so the last one names the target graph, which stays
			// null if there is none.
			case SparulTreeConstants.JJTIRIORPREFIXEDNAME: // IRI or prefixed name
				graph = ((ASTIRIOrPrefixedName) n).getURI();
				if (graph == null) {
					graph = makeURIFromQName(prefixes, ((ASTIRIOrPrefixedName) n).getQName());
				}
			default:
				// do nothing
				break;
			}
		}
		if (node.getId() == SparulTreeConstants.JJTINSERTDATA) {
			// DATA block insert
			for (int j = 0; j < node.jjtGetNumChildren(); j++) {
				SimpleNode n = (SimpleNode) node.jjtGetChild(j);
				switch (n.getId()) {
				case SparulTreeConstants.JJTCONSTRUCTTEMPLATE: // construct template
					parseTriples((ASTConstructTemplate) n, prefixes, constructTriples);
					break;
				default:
					// do nothing
					break;
				}
			}
		} else if (node.getId() == SparulTreeConstants.JJTINSERT) {
			// WHERE - UPDATE block modify
			for (int j = 0; j < node.jjtGetNumChildren(); j++) {
				SimpleNode n = (SimpleNode) node.jjtGetChild(j);
				switch (n.getId()) {
				case SparulTreeConstants.JJTCONSTRUCTTEMPLATE: // construct template
					parseTriples((ASTConstructTemplate) n, prefixes, constructTriples);
					break;
				case SparulTreeConstants.JJTWHERECLAUSE: // where clause
					wherePatternString = n.serialize(SimpleNode.SPARULSerializeOption.NO_BLANKS);
					whereGraphs = ((ASTWhereClause)n).getGraphs(prefixes, graph);
					break;
				default:
					// do nothing
					break;
				}
			}
			// Without a WHERE clause nothing can bind variables, so any non-concrete template
			// triple is rejected at parse time.
			if (wherePatternString == null) {
				// no WHERE clause => the triples must not contain variables
				for (Triple t : constructTriples) {
					if (!t.isConcrete()) {
						throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.INSERT_CONTAINS_VARIABLE, t.toString());
					}
				}
			}
		}

		return new InsertCommand(graph, constructTriples, prefixString, wherePatternString, whereGraphs);
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		try {
			long start = System.currentTimeMillis();
			makeBlankNodesUnique(_constructTriples, driver);
			if (_wherePatternString == null) {
				// ground (DATA) insert
				for (Triple t : _constructTriples) {
					driver.insertTriple(t, _graph);
					for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
						cm.onInsert(t, _graph);
					}
				}
			} else {
				// we need to ask the triplestore about possible carry values
				Set<Node> graphs = new HashSet<Node>();
				String wherePattern = _wherePatternString;
				graphs = _whereGraphs;
				// When the WHERE clause names no graph, the command's target graph is queried
				// instead.
				if (graphs.isEmpty()) graphs.add(Node.createURI(_graph));
				String sparqlQuery = Triple.getSparqlQueryForTriples(_prefixString,_constructTriples,wherePattern, graphs);
				Node[][] results = new Node[0][0];
				try {
					results = driver.querySelect(sparqlQuery, _graph, false);
				} catch (MalformedQuery e1) {
					_log.error(e1);
					throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
				} catch (QueryRequestRefused e1) {
					_log.error(e1);
					throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
				}
				// An empty answer inserts nothing. The return still runs the finally block, but no
				// duration is logged.
				if (results.length == 0) {
					return;
				}
				// - we have result
				Map<Object,Integer> variableMap = new HashMap<Object, Integer>();
				for (int k = 0; k < results[0].length; k++) {
					variableMap.put(results[0][k],k);
				}
				// process result
				for (int i = 1; i < results.length; i++) {
					for (Triple t : _constructTriples) {
						Triple ground_triple = Triple.groundTriple(results[i], variableMap, t);
						// A null from groundTriple skips this template for this row only.
						if (ground_triple == null) continue; // ignore null
						try {
							// A triple that still holds a variable is logged and skipped while the
							// other triples and rows continue. A driver failure stops the whole
							// insert.
							if (!(ground_triple.isConcrete())) {
								throw new WrongTripleException(WrongTripleException.TripleParserError.MUST_BE_GROUND, ground_triple.toString());
							}
							driver.insertTriple(ground_triple, _graph);
							for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
								cm.onInsert(ground_triple, _graph);
							}
						} catch (WrongTripleException e) {
							_log.error(e);
						} catch (TripleStoreException e) {
							_log.error(e);
							throw e;
						}
					}
				}
			}

			long end = System.currentTimeMillis();
			double dtime = (double) (end - start) / 1000;
			_log.info("INSERT duration: " + dtime + " s");
		} finally {
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.finalizeModification(_graph);
			}
		}
	}

}
