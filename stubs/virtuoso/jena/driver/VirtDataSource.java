/*
 * Replaces virtuoso.jena.driver.VirtDataSource of the Virtuoso provider for Jena 2, which no
 * package registry serves. Only what VirtuosoDriver calls is here: it hands the object to
 * VirtuosoQueryExecutionFactory, which queries the server; the Dataset methods are not called.
 */
package virtuoso.jena.driver;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.Lock;
import com.hp.hpl.jena.sparql.core.DatasetGraph;

import java.util.Iterator;

/**
 * All graphs of a Virtuoso server; a query without FROM reads the graph "virt:DEFAULT".
 */
public class VirtDataSource extends VirtGraph implements Dataset {

	public VirtDataSource(String url, String user, String password) {
		super("virt:DEFAULT", url, user, password);
	}

	@Override
	public Model getDefaultModel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Model getNamedModel(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsNamedModel(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> listNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Lock getLock() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DatasetGraph asDatasetGraph() {
		throw new UnsupportedOperationException();
	}
}
