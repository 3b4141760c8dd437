package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.ASTConstructTemplate;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ASTSubTriple;
import com.calvilia.triplestore.sparulparser.ASTVarOrTerm;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The superclass of all SPARQL/Update commands.
 */
public abstract class SparulCommand {

	/**
	 * Builds a command from the parse tree in two passes. All prologue prefixes are collected
	 * first, so a prefix declared after the command is still known. Then the first child with a
	 * command id is parsed and any later ones are ignored.
	 */
	public static SparulCommand parse(ASTSparul node) throws UnknownSparulCommand, WrongSparulCommand {

		if (node.jjtGetNumChildren() == 0) {
			throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_AST, "Child number is zero.");
		}

		Map<String, Prefix> prefixes = new HashMap<String, Prefix>();
		for (int i = 0; i < node.jjtGetNumChildren(); i++) { // first search
																// prefix
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);

			switch (n.getId()) {
			case SparulTreeConstants.JJTPREFIX: // prologue
				Prefix p = Prefix.parsePrefix(n);
				// A second prefix with the same name replaces the first.
				prefixes.put(p.getPrefix(), p);
				break;
			}
		}

		for (int i = 0; i < node.jjtGetNumChildren(); i++) { // then search
																// command

			SimpleNode n = (SimpleNode) node.jjtGetChild(i);

			// Some ids share a parser: JJTINSERTDATA and JJTINSERT go to InsertCommand, JJTDELETEDATA
			// and JJTDELETE to DeleteCommand. JJTIMPORTDATASOURCE and JJTUPDATEDATASOURCE differ only
			// in the flag given to ImportCommand. If no child matches, UnknownSparulCommand is thrown.
			switch (n.getId()) {
			case SparulTreeConstants.JJTCLEAR:
				return ClearCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTLOAD:
				return LoadCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTIMPORTDATASOURCE:
				return ImportCommand.parse(n, prefixes, false);
			case SparulTreeConstants.JJTUPDATEDATASOURCE:
				return ImportCommand.parse(n, prefixes, true);
			case SparulTreeConstants.JJTCREATE:
				return CreateCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTDROP:
				return DropCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTMODIFY:
				return ModifyCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTINSERTDATA:
				return InsertCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTINSERTDATATRIG:
				return InsertTriGCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTINSERT:
				return InsertCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTINSERTMAPPING:
				return InsertMappingCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTDELETEMAPPING:
				return DeleteMappingCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTMODIFYMAPPING:
				return ModifyMappingCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTIMPORTONTOLOGY:
				return ImportOntologyCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTDELETEDATA:
				return DeleteCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTDELETE:
				return DeleteCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTDELETEDATATRIG:
				return DeleteTriGCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTINSERTRULE:
				return InsertRuleCommand.parse(n, prefixes);
			case SparulTreeConstants.JJTDELETERULE:
				return DeleteRuleCommand.parse(n, prefixes);
			}
		}
		throw new UnknownSparulCommand();
	}

	public abstract void execute(ITripleStoreDriver driver) throws TripleStoreException;

	// make blank nodes of triples unique.
	protected void makeBlankNodesUnique(List<Triple> triples, ITripleStoreDriver driver) {
		// One ID is drawn from the driver per call and used for the whole list.
		String uniqueID = driver.createBlankNodeID();

		NodeUtil.makeBlankNodesUnique(triples, uniqueID);
	}

	// get IRI either from string or from QName.
	static String getIRIOrPrefix(Map<String, Prefix> prefixes, SimpleNode n) throws WrongSparulCommand {

		// Stays null when n is not an IRI or prefixed name node (JJTIRIORPREFIXEDNAME).
		String graph = null;

		if (n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME) { // IRI or prefixed name
			graph = ((ASTIRIOrPrefixedName) n).getURI();

			if (graph == null) { // if graph is in QName format: convert it to
									// full URI
				graph = makeURIFromQName(prefixes, ((ASTIRIOrPrefixedName) n).getQName());
			}
		}

		return graph;
	}

	// Convert a qualified name (e.g. rdf:type) to full URI using prefix definitions.
	protected static String makeURIFromQName(Map<String, Prefix> prefixes, String qname) throws WrongSparulCommand {

		// With prefix ex bound to URI U, "ex:name" gives U followed by "name". An undeclared
		// prefix fails with NO_PREFIX.
		String nsLocal[] = qname.split(":", -1);
		if (!prefixes.containsKey(nsLocal[0])) {
			throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.NO_PREFIX, "No prefix found for : "
					+ qname);
		}

		return prefixes.get(nsLocal[0]).getURI() + nsLocal[1];
	}

	/**
	 * One list shared by all commands. getCommandModifiers returns this list itself, so changes
	 * made through it reach every caller.
	 */
	private static final List<SparulCommandModifier>	commandModifiers	= new ArrayList<SparulCommandModifier>();

	/**
	 * Add command modifier
	 * 
	 * @param cm
	 *            Command modifier object
	 */
	public static final void addCommandModifier(SparulCommandModifier cm) {
		commandModifiers.add(cm);
	}

	/**
	 * Remove command modifier
	 * 
	 * @param cm
	 *            Command modifier object
	 */
	public static final void removeCommandModifier(SparulCommandModifier cm) {
		commandModifiers.remove(cm);
	}

	/**
	 * Get all command modifiers
	 * 
	 * @return Return all command modifiers
	 */
	public static final List<SparulCommandModifier> getCommandModifiers() {
		return commandModifiers;
	}

	/**
	 * JJTTRIPLE is a single triple. JJTGRAPHTRIPLE is a graph, and each of its triple children gets the graph
	 * node as child 3 before parsing. Other ids add nothing. The tree is changed in place.
	 */
	public static final void parseTriples(SimpleNode node, Map<String, Prefix> prefixes, List<Triple> results)
			throws WrongSparulCommand {
		if (node.getId() == SparulTreeConstants.JJTTRIPLE) { // if we had a terminal triple
			Triple t = Triple.parse(node, prefixes);
			results.add(t);
		} else if (node.getId() == SparulTreeConstants.JJTGRAPHTRIPLE) { // graph

			SimpleNode graphNode = (ASTVarOrTerm) node.jjtGetChild(0);
			for (int k = 0; k < node.jjtGetNumChildren(); k++) { // run through
																	// triples
																	// under
																	// graph
				SimpleNode n2 = (SimpleNode) node.jjtGetChild(k);
				if (n2.getId() == SparulTreeConstants.JJTTRIPLE) { // if we
										// had
										// a
										// triple
					// add graph as a 4th child to triples
					n2.jjtAddChild(graphNode, 3);
					// The graph is taken from the child placed at index 3 just above.
					Triple t = Triple.parse(n2, prefixes); // create triple
					results.add(t);
				}
			}
		}
	}

	/**
	 * Children from index 3 on of a triple node are subtriples sharing its subject. Each one is
	 * rewritten to subject, predicate, object and, inside a graph, the graph. Afterwards every
	 * entry in results goes through mapTriples, including entries that were already in the list.
	 */
	public static final void parseTriples(ASTConstructTemplate conTempl, Map<String, Prefix> prefixes,
			List<Triple> results) throws WrongSparulCommand {
		int n = conTempl.jjtGetNumChildren();
		for (int i = 0; i < n; i++) {
			SimpleNode tripleNode = (SimpleNode) conTempl.jjtGetChild(i);

			if (tripleNode.getId() == SparulTreeConstants.JJTTRIPLE) { // if
											// inside
											// the
											// construct
											// template
											// there
											// is
											// no
											// graph,
											// that
											// means
											// we
											// will
											// create
											// triples

				Triple t = Triple.parse(tripleNode, prefixes); // create triple
				results.add(t);
				for (int j = 3; j < tripleNode.jjtGetNumChildren(); j++) { // iterate
																			// on
																			// subtriples
					ASTSubTriple subTriple = (ASTSubTriple) tripleNode.jjtGetChild(j);
					// The parent's first child is the subject. The subtriple's own two children
					// are its predicate and object.
					subTriple
							.jjtSetChildren(tripleNode.jjtGetChild(0), subTriple.jjtGetChild(0), subTriple.jjtGetChild(1));
					t = Triple.parse(subTriple, prefixes);
					results.add(t);
				}

			} else if (tripleNode.getId() == SparulTreeConstants.JJTGRAPHTRIPLE) { // inside
													// the
													// construct
													// template
													// there
													// is a
													// graph,
													// that
													// means
													// we
													// will
													// create
													// quads

				SimpleNode graphNode = (ASTVarOrTerm) tripleNode.jjtGetChild(0);
				for (int k = 0; k < tripleNode.jjtGetNumChildren(); k++) { // run
																			// through
																			// triples
																			// under
																			// graph
					SimpleNode tripleNodeInGraph = (SimpleNode) tripleNode.jjtGetChild(k);
					if (tripleNodeInGraph.getId() == SparulTreeConstants.JJTTRIPLE) { // if
															// we
															// had
															// a
															// triple
															// under
															// the
															// graph
						for (int j = 3; j < tripleNodeInGraph.jjtGetNumChildren(); j++) { // iterate
																							// on
																							// subtriples
							ASTSubTriple subTriple = (ASTSubTriple) tripleNodeInGraph.jjtGetChild(j);
							// Subtriples are parsed before the graph is put at index 3 of the
							// parent, because index 3 is where the first subtriple sits.
							subTriple.jjtSetChildren(tripleNodeInGraph.jjtGetChild(0), subTriple.jjtGetChild(0),
									subTriple.jjtGetChild(1), graphNode);
							Triple t = Triple.parse(subTriple, prefixes);
							results.add(t);
						}

						// add graph as a 4th child to triples
						tripleNodeInGraph.jjtAddChild(graphNode, 3);
						Triple t = Triple.parse(tripleNodeInGraph, prefixes); // create
																				// triple
						results.add(t);
					}
				}
			}

		}
		// map all triples at once
		mapTriples(results);
	}

	/**
	 * Replaces, in place, each triple whose subject, predicate or object has a TSC URI. The graph
	 * is kept and unmapped positions keep their node. Triples with no mapping at all stay the same
	 * object.
	 */
	protected static void mapTriples(List<Triple> triples) {
		TSCURIStore store = TSCURIStore.getInstance();
		int n = triples.size();
		for (int i = 0; i < n; i++) {
			Triple t = triples.get(i);
			Node s, p, o, s_tsc, p_tsc, o_tsc;

			s = t.getSubject();
			p = t.getPredicate();
			o = t.getObject();

			s_tsc = store.getTSCURI(s);
			p_tsc = store.getTSCURI(p);
			o_tsc = store.getTSCURI(o);

			if (s_tsc != null || p_tsc != null || o_tsc != null) {
				if (s_tsc == null)
					s_tsc = s;
				if (p_tsc == null)
					p_tsc = p;
				if (o_tsc == null)
					o_tsc = o;

				triples.set(i, Triple.create(s_tsc, p_tsc, o_tsc, t.getGraph()));
			}
		}
	}

	/**
	 * Same rule for one triple. Returns t itself when nothing maps.
	 */
	public static Triple mapTriple(Triple t) {
		TSCURIStore store = TSCURIStore.getInstance();

		Node s, p, o, s_tsc, p_tsc, o_tsc;

		s = t.getSubject();
		p = t.getPredicate();
		o = t.getObject();

		s_tsc = store.getTSCURI(s);
		p_tsc = store.getTSCURI(p);
		o_tsc = store.getTSCURI(o);

		if (s_tsc != null || p_tsc != null || o_tsc != null) {
			if (s_tsc == null)
				s_tsc = s;
			if (p_tsc == null)
				p_tsc = p;
			if (o_tsc == null)
				o_tsc = o;

			return Triple.create(s_tsc, p_tsc, o_tsc, t.getGraph());
		} else {
			return t;
		}
	}
}
