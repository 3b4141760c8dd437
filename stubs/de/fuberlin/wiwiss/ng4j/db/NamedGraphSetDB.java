/*
 * Stand-in for NG4J's de.fuberlin.wiwiss.ng4j.db.NamedGraphSetDB (NG4J is served by no registry
 * here): named graphs whose quads lie in one table of the given JDBC connection, one row a quad,
 * each node in the SPARQL term syntax. Graphs without triples are known until the set is closed.
 */
package de.fuberlin.wiwiss.ng4j.db;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.sse.SSE;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.WrappedIterator;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.impl.NamedGraphImpl;
import de.fuberlin.wiwiss.ng4j.impl.NamedGraphSetImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the triples of every graph as rows of one shared table, one row per triple with the graph
 * name and each node as text. Blank nodes are stored as "_:" and their label. When the set is
 * built, it reads the graph names back from that table. Each TableGraph reads and writes the table
 * directly and keeps no triples in memory.
 */
public class NamedGraphSetDB extends NamedGraphSetImpl {

	private static final String[] COLUMNS = { "subject", "predicate", "object" };

	private final Connection _connection;
	private final String _table;

	/**
	 * @param connection kept open until close()
	 * @param tableName the table of the quads, created if missing
	 */
	public NamedGraphSetDB(Connection connection, String tableName) {
		_connection = connection;
		_table = tableName;
		update("CREATE TABLE IF NOT EXISTS " + _table
				+ " (graph_name VARCHAR(255) NOT NULL, subject TEXT NOT NULL, predicate TEXT NOT NULL, object TEXT NOT NULL)");
		for (String[] row : select("SELECT DISTINCT graph_name FROM " + _table, new ArrayList<String>(), 1))
			createGraph(row[0]);
	}

	@Override
	protected NamedGraph newGraph(String uri) {
		return new NamedGraphImpl(Node.createURI(uri), new TableGraph(uri));
	}

	@Override
	public void removeGraph(String uri) {
		update("DELETE FROM " + _table + " WHERE graph_name = ?", uri);
		super.removeGraph(uri);
	}

	@Override
	public void close() {
		try {
			_connection.close();
		} catch (SQLException e) {
			throw new JenaException(e);
		}
	}

	private void update(String sql, String... values) {
		try {
			PreparedStatement st = _connection.prepareStatement(sql);
			try {
				for (int i = 0; i < values.length; i++)
					st.setString(i + 1, values[i]);
				st.executeUpdate();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new JenaException(e);
		}
	}

	private List<String[]> select(String sql, List<String> values, int columns) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			PreparedStatement st = _connection.prepareStatement(sql);
			try {
				for (int i = 0; i < values.size(); i++)
					st.setString(i + 1, values.get(i));
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++)
						row[i] = rs.getString(i + 1);
					rows.add(row);
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new JenaException(e);
		}
		return rows;
	}

	private static String toText(Node n) {
		return n.isBlank() ? "_:" + n.getBlankNodeLabel() : FmtUtils.stringForNode(n);
	}

	private static Node toNode(String text) {
		return text.startsWith("_:") ? Node.createAnon(new AnonId(text.substring(2))) : SSE.parseNode(text);
	}

	/** The triples of one graph: the rows of the table with its name. */
	private class TableGraph extends GraphBase {

		private final String _name;

		TableGraph(String name) {
			_name = name;
		}

		@Override
		public void performAdd(Triple t) {
			if (!contains(t))
				update("INSERT INTO " + _table + " (graph_name, subject, predicate, object) VALUES (?, ?, ?, ?)",
						_name, toText(t.getSubject()), toText(t.getPredicate()), toText(t.getObject()));
		}

		@Override
		public void performDelete(Triple t) {
			update("DELETE FROM " + _table + " WHERE graph_name = ? AND subject = ? AND predicate = ? AND object = ?",
					_name, toText(t.getSubject()), toText(t.getPredicate()), toText(t.getObject()));
		}

		@Override
		protected ExtendedIterator<Triple> graphBaseFind(TripleMatch m) {
			Node[] pattern = { m.getMatchSubject(), m.getMatchPredicate(), m.getMatchObject() };
			StringBuilder sql = new StringBuilder("SELECT subject, predicate, object FROM " + _table + " WHERE graph_name = ?");
			List<String> values = new ArrayList<String>();
			values.add(_name);
			for (int i = 0; i < 3; i++) {
				if (pattern[i] != null && pattern[i].isConcrete()) {
					sql.append(" AND ").append(COLUMNS[i]).append(" = ?");
					values.add(toText(pattern[i]));
				}
			}
			List<Triple> triples = new ArrayList<Triple>();
			for (String[] row : select(sql.toString(), values, 3))
				triples.add(Triple.create(toNode(row[0]), toNode(row[1]), toNode(row[2])));
			return WrappedIterator.create(triples.iterator());
		}
	}
}
