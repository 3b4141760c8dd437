package com.calvilia.triplestore.sparulparser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.calvilia.triplestore.sparulmapper.Prefix;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;

public class ASTWhereClause extends SimpleNode {

	public ASTWhereClause(int id) {
		super(id);
	}

	public ASTWhereClause(Sparul p, int id) {
		super(p, id);
	}

	/**
	 * The body of the group pattern, without braces.
	 */
	@Override
	public String serialize(SPARULSerializeOption so) {
		return ((SimpleNode) jjtGetChild(0)).serialize(so);
	}

	/**
	 * Graphs the pattern reads: the graph terms of its GRAPH blocks (variables included), and
	 * <code>graph</code> if a triple stands outside any GRAPH block. The set may be changed by the caller.
	 */
	public Set<com.hp.hpl.jena.graph.Node> getGraphs(Map<String, Prefix> prefixes, String graph)
			throws WrongSparulCommand {
		Set<com.hp.hpl.jena.graph.Node> graphs = new HashSet<com.hp.hpl.jena.graph.Node>();
		if (collectGraphs((SimpleNode) jjtGetChild(0), prefixes, graphs) && graph != null) {
			graphs.add(com.hp.hpl.jena.graph.Node.createURI(graph));
		}
		return graphs;
	}

	/**
	 * Adds the GRAPH terms below <code>pattern</code>; returns true if a triple lies outside GRAPH.
	 */
	private static boolean collectGraphs(SimpleNode pattern, Map<String, Prefix> prefixes,
			Set<com.hp.hpl.jena.graph.Node> graphs) throws WrongSparulCommand {
		boolean outside = false;
		for (int i = 0; i < pattern.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) pattern.jjtGetChild(i);
			switch (n.getId()) {
			case SparulTreeConstants.JJTGROUPGRAPHPATTERN: // group graph pattern
			case SparulTreeConstants.JJTOPTIONALGRAPHPATTERN: // optional graph pattern
			case SparulTreeConstants.JJTGROUPORUNIONGRAPHPATTERN: // group or union graph pattern
				outside |= collectGraphs(n, prefixes, graphs);
				break;
			case SparulTreeConstants.JJTGRAPHTRIPLE: // graph triple
				ASTVarOrTerm g = (ASTVarOrTerm) n.jjtGetChild(0);
				if (g.getVariable() != null) {
					graphs.add(com.hp.hpl.jena.graph.Node.createVariable(g.getVariable()));
				} else if (g.getIRI() != null) {
					graphs.add(com.hp.hpl.jena.graph.Node.createURI(g.getIRI()));
				} else {
					String qname = g.getQName();
					int colon = qname.indexOf(':');
					Prefix p = prefixes.get(qname.substring(0, colon));
					if (p == null) {
						throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_PREFIX, qname);
					}
					graphs.add(com.hp.hpl.jena.graph.Node.createURI(p.getURI() + qname.substring(colon + 1)));
				}
				break;
			case SparulTreeConstants.JJTTRIPLE: // triple
				outside = true;
				break;
			default:
				break;
			}
		}
		return outside;
	}
}
