/*
 * Replaces virtuoso.jena.driver.VirtuosoQueryExecutionFactory of the Virtuoso provider for Jena 2,
 * which no package registry serves. Only what VirtuosoDriver calls is here.
 */
package virtuoso.jena.driver;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.rdf.model.Model;

/**
 * Makes query executions that run on a Virtuoso server.
 */
public class VirtuosoQueryExecutionFactory {

	public static VirtuosoQueryExecution create(Query query, VirtGraph graph) {
		return new VirtuosoQueryExecution(query, graph);
	}

	/**
	 * The dataset must be a VirtDataSource.
	 */
	public static VirtuosoQueryExecution create(Query query, Dataset dataset) {
		return create(query, (VirtGraph) dataset);
	}

	/**
	 * The model must be a VirtModel.
	 */
	public static VirtuosoQueryExecution create(Query query, Model model) {
		return create(query, (VirtGraph) model.getGraph());
	}
}
