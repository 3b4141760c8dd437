/*
 * Keeps RDF data as named graphs in an NG4J graph set, held in memory or in a JDBC database, and
 * answers SPARQL SELECT, CONSTRUCT, ASK and DESCRIBE queries along with triple-level reads, writes
 * and whole-graph import and export. The constructor reads the configuration, registers a rule
 * builtin, opens the backing store and fixes the query syntax. Each query method follows the same
 * path. It takes the read lock with a timeout and parses the text. It then builds a dataset from
 * the graphs that FROM, FROM NAMED and GRAPH clauses name, runs the execution on a one-thread
 * executor bounded by the configured timeout, and turns failures into MalformedQuery or
 * QueryRequestRefused. Writers take the exclusive write lock on the same ReentrantReadWriteLock,
 * so queries never see a half-applied change.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.drivers.DriverFeature;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.Constant;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.WikiMessages;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.BulkUpdateHandler;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.reasoner.rulesys.BuiltinRegistry;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.RecursiveElementVisitor;
import com.hp.hpl.jena.sparql.util.Symbol;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import de.fuberlin.wiwiss.ng4j.NamedGraph;
import de.fuberlin.wiwiss.ng4j.NamedGraphSet;
import de.fuberlin.wiwiss.ng4j.Quad;
import de.fuberlin.wiwiss.ng4j.db.NamedGraphSetDB;
import de.fuberlin.wiwiss.ng4j.impl.NamedGraphSetImpl;
import de.fuberlin.wiwiss.ng4j.sparql.NamedGraphDataset;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import jena.version;

import org.apache.log4j.Logger;

@Version(major = 0, minor = 3)
public class JenaQuadDriver extends TripleStoreDriver {
	
	private static final Logger _log = Logger.getLogger(JenaQuadDriver.class);
	/**
	 * Holds every stored graph and is the single place all reads and writes go through. It is
	 * assigned once in the constructor and closed by shutDown.
	 */
	private NamedGraphSet _namedGraphSet;
	
	/** Jena reasoner */
	private String _reasoner;
	
	private String m_db_url;
	private String m_db_user;
	private String m_db_passwd;
	private String m_db_type;
	private String m_dbdriver_class;
	private String m_db_host;
	private String m_db_port;
	private String m_db_database;
	
	// Jena SPARQL syntax
	private Syntax _sparqlSyntax;
	
	/**
	 * Query and export methods share the read lock; inserts, deletes, loads and graph creation or
	 * removal take the write lock and exclude everyone else.
	 */
	private ReadWriteLock _rwl = new ReentrantReadWriteLock();
	
	public JenaQuadDriver() {
		// default config file: config/jena-quad.properties
	    this("config/jena-quad.properties");
	}
	
	public JenaQuadDriver(final String configFile) {
	    this(configFile, false);
	}
	
	public JenaQuadDriver(final String configFile, final boolean useLocalConfig) {
	    this(configFile, EnumSet.noneOf(DriverFeature.class),useLocalConfig);
	}
	
	/**
	 * The order matters: readConfig must run before m_db_type is tested, and the JDBC driver class
	 * must be loaded before DriverManager is asked for a connection.
	 */
	public JenaQuadDriver(final String configFile, final EnumSet<DriverFeature> features , final boolean useLocalConfig) {
		super(configFile, features, useLocalConfig);
			
		try {
			// Registers a new Evaluable in Jena's static builtin registry, so it is visible to
			// rule engines across the JVM. Each driver construction registers another instance.
			BuiltinRegistry.theRegistry.register(new Evaluable());
			
			readConfig();
	
			// The comparison ignores case, so "ram" also gives the in-memory set; any other
			// DB_TYPE goes through JDBC and the database-backed set.
			if (m_db_type.equalsIgnoreCase("RAM")) 
				_namedGraphSet = new NamedGraphSetImpl();
			else {
				// Loading the class lets an older-style JDBC driver register itself with
				// DriverManager; a missing class surfaces as ClassNotFoundException and makes the
				// constructor fail.
				Class.forName( m_dbdriver_class );
				// This must run before getConnection because m_db_url names the database. Its own
				// errors are only logged, so an unreachable server shows up on the next line as an
				// SQLException.
				createDatabaseIfNecessary();
				Connection connection = DriverManager.getConnection( m_db_url, m_db_user, m_db_passwd );
				_namedGraphSet = new NamedGraphSetDB(connection, m_db_database);
			}
			
			// Maps SPARQL_SYNTAX case-insensitively: SPARQL gives SPARQL 1.1, and ARQ, RDQL and
			// ALGEBRA give the syntaxes of the same names. Any other value, or a missing key,
			// leaves Jena's default syntax, with a warning only for an unknown value.
			if (_config.containsKey("SPARQL_SYNTAX")) {
				if (_config.getProperty("SPARQL_SYNTAX").equalsIgnoreCase("SPARQL")) {
					_sparqlSyntax = Syntax.syntaxSPARQL_11;
					_log.info("Set query syntax: syntaxSPARQL_11");
				} else if (_config.getProperty("SPARQL_SYNTAX").equalsIgnoreCase("ARQ")) {
					_sparqlSyntax = Syntax.syntaxARQ;
					_log.info("Set query syntax: syntaxARQ");
				} else if (_config.getProperty("SPARQL_SYNTAX").equalsIgnoreCase("RDQL")) {
					_sparqlSyntax = Syntax.syntaxRDQL;
					_log.info("Set query syntax: syntaxRDQL");
				} else if (_config.getProperty("SPARQL_SYNTAX").equalsIgnoreCase("ALGEBRA")) {
					_sparqlSyntax = Syntax.syntaxAlgebra;
					_log.info("Set query syntax: syntaxAlgebra");
				} else {
					_sparqlSyntax = Syntax.defaultQuerySyntax;
					_log.warn("Unknown query syntax: " + _config.getProperty("SPARQL_SYNTAX") + ". Set Syntax.defaultQuerySyntax instead.");
				}
			} else {
				_sparqlSyntax = Syntax.defaultQuerySyntax;
				_log.info("Set query syntax: Syntax.defaultQuerySyntax");
			}
			
		} catch (ClassNotFoundException e) {
			// Both checked failures are rethrown unchecked, so a driver is never returned with no
			// graph set.
			_log.error(e, e);
			throw new RuntimeException(e);
		} catch (SQLException e) {
			_log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	
	@Override
	public Syntax getQuerySyntax() {
		return _sparqlSyntax;
	}
	
	@Override
	public void shutDown() {
		// No super.shutDown(): it stops the rule driver's indexer, and this driver has no rule
		// driver (getRuleDriver throws).
		_namedGraphSet.close();
	}
	
	@Override
	public String getDriverInfo() {
		Version driverVersion = this.getClass().getAnnotation(Version.class);
		// Returns an HTML fragment for display, built from the class's @Version values and the
		// Jena version constants; the reasoner entry reads "none" while _reasoner is null.
		return "<i>Jena-Quad Connector Driver</i>"
			 + "<div style=\"margin-left: 20px;\">"
			 	+ "<li>Connector Version: " + driverVersion.major() + "." + driverVersion.minor()
			 	+ "<li>Jena Version: " + version.VERSION
			 	+ "<li>Jena Build date: " + version.BUILD_DATE
			 	+ "<li>Jena reasoner: " + (_reasoner != null ? _reasoner.getClass().getSimpleName() : "none")
		        + "<li><a href=\"" + version.WEBSITE + "\">Jena website</a>"
			    + "<li>Powered by NG4J extension: "
			    + "<li><a href=\"http://www4.wiwiss.fu-berlin.de/bizer/ng4j/\">NG4J</a>"
			 + "</div>";
	}

	
	/** 
	 * Get list of named graphs.
	 * 
	 * @return array of URIs
	 */
	public String[] getGraphs() {
		// Collects the URI of every named graph in the order listGraphs yields them; an empty
		// store gives an empty array.
		List<String> result = new ArrayList<String>();
		Iterator<NamedGraph> it = _namedGraphSet.listGraphs();
		while (it.hasNext()) {
			NamedGraph g = it.next();
			result.add(g.getGraphName().getURI());
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Check if a graph exists
	 */
	public boolean isInitialized(final String graph) {
		// True as soon as the graph is registered, even if it holds no triples.
		return _namedGraphSet.getGraph(graph) != null;
	}
	
	/**
	 * Connector supports named graphs.
	 */
	@Override
	public boolean supportsNamedGraphs() {
		return true;
	}

	public String createBlankNodeID() {
		synchronized (this) {
			// Colons are stripped from Jena's anonymous id, so an id like a:b:c becomes abc. The
			// block runs while holding this object's monitor.
			return Node.createAnon().getBlankNodeId().toString().replace(":", "");
		}
	}
	
	/** 
	 * Query the datasource
	 * 
	 * @param graph URL of graph
	 * @param sparqlText Query formulated in the SPARQL syntax
	 * @param reasoning Use the reasoner in the query
	 * @return result rows, the first row holding the variables
	 * @throws MalformedQuery
	 * @throws QueryRequestRefused
	 * @throws TripleStoreException
	 */
	public Node[][] querySelect(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		List<Node[]> tempResults = new ArrayList<Node[]>();
		ResultSet results;
		int varTotalNum = 0;
		Node[] vars;
		QueryExecution qexec = null;
		boolean locked = false;
		try {
			// Waits at most 3 seconds for the read lock while a writer holds it, then refuses the
			// query instead of blocking. An interrupt while waiting lands in the
			// InterruptedException handler as QUERY_CANCELED.
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused("querySelect: could not get a read lock.");
			Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
			// Named graphs come from FROM NAMED and GRAPH clauses, and the default graph is the
			// union of the FROM graphs, or else of the graph argument.
			NamedGraphSet set = getNamedGraphSet(graph, query);
			Graph defaultGraph = getDefaultGraph(graph, query);
			// Example: no FROM, no GRAPH and a null or unknown graph argument leave both parts
			// empty. The named part then becomes the whole store, while the default graph stays
			// the empty union.
			if (set.isEmpty() && defaultGraph.isEmpty()) set = _namedGraphSet; // fall back to all graphs
			qexec = QueryExecutionFactory.create(query, new NamedGraphDataset(set, defaultGraph));
			// Puts the graph argument into the execution context under the key "graph", where code
			// running inside the execution can read it.
			qexec.getContext().set(Symbol.create("graph"), graph);
			
			// Timeout in milliseconds, 10000 when unset. A non-numeric value throws
			// NumberFormatException, which none of the catch clauses below handles.
			String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
			int to = Integer.parseInt(timeout);
			// A fresh single-thread executor per query. Calling shutdown right after submit makes
			// awaitTermination return as soon as the one task finishes.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorSelect queryCreator = new QueryCreatorSelect(qexec);
			Future<ResultSet> future = executor.submit(queryCreator);
			executor.shutdown();
			
			// On timeout, abort asks Jena to stop the running execution and the caller gets
			// REASONER_TIMEOUT with the configured value. Errors raised inside the task arrive
			// wrapped in ExecutionException and become INTERNAL_ERROR, not MalformedQuery.
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				// timeout stop immediately
				qexec.abort();
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, graph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
			}
			try {
				results = future.get();
			} catch (ExecutionException e) {
				throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
			} catch (CancellationException e) {
				throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		    }
		
			// iterate over query result
			vars = new Node[results.getResultVars().size()];
			for (int i=0; i < vars.length; i++) 
				vars[i] = Node.createVariable(results.getResultVars().get(i));
			varTotalNum = vars.length;
			tempResults.add(vars);
			// Every solution is copied into tempResults while the read lock is still held, so the
			// returned array does not depend on the result set after close.
			while (results.hasNext()) {
				QuerySolution soln = results.nextSolution();
				// copy last solution to row list
				int varindex = 0;
				Node[] row = new Node[vars.length];
				for (Node var: vars) {
					RDFNode node = soln.get(var.getName());
					if (node != null) {
						row[varindex] = node.asNode();
					} else {
						row[varindex] = null;
					}
					varindex++;
				}
				tempResults.add(row);
			}
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			// qexec is closed before the lock is released. The locked flag makes sure a lock that
			// was never acquired is never released.
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
		// Each row is one of the arrays built above, all of length vars.length.
		return tempResults.toArray(new Node[tempResults.size()][varTotalNum]);
	}

	/**
	 * Follows the same lock, dataset, fallback and timeout path as querySelect. The constructed
	 * model is serialized to an RDF/XML string before the lock is released.
	 */
	public String queryConstruct(String sparqlText, String graph, boolean reasoning) 
			throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		QueryExecution qexec = null;
		boolean locked = false;
		
		try {
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused("querySelect: could not get a read lock.");
			
			Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
			NamedGraphSet set = getNamedGraphSet(graph, query);
			Graph defaultGraph = getDefaultGraph(graph, query);
			if (set.isEmpty() && defaultGraph.isEmpty()) set = _namedGraphSet; // fall back to all graphs
			qexec = QueryExecutionFactory.create(query, new NamedGraphDataset(set, defaultGraph));
			qexec.getContext().set(Symbol.create("graph"), graph);
			
			
			String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
			int to = Integer.parseInt(timeout);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorConstruct queryCreator = new QueryCreatorConstruct(qexec);
			Future<Model> future = executor.submit(queryCreator);
			executor.shutdown();
			
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				// timeout stop immediately
				qexec.abort();
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, graph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
			}
			Model result;
			try {
				result = future.get();
			} catch (ExecutionException e) {
				throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
			} catch (CancellationException e) {
				throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
			}
			
			// Output 
			StringWriter writer = new StringWriter();
			// The output is always RDF/XML, whatever the query asked for.
			result.write(writer, "RDF/XML");
			writer.flush();
			return writer.toString();
			
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			// Important - free up resources used running the query
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
	}

	/**
	 * Unlike SELECT and CONSTRUCT, there is no fallback to all graphs. An ASK with no FROM, no
	 * GRAPH clause and a null graph argument runs against an empty dataset.
	 */
	public boolean queryAsk(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		Boolean result;
		QueryExecution qexec = null;
		boolean locked = false;
		try {
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused("querySelect: could not get a read lock.");
			
			Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
			NamedGraphSet set = getNamedGraphSet(graph, query);
			// The dataset is built directly from the named set and the default graph, with no
			// emptiness check.
			qexec = QueryExecutionFactory.create(query, new NamedGraphDataset(set, getDefaultGraph(graph, query)));
			qexec.getContext().set(Symbol.create("graph"), graph);

			String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
			int to = Integer.parseInt(timeout);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorAsk queryCreator = new QueryCreatorAsk(qexec);
			Future<Boolean> future = executor.submit(queryCreator);
			executor.shutdown();
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				// timeout stop immediately
				qexec.abort();
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, graph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
			}
			try {
				// execAsk returns a primitive boolean boxed by the callable, so the Boolean
				// unboxed at the return is never null.
				result = future.get();
			} catch (ExecutionException e) {
				throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
			} catch (CancellationException e) {
				throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		    }
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			// Important - free up resources used running the query
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
		return result;
	}

	/**
	 * Same path as queryAsk, with no fallback to all graphs; the described model is returned as an
	 * RDF/XML string.
	 */
	public String queryDescribe(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		QueryExecution qexec = null;
		boolean locked = false;
		try {
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused("querySelect: could not get a read lock.");
			
			Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
			NamedGraphSet set = getNamedGraphSet(graph, query);
			qexec = QueryExecutionFactory.create(query, new NamedGraphDataset(set, getDefaultGraph(graph, query)));
			qexec.getContext().set(Symbol.create("graph"), graph);
			
			String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
			int to = Integer.parseInt(timeout);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorDescribe queryCreator = new QueryCreatorDescribe(qexec);
			Future<Model> future = executor.submit(queryCreator);
			executor.shutdown();
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				// timeout stop immediately
				qexec.abort();
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, graph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
			}
			Model result;
			try {
				result = future.get();
			} catch (ExecutionException e) {
				throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
			} catch (CancellationException e) {
				throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
			}
			
			
			// Output query results		
			StringWriter writer = new StringWriter();
			result.write(writer, "RDF/XML");
			writer.flush();
			return writer.toString();
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			// Important - free up resources used running the query
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
	}

	/**
	 * A variable in any position becomes Node.ANY, and a null graph searches every graph. Each
	 * quad found becomes a Triple that carries its graph name. The lock call waits without a time
	 * limit, unlike the query methods.
	 */
	public List<Triple> queryTriples(Triple t, String graph) throws TripleStoreException {
		Quad q;
		List<Triple> resultTriples = new ArrayList<Triple>();
		
		try {
			_rwl.readLock().lock();
			// Example: subject ex:a with variable predicate and object in graph g returns every
			// triple about ex:a stored in g.
			Iterator it = _namedGraphSet.findQuads(
				graph == null ? Node.ANY : Node.createURI(graph),
				t.getSubject().isVariable() ? Node.ANY : t.getSubject(),
				t.getPredicate().isVariable() ? Node.ANY : t.getPredicate(),
				t.getObject().isVariable() ? Node.ANY : t.getObject()
			);
			
			while (it.hasNext()) {
				q = (Quad) it.next();
				resultTriples.add(Triple.create(q.getSubject(), q.getPredicate(), q.getObject(), q.getGraphName()));
			}
		} finally {
			_rwl.readLock().unlock();
		}
		
		return resultTriples;
	}

	public void insertTriple(Triple t, String namedgraph) throws TripleStoreException {
		// The graph argument, when given, overrides the triple's own graph. The lookup runs under
		// the write lock, and a missing graph is created under the lock.
		NamedGraph m;
		try {
			_rwl.writeLock().lock();
			m = namedgraph == null ? _namedGraphSet.getGraph(t.getGraph().getURI()) : _namedGraphSet.getGraph(namedgraph);
			if (m == null) {
				// create graph if it does not exist
				String graphToCreate = namedgraph == null ? t.getGraph().getURI() : namedgraph;
				// createGraph takes the write lock again; the write lock of a
				// ReentrantReadWriteLock is reentrant, so this nested call does not deadlock.
				createGraph(graphToCreate);
				m = _namedGraphSet.getGraph(graphToCreate);
			}
			// The triple is normalized first, so quantity literals are stored in their normalized
			// form.
			m.add(fixTriple(t));
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	/**
	 * Triples whose object is a literal typed with the _qty XSD URI get a new object, Measure's
	 * normalized value as an xsd:double. A normalized value of 1500, for example, becomes
	 * "1500.0"^^xsd:double through Double.toString. The rebuilt triple uses the three-argument
	 * create and so carries no graph, which callers here do not need because they have already
	 * chosen the graph. Every other triple is returned unchanged.
	 */
	private Triple fixTriple(Triple t) {
		//check property of type _qty
		if (t.getObject().isLiteral() &&
				t.getObject().getLiteralDatatypeURI() != null &&
					t.getObject().getLiteralDatatypeURI().equals(PropertyType._qty.getXSDURI()))
		{
			Node object = Node.createLiteral(new Double(Measure.parse(t.getObject().getLiteralLexicalForm()).getNormalizedValue()).toString(), null, XSDDatatype.XSDdouble);
			return Triple.create(t.getSubject(), t.getPredicate(), object);
		}
		return t;
	}
	
	/**
	 * Mirrors insertTriple. Deleting from an unknown graph creates that graph empty first, and the
	 * triple is normalized so a stored quantity literal matches its normalized form.
	 */
	public void deleteTriple(Triple t, String namedgraph) throws TripleStoreException {
		NamedGraph m;
		try {
			_rwl.writeLock().lock();
			m = namedgraph == null ? _namedGraphSet.getGraph(t.getGraph().getURI()) : _namedGraphSet.getGraph(namedgraph);
			if (m == null) {
				// create graph if it does not exist
				String graphToCreate = namedgraph == null ? t.getGraph().getURI() : namedgraph;
				createGraph(graphToCreate);
				m = _namedGraphSet.getGraph(graphToCreate);
			}
			// Deleting a triple that is not present leaves the graph as it was.
			m.delete(fixTriple(t));
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	/**
	 * Also called while insertTriple or deleteTriple already holds the write lock, which works
	 * because that lock is reentrant.
	 */
	public void createGraph(String name) throws TripleStoreException {
		try {
			_rwl.writeLock().lock();
			_namedGraphSet.createGraph(name);
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	/**
	 * Removes the graph and its content from the store under the write lock.
	 */
	public void dropGraph(String name) throws TripleStoreException {
		try {
			_rwl.writeLock().lock();
			_namedGraphSet.removeGraph(name);
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	/**
	 * The graph must already exist: its lookup happens before the lock, and a null graph fails on
	 * the first add. An empty list adds nothing.
	 */
	public void loadGraph(List<Triple> triples, String namedGraph) throws TripleStoreException {
		NamedGraph m = _namedGraphSet.getGraph(namedGraph);
		try {
			_rwl.writeLock().lock();
			for (Triple t: triples) 
				m.add(fixTriple(t));
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	/**
	 * A null name empties the whole store. Otherwise every triple of the named graph is
	 * bulk-deleted but the graph stays registered, so isInitialized still reports it; the graph
	 * must exist.
	 */
	public void clearGraph(String namedGraph) throws TripleStoreException {
		try {
			_rwl.writeLock().lock();
			if (namedGraph == null) {
				_namedGraphSet.clear();
			} else {
				BulkUpdateHandler h = _namedGraphSet.getGraph(namedGraph).getBulkUpdateHandler();
				h.delete(_namedGraphSet.getGraph(namedGraph));
			}
		} finally {		
			_rwl.writeLock().unlock();
		}
		_log.info("Cleared graph: " + namedGraph);
	}

	/**
	 * Runs under the read lock; the finally block releases it on the early return too.
	 */
	public void saveOntology(String graph, String format, Writer writer) throws TripleStoreException {
		try {
			_rwl.readLock().lock();
			// Exporting all graphs at once is supported only as TriX; any other format with a null
			// graph throws INTERNAL_ERROR.
			if (graph == null) {
				if (format.equalsIgnoreCase("trix")) {
					_log.info("Exporting all graphs in '" + format + "' format.");
					GraphFileUtils.saveAllGraphsAsTrix(_namedGraphSet, writer);
					return;
				} else throw new JenaException(TripleStoreException.INTERNAL_ERROR, "All graphs can only exported in TriX format.");
			}
			
			// createModelForGraph wraps the stored graph, so the export reflects its current
			// content; an unknown graph gives GRAPH_NOT_EXISTS.
			Model m = _namedGraphSet.getGraph(graph) == null ? null : ModelFactory.createModelForGraph(_namedGraphSet.getGraph(graph));
			if (m == null) throw new JenaException(TripleStoreException.GRAPH_NOT_EXISTS, graph);
			String lang = null;
			// Format names are matched exactly and case-sensitively; rdf, rdfabbrev, n3 and
			// n-triple map to Jena writer languages, and anything else is written as RDF/XML.
			if ( "rdf".equals(format) )
				lang = "RDF/XML";
			else if ("rdfabbrev".equals(format) )
				lang = "RDF/XML-ABBREV";
			else if ("n3".equals(format) )
				lang = "N3";
			else if ("n-triple".equals(format) )
				lang = "N-TRIPLE";
			else
				lang = "RDF/XML";
			_log.info("Exporting graph '" + graph + "' using '" + format + "'");
			
			m.write(writer, lang);
			writer.flush();
		} catch (IOException e) {
			_log.error(e);
			throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} catch (XMLStreamException e) {
			_log.error(e);
			throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} catch (FactoryConfigurationError e) {
			_log.error(e);
			throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} finally {
			_rwl.readLock().unlock();
		}
	}

	
	/**
	 * Reads the stream into the store under the write lock and always closes the stream, even when
	 * reading fails.
	 */
	public void loadOntology(String graph, InputStream input, String format) throws JenaException {
		InputStream buffered = new BufferedInputStream(input);
		
		try {
			_rwl.writeLock().lock();
		
			// The name is upper-cased first and aliases are then mapped: OWL and RDF to RDF/XML,
			// NTRIPLE and NT to N-TRIPLE, TTL to TURTLE. Other names pass through upper-cased,
			// e.g. "ttl" becomes "TTL" and then "TURTLE".
			format = format.toUpperCase();
			if ( "OWL".equalsIgnoreCase(format))  format = "RDF/XML";
			if ( "RDF".equalsIgnoreCase(format))  format = "RDF/XML";
			if ( "NTRIPLE".equalsIgnoreCase(format))  format = "N-TRIPLE";
			if ( "NT".equalsIgnoreCase(format))  format = "N-TRIPLE";
			if ( "N3".equalsIgnoreCase(format))  format = "N3";
			if ( "TURTLE".equalsIgnoreCase(format))  format = "TURTLE";
			if ( "TTL".equalsIgnoreCase(format))  format = "TURTLE";
			// A TriX or TriG load without a graph name is read with the fixed name foo:bar.
			if ( ("TRIX".equalsIgnoreCase(format) || "TRIG".equalsIgnoreCase(format)) && graph == null) {
				//TODO: set graph from input stream
				graph = "foo:bar";
			}
		
			_namedGraphSet.read(buffered, format, graph);
		


		} finally {
			if (buffered != null) try {
				buffered.close();
			} catch (IOException e) {
				_log.error(e);
			}
			// The stream is closed before the write lock is released; a failure to close is only
			// logged.
			_rwl.writeLock().unlock();
		}	
		
	}
	
	/**
	 * No reasoner is configurable for this driver, so no name is reported.
	 */
	@Override
	public String getReasonerName() {
		return null;
	}


	@Override
	public void setReasoner(String reasonerID) {
		throw new UnsupportedOperationException("set reasoner not supported.");
	}

	/**
	 * Adds every triple of the source to the target and keeps the target's existing triples. Both
	 * graphs must exist, and their lookup happens before the write lock is taken.
	 */
	public void copyGraph(String sourceGraph, String targetGraph) throws TripleStoreException {
		NamedGraph source = _namedGraphSet.getGraph(sourceGraph);
		NamedGraph target = _namedGraphSet.getGraph(targetGraph);
		try {
			_rwl.writeLock().lock();
			ExtendedIterator<com.hp.hpl.jena.graph.Triple> it = source.find(Node.ANY, Node.ANY, Node.ANY);
			while (it.hasNext()) {
				target.add(it.next());
			}
		} finally {
			_rwl.writeLock().unlock();
		}
		_log.info("Cleared graph: " + sourceGraph + " to " + targetGraph);
	}
	
	/**
	 * Created on first use and reused afterwards through the inherited field.
	 */
	public SPARQLModifier getSPARQLModifier() {
		if (_sparqlmodifier == null) {
			_sparqlmodifier = new JenaSPARQLModifier();
		}
		return _sparqlmodifier;
	}
	
	
	/**
	 * Wraps the named graph directly and takes no lock.
	 */
	public StmtIterator listStatements(final String graph) {
		return new JenaQuadStmtIterator(_namedGraphSet.getGraph(graph));
	}
	
	/**
	 * The default graph is the union of the FROM graphs that exist, with unknown URIs ignored.
	 * Without any FROM, the graph argument is used if it is stored. Example: FROM <a> FROM <b>
	 * with only a stored gives a; no FROM and graph g stored gives g; otherwise the union is
	 * empty.
	 */
	private Graph getDefaultGraph(final String graph, final Query query) {
		NamedGraphSet defaultgraphs = new NamedGraphSetImpl();
		for (String graphURI: query.getGraphURIs()) {
			NamedGraph ng = _namedGraphSet.getGraph(graphURI);
			if (ng != null) defaultgraphs.addGraph(ng);
		}
		if (query.getGraphURIs().isEmpty() && graph != null && _namedGraphSet.getGraph(graph) != null)
			defaultgraphs.addGraph(_namedGraphSet.getGraph(graph));
		return defaultgraphs.asJenaGraph(null);
	}
	
	/**
	 * Starts from the FROM NAMED graphs that exist, then adds graphs named in GRAPH <uri> clauses.
	 */
	private NamedGraphSet getNamedGraphSet(final String graph, final Query query) {
		NamedGraphSet namedgraphs = new NamedGraphSetImpl();
		for (String namedGraphURI: query.getNamedGraphURIs()) {
			NamedGraph ng = _namedGraphSet.getGraph(namedGraphURI);
			if (ng != null) namedgraphs.addGraph(ng);
		}
		GraphSelector gs = new GraphSelector();
		Element qp = query.getQueryPattern();
		// With no query pattern the visitor never runs, so its set is empty and nothing is added.
		if (qp == null) {
			for (Node e: gs.getNamedGraphs()) {
				NamedGraph ng = _namedGraphSet.getGraph(e.getURI());
				if (ng != null) namedgraphs.addGraph(ng);
			}
		} else {
			qp.visit(gs);
			// A GRAPH ?var clause anywhere replaces the set with the whole store, dropping any
			// narrowing from FROM NAMED; the fixed URIs collected in the same pass are then not
			// needed.
			if (gs.isGraphVariableFound()) {
				namedgraphs = _namedGraphSet;
			} else {
				for (Node e: gs.getNamedGraphs()) {
					NamedGraph ng = _namedGraphSet.getGraph(e.getURI());
					if (ng != null) namedgraphs.addGraph(ng);
				}
			}
		}
		return namedgraphs;
	}
	
	/**
	 * Walks the query pattern recursively. It records the URI of each GRAPH clause that has a body
	 * and raises a flag when such a clause names a variable.
	 */
	private class GraphSelector extends RecursiveElementVisitor {
		public GraphSelector() { super(null); }
		Set<Node> _namedGraphs = new HashSet<Node>();
		boolean graphVariableFound = false;
		public boolean isGraphVariableFound() { return graphVariableFound; }
		public Set<Node> getNamedGraphs() { return _namedGraphs; }
		public void startElement(ElementNamedGraph ng) {
			if (ng.getElement() != null && ng.getGraphNameNode().isURI())
				_namedGraphs.add(ng.getGraphNameNode());
			else if (ng.getElement() != null && ng.getGraphNameNode().isVariable()) {
				graphVariableFound = true;
			}
			// Calling super keeps the recursive walk going, so nested GRAPH clauses are visited
			// too.
			super.startElement(ng);
		}
	}
	
	/**
	 * Connects to the server URL without a database name and issues CREATE DATABASE IF NOT EXISTS.
	 * Any SQL error is logged and swallowed, and the connection is closed in every case.
	 */
	private void createDatabaseIfNecessary() {
		String url = "jdbc:" + m_db_type.toLowerCase() + "://" + m_db_host + ":" + m_db_port;
		Connection con = null;
		try {
			con = DriverManager.getConnection(url, m_db_user, m_db_passwd);
			con.createStatement().execute("CREATE DATABASE IF NOT EXISTS " + m_db_database);
		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (con != null) try {
				con.close();
			} catch (SQLException e) {
				_log.error(e);
			}
		}
		
	}

	/**
	 * Each key falls back to a default when missing: RAM, localhost, jena_db,
	 * Constant.MYSQL_DEFAULT_PORT, root, an empty password and the default JDBC driver class.
	 * Present values are trimmed.
	 */
	private void readConfig() {
		m_db_type = _config.containsKey("DB_TYPE") ? _config.getProperty("DB_TYPE").trim() : "RAM";
		m_db_host = _config.containsKey("DB_HOST") ? _config.getProperty("DB_HOST").trim() : "localhost";
		m_db_database = _config.containsKey("DB_DATABASE") ? _config.getProperty("DB_DATABASE").trim() : "jena_db";
		m_db_port = _config.containsKey("DB_PORT") ? _config.getProperty("DB_PORT").trim() : Integer.toString(Constant.MYSQL_DEFAULT_PORT);
		// The URL is built from the values above, so this must stay after host, port and database
		// are read.
		m_db_url = "jdbc:" + m_db_type.toLowerCase().trim() + "://" + m_db_host + ":" + m_db_port + "/" + m_db_database + "?autoReconnect=true";
		m_db_user = _config.containsKey("DB_USER") ? _config.getProperty("DB_USER").trim() : "root";
		m_db_passwd = _config.containsKey("DB_PASSWORD") ? _config.getProperty("DB_PASSWORD").trim() : "";
		m_dbdriver_class = _config.containsKey("DB_DRIVER") ? _config.getProperty("DB_DRIVER").trim() : "com.mysql.jdbc.Driver";
		
		if (!_config.containsKey("DB_TYPE")) _log.warn("DB_TYPE is missing in jena.properties. Using non-persistent RAM datamodel.");
		_log.info("Datamodel type: " + m_db_type);
		// The connection settings are only reported for a database-backed store; the password is
		// logged as asterisks when it is non-empty.
		if (!m_db_type.equalsIgnoreCase("RAM")) {
			if (!_config.containsKey("DB_DATABASE")) _log.warn("DB_DATABASE is missing in jena.properties. Using 'jena_db' as database name.");
			if (!_config.containsKey("DB_HOST")) _log.warn("DB_HOST is missing in jena.properties. Using 'localhost'.");
			if (!_config.containsKey("DB_USER")) _log.warn("DB_USER is missing in jena.properties. Using 'root'.");
			if (!_config.containsKey("DB_PASSWORD")) _log.warn("DB_PASSWORD is missing in jena.properties. Using empty password.");
			_log.info("DB Host type: " + m_db_host);
			_log.info("DB name: " + m_db_database);
			_log.info("DB port: " + m_db_port);
			_log.info("User name: " + m_db_user);
			_log.info("Password: " + (m_db_passwd == null || m_db_passwd.isEmpty() ? "" : "******"));
			_log.info("JDBC Driver: " + m_dbdriver_class);
		}
		
	}
	
	
	@Override
	public ModelMaker getModelMaker() {
		// Models over the stored graphs, so that what is read or exported through the maker is
		// the graphs' content.
		return new TSCModelMaker(this) {
			@Override
			public Model openModel(String name) {
				NamedGraph g = _namedGraphSet.getGraph(name);
				// A stored graph is opened as a model that wraps it; any other name is left to the
				// base maker.
				return g == null ? super.openModel(name) : ModelFactory.createModelForGraph(g);
			}

			@Override
			public Model getModel(String name) {
				NamedGraph g = _namedGraphSet.getGraph(name);
				// Unlike openModel, an unknown name gives null rather than a new model.
				return g == null ? null : ModelFactory.createModelForGraph(g);
			}
		};
	}

	
	/**
	 * Runs execAsk on the executor's thread so the caller can bound it with awaitTermination. An
	 * exception thrown here reaches the caller wrapped in ExecutionException from future.get.
	 */
	class QueryCreatorAsk implements Callable<Boolean> {
		private final QueryExecution _query;
		
		public QueryCreatorAsk(QueryExecution query) {
			_query = query;
		}
		
		public Boolean call() throws Exception {
			return _query.execAsk();
		}
	}
	
	/**
	 * Same role for SELECT; the returned ResultSet is read by querySelect on the calling thread
	 * before qexec is closed.
	 */
	class QueryCreatorSelect implements Callable<ResultSet> {
		private final QueryExecution _query;
		
		public QueryCreatorSelect(QueryExecution query) {
			_query = query;
		}
		
		public ResultSet call() throws Exception {
			return _query.execSelect();
		}
	}

	/**
	 * Same role for CONSTRUCT, producing the model that queryConstruct serializes.
	 */
	class QueryCreatorConstruct implements Callable<Model> {
		private final QueryExecution _query;
		
		public QueryCreatorConstruct(QueryExecution query) {
			_query = query;
		}
		
		public Model call() throws Exception {
			return _query.execConstruct();
		}
	}
	
	/**
	 * Same role for DESCRIBE, producing the model that queryDescribe serializes.
	 */
	class QueryCreatorDescribe implements Callable<Model> {
		private final QueryExecution _query;
		
		public QueryCreatorDescribe(QueryExecution query) {
			_query = query;
		}
		
		public Model call() throws Exception {
			return _query.execDescribe();
		}
	}
}
