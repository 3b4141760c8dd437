/*
 * Replaces virtuoso.jena.driver.VirtuosoQueryExecution of the Virtuoso provider for Jena 2, which
 * no package registry serves. Only what VirtuosoDriver calls is here.
 */
package virtuoso.jena.driver;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.util.FileManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a query on the Virtuoso server of a graph: the query's text follows "sparql" and the
 * graph's defines; a query without FROM reads the graph. Results are read whole.
 */
public class VirtuosoQueryExecution implements QueryExecution {

	private final Query _query;

	private final VirtGraph _graph;

	private volatile Statement _statement;

	VirtuosoQueryExecution(Query query, VirtGraph graph) {
		_query = query;
		_graph = graph;
	}

	/**
	 * The server takes no parameters in a define, so the graph name goes in as an IRI with the
	 * characters an IRI can't hold percent-encoded.
	 */
	private java.sql.ResultSet run(String defines) throws SQLException {
		StringBuilder graph = new StringBuilder();
		for (char c : _graph._graphName.toCharArray())
			graph.append(c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : c);
		Statement st = _graph._connection.createStatement();
		st.setEscapeProcessing(false);
		_statement = st;
		return st.executeQuery("sparql\n" + _graph.defines() + defines + "define input:default-graph-uri <" + graph
				+ ">\n" + _query.toString());
	}

	@Override
	public ResultSet execSelect() {
		try {
			java.sql.ResultSet rs = run("");
			List<String> vars = new ArrayList<String>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				vars.add(rs.getMetaData().getColumnLabel(i));
			ModelCom model = new ModelCom(Factory.createDefaultGraph());
			List<QuerySolution> rows = new ArrayList<QuerySolution>();
			while (rs.next()) {
				QuerySolutionMap row = new QuerySolutionMap();
				for (int i = 0; i < vars.size(); i++) {
					Node n = VirtGraph.toNode(rs.getObject(i + 1));
					if (n != null)
						row.add(vars.get(i), model.asRDFNode(n));
				}
				rows.add(row);
			}
			return new Results(vars, rows, model);
		} catch (SQLException e) {
			throw new QueryExecException(e.getMessage(), e);
		} finally {
			close();
		}
	}

	@Override
	public boolean execAsk() {
		try {
			java.sql.ResultSet rs = run("");
			return rs.next() && rs.getInt(1) != 0;
		} catch (SQLException e) {
			throw new QueryExecException(e.getMessage(), e);
		} finally {
			close();
		}
	}

	/**
	 * Also runs DESCRIBE queries. The server returns one row per triple.
	 */
	@Override
	public Model execConstruct(Model model) {
		try {
			java.sql.ResultSet rs = run("define output:format '_JAVA_'\n");
			while (rs.next())
				model.getGraph().add(Triple.create(VirtGraph.toNode(rs.getObject(1)),
						VirtGraph.toNode(rs.getObject(2)), VirtGraph.toNode(rs.getObject(3))));
			return model;
		} catch (SQLException e) {
			throw new QueryExecException(e.getMessage(), e);
		} finally {
			close();
		}
	}

	@Override
	public Model execConstruct() {
		return execConstruct(ModelFactory.createDefaultModel());
	}

	@Override
	public Model execDescribe(Model model) {
		return execConstruct(model);
	}

	@Override
	public Model execDescribe() {
		return execConstruct();
	}

	@Override
	public void abort() {
		Statement st = _statement;
		try {
			if (st != null)
				st.cancel();
		} catch (SQLException e) {
			throw new QueryExecException(e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		Statement st = _statement;
		_statement = null;
		try {
			if (st != null)
				st.close();
		} catch (SQLException e) {
			throw new QueryExecException(e.getMessage(), e);
		}
	}

	/**
	 * This method and the seven after it throw UnsupportedOperationException, whereas Jena's
	 * QueryExecution interface has them set a file manager, preset variable values, return the
	 * dataset or the context, or limit how long the query may run.
	 */
	@Override
	public void setFileManager(FileManager fm) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setInitialBinding(QuerySolution binding) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Dataset getDataset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Context getContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimeout(long timeout, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimeout(long timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimeout(long timeout1, TimeUnit unit1, long timeout2, TimeUnit unit2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimeout(long timeout1, long timeout2) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The rows of a SELECT; getResultVars is the same changeable list on every call.
	 */
	private static class Results implements ResultSet {

		private final List<String> _vars;

		private final Iterator<QuerySolution> _rows;

		private final Model _model;

		private int _rowNumber = 0;

		Results(List<String> vars, List<QuerySolution> rows, Model model) {
			_vars = vars;
			_rows = rows.iterator();
			_model = model;
		}

		@Override
		public boolean hasNext() {
			return _rows.hasNext();
		}

		@Override
		public QuerySolution next() {
			return nextSolution();
		}

		@Override
		public QuerySolution nextSolution() {
			_rowNumber++;
			return _rows.next();
		}

		/**
		 * Throws here, whereas Jena's ResultSet interface has nextBinding return the next row as a
		 * Binding.
		 */
		@Override
		public Binding nextBinding() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getRowNumber() {
			return _rowNumber;
		}

		@Override
		public List<String> getResultVars() {
			return _vars;
		}

		@Override
		public Model getResourceModel() {
			return _model;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
