/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.Quad (NG4J is served by no registry here):
 * a triple with the name of the graph it lies in.
 */
package de.fuberlin.wiwiss.ng4j;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

public class Quad {

	private final Node _graphName;
	private final Triple _triple;

	public Quad(Node graphName, Triple triple) {
		_graphName = graphName;
		_triple = triple;
	}

	public Node getGraphName() {
		return _graphName;
	}

	public Node getSubject() {
		return _triple.getSubject();
	}

	public Node getPredicate() {
		return _triple.getPredicate();
	}

	public Node getObject() {
		return _triple.getObject();
	}
}
