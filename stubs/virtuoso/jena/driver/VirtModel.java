/*
 * Replaces virtuoso.jena.driver.VirtModel of the Virtuoso provider for Jena 2, which no package
 * registry serves. Only what VirtuosoDriver calls is here.
 */
package virtuoso.jena.driver;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

/**
 * A Jena model over one graph of a Virtuoso server.
 */
public class VirtModel extends ModelCom {

	private VirtModel(VirtGraph graph) {
		super(graph);
	}

	public static VirtModel openDatabaseModel(String graphName, String url, String user, String password) {
		return new VirtModel(new VirtGraph(graphName, url, user, password));
	}

	/**
	 * Makes (or remakes) the server's rule set ruleSetName from the schema triples in the graph
	 * schemaGraph.
	 */
	public void createRuleSet(String ruleSetName, String schemaGraph) {
		((VirtGraph) getGraph()).createRuleSet(ruleSetName, schemaGraph);
	}
}
