/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.impl.NamedGraphSetImpl (NG4J is served by no
 * registry here): named graphs in memory, read with ARQ's TriG reader, a small TriX reader and
 * Jena's triple readers.
 */
package de.fuberlin.wiwiss.ng4j.impl;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.NamedGraphSet;
import de.fuberlin.wiwiss.ng4j.Quad;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.openjena.atlas.lib.Sink;
import org.openjena.riot.Lang;
import org.openjena.riot.RiotReader;

/**
 * Holds named graphs in an insertion-ordered map, and subclasses choose where each new graph is
 * stored through newGraph. The read method parses TriX, TriG or a Jena triple language into a
 * separate set first. It then replaces the content of each same-named graph of this set with what
 * was parsed.
 */
public class NamedGraphSetImpl implements NamedGraphSet {

	/** Graphs by name, in the order they were made. */
	private final Map<String, NamedGraph> _graphs = new LinkedHashMap<String, NamedGraph>();

	/** Makes the empty graph that holds a new graph's triples: in memory here. */
	protected NamedGraph newGraph(String uri) {
		return new NamedGraphImpl(Node.createURI(uri), Factory.createGraphMem());
	}

	public Iterator<NamedGraph> listGraphs() {
		return new ArrayList<NamedGraph>(_graphs.values()).iterator();
	}

	public NamedGraph getGraph(String uri) {
		return _graphs.get(uri);
	}

	public NamedGraph createGraph(String uri) {
		NamedGraph g = _graphs.get(uri);
		if (g == null) {
			g = newGraph(uri);
			_graphs.put(uri, g);
		}
		return g;
	}

	public void removeGraph(String uri) {
		_graphs.remove(uri);
	}

	public void addGraph(NamedGraph graph) {
		_graphs.put(graph.getGraphName().getURI(), graph);
	}

	public boolean isEmpty() {
		return _graphs.isEmpty();
	}

	public void clear() {
		for (NamedGraph g : _graphs.values())
			g.getBulkUpdateHandler().removeAll();
	}

	public void close() {
		// nothing held beyond memory
	}

	public Iterator<Quad> findQuads(Node graphName, Node subject, Node predicate, Node object) {
		List<Quad> result = new ArrayList<Quad>();
		for (NamedGraph g : _graphs.values()) {
			if (!graphName.matches(g.getGraphName())) continue;
			ExtendedIterator<Triple> it = g.find(subject, predicate, object);
			while (it.hasNext())
				result.add(new Quad(g.getGraphName(), it.next()));
		}
		return result.iterator();
	}

	public Graph asJenaGraph(Node defaultGraphForAdding) {
		// This stub ignores defaultGraphForAdding and builds the union over the graphs present at
		// the time of the call. In NG4J, that argument names the graph that receives triples added
		// through the view.
		return new MultiUnion(_graphs.values().toArray(new Graph[_graphs.size()]));
	}

	public void read(Reader in, String lang, String baseURI) {
		StringWriter text = new StringWriter();
		try {
			in.transferTo(text);
		} catch (IOException e) {
			throw new JenaException(e);
		}
		read(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), lang, baseURI);
	}

	public void read(InputStream in, String lang, String baseURI) {
		// Parsed into a set of its own first, so that a graph read replaces the graph of that name
		// and bad input changes nothing.
		final NamedGraphSet parsed = new NamedGraphSetImpl();
		final String defaultGraph = baseURI == null || baseURI.isEmpty() ? com.hp.hpl.jena.sparql.core.Quad.defaultGraphIRI.getURI() : baseURI;
		if ("TRIX".equals(lang)) {
			readTriX(in, defaultGraph, parsed);
		} else if ("TRIG".equals(lang)) {
			RiotReader.parseQuads(in, Lang.TRIG, baseURI, new Sink<com.hp.hpl.jena.sparql.core.Quad>() {
				public void send(com.hp.hpl.jena.sparql.core.Quad q) {
					parsed.createGraph(q.isDefaultGraph() ? defaultGraph : q.getGraph().getURI()).add(q.asTriple());
				}
				public void flush() {}
				public void close() {}
			});
		} else {
			ModelFactory.createModelForGraph(parsed.createGraph(defaultGraph)).read(in, baseURI, lang);
		}
		Iterator<NamedGraph> it = parsed.listGraphs();
		while (it.hasNext()) {
			NamedGraph source = it.next();
			NamedGraph target = createGraph(source.getGraphName().getURI());
			target.getBulkUpdateHandler().removeAll();
			target.getBulkUpdateHandler().add(source);
		}
	}

	/**
	 * Reads TriX: graph elements with an optional uri, then triples of uri, id, plainLiteral or
	 * typedLiteral elements. Equal ids within the document are the same blank node.
	 */
	private static void readTriX(InputStream in, String defaultGraph, NamedGraphSet into) {
		Map<String, Node> blanks = new HashMap<String, Node>();
		List<Node> nodes = new ArrayList<Node>();
		NamedGraph graph = null;
		boolean inTriple = false;
		try {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() != XMLStreamConstants.START_ELEMENT) continue;
				String tag = r.getLocalName();
				Node node;
				if ("graph".equals(tag)) {
					graph = null;
					continue;
				} else if ("triple".equals(tag)) {
					if (graph == null) graph = into.createGraph(defaultGraph);
					inTriple = true;
					continue;
				} else if ("uri".equals(tag)) {
					node = Node.createURI(r.getElementText().trim());
				} else if ("id".equals(tag)) {
					String id = r.getElementText().trim();
					node = blanks.get(id);
					if (node == null) blanks.put(id, node = Node.createAnon());
				} else if ("plainLiteral".equals(tag)) {
					String language = r.getAttributeValue(XMLConstants.XML_NS_URI, "lang");
					node = Node.createLiteral(r.getElementText(), language, false);
				} else if ("typedLiteral".equals(tag)) {
					String datatype = r.getAttributeValue(null, "datatype");
					node = Node.createLiteral(r.getElementText(), null, TypeMapper.getInstance().getSafeTypeByName(datatype));
				} else {
					continue;
				}
				if (!inTriple) {
					// the name of the graph
					graph = into.createGraph(node.getURI());
				} else {
					nodes.add(node);
					if (nodes.size() == 3) {
						graph.add(Triple.create(nodes.get(0), nodes.get(1), nodes.get(2)));
						nodes.clear();
						inTriple = false;
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new JenaException(e);
		}
	}
}
