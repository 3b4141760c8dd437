/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.sparql.NamedGraphDataset (NG4J is served by no
 * registry here): an ARQ dataset of a set's graphs as named graphs and a given default graph.
 */
package de.fuberlin.wiwiss.ng4j.sparql;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.DatasetGraphMap;
import com.hp.hpl.jena.sparql.core.DatasetImpl;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.NamedGraphSet;

import java.util.Iterator;

public class NamedGraphDataset extends DatasetImpl {

	public NamedGraphDataset(NamedGraphSet namedGraphs, Graph defaultGraph) {
		super(createDatasetGraph(namedGraphs, defaultGraph));
	}

	private static DatasetGraph createDatasetGraph(NamedGraphSet namedGraphs, Graph defaultGraph) {
		DatasetGraphMap dsg = new DatasetGraphMap(defaultGraph);
		Iterator<NamedGraph> it = namedGraphs.listGraphs();
		while (it.hasNext()) {
			NamedGraph g = it.next();
			dsg.addGraph(g.getGraphName(), g);
		}
		return dsg;
	}
}
