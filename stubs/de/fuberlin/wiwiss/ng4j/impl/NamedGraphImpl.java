/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.impl.NamedGraphImpl (NG4J is served by no registry
 * here): a name around a Jena graph that holds the triples.
 */
package de.fuberlin.wiwiss.ng4j.impl;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.impl.WrappedGraph;

import de.fuberlin.wiwiss.ng4j.NamedGraph;

public class NamedGraphImpl extends WrappedGraph implements NamedGraph {

	private final Node _name;

	public NamedGraphImpl(Node name, Graph base) {
		super(base);
		_name = name;
	}

	public Node getGraphName() {
		return _name;
	}
}
