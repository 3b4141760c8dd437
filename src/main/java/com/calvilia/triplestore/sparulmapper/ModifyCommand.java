/*
 * Carries out a SPARUL MODIFY. parse turns the parsed tree into delete and insert triple
 * templates, a WHERE pattern string and the graphs it reads, and execute applies them through an
 * ITripleStoreDriver. When the delete template holds no variables, its triples are deleted and the
 * insert triples added directly. Otherwise a SELECT query built from the templates binds the
 * variables, and each result row grounds both templates. Every deleted or inserted triple is
 * reported to the inherited command modifiers, and each modifier's finalizeModification runs at
 * the end whether execution succeeds or throws.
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

public class ModifyCommand extends SparulCommand {
	private static Logger log = Logger.getLogger(ModifyCommand.class);
	
	protected ModifyCommand(String prefixString, String namedGraph, List<Triple> toDeletePatterns,
		List<Triple> toInsertPattern, String constructDeleteTriplesString, String wherePatternString, 
		Set<Node> whereGraphs) {
		_graph = namedGraph;
		_toDeletePattern = toDeletePatterns;
		_toInsertPattern = toInsertPattern;
		_prefixString = prefixString;
		_constructDeleteTriplesString = constructDeleteTriplesString;
		_wherePatternString = wherePatternString;
		_whereGraphs = whereGraphs;
	}

	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes)
			throws WrongSparulCommand {
		String namedgraph = null;
		List<Triple> toInsertPattern = new ArrayList<Triple>();
		List<Triple> toDeletePattern = new ArrayList<Triple>();
		String constructTriplesString = null;
		String wherePatternString = null;
		String prefixString = "";
		Set<Node> whereGraphs = null;
		
		Set<Node> toDeleteVariables = new HashSet<Node>();
		Set<Node> toAddVariables = new HashSet<Node>();
		
		// Builds one PREFIX declaration per known prefix; for example, prefix ex with URI u gives
		// "PREFIX ex:<u> ". The string is handed to the query builder in execute so the generated
		// query can use the same prefixed names.
		for (Prefix p : prefixes.values())
			prefixString += "PREFIX " + p.getPrefix() + ":<" + p.getURI() + "> ";
		
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			
			// IRI or prefixed name node: the target graph
			if (n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME) {
				namedgraph = ((ASTIRIOrPrefixedName) n).getURI();
				
				if (namedgraph == null)
					namedgraph = SparulCommand.makeURIFromQName(prefixes, ((ASTIRIOrPrefixedName) n).getQName());
			}
			
			// delete clause
			if (n.getId() == SparulTreeConstants.JJTMODIFYDELETE) {
				for (int j=0; j < n.jjtGetNumChildren(); j++) {
					SimpleNode n1 = (SimpleNode) n.jjtGetChild(j);
					
					// construct template
					if (n1.getId() == SparulTreeConstants.JJTCONSTRUCTTEMPLATE) {
						parseTriples((ASTConstructTemplate) n1, prefixes, toDeletePattern);
						
						// The delete template's serialization is kept as the match pattern that
						// execute falls back to when the command has no WHERE clause.
						constructTriplesString = n1.serialize(SimpleNode.SPARULSerializeOption.NO_BLANKS);
					}
				}
				
				// Collects the delete variables for the check after the loop; a blank node
				// anywhere in a delete triple rejects the whole command.
				for (Triple t : toDeletePattern) {
					Node[] res = t.getResources();
					for (Node r : res) {
						if (r.isVariable()) {
							toDeleteVariables.add(r);
						}
						if (r.isBlank())
							throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.DELETE_IN_MODIFY_CONTAIN_BLANKNODES,
								t.toString());
					}
				}
			// insert clause
			} else if (n.getId() == SparulTreeConstants.JJTMODIFYINSERT) {
				for (int j=0; j < n.jjtGetNumChildren(); j++) {
					SimpleNode n1 = (SimpleNode) n.jjtGetChild(j);
					
					// construct template
					if (n1.getId() == SparulTreeConstants.JJTCONSTRUCTTEMPLATE) {
						parseTriples((ASTConstructTemplate) n1, prefixes, toInsertPattern);
					}
				}
				
				for (Triple t : toInsertPattern) {
					Node[] res = t.getResources();
					for (Node r : res) {
						if (r.isVariable()) {
							toAddVariables.add(r);
						}
					}
				}
			// where clause
			} else if (n.getId() == SparulTreeConstants.JJTWHERECLAUSE) {
				wherePatternString = n.serialize(SimpleNode.SPARULSerializeOption.NO_BLANKS);
				whereGraphs = ((ASTWhereClause) n).getGraphs(prefixes, namedgraph);
			}
		}
		
		// Every INSERT variable must also occur in DELETE. For example, DELETE {?s ex:p ?o} INSERT
		// {?s ex:q ?x} fails because ?x is missing from the delete set, and with no DELETE clause
		// any insert variable fails.
		if (!toDeleteVariables.containsAll(toAddVariables)) {
			throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.UNMATCHED_VARS_IN_MODIFY,
				"Delete vars: " + toDeleteVariables.toString() + 
				"\nAdd vars: " + toAddVariables.toString());
		}
		
		// A ground DELETE takes the direct path in execute, which runs no query, so an INSERT with
		// variables would get no bindings there.
		if (Triple.isGround(toDeletePattern) && !Triple.isGround(toInsertPattern))
			throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.UNMATCHED_VARS_IN_MODIFY,
				"DELETE pattern is ground. INSERT pattern is not.");

		return new ModifyCommand(prefixString, namedgraph, toDeletePattern, toInsertPattern,
				constructTriplesString, wherePatternString, whereGraphs);
	}
	
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		try {
		// Blank nodes in the insert templates are relabelled before either branch, so the direct
		// inserts and the per-row inserts both use the relabelled templates.
		makeBlankNodesUnique(_toInsertPattern, driver);
		// In the direct path all deletes run before all inserts, so a triple named in both
		// templates ends up present.
		if (Triple.isGround(_toDeletePattern)) {
			for (Triple groundTriple : _toDeletePattern) {
				driver.deleteTriple(groundTriple, _graph);
				for (SparulCommandModifier cm : getCommandModifiers()) {
					cm.onDelete(groundTriple, _graph);
				}
			}
			
			for (Triple groundTriple : _toInsertPattern) {
				driver.insertTriple(groundTriple, _graph);
				for (SparulCommandModifier cm : getCommandModifiers()) {
					cm.onInsert(groundTriple, _graph);
				}
			}
		} else {
			String wherePattern;

			Set<Node> graphs = new HashSet<Node>(); 
			// Without a WHERE clause, the delete template is the match pattern, and the graphs
			// come from those delete triples that name one. With a WHERE clause, the graphs found
			// at parse time are used.
			if (_wherePatternString == null) {
				wherePattern = _constructDeleteTriplesString;
				for (Triple t : _toDeletePattern) {
					if (t.getGraph() != null) {
						graphs.add(t.getGraph());
					}
				}
			} else {
				wherePattern = _wherePatternString;
				graphs = _whereGraphs;
			}
			// When no graph was found, the query reads the command's target graph.
			if (graphs.isEmpty()) {
				graphs.add(Node.createURI(_graph));
			}
			String sparqlQuery = Triple.getSparqlQueryForTriples(_prefixString, _toDeletePattern,
				wherePattern, graphs);
			// A refused or malformed query fails the command; nothing is changed.
			Node[][] results = new Node[0][0];
			try {
				results = driver.querySelect(sparqlQuery, _graph, false);
			} catch (MalformedQuery e1) {
				log.error(e1);
				throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
				
			} catch (QueryRequestRefused e1) {
				log.error(e1);
				throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
			}

			// An empty result returns here, and the finally block still finalizes the modifiers. A
			// result holding only the header row also changes nothing, because the row loop starts
			// at index 1.
			if (results.length == 0)
				return;

			// Maps each header entry to its column index; for example, header [?s, ?o] gives ?s to
			// 0 and ?o to 1. groundTriple receives this map together with each data row.
			Map<Object, Integer> variableMap = new HashMap<Object, Integer>();

			// first row holds the variable names
			for (int k = 0; k < results[0].length; k++)
				variableMap.put(results[0][k], k);

			// Rows are applied one after another, each with its deletes first and then its
			// inserts, so a later row's delete can remove a triple inserted for an earlier row.
			for (int i = 1; i < results.length; i++) {
				for (Triple t : _toDeletePattern) {
					Triple ground_triple = Triple.groundTriple(results[i], variableMap, t);
					
					// A null grounding skips only this template; the row's other templates still
					// proceed.
					if (ground_triple == null)
						continue;

					try {
						// A grounded triple that is still not concrete goes to the catch below,
						// where it is logged and skipped without stopping the remaining triples or
						// rows.
						if (ground_triple.isConcrete()) {
							driver.deleteTriple(ground_triple, _graph);
							for (SparulCommandModifier cm : getCommandModifiers()) {
								cm.onDelete(ground_triple, _graph);
							}
						} else {
							throw new WrongTripleException(WrongTripleException.TripleParserError.MUST_BE_GROUND, ground_triple.toString());
						}
					} catch (WrongTripleException e) {
						log.error(e);
					}
				}
				for (Triple t : _toInsertPattern) {
					Triple ground_triple = Triple.groundTriple(results[i], variableMap, t);
					
					if (ground_triple == null)
						continue;

					try {
						if (ground_triple.isConcrete()) {
							driver.insertTriple(ground_triple, _graph);
							for (SparulCommandModifier cm : getCommandModifiers()) {
								cm.onInsert(ground_triple, _graph);
							}
						} else {
							throw new WrongTripleException(WrongTripleException.TripleParserError.MUST_BE_GROUND, ground_triple.toString());
						}
					} catch (WrongTripleException e) {
						log.error(e);
					}
				}
			}
		}
		} finally {
			// Runs for every modifier even when a query error or driver exception is propagating.
			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.finalizeModification(_graph);
			}
		}
	}
	
	private final String _graph;
	private final List<Triple> _toInsertPattern;
	private final List<Triple> _toDeletePattern;
	/**
	 * Serialized delete template, used as the match pattern when _wherePatternString is null.
	 */
	private final String _constructDeleteTriplesString;
	private final String _wherePatternString;
	/**
	 * Graphs named by the WHERE clause, computed at parse time; null when the command has no WHERE
	 * clause.
	 */
	private final Set<Node> _whereGraphs;
	private final String _prefixString;
}
