/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.NamedGraph (NG4J is served by no registry here):
 * a Jena graph that carries its name.
 */
package de.fuberlin.wiwiss.ng4j;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;

public interface NamedGraph extends Graph {

	Node getGraphName();
}
