/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.NamedGraphSet (NG4J is served by no registry here),
 * with only the members the project calls.
 */
package de.fuberlin.wiwiss.ng4j;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;

import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

public interface NamedGraphSet {

	Iterator<NamedGraph> listGraphs();

	/** @return the graph of that name, or null */
	NamedGraph getGraph(String uri);

	/** @return the graph of that name, a new empty one if there was none */
	NamedGraph createGraph(String uri);

	void removeGraph(String uri);

	/** Adds a graph object of another set under its own name (used to build views). */
	void addGraph(NamedGraph graph);

	/** @return true if the set holds no graph */
	boolean isEmpty();

	/** Empties every graph of the set. */
	void clear();

	void close();

	/** @return the quads matching the pattern, Node.ANY matching anything */
	Iterator<Quad> findQuads(Node graphName, Node subject, Node predicate, Node object);

	/** @return a read-only union of the set's graphs */
	Graph asJenaGraph(Node defaultGraphForAdding);

	/**
	 * Reads TRIX or TRIG (graph names from the data, triples outside a graph go to baseURI), or
	 * a triple language of Jena (RDF/XML, N-TRIPLE, N3, TURTLE) into the graph named baseURI.
	 * A graph that is read replaces the content of the graph of the same name.
	 */
	void read(InputStream in, String lang, String baseURI);

	void read(Reader in, String lang, String baseURI);
}
