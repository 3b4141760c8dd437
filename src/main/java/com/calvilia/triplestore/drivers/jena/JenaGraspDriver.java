/*
 * A Jena driver that runs SPARQL Update natively by parsing the command and sending each operation
 * to the model of a single graph. DATA inserts and deletes are split by the graph of each quad. A
 * modify with a WITH graph runs without it, on that graph's model. A single-graph DROP or CREATE
 * calls dropGraph or createGraph. Any other operation runs on the graph found by an earlier
 * operation of the same request, and the call fails if there is none. After each write the graph's
 * _infmodels entry is set to null.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.lang.UpdateParser;
import com.hp.hpl.jena.sparql.modify.request.UpdateCreate;
import com.hp.hpl.jena.sparql.modify.request.UpdateDataDelete;
import com.hp.hpl.jena.sparql.modify.request.UpdateDataInsert;
import com.hp.hpl.jena.sparql.modify.request.UpdateDrop;
import com.hp.hpl.jena.sparql.modify.request.UpdateWithUsing;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Version(major=0, minor=1)
public class JenaGraspDriver extends JenaDriver {

	/**
	 * Logs errors from DROP, CREATE and unresolved graphs before they are rethrown.
	 */
	Logger _log = Logger.getLogger(JenaGraspDriver.class);
	
	public JenaGraspDriver() throws TripleStoreException {
		super();
	}
	
	public JenaGraspDriver(String configFile) throws TripleStoreException {
		super(configFile);
	}
	
	@Override
	public boolean useNativeSparqlUpdate() {
		return true;
	}
	
	/**
	 * Groups the quads by graph in first-seen order and runs one command per graph on that graph's
	 * model. For quads in g1, g2, g1 this runs two commands: g1 first, with two triples, then g2
	 * with one.
	 */
	private void executeByGraph(String op, List<Quad> quads) throws TripleStoreException {
		Map<Node, List<Triple>> byGraph = new LinkedHashMap<Node, List<Triple>>();
		for (Quad q : quads) {
			byGraph.computeIfAbsent(q.getGraph(), g -> new ArrayList<Triple>()).add(q.asTriple());
		}
		for (Map.Entry<Node, List<Triple>> e : byGraph.entrySet()) {
			UpdateAction.parseExecute(op + " { " + Util.joinTriples(e.getValue(), 0, ' ') + " } ", _modelMaker.openModel(e.getKey().getURI()));
			// Each written graph gets a null _infmodels entry, in place of whatever was held for
			// it before the write.
			_infmodels.put(e.getKey().getURI(), null);
		}
	}
	
	/**
	 * Runs each operation on the model of its graph (DATA quads, or the WITH/MODIFY graph of a
	 * modify); DROP of one graph and CREATE act on the graph itself.
	 */
	@Override
	public void update(String command) throws TripleStoreException {
		UpdateRequest r = new UpdateRequest();
		// The whole command is parsed at once. Operations already applied stay applied if a later
		// one throws.
		UpdateParser.createParser(Syntax.defaultUpdateSyntax).parse(r, command);
		
		List<Update> operations = r.getOperations();
		// The graph is carried across operations. In "INSERT DATA { GRAPH <g> {...} }; DELETE
		// WHERE {...}" the second operation runs on <g>.
		Node graph = null;
		for (Update u : operations) {
			boolean commandDone = false;
			// Extract the graph out of the operation.
			List<Triple> triples = new ArrayList<Triple>();
			if (u instanceof UpdateDataInsert) {
				UpdateDataInsert c = (UpdateDataInsert) u;
				List<Quad> quads = c.getQuads();
				for (Quad q : quads) {
					triples.add(q.asTriple());
					// After the loop, graph holds the graph of the last quad. That is the graph
					// later operations use.
					graph = q.getGraph();
				}
				// The rewritten commands have no GRAPH clause; each graph's triples run on the
				// model of that graph.
				executeByGraph("INSERT DATA", quads);
				commandDone = true;
			} else
			if (u instanceof UpdateDataDelete) {
				UpdateDataDelete c = (UpdateDataDelete) u;
				List<Quad> quads = c.getQuads();
				for (Quad q : quads) {
					triples.add(q.asTriple());
					graph = q.getGraph();
				}
				executeByGraph("DELETE DATA", quads);
				commandDone = true;
			} else
			if (u instanceof UpdateWithUsing && ((UpdateWithUsing) u).getWithIRI() != null) {
				// The operation runs alone, without its WITH graph, on the model of that graph.
				graph = ((UpdateWithUsing) u).getWithIRI();
				((UpdateWithUsing) u).setWithIRI(null);
				// The request is rebuilt from this operation alone, with WITH removed. Its WITH
				// graph picks the model instead.
				command = new UpdateRequest(u).toString();
			} else
			if (u instanceof UpdateDrop && ((UpdateDrop) u).isOneGraph()) {
				UpdateDrop c = (UpdateDrop) u;
				
				try {
					// A missing graph without SILENT raises GRAPH_NOT_EXISTS. The catch below logs
					// it and rethrows it as INTERNAL_ERROR with the same message. With SILENT,
					// both a missing graph and a failing dropGraph are only logged.
					if (!isInitialized(c.getGraph().getURI())) {
						if (!c.isSilent())
							throw new TripleStoreException(TripleStoreException.GRAPH_NOT_EXISTS, "Graph not exists: " + c.getGraph().getURI());
					}
					dropGraph(c.getGraph().getURI());
				} catch (TripleStoreException e) {
					_log.error(e);
					if (!c.isSilent())
						throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
				}
				
				commandDone = true;
			} else
			if (u instanceof UpdateCreate) {
				UpdateCreate c = (UpdateCreate) u;
				
				try {
					// Mirrors DROP: an existing graph without SILENT ends as INTERNAL_ERROR
					// carrying the GRAPH_EXISTS message. With SILENT, errors are only logged.
					if (isInitialized(c.getGraph().getURI())) {
						if (!c.isSilent())
							throw new TripleStoreException(TripleStoreException.GRAPH_EXISTS, "Graph already exists: " + c.getGraph().getURI());
					}
					createGraph(c.getGraph().getURI());
				} catch (TripleStoreException e) {
					_log.error(e);
					if (!c.isSilent()) {
						throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
					}
				}

				commandDone = true;
			} else {
				// Any other operation is serialized on its own and then needs the graph carried
				// from earlier operations.
				command = new UpdateRequest(u).toString();
			}

			if (commandDone)
				continue;
			
			// Other operation kinds run as their own command and also need a graph set
			// earlier.
			if (graph == null) {
				_log.error("Could not determine model to use for this command:\n" + command);
				throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, "Could not determine model to use for this command:\n" + command);
			}

			// Now execute the command on the identified model.
			UpdateAction.parseExecute(command, _modelMaker.openModel(graph.getURI()));
			// The written graph's _infmodels entry is set to null, as in executeByGraph.
			_infmodels.put(graph.getURI(), null);
		}
	}
	
}
