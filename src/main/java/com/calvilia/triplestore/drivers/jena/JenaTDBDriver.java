/*
 * Serves SPARQL queries, triple edits and RDF import and export over one TDB dataset, and keeps a
 * set of graph names on top of what TDB lists itself. One read-write lock guards the dataset and
 * that set: queries and store reads share it, while methods that change the dataset hold it
 * exclusively and sync before releasing it. A query goes through createQueryExecution, which
 * chooses the default graph, then through execute, which runs the query form on a worker thread
 * under a timeout. The query methods wait at most three seconds for the read lock and refuse the
 * request after that. Quantity literals are normalized by fixTriple when triples are inserted,
 * deleted, loaded or imported.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.WikiMessages;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.compose.MultiUnion;
import com.hp.hpl.jena.query.DatasetFactory;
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
import com.hp.hpl.jena.shared.NoReaderForLangException;
import com.hp.hpl.jena.sparql.core.DatasetGraphWrapper;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.util.Symbol;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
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

/**
 * Keeps all graphs as named graphs of one TDB dataset, stored in the directory named by
 * TDB_LOCATION in the config, or in memory when no directory is named.
 */
@Version(major = 0, minor = 1)
public class JenaTDBDriver extends TripleStoreDriver {

	/**
	 * Used for lock failures, query errors, timeouts and the graph-level operations.
	 */
	private static final Logger _log = Logger.getLogger(JenaTDBDriver.class);
	/**
	 * Protected, so subclasses reach the same dataset; reads and writes of it belong under _rwl.
	 */
	protected DatasetGraphTDB _dataset;

	/** TDB directory, null for an in-memory store */
	private String _location;

	/**
	 * TDB lists only graphs that hold quads, so graphs created or written through this driver are
	 * kept here until dropped. The list is not stored: after a restart, empty graphs are gone.
	 */
	private Set<String> _graphs = new HashSet<String>();

	// Jena SPARQL syntax
	private Syntax _sparqlSyntax;

	/**
	 * Guards both _dataset and _graphs. ReentrantReadWriteLock lets a thread that already holds
	 * the read lock take it again, as saveOntology does through isInitialized.
	 */
	private ReadWriteLock _rwl = new ReentrantReadWriteLock();

	public JenaTDBDriver() {
		// default config file: config/jena-tdb.properties
		this("config/jena-tdb.properties");
	}

	public JenaTDBDriver(final String configFile) {
		this(configFile, false);
	}

	public JenaTDBDriver(final String configFile, final boolean useLocalConfig) {
		super(configFile, useLocalConfig);

		// A missing key and a value of only whitespace both trim to the empty string, so both
		// select the in-memory store below.
		_location = _config.getProperty("TDB_LOCATION", "").trim();
		if (_location.isEmpty()) {
			_location = null;
			_log.warn("TDB_LOCATION is missing in jena-tdb.properties. Using non-persistent in-memory dataset.");
			_dataset = TDBFactory.createDatasetGraph();
		} else {
			_log.info("TDB location: " + _location);
			_dataset = TDBFactory.createDatasetGraph(_location);
		}

		// SPARQL_SYNTAX takes Jena's syntax names (SPARQL, SPARQL_10, SPARQL_11, ARQ, ...),
		// ignoring case. A missing or unknown value selects Jena's default query syntax.
		String syntax = _config.getProperty("SPARQL_SYNTAX");
		// Syntax.lookup returns null for a name it does not know, and the check below handles that
		// the same way as a missing key.
		_sparqlSyntax = syntax == null ? null : Syntax.lookup(syntax.trim());
		if (_sparqlSyntax == null) {
			if (syntax != null) _log.warn("Unknown query syntax: " + syntax + ". Set Syntax.defaultQuerySyntax instead.");
			_sparqlSyntax = Syntax.defaultQuerySyntax;
		}
		_log.info("Set query syntax: " + _sparqlSyntax);
	}

	@Override
	public Syntax getQuerySyntax() {
		return _sparqlSyntax;
	}

	@Override
	public void shutDown() {
		// There is no rule driver, so the base class, which stops the rule indexer, is not called.
		try {
			// The write lock waits until running queries and writes release the lock, so sync and
			// close never overlap them.
			_rwl.writeLock().lock();
			TDB.sync(_dataset);
			_dataset.close();
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	@Override
	public String getDriverInfo() {
		Version driverVersion = this.getClass().getAnnotation(Version.class);
		return "<i>Jena-TDB Connector Driver</i>"
			 + "<div style=\"margin-left: 20px;\">"
			 	+ "<li>Connector Version: " + driverVersion.major() + "." + driverVersion.minor()
			 	+ "<li>Jena Version: " + version.VERSION
			 	+ "<li>Jena Build date: " + version.BUILD_DATE
			 	+ "<li>TDB Version: " + TDB.VERSION
			 	+ "<li>TDB location: " + (_location != null ? _location : "in memory")
			 	+ "<li>Jena reasoner: none"
			    + "<li><a href=\"" + version.WEBSITE + "\">Jena website</a>"
			 + "</div>";
	}

	/**
	 * Get list of named graphs: those created here and those holding quads.
	 *
	 * @return array of URIs
	 */
	public String[] getGraphs() {
		// A TreeSet sorts the names and merges a graph that is both registered here and holding
		// quads into one entry.
		Set<String> result = new TreeSet<String>();
		try {
			_rwl.readLock().lock();
			result.addAll(_graphs);
			// Adds graphs that hold quads but were never registered here, for example graphs from
			// a TDB directory written before a restart.
			Iterator<Node> it = _dataset.listGraphNodes();
			while (it.hasNext())
				result.add(it.next().getURI());
		} finally {
			_rwl.readLock().unlock();
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Check if a graph exists
	 */
	public boolean isInitialized(final String graph) {
		try {
			_rwl.readLock().lock();
			// A registered graph counts even when empty, and a graph with quads counts even when
			// not registered.
			return _graphs.contains(graph) || _dataset.containsGraph(Node.createURI(graph));
		} finally {
			_rwl.readLock().unlock();
		}
	}

	/**
	 * Connector supports named graphs.
	 */
	@Override
	public boolean supportsNamedGraphs() {
		return true;
	}

	public String createBlankNodeID() {
		// Colons are removed from the Jena blank node label, so the id can be used without them.
		synchronized (this) {
			return Node.createAnon().getBlankNodeId().toString().replace(":", "");
		}
	}

	public Node[][] querySelect(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		List<Node[]> tempResults = new ArrayList<Node[]>();
		QueryExecution qexec = null;
		boolean locked = false;
		try {
			// tryLock waits up to three seconds while a writer holds the lock. If it times out,
			// locked stays false and the finally block does not unlock.
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused("querySelect: could not get a read lock.");
			qexec = createQueryExecution(sparqlText, graph);
			// The string "10000" is only the fallback when TSC.Query_Timeout is not configured.
			ResultSet results = execute(qexec, new QueryCreatorSelect(qexec), graph, "10000");

			// The first row holds the variables. The rows are read while the lock is held and
			// before qexec is closed.
			Node[] vars = new Node[results.getResultVars().size()];
			// Row 0 holds one variable node per result variable. With SELECT ?o and two solutions,
			// the returned array has three rows.
			for (int i = 0; i < vars.length; i++)
				vars[i] = Node.createVariable(results.getResultVars().get(i));
			tempResults.add(vars);
			while (results.hasNext()) {
				QuerySolution soln = results.nextSolution();
				Node[] row = new Node[vars.length];
				for (int i = 0; i < vars.length; i++) {
					RDFNode node = soln.get(vars[i].getName());
					// A variable that a solution leaves unbound becomes null in that row, so
					// callers must accept null cells.
					row[i] = node != null ? node.asNode() : null;
				}
				tempResults.add(row);
			}
		} catch (QueryParseException | QueryExecException e) {
			_log.error(e);
			// Parse errors are thrown by QueryFactory.create in createQueryExecution on this
			// thread, so they reach this handler and become MalformedQuery.
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			// Raised when tryLock or the wait in execute is interrupted.
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
		return tempResults.toArray(new Node[tempResults.size()][]);
	}

	public String queryConstruct(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		return queryModel(sparqlText, graph, false);
	}

	public String queryDescribe(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		return queryModel(sparqlText, graph, true);
	}

	public boolean queryAsk(String sparqlText, String graph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		QueryExecution qexec = null;
		boolean locked = false;
		try {
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused("queryAsk: could not get a read lock.");
			qexec = createQueryExecution(sparqlText, graph);
			// Same locking and timeout steps as querySelect; qexec is closed in finally, after the
			// boolean has been computed.
			return execute(qexec, new QueryCreatorAsk(qexec), graph, "10000");
		} catch (QueryParseException | QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
	}

	/**
	 * Runs a CONSTRUCT or DESCRIBE query and returns the resulting model as RDF/XML.
	 */
	private String queryModel(String sparqlText, String graph, boolean describe) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		QueryExecution qexec = null;
		boolean locked = false;
		try {
			locked = _rwl.readLock().tryLock(3, TimeUnit.SECONDS);
			if (!locked) throw new QueryRequestRefused((describe ? "queryDescribe" : "queryConstruct") + ": could not get a read lock.");
			qexec = createQueryExecution(sparqlText, graph);
			// The model is serialized inside the try, while qexec is still open and the read lock
			// is still held.
			Model result = execute(qexec, describe ? new QueryCreatorDescribe(qexec) : new QueryCreatorConstruct(qexec), graph, "10000");

			StringWriter writer = new StringWriter();
			// The output is always RDF/XML, whatever serialization the client would like.
			result.write(writer, "RDF/XML");
			writer.flush();
			return writer.toString();
		} catch (QueryParseException | QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			if (qexec != null) qexec.close();
			if (locked) _rwl.readLock().unlock();
		}
	}

	/**
	 * A query with FROM NAMED runs on the dataset, which TDB resolves itself. Any other query sees
	 * the merge of its FROM graphs as default graph, else the given graph, else the union of all
	 * graphs, and every stored graph as named graph (as in JenaQuadDriver).
	 */
	private QueryExecution createQueryExecution(String sparqlText, final String graph) {
		Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
		QueryExecution qexec;
		// When the query has FROM NAMED, the whole dataset goes to Jena unchanged, and the graph
		// argument does not choose a default graph.
		if (!query.getNamedGraphURIs().isEmpty()) {
			qexec = QueryExecutionFactory.create(query, _dataset.toDataset());
		} else {
			final Graph defaultGraph;
			if (!query.getGraphURIs().isEmpty()) {
				// With FROM <a> FROM <b>, the default graph is the union of stored graphs a and b,
				// and the graph argument is ignored.
				MultiUnion union = new MultiUnion();
				for (String uri : query.getGraphURIs())
					union.addGraph(_dataset.getGraph(Node.createURI(uri)));
				defaultGraph = union;
			} else {
				// Quad.unionGraph is the TDB node for the union of all named graphs, so a null
				// graph lets the query see every graph.
				defaultGraph = _dataset.getGraph(graph == null ? Quad.unionGraph : Node.createURI(graph));
			}
			// The dataset given here takes the place of the query's FROM clauses.
			qexec = QueryExecutionFactory.create(query, DatasetFactory.create(new DatasetGraphWrapper(_dataset) {
				@Override
				public Graph getDefaultGraph() {
					return defaultGraph;
				}
			}));
		}
		// The requested graph, or null, is stored in the execution context under the symbol
		// "graph".
		qexec.getContext().set(Symbol.create("graph"), graph);
		return qexec;
	}

	/**
	 * Runs one query form on its own thread and waits at most TSC.Query_Timeout milliseconds for
	 * it; on timeout the query is aborted and refused.
	 */
	private <T> T execute(QueryExecution qexec, Callable<T> queryCreator, String graph, String defaultTimeout) throws TripleStoreException, QueryRequestRefused, InterruptedException {
		// The value is in milliseconds. A value that is not an integer makes Integer.parseInt
		// throw NumberFormatException.
		String timeout = this.getConfig().getProperty("TSC.Query_Timeout", defaultTimeout);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<T> future = executor.submit(queryCreator);
		// After shutdown the executor accepts no more tasks, so awaitTermination returns as soon
		// as this single task ends.
		executor.shutdown();
		// With the default of 10000, the caller waits up to ten seconds. A query that finishes
		// early returns at once.
		if (!executor.awaitTermination(Integer.parseInt(timeout), TimeUnit.MILLISECONDS)) {
			// timeout stop immediately
			qexec.abort();
			throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, graph), timeout));
		}
		try {
			// A failure during execution on the worker thread arrives here wrapped in
			// ExecutionException and is reported as an internal error, not as MalformedQuery.
			return future.get();
		} catch (ExecutionException e) {
			throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)) + ": " + e.getMessage());
		} catch (CancellationException e) {
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		}
	}

	public List<Triple> queryTriples(Triple t, String graph) throws TripleStoreException {
		List<Triple> resultTriples = new ArrayList<Triple>();
		try {
			_rwl.readLock().lock();
			// Variable positions of the pattern become Node.ANY wildcards, and a null graph
			// matches quads in any graph.
			Iterator<Quad> it = _dataset.find(
				graph == null ? Node.ANY : Node.createURI(graph),
				t.getSubject().isVariable() ? Node.ANY : t.getSubject(),
				t.getPredicate().isVariable() ? Node.ANY : t.getPredicate(),
				t.getObject().isVariable() ? Node.ANY : t.getObject()
			);
			while (it.hasNext()) {
				Quad q = it.next();
				// The quad's graph is passed on, so each result records which graph it came from.
				resultTriples.add(Triple.create(q.getSubject(), q.getPredicate(), q.getObject(), q.getGraph()));
			}
		} finally {
			_rwl.readLock().unlock();
		}
		return resultTriples;
	}

	/**
	 * Registering the graph keeps it known even if a later delete leaves it empty.
	 */
	public void insertTriple(Triple t, String namedgraph) throws TripleStoreException {
		// The graph argument, when given, overrides the triple's own graph.
		String graph = namedgraph == null ? t.getGraph().getURI() : namedgraph;
		try {
			_rwl.writeLock().lock();
			_graphs.add(graph);
			_dataset.add(new Quad(Node.createURI(graph), fixTriple(t)));
			// Each single insert is synced on its own; loadGraph syncs only once for a whole
			// batch.
			_dataset.sync();
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	public void deleteTriple(Triple t, String namedgraph) throws TripleStoreException {
		// Deleting from a graph that does not exist creates it empty, as in JenaQuadDriver.
		String graph = namedgraph == null ? t.getGraph().getURI() : namedgraph;
		try {
			_rwl.writeLock().lock();
			_graphs.add(graph);
			// fixTriple is applied here as well, so a quantity triple is deleted in the same
			// normalized form in which it was stored.
			_dataset.delete(new Quad(Node.createURI(graph), fixTriple(t)));
			_dataset.sync();
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	/**
	 * Only literals typed as PropertyType._qty are changed. Measure parses the lexical form, and
	 * the normalized number is stored as xsd:double with no language tag.
	 */
	private com.hp.hpl.jena.graph.Triple fixTriple(com.hp.hpl.jena.graph.Triple t) {
		//check property of type _qty
		if (t.getObject().isLiteral() &&
				t.getObject().getLiteralDatatypeURI() != null &&
					t.getObject().getLiteralDatatypeURI().equals(PropertyType._qty.getXSDURI()))
		{
			Node object = Node.createLiteral(Double.toString(Measure.parse(t.getObject().getLiteralLexicalForm()).getNormalizedValue()), null, XSDDatatype.XSDdouble);
			return com.hp.hpl.jena.graph.Triple.create(t.getSubject(), t.getPredicate(), object);
		}
		return t;
	}

	/**
	 * Only the name is registered and nothing is written to TDB, so the graph lasts until a
	 * restart unless it gets quads.
	 */
	public void createGraph(String name) throws TripleStoreException {
		try {
			_rwl.writeLock().lock();
			_graphs.add(name);
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	public void dropGraph(String name) throws TripleStoreException {
		try {
			_rwl.writeLock().lock();
			// The quads are removed and the name is dropped from _graphs, so the graph no longer
			// appears in getGraphs.
			_dataset.deleteAny(Node.createURI(name), Node.ANY, Node.ANY, Node.ANY);
			_graphs.remove(name);
			_dataset.sync();
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	public void loadGraph(List<Triple> triples, String namedGraph) throws TripleStoreException {
		// All triples are added under one write lock.
		Node g = Node.createURI(namedGraph);
		try {
			_rwl.writeLock().lock();
			_graphs.add(namedGraph);
			for (Triple t : triples)
				_dataset.add(new Quad(g, fixTriple(t)));
			_dataset.sync();
		} finally {
			_rwl.writeLock().unlock();
		}
	}

	public void clearGraph(String namedGraph) throws TripleStoreException {
		try {
			_rwl.writeLock().lock();
			// A null name empties every graph in the store. The graphs stay known, empty.
			if (namedGraph == null) {
				// The names are collected before deleteAny, because after it listGraphNodes no
				// longer returns graphs without quads.
				Iterator<Node> it = _dataset.listGraphNodes();
				while (it.hasNext())
					_graphs.add(it.next().getURI());
				_dataset.deleteAny(Node.ANY, Node.ANY, Node.ANY, Node.ANY);
			} else {
				_graphs.add(namedGraph);
				_dataset.deleteAny(Node.createURI(namedGraph), Node.ANY, Node.ANY, Node.ANY);
			}
			_dataset.sync();
		} finally {
			_rwl.writeLock().unlock();
		}
		// Logged after the lock is released, so logging does not hold up other threads.
		_log.info("Cleared graph: " + namedGraph);
	}

	public void saveOntology(String graph, String format, Writer writer) throws TripleStoreException {
		try {
			_rwl.readLock().lock();
			// A null graph exports the whole dataset, which only TriX can hold; any other format
			// is rejected.
			if (graph == null) {
				if (format.equalsIgnoreCase("trix")) {
					_log.info("Exporting all graphs in '" + format + "' format.");
					GraphFileUtils.saveAllGraphsAsTrix(_dataset, writer);
					writer.flush();
					return;
				} else throw new JenaException(TripleStoreException.INTERNAL_ERROR, "All graphs can only exported in TriX format.");
			}

			// isInitialized takes the read lock again, which the reentrant lock allows for this
			// thread.
			if (!isInitialized(graph)) throw new JenaException(TripleStoreException.GRAPH_NOT_EXISTS, graph);
			Model m = ModelFactory.createModelForGraph(_dataset.getGraph(Node.createURI(graph)));
			String lang = null;
			// Format names must match exactly in lower case. Anything else, "RDF" included, falls
			// back to RDF/XML.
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
		} catch (XMLStreamException | FactoryConfigurationError e) {
			_log.error(e);
			throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} finally {
			_rwl.readLock().unlock();
		}
	}

	public void loadOntology(String graph, InputStream input, String format) throws TripleStoreException {
		InputStream buffered = new BufferedInputStream(input);
		try {
			_rwl.writeLock().lock();

			// The format is upper-cased and common aliases are mapped to Jena language names.
			format = format.toUpperCase();
			// For example, "ttl" becomes "TTL" and then "TURTLE". A name with no mapping goes to
			// Jena as it stands.
			if ( "OWL".equals(format))  format = "RDF/XML";
			if ( "RDF".equals(format))  format = "RDF/XML";
			if ( "NTRIPLE".equals(format))  format = "N-TRIPLE";
			if ( "NT".equals(format))  format = "N-TRIPLE";
			if ( "TTL".equals(format))  format = "TURTLE";

			if ("TRIX".equals(format) || "TRIG".equals(format)) {
				// TriX and TriG name the graphs of their triples; the graph argument is not used.
				for (Triple t : GraphFileUtils.loadTriXorTriG(format, buffered)) {
					// Each triple is registered under its own graph, so one file can fill several
					// graphs.
					_graphs.add(t.getGraph().getURI());
					_dataset.add(new Quad(t.getGraph(), fixTriple(t)));
				}
			} else {
				if (graph == null) throw new JenaException(TripleStoreException.GRAPH_NOT_EXISTS, "No graph given to load " + format + " into.");
				_graphs.add(graph);
				// The file is parsed into a temporary in-memory model first, and then each
				// statement is copied into the target graph with fixTriple applied.
				Model m = ModelFactory.createDefaultModel();
				m.read(buffered, "", format);
				Node g = Node.createURI(graph);
				StmtIterator it = m.listStatements();
				while (it.hasNext())
					_dataset.add(new Quad(g, fixTriple(it.nextStatement().asTriple())));
			}
			_dataset.sync();
		} catch (NoReaderForLangException e) {
			// Jena raises this for a format name it has no reader for, for example "XML".
			throw new TripleStoreException(TripleStoreException.FORMAT_NOT_SUPPORTED, e.getMessage());
		} finally {
			try {
				// The stream is closed whether loading succeeds or fails, so callers must not
				// reuse it.
				buffered.close();
			} catch (IOException e) {
				_log.error(e);
			}
			_rwl.writeLock().unlock();
		}
	}

	@Override
	public String getReasonerName() {
		// No reasoner is attached, which matches "Jena reasoner: none" in getDriverInfo.
		return null;
	}

	@Override
	public void setReasoner(String reasonerID) {
		throw new UnsupportedOperationException("set reasoner not supported.");
	}

	/**
	 * Source triples are added to the target, which is not emptied first.
	 */
	public void copyGraph(String sourceGraph, String targetGraph) throws TripleStoreException {
		Node target = Node.createURI(targetGraph);
		try {
			_rwl.writeLock().lock();
			// The quads are collected first: TDB iterators must not run while the store changes.
			List<Quad> quads = new ArrayList<Quad>();
			// The read by find and the adds happen under the same write lock, so no other writer
			// can change the source in between.
			Iterator<Quad> it = _dataset.find(Node.createURI(sourceGraph), Node.ANY, Node.ANY, Node.ANY);
			while (it.hasNext())
				quads.add(it.next());
			// The target is registered even when the source has no quads, so an empty copy still
			// shows up as a graph.
			_graphs.add(targetGraph);
			for (Quad q : quads)
				_dataset.add(new Quad(target, q.asTriple()));
			_dataset.sync();
		} finally {
			_rwl.writeLock().unlock();
		}
		_log.info("Copied graph: " + sourceGraph + " to " + targetGraph);
	}

	public SPARQLModifier getSPARQLModifier() {
		// Created on first use and cached in the inherited field, so later calls return the same
		// modifier.
		if (_sparqlmodifier == null) {
			_sparqlmodifier = new JenaSPARQLModifier();
		}
		return _sparqlmodifier;
	}

	public StmtIterator listStatements(final String graph) {
		return new JenaTDBStmtIterator(_dataset, graph);
	}

	/**
	 * The models are views of the stored graphs, so an export through the maker writes what the
	 * store holds.
	 */
	@Override
	public ModelMaker getModelMaker() {
		return new TSCModelMaker(this) {
			@Override
			public Model openModel(String name) {
				// Any name gives a view, which is empty for a graph that has no quads.
				return ModelFactory.createModelForGraph(_dataset.getGraph(Node.createURI(name)));
			}

			@Override
			public Model getModel(String url) {
				// Unlike openModel, this returns null for a graph that is neither registered nor
				// holding quads.
				return isInitialized(url) ? openModel(url) : null;
			}
		};
	}
}
