/*
 * Replaces virtuoso.jena.driver.VirtGraph of the Virtuoso provider for Jena 2, which no package
 * registry serves. Only what VirtuosoDriver calls is here; the Virtuoso server does the work over
 * JDBC (com.openlinksw:virtjdbc4_3).
 */
package virtuoso.jena.driver;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.NullIterator;
import com.hp.hpl.jena.util.iterator.WrappedIterator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import virtuoso.sql.ExtendedString;
import virtuoso.sql.RdfBox;

/**
 * One graph of a Virtuoso server. Triples are added, deleted and found with "sparql ..."
 * statements that take the graph name, the nodes and the literal values as JDBC parameters.
 */
public class VirtGraph extends GraphBase {

	/**
	 * One connection per server URL and user, shared by all graphs: VirtuosoDriver opens a graph
	 * object per graph and per reasoning query and closes few of them.
	 */
	private static final Map<String, Connection> _connections = new HashMap<String, Connection>();

	/**
	 * The server's blank node ("nodeID://b...") for each blank node label made in Jena, so that
	 * one Jena blank node stays one node on the server.
	 */
	private static final Map<String, String> _blankNodes = new HashMap<String, String>();

	/**
	 * A triple pattern of parameters: the object goes in as a flag (1 IRI, 3 plain, 4 typed, 5
	 * language-tagged literal), the IRI or lexical form, and the datatype or language.
	 */
	private static final String TRIPLE = "`iri(??)` `iri(??)` `bif:__rdf_long_from_batch_params(??,??,??)`";

	/**
	 * Start of the Jena label of a server blank node: "nodeID://b1" becomes "nodeID_b1", a label
	 * that a query may hold after "_:".
	 */
	private static final String BLANK = "nodeID_";

	protected final String _graphName;

	protected final Connection _connection;

	public VirtGraph(String graphName, String url, String user, String password) {
		_graphName = graphName;
		_connection = connect(url, user, password);
	}

	private static Connection connect(String url, String user, String password) {
		String jdbcUrl = url.contains("/charset=") ? url : url + "/charset=UTF-8";
		String key = jdbcUrl + "\n" + user + "\n" + password;
		synchronized (_connections) {
			try {
				Connection c = _connections.get(key);
				if (c == null || c.isClosed()) {
					c = DriverManager.getConnection(jdbcUrl, user, password);
					_connections.put(key, c);
				}
				return c;
			} catch (SQLException e) {
				throw new JenaException(e);
			}
		}
	}

	@Override
	public void performAdd(Triple t) {
		Object[] params = params(t, true);
		execute("sparql insert into graph iri(??) { " + TRIPLE + " }", params);
	}

	@Override
	public void performDelete(Triple t) {
		Object[] params = params(t, false);
		// a blank node the server was never given matches nothing
		if (params != null)
			execute("sparql delete from graph iri(??) { " + TRIPLE + " }", params);
	}

	/**
	 * Empties the graph on the server.
	 */
	public void clear() {
		execute("sparql clear graph iri(??)", _graphName);
	}

	/**
	 * Makes (or remakes) a rule set of the server from the schema triples of a graph.
	 */
	void createRuleSet(String ruleSetName, String schemaGraph) {
		execute("rdfs_rule_set(?, ?)", ruleSetName, schemaGraph);
	}

	/**
	 * Graph name and the six values of TRIPLE, or null if a blank node is unknown and may not be
	 * created.
	 */
	private Object[] params(Triple t, boolean create) {
		Object[] o = object(t.getObject(), create);
		String s = resource(t.getSubject(), create);
		String p = resource(t.getPredicate(), create);
		if (o == null || s == null || p == null)
			return null;
		return new Object[] { _graphName, s, p, o[0], o[1], o[2] };
	}

	private void execute(String sql, Object... params) {
		try {
			PreparedStatement ps = _connection.prepareStatement(sql);
			try {
				bind(ps, params);
				ps.execute();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new JenaException(e);
		}
	}

	private static void bind(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null)
				ps.setNull(i + 1, Types.VARCHAR);
			else if (params[i] instanceof Integer)
				ps.setInt(i + 1, (Integer) params[i]);
			else
				ps.setString(i + 1, (String) params[i]);
		}
	}

	/**
	 * The IRI of a URI node, or the server's name of a blank node (given a new one if
	 * create is set, else null when it has none).
	 */
	private String resource(Node n, boolean create) {
		if (!n.isBlank())
			return n.getURI();
		String label = n.getBlankNodeLabel();
		if (label.startsWith(BLANK))
			return "nodeID://" + label.substring(BLANK.length());
		synchronized (_blankNodes) {
			String name = _blankNodes.get(label);
			if (name == null && create) {
				// the same sequence the server takes its own blank nodes from
				name = queryOne("select id_to_iri(iri_id_from_num(sequence_next('RDF_URL_IID_BLANK')))")
						.toString();
				_blankNodes.put(label, name);
			}
			return name;
		}
	}

	private Object[] object(Node o, boolean create) {
		if (!o.isLiteral()) {
			String name = resource(o, create);
			return name == null ? null : new Object[] { 1, name, null };
		}
		String lang = o.getLiteralLanguage();
		if (lang != null && !lang.isEmpty())
			return new Object[] { 5, o.getLiteralLexicalForm(), lang };
		if (o.getLiteralDatatypeURI() != null)
			return new Object[] { 4, o.getLiteralLexicalForm(), o.getLiteralDatatypeURI() };
		return new Object[] { 3, o.getLiteralLexicalForm(), null };
	}

	private Object queryOne(String sql) {
		try {
			PreparedStatement ps = _connection.prepareStatement(sql);
			try {
				ResultSet rs = ps.executeQuery();
				rs.next();
				return rs.getObject(1);
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new JenaException(e);
		}
	}

	@Override
	protected ExtendedIterator<Triple> graphBaseFind(TripleMatch m) {
		Node s = m.getMatchSubject(), p = m.getMatchPredicate(), o = m.getMatchObject();
		List<Object> params = new ArrayList<Object>();
		params.add(_graphName);
		boolean unknown = false;
		String pattern = "";
		Node[] resources = { s, p };
		for (int i = 0; i < 2; i++) {
			if (resources[i] != null) {
				String name = resource(resources[i], false);
				unknown |= name == null;
				params.add(name);
				pattern += "`iri(??)` ";
			} else
				pattern += i == 0 ? "?s " : "?p ";
		}
		if (o != null) {
			Object[] op = object(o, false);
			unknown |= op == null;
			if (op != null)
				params.addAll(Arrays.asList(op));
			pattern += "`bif:__rdf_long_from_batch_params(??,??,??)`";
		} else
			pattern += "?o";
		// a blank node the server was never given matches nothing
		if (unknown)
			return NullIterator.instance();

		List<Triple> triples = new ArrayList<Triple>();
		try {
			PreparedStatement ps = _connection.prepareStatement("sparql " + defines()
					+ "select ?s ?p ?o where { graph `iri(??)` { " + pattern + " } }");
			try {
				bind(ps, params.toArray());
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					triples.add(Triple.create(s != null ? s : toNode(rs.getObject(1)),
							p != null ? p : toNode(rs.getObject(2)), o != null ? o : toNode(rs.getObject(3))));
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new JenaException(e);
		}
		return WrappedIterator.create(triples.iterator());
	}

	/**
	 * The "define ..." lines put before every query of this graph.
	 */
	String defines() {
		return "";
	}

	/**
	 * Jena node of a value the server returns: IRIs and blank nodes come as ExtendedString,
	 * typed and language-tagged literals as RdfBox, numbers and dates as Java objects. Two forms
	 * are those VirtuosoDriver reads: xsd:dateTime with a trailing ".0" (or other fraction),
	 * which it cuts off, and xsd:gMonth as "--MM", to which it appends "--".
	 */
	static Node toNode(Object v) {
		if (v == null)
			return null;
		if (v instanceof ExtendedString) {
			ExtendedString es = (ExtendedString) v;
			if (es.getStrType() != ExtendedString.IRI)
				return Node.createLiteral(es.toString());
			if (es.getIriType() == ExtendedString.BNODE)
				return Node.createAnon(new AnonId(es.toString().replace("nodeID://", BLANK)));
			return Node.createURI(es.toString());
		}
		if (v instanceof RdfBox) {
			RdfBox box = (RdfBox) v;
			String lex = box.toString();
			if (box.getLang() != null)
				return Node.createLiteral(lex, box.getLang(), false);
			if (box.getType() == null)
				return Node.createLiteral(lex);
			if (box.getType().equals(XSDDatatype.XSDgMonth.getURI()) && lex.matches("--\\d\\d--"))
				lex = lex.substring(0, 4);
			return Node.createLiteral(lex, null, TypeMapper.getInstance().getSafeTypeByName(box.getType()));
		}
		if (v instanceof java.sql.Timestamp)
			return Node.createLiteral(v.toString().replace(' ', 'T'), null, XSDDatatype.XSDdateTime);
		if (v instanceof java.sql.Date)
			return Node.createLiteral(v.toString(), null, XSDDatatype.XSDdate);
		if (v instanceof java.sql.Time)
			return Node.createLiteral(v.toString(), null, XSDDatatype.XSDtime);
		if (v instanceof Float)
			return Node.createLiteral(v.toString(), null, XSDDatatype.XSDfloat);
		if (v instanceof Double)
			return Node.createLiteral(v.toString(), null, XSDDatatype.XSDdouble);
		if (v instanceof BigDecimal)
			return Node.createLiteral(((BigDecimal) v).toPlainString(), null, XSDDatatype.XSDdecimal);
		if (v instanceof Number)
			return Node.createLiteral(v.toString(), null, XSDDatatype.XSDinteger);
		return Node.createLiteral(v.toString());
	}
}
