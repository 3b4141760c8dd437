/*
 * Adapts the triple store driver contract to a Virtuoso server through its Jena adapter classes.
 * The constructor reads the server URL and credentials from configuration, opens a default
 * dataset, registers a SPARQL rewriter and selects the "owl" reasoner. Writes go through per-graph
 * VirtGraph handles cached in _virtgraphs, with literals first rewritten to datatypes Virtuoso
 * stores. Inserts and deletes also mirror selected schema triples into a per-graph VirtModel
 * cached in _ruleModel and rebuild that graph's "<graph>_rules" rule set. Queries are parsed,
 * bound to a plain dataset or an inference graph, run on a worker thread bounded by
 * TSC.Query_Timeout, and their literals mapped back to XSD types.
 */
package com.calvilia.triplestore.drivers.virtuoso;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.UnitDatatype;
import com.calvilia.triplestore.drivers.jena.JenaException;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.NodeUtil;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiMessages;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.GraphMaker;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.ModelReader;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.NoReaderForLangException;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.util.iterator.Map1;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

import virtuoso.jena.driver.VirtDataSource;
import virtuoso.jena.driver.VirtGraph;
import virtuoso.jena.driver.VirtInfGraph;
import virtuoso.jena.driver.VirtModel;
import virtuoso.jena.driver.VirtuosoQueryExecutionFactory;

/**
 * Virtuoso implementation of the triple store driver.
 */
@Version(major = 0, minor = 1)
public class VirtuosoDriver extends TripleStoreDriver
{
	/**
	 * Graph name to open VirtGraph handle, filled by insertTriple, createGraph and loadGraph. Its
	 * keys are what getGraphs, isInitialized and the model maker's listModels report, so a graph
	 * written only through loadOntology or copyGraph is not listed, and deleteTriple and
	 * clearGraph ignore it.
	 */
	protected Map<String, VirtGraph> _virtgraphs;

	/**
	 * Graph name to the VirtModel that holds that graph's schema statements and owns its rule set;
	 * filled lazily by getVirtModel and closed in shutDown.
	 */
	protected Map<String, VirtModel> _ruleModel;

	/**
	 * Default dataset used for every query that does not get an inference graph.
	 */
	protected Dataset _dataset;

	/**
	 * Field initializers run after the superclass constructor returns, so _config must already be
	 * loaded by then; a missing value stays null and is rejected in the constructor.
	 */
	private String _url = _config.getProperty("TSC.VirtuosoServer");

	private String _user = _config.getProperty("TSC.VirtuosoServerUser");

	private String _pass = _config.getProperty("TSC.VirtuosoServerPassword");

	private Logger _log;

	/**
	 * Compared with "rdfs" and "owl" in createSchemaStatements on every insert and delete, so it
	 * must be non-null before any triple is written.
	 */
	private String _reasonerID;

	public VirtuosoDriver() throws TripleStoreException {
		// Delegates with the default configuration path and useLocalConfig false.
		this("config/virtuoso.properties");
	}

	public VirtuosoDriver(String configFile) throws TripleStoreException {
		this(configFile, false);
	}

	public VirtuosoDriver(String configFile, boolean useLocalConfig)
			throws TripleStoreException {
		super(configFile, useLocalConfig);

		// Missing credentials fall back to "dba"/"dba"; only the URL has no default.
		_user = (_user == null ? "dba" : _user);
		_pass = (_pass == null ? "dba" : _pass);

		// Checked after the credential defaults so construction fails early with error code 0
		// before any connection object is built.
		if (_url == null)
			throw new TripleStoreException(0,
					"Missing URL to Virtuoso-server. Use option: TSC.VirtuosoServer");

		// The data source doubles as the default dataset for queries without reasoning or without
		// a target model.
		VirtDataSource dataSource = new VirtDataSource(_url, _user, _pass);
		_dataset = dataSource;

		_log = Logger.getLogger(VirtuosoDriver.class);

		_virtgraphs = new HashMap<String, VirtGraph>();
		_ruleModel = new HashMap<String, VirtModel>();

		// The rewriter gets this driver instance, so it is tied to this driver's graphs and
		// configuration.
		SMWSyncStoreJava.SPARQLRewriterManager rewriterManager = SMWSyncStoreJava.SPARQLRewriterManager
				.getInstance();
		rewriterManager.addSPARQLRewriters(new VirtuosoSPARQLRewriter(this));
		// Starting with "owl" turns on the widest set of mirrored schema statements in
		// createSchemaStatements.
		setReasoner("owl");
	}

	@Override
	public void shutDown() {
		for (VirtGraph v : _virtgraphs.values())
			v.close();
		for (VirtModel m : _ruleModel.values())
			m.close();
	}

	@Override
	public String[] getGraphs() {
		// Copies the cached graph names into an array; HashMap gives no defined order, so callers
		// must not rely on it.
		String[] graphs = new String[_virtgraphs.keySet().size()];
		int i = 0;
		for (String v : _virtgraphs.keySet()) {
			graphs[i] = v;
			++i;
		}
		return graphs;
	}

	@Override
	public boolean isInitialized(String graph) {
		return _virtgraphs.containsKey(graph);
	}

	@Override
	public boolean supportsNamedGraphs() {
		return true;
	}

	@Override
	public String createBlankNodeID() {
		synchronized (this) {
			return Node.createAnon().getBlankNodeId().toString().replace(":", "");
		}
	}

	/**
	 * Mirrors a subset of schema triples into the graph's rule model and then rebuilds its rule
	 * set. With "rdfs" or "owl" it handles rdfs:subClassOf and rdfs:subPropertyOf; "owl" adds
	 * rdf:type owl:TransitiveProperty, rdf:type owl:SymmetricProperty and owl:inverseOf. Example:
	 * inserting (ex:Cat rdfs:subClassOf ex:Animal) into G under "owl" adds that statement to G's
	 * rule model and recreates rule set "G_rules". The predicate's namespace is read on every
	 * call, so the predicate must be a URI node.
	 */
	private void createSchemaStatements(String graph, Node subject,
			Node predicate, Node object, boolean add) {
		// Fetched before the reasoner check, so the rule model and its rule set are opened even
		// when no schema statement applies.
		VirtModel mrule = getVirtModel(graph);

		Resource s, o;
		if (_reasonerID.equals("rdfs") || _reasonerID.equals("owl")) {
			if (predicate.getNameSpace().equals(Namespace.RDFS_NS.getNamespace())
					&& "subClassOf".equals(predicate.getLocalName())) {
				s = mrule.createResource(subject.getURI());
				if (add)
					s.addProperty(RDFS.subClassOf, mrule.createResource(object
							.getURI()));
				else {
					// Removal creates the object resource only to name the statement to remove;
					// the same triple inserted earlier is matched and dropped.
					o = mrule.createResource(object.getURI());
					mrule.remove(s, RDFS.subClassOf, o);
				}
			} else if (predicate.getNameSpace().equals(Namespace.RDFS_NS.getNamespace())
					&& "subPropertyOf".equals(predicate.getLocalName())) {
				s = mrule.createResource(subject.getURI());
				if (add)
					s.addProperty(RDFS.subPropertyOf, mrule
							.createResource(object.getURI()));
				else {
					o = mrule.createResource(object.getURI());
					mrule.remove(s, RDFS.subPropertyOf, o);
				}
			}
		}

		if (_reasonerID.equals("owl")) {
			if (predicate.getNameSpace().equals(Namespace.RDF_NS.getNamespace())
					&& "type".equals(predicate.getLocalName())
					&& Namespace.OWL_NS.getNamespace().equals(
							object.getNameSpace())
					&& "TransitiveProperty".equals(object.getLocalName())) {
				s = mrule.createResource(subject.getURI());
				if (add)
					s.addProperty(RDF.type, OWL.TransitiveProperty);
				else
					mrule.remove(s, RDF.type, OWL.TransitiveProperty);
			} else if (predicate.getNameSpace().equals(
					Namespace.RDF_NS.getNamespace())
					&& "type".equals(predicate.getLocalName())
					&& Namespace.OWL_NS.getNamespace().equals(
							object.getNameSpace())
					&& "SymmetricProperty".equals(object.getLocalName())) {
				s = mrule.createResource(subject.getURI());
				if (add)
					s.addProperty(RDF.type, OWL.SymmetricProperty);
				else
					mrule.remove(s, RDF.type, OWL.SymmetricProperty);

			} else if (predicate.getNameSpace().equals(
					Namespace.OWL_NS.getNamespace())
					&& "inverseOf".equals(predicate.getLocalName())) {
				s = mrule.createResource(subject.getURI());
				if (add)
					s.addProperty(OWL.inverseOf, mrule.createResource(object
							.getURI()));
				else {
					o = mrule.createResource(object.getURI());
					mrule.remove(s, OWL.inverseOf, o);
				}
			}
			// The rule set is rebuilt after every call under "owl", not only when a schema
			// statement changed.
			mrule.createRuleSet(graph + "_rules", graph);
		} else if (_reasonerID.equals("rdfs")) {
			mrule.createRuleSet(graph + "_rules", graph);
		} else {
			// Any other reasoner ID mirrors nothing and only logs a warning per write.
			_log.warn("Unknown reasoner set, no additional rules created");
		}

	}

	/**
	 * Opens the graph's database model on first use, creates its "<graph>_rules" rule set once,
	 * and caches it; later calls return the same instance.
	 */
	private VirtModel getVirtModel(String graph) {
		VirtModel mrule;
		if (!_ruleModel.containsKey(graph)) {
			mrule = VirtModel.openDatabaseModel(graph, _url, _user, _pass);

			mrule.createRuleSet(graph + "_rules", graph);
			_ruleModel.put(graph, mrule);
		} else {
			mrule = _ruleModel.get(graph);

		}
		return mrule;
	}

	/**
	 * Executes a SPARQL SELECT query.
	 */
	@Override
	public Node[][] querySelect(String sparqlText, String model,
			boolean reasoning) throws TripleStoreException, MalformedQuery,
			QueryRequestRefused {
		// Result layout: index 0 is a header row of variable nodes, each later index is one
		// solution with columns in header order.
		QueryExecution vqe = null;
		List<Node[]> tempResults = new ArrayList<Node[]>();
		int varTotalNum;

		try {
			Query sparql = QueryFactory.create(sparqlText);
			vqe = getQueryExecutor(model, reasoning, sparql);
			// This first execution is used to learn the projected variable names; the rows are
			// read from the result the background task returns.
			ResultSet results = vqe.execSelect();

			// if results include "graph", we have to remove it
			if (results.getResultVars().contains("graph")) {
				results.getResultVars().remove(
						results.getResultVars().indexOf("graph"));
			}

			Node[] vars = new Node[results.getResultVars().size()];
			for (int i = 0; i < vars.length; ++i) {
				String varname = results.getResultVars().get(i);
				vars[i] = Node.createVariable(varname);
			}
			varTotalNum = vars.length;
			tempResults.add(vars);
			// Timeout in milliseconds, default 10000; a non-numeric setting throws
			// NumberFormatException, which is not translated.
			String timeout = getConfig().getProperty("TSC.Query_Timeout",
					"10000");
			int to = Integer.parseInt(timeout);
			// A fresh single-thread executor per query; shutdown right after submit lets
			// awaitTermination return as soon as the task finishes. shutdown does not interrupt
			// the task, so on timeout vqe.abort is what stops the running query.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorSelect queryCreator = new QueryCreatorSelect(vqe);
			Future<ResultSet> future = executor.submit(queryCreator);
			executor.shutdown();
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				vqe.abort();
				// The refusal message carries the configured timeout value as its argument.
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT
						.getTranslation(
								SMWUtil.getGraphLanguageHint(this, model),
								getConfig().getProperty("TSC.Query_Timeout",
										"10000")));
			} else {
				try {
					results = future.get();
				} catch (ExecutionException e) {
					throw new QueryRequestRefused(
							WikiMessages.INTERNAL_ERROR
									.getTranslation(SMWUtil
											.getGraphLanguageHint(this, model))
									+ ": " + e.getMessage());
				} catch (CancellationException e) {
					throw new QueryRequestRefused(
							WikiMessages.QUERY_CANCELED
									.getTranslation(SMWUtil
											.getGraphLanguageHint(this, model)));
				}
			}

			// Unbound variables become null cells; bound literals pass through rewriteNode so
			// Virtuoso-specific datatypes are mapped back to XSD.
			while (results.hasNext()) {
				QuerySolution soln = results.nextSolution();
				int varindex = 0;
				Node[] row = new Node[vars.length];
				for (Node var : vars) {
					RDFNode node = soln.get(var.getName());
					if (node != null) {
						Node rewrittenNode = rewriteNode(node.asNode());
						row[varindex] = rewrittenNode;
					} else
						row[varindex] = null;
					++varindex;
				}
				tempResults.add(row);
			}
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL
					.getTranslation(SMWUtil.getGraphLanguageHint(this, model))
					+ ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL
					.getTranslation(SMWUtil.getGraphLanguageHint(this, model))
					+ ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED
					.getTranslation(SMWUtil.getGraphLanguageHint(this, model)));
		} finally {
			// Runs on every path, including timeout and errors, so the execution is always
			// released.
			if (vqe != null)
				vqe.close();
		}

		// Example: two variables and three solutions give a 4 by 2 array whose first row is the
		// two variable nodes.
		return tempResults.toArray(new Node[tempResults.size()][varTotalNum]);
	}

	/**
	 * Chooses an inference graph only when reasoning is requested and a model is given; everything
	 * else, including reasoning with a null model, runs against the default dataset.
	 */
	private QueryExecution getQueryExecutor(String model, boolean reasoning,
			Query sparql) {
		QueryExecution o;
		if (reasoning && model != null)
		// if the query specifies a FROM statement with only *one*
		// graph, use this as default model
		{
			// A single FROM graph overrides the model argument and getVirtModel makes sure its
			// rule set exists. Example: model "A" with FROM <B> queries graph B through rule set
			// "B_rules". With several or no FROM graphs the rule set of model must already exist
			// from an earlier write.
			if (sparql.getGraphURIs().size() == 1) {
				model = sparql.getGraphURIs().get(0);
				getVirtModel(model);

			}

			if (reasoning) {
				VirtInfGraph infGraph = new VirtInfGraph(model + "_rules",
						false, model, _url, _user, _pass);
				o = VirtuosoQueryExecutionFactory.create(sparql, infGraph);
			} else {
				o = VirtuosoQueryExecutionFactory.create(sparql, this
						.getModelMaker().getModel(model));
			}
		} else {
			// use the default dataset
			o = VirtuosoQueryExecutionFactory.create(sparql, _dataset);
		}
		return o;
	}

	/**
	 * Reverses the datatype rewriting done on writes and maps Virtuoso's date forms back to XSD
	 * types; literals without a datatype and all non-literals return unchanged.
	 */
	private Node rewriteNode(Node n) {
		if (n.isLiteral() && n.getLiteralDatatypeURI() != null) {
			if (n.getLiteralDatatypeURI().equals(
					VirtuosoBooleanDatatype.INSTANCE.getURI())) {
				return Node.createLiteral(n.getLiteralLexicalForm(), "",
						XSDDatatype.XSDboolean);
			}
			PropertyType pt = PropertyType.getPropertyTypeFromURI(n
					.getLiteralDatatypeURI());
			DateFormat dateFormat;
			Date d;
			switch (pt) {
			// The last two characters of Virtuoso's lexical form are removed before typing the
			// value as xsd:dateTime.
			case _dat:
				// drop the last two characters of the lexical form
				return Node.createLiteral(n.getLiteralLexicalForm().substring(
						0, n.getLiteralLexicalForm().length() - 2), "",
						XSDDatatype.XSDdateTime);
			case _gyear:
				// Virtuoso returns these values as "yyyy-MM-dd HH:mm:ss"; only the year is kept,
				// and getYear counts from 1900. A parse failure returns the node unchanged.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
				try {
					d = dateFormat.parse(n.getLiteralLexicalForm());
					int year = d.getYear() + 1900;
					return Node.createLiteral(Integer.toString(year), "",
							XSDDatatype.XSDgYear);
				} catch (ParseException e) {
					return n;
				}
			case _gyearmonth:
				dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
				try {
					d = dateFormat.parse(n.getLiteralLexicalForm());
					int year = d.getYear() + 1900;
					// getMonth is zero-based, so one is added and single digits are zero-padded,
					// for example month 3 becomes "03".
					int month = d.getMonth() + 1;
					String month_s = (month < 10 ? "0" + month : Integer
							.toString(month));
					return Node.createLiteral(Integer.toString(year) + "-"
							+ month_s, "", XSDDatatype.XSDgYearMonth);
				} catch (ParseException e) {
					return n;
				}
			case _gmonth:
				String l = n.getLiteralLexicalForm();
				// "--" is appended to the stored lexical form and the result is typed xsd:gMonth.
				return Node
						.createLiteral(l + "--", "", XSDDatatype.XSDgMonth);
			default:
				return n;
			}
		} else
			return n;
	}

	/**
	 * Executes a SPARQL CONSTRUCT query.
	 */
	@Override
	public String queryConstruct(String sparqlText, String defaultgraph,
			boolean reasoning) throws TripleStoreException, MalformedQuery,
			QueryRequestRefused {
		// Follows the same parse, executor choice and timeout sequence as querySelect, with a
		// Model as the background task's result.
		Model result = null;
		QueryExecution vqe = null;

		try {

			Query sparql = QueryFactory.create(sparqlText);
			vqe = getQueryExecutor(defaultgraph, reasoning, sparql);
					
			String timeout = getConfig().getProperty("TSC.Query_Timeout",
					"10000");
			int to = Integer.parseInt(timeout);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorConstruct queryCreator = new QueryCreatorConstruct(vqe);
			Future<Model> future = executor.submit(queryCreator);
			executor.shutdown();
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				vqe.abort();
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT
						.getTranslation(
								SMWUtil.getGraphLanguageHint(this,
										defaultgraph), getConfig().getProperty(
										"TSC.Query_Timeout", "10000")));
			} else {
				try {
					result = future.get();
				} catch (ExecutionException e) {
					throw new QueryRequestRefused(
							WikiMessages.INTERNAL_ERROR
									.getTranslation(SMWUtil
											.getGraphLanguageHint(this,
													defaultgraph))
									+ ": " + e.getMessage());
				} catch (CancellationException e) {
					throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED
							.getTranslation(SMWUtil.getGraphLanguageHint(this,
									defaultgraph)));
				}
			}

			// return result statements in RDF/XML
			StringWriter writer = new StringWriter();
			// The constructed model is serialized as RDF/XML into a string.
			result.write(writer, "RDF/XML");
			writer.flush();
			return writer.toString();
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL
					.getTranslation(SMWUtil.getGraphLanguageHint(this,
							defaultgraph))
					+ ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL
					.getTranslation(SMWUtil.getGraphLanguageHint(this,
							defaultgraph))
					+ ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED
					.getTranslation(SMWUtil.getGraphLanguageHint(this,
							defaultgraph)));
		} finally {
			// Closing here happens after serialization, since the return statement runs before the
			// finally block.
			if (vqe != null)
				vqe.close();
		}
	}

	/**
	 * Executes a SPARQL ASK query.
	 */
	@Override
	public boolean queryAsk(String sparqlText, String graph, boolean reasoning)
			throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		boolean result;
		QueryExecution vqe = null;
		try {
			Query sparql = QueryFactory.create(sparqlText);
			vqe = getQueryExecutor(graph, reasoning, sparql);
			String timeout = getConfig().getProperty("TSC.Query_Timeout",
					"10000");
			int to = Integer.parseInt(timeout);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			QueryCreatorAsk queryCreator = new QueryCreatorAsk(vqe);
			Future<Boolean> future = executor.submit(queryCreator);
			executor.shutdown();
			if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
				vqe.abort();
				throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT
						.getTranslation(
								SMWUtil.getGraphLanguageHint(this, graph),
								getConfig().getProperty("TSC.Query_Timeout",
										"10000")));
			} else {
				try {
					result = future.get();
				} catch (ExecutionException e) {
					throw new QueryRequestRefused(
							WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil
									.getGraphLanguageHint(this, graph))
									+ ": " + e.getMessage());
				} catch (CancellationException e) {
					throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED
							.getTranslation(SMWUtil.getGraphLanguageHint(this,
									graph)));
				}
			}
		} catch (QueryParseException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL
					.getTranslation(SMWUtil.getGraphLanguageHint(this, graph))
					+ ": " + e.getMessage());
		} catch (QueryExecException e) {
			_log.error(e);
			throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL
					.getTranslation(SMWUtil.getGraphLanguageHint(this, graph))
					+ ": " + e.getMessage());
		} catch (InterruptedException e) {
			_log.error(e);
			throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED
					.getTranslation(SMWUtil.getGraphLanguageHint(this, graph)));
		} finally {
			if (vqe != null)
				vqe.close();
		}
		return result;
	}

	/**
	 * Executes a SPARQL DESCRIBE query.
	 */
	@Override
	public String queryDescribe(String sparqlText, String graph,
			boolean reasoning) throws TripleStoreException, MalformedQuery,
			QueryRequestRefused {
		// Reuses the construct path, so DESCRIBE gets the same timeout handling and RDF/XML
		// output.
		return queryConstruct(sparqlText, graph, reasoning);
	}

	/**
	 * Receives a triple pattern query and returns matching triples.
	 */
	@Override
	public List<Triple> queryTriples(Triple t, String graph)
			throws TripleStoreException {
		// Turns one pattern into a SELECT, runs it without reasoning and rebuilds one Triple per
		// row: variable or Node.ANY positions are read from the matching column, fixed positions
		// are copied from the pattern.
		List<Triple> triples = new ArrayList<Triple>();
		try {
			List<Triple> queryTriples = new ArrayList<Triple>();
			queryTriples.add(t);
			String sparqlText = getSparqlQueryForTriples(queryTriples, graph);

			Node[][] results = querySelect(sparqlText, graph, false);
			Map<Node, Integer> variableMap = new HashMap<Node, Integer>();
			// Maps each header variable to its column so positions can be found regardless of the
			// SELECT order.
			for (int i = 0; i < results[0].length; ++i) {
				variableMap.put(results[0][i], i);
			}
			for (int i = 1; i < results.length; ++i) {
				Node subject;
				// Node.ANY is looked up under the synthetic variable ?ANY_SUBJECT that
				// getSparqlQueryForTriples uses for it.
				if (t.getSubject().isVariable() || t.getSubject() == Node.ANY) {
					int subjectIndex = variableMap.get(t.getSubject() == Node.ANY ? Node
							.createVariable("ANY_SUBJECT") : t.getSubject());
					subject = results[i][subjectIndex];
				} else
					subject = t.getSubject();

				Node predicate;
				if (t.getPredicate().isVariable()
						|| t.getPredicate() == Node.ANY) {
					int predicateIndex = variableMap.get(t.getPredicate());
					predicate = results[i][predicateIndex];
				} else
					predicate = t.getPredicate();

				Node object = null;
				if (t.getObject().isVariable() || t.getObject() == Node.ANY) {
					int objectIndex = variableMap.get(t.getObject() == Node.ANY ? Node
							.createVariable("ANY_OBJECT") : t.getObject());
					object = results[i][objectIndex];
				} else
					object = t.getObject();

				// For a pattern without variables every returned row yields a copy of the pattern
				// itself, one per binding of the dummy variable.
				triples.add(Triple.create(subject, predicate, object));
			}

		} catch (QueryRequestRefused e) {
			_log.error(e);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
		} catch (MalformedQuery e) {
			_log.error(e);
			return triples;
		}
		return triples;
	}

	/**
	 * Builds SELECT, optional FROM and WHERE text from the patterns. Example: (?s, <p>, ANY) with
	 * graph G gives a SELECT of ?s and ?ANY_OBJECT, "FROM  <G>" and the line "?s <p>
	 * ?ANY_OBJECT.", with p in its rendered form. Variable names go into a HashSet, so duplicates
	 * collapse and the SELECT order is not fixed.
	 */
	private String getSparqlQueryForTriples(List<Triple> triplePattern,
			String graph) {
		Set<String> variables = new HashSet<String>();
		for (Triple t : triplePattern) {
			if (t.getSubject().isVariable()) {
				variables.add(t.getSubject().getName());
			}
			if (t.getSubject() != null && t.getSubject() == Node.ANY)
				variables.add("ANY_SUBJECT");

			if (t.getPredicate().isVariable()) {
				variables.add(t.getPredicate().getName());
			}

			if (t.getObject() != null && t.getObject().isVariable())
				variables.add(t.getObject().getName());

			if (t.getObject() != null && t.getObject() == Node.ANY)
				variables.add("ANY_OBJECT");

			if (t.getGraph() != null && t.getGraph().isVariable())
				variables.add(t.getGraph().getName());
		}

		String selectClause;
		// SPARQL needs at least one projected variable, so a fully concrete pattern projects
		// ?__dummy_variable__, which the extra line below binds.
		if (variables.isEmpty()) {
			selectClause = "SELECT ?__dummy_variable__" + "\n";
		} else {
			selectClause = "SELECT ";
			for (String v : variables) {
				selectClause += "?" + v + " ";
			}
			selectClause += "\n";
		}

		String fromClause = "";
		if (graph != null)
			fromClause += "FROM  <" + graph + ">\n";

		String whereClause = "WHERE {" + "\n";
		for (Triple t : triplePattern) {
			whereClause += "\t";
			Node tripleSubject = t.getSubject();
			Node triplePredicate = t.getPredicate();
			Node tripleObject = t.getObject();
			Node tripleGraph = t.getGraph();

			// wrap the pattern in a GRAPH clause if it names a graph
			if (tripleGraph != null && !(tripleGraph.isURI() && tripleGraph.getURI().equals(graph))) {
				whereClause += "GRAPH "
						+ (tripleGraph.isVariable() ? tripleGraph.toString()
								: NodeUtil.toNodeValue(tripleGraph)) + " { ";
			}

			if (tripleSubject == Node.ANY) {
				whereClause += "?ANY_SUBJECT ";
			} else {
				whereClause += (tripleSubject.isVariable() ? tripleSubject
						.toString() : NodeUtil.toNodeValue(t.getSubject()))
						+ " ";
			}
			whereClause += (triplePredicate.isVariable() ? triplePredicate
					.toString() : NodeUtil.toNodeValue(t.getPredicate()))
					+ " ";
			if (tripleObject != null) {
				if (tripleObject == Node.ANY)
					whereClause += "?ANY_OBJECT.";
				else {
					if (tripleObject.isVariable())
						whereClause += tripleObject.toString();
					else
						whereClause += NodeUtil.toNodeValue(t.getObject());
					whereClause += ". ";
				}
			} else {
				if (t.getObject().getLiteralDatatypeURI() == null)
					whereClause += Util.quote(t.getObject()
							.getLiteralLexicalForm())
							+ ". ";
				else
					whereClause += Util.quote(t.getObject()
							.getLiteralLexicalForm())
							+ "^^<"
							+ t.getObject().getLiteralDatatypeURI()
							+ ">"
							+ " . ";
			}

			if (tripleGraph != null && !(tripleGraph.isURI() && tripleGraph.getURI().equals(graph))) {
				whereClause += " }";
			}
			whereClause += "\n";
		}

		// Only the first pattern is used here; its subject and object are repeated with the dummy
		// variable as predicate, so results need both that line and the concrete pattern line
		// above to match.
		if (variables.isEmpty()) {
			Triple t = triplePattern.get(0);
			whereClause += "\t";
			String object;
			if (t.getObject().isURI()) {
				object = NodeUtil.toNodeValue(t.getObject());
			} else if (t.getObject().getLiteralDatatypeURI() == null) {
				object = Util.quote(t.getObject().getLiteralLexicalForm())
						+ ". ";
			} else {
				object = Util.quote(t.getObject().getLiteralLexicalForm())
						+ "^^<" + t.getObject().getLiteralDatatypeURI() + ">";
			}

			Node tripleGraph = t.getGraph();
			// wrap the pattern in a GRAPH clause if it names a graph
			if (tripleGraph != null && !(tripleGraph.isURI() && tripleGraph.getURI().equals(graph))) {
				whereClause += "GRAPH " + NodeUtil.toNodeValue(t.getGraph())
						+ " { ";
			}

			// without variables the pattern is fully concrete, so a dummy
			// variable is put in the predicate position
			whereClause += NodeUtil.toNodeValue(t.getSubject())
					+ " ?__dummy_variable__ " + object;

			if (tripleGraph != null && !(tripleGraph.isURI() && tripleGraph.getURI().equals(graph))) {
				whereClause += " }";
			}
			
			whereClause += "\n";
		}
		whereClause += "}";

		return selectClause + fromClause + whereClause;
	}

	@Override
	public void insertTriple(Triple t, String namedgraph)
			throws TripleStoreException {
		VirtGraph v;

		if (_virtgraphs.containsKey(namedgraph))
			v = _virtgraphs.get(namedgraph);
		else {
			v = new VirtGraph(namedgraph, _url, _user, _pass);
			_virtgraphs.put(namedgraph, v);
		}
		// The stored triple is the rewritten one, while schema mirroring gets the original nodes,
		// which only need their URIs.
		Triple rewrittenTriple = rewriteTriple(t);

		createSchemaStatements(namedgraph, t.getSubject(), t.getPredicate(), t
				.getObject(), true);

		v.add(rewrittenTriple);

	}

	/**
	 * Maps literal datatypes to forms Virtuoso stores: booleans get VirtuosoBooleanDatatype, which
	 * rewriteNode maps back to xsd:boolean.
	 */
	private Triple rewriteTriple(Triple t) {
		if (t.getObject().isLiteral()
				&& t.getObject().getLiteralDatatypeURI() != null) {
			PropertyType pt = PropertyType.getPropertyTypeFromURI(t.getObject()
					.getLiteralDatatypeURI());
			switch (pt) {
			case _boo:
				return Triple.create(t.getSubject(), t.getPredicate(), Node
						.createLiteral(t.getObject().getLiteralLexicalForm(),
								"", VirtuosoBooleanDatatype.INSTANCE));
			case _qty:
				// Only m.value is kept, as an xsd:double literal; anything else the parsed measure
				// carries is not stored.
				Measure m = Measure.parse(t.getObject()
						.getLiteralLexicalForm());
				return Triple.create(t.getSubject(), t.getPredicate(), Node
						.createLiteral(Double.toString(m.value), "",
								XSDDatatype.XSDdouble));
			default:
				// XSD and unit datatypes are stored unchanged via break; any other datatype URI is
				// wrapped as a user-defined Virtuoso type without language tag.
				if (t.getObject().getLiteralDatatypeURI().startsWith(
						Namespace.XSD_NS.getNamespace())
						|| t.getObject().getLiteralDatatypeURI().startsWith(
								UnitDatatype.RDF_UNITTYPE.getURI()))
					break;

				return Triple.create(t.getSubject(), t.getPredicate(), Node
						.createLiteral(t.getObject().getLiteralLexicalForm(),
								null, VirtuosoUserDefType.getType(t.getObject()
										.getLiteralDatatypeURI())));
			}
		}
		return t;
	}

	@Override
	public void deleteTriple(Triple t, String namedgraph)
			throws TripleStoreException {
		if (_virtgraphs.containsKey(namedgraph)) {
			VirtGraph v = _virtgraphs.get(namedgraph);
			Triple rewrittenTriple = rewriteTriple(t);

			createSchemaStatements(namedgraph, t.getSubject(), t.getPredicate(),
					t.getObject(), false);
			v.delete(rewrittenTriple);
		}
	}

	@Override
	public void createGraph(String namedgraph) throws TripleStoreException {
		if (_virtgraphs.containsKey(namedgraph))
			return;
		VirtGraph v = new VirtGraph(namedgraph, _url, _user, _pass);
		_virtgraphs.put(namedgraph, v);
	}

	@Override
	public void dropGraph(String namedgraph) throws TripleStoreException {
		if (_virtgraphs.containsKey(namedgraph)) {
			VirtGraph v = _virtgraphs.get(namedgraph);
			v.clear();
			v.close();
			_virtgraphs.remove(namedgraph);
		}
	}

	@Override
	public void loadGraph(List<Triple> triples, String namedgraph)
			throws TripleStoreException {
		VirtGraph v;
		if (_virtgraphs.containsKey(namedgraph)) {
			v = _virtgraphs.get(namedgraph);
		} else {
			v = new VirtGraph(namedgraph, _url, _user, _pass);

			_virtgraphs.put(namedgraph, v);
		}

		int n = triples.size();
		for (int i = 0; i < n; i++) {
			Triple rewrittenTriple = rewriteTriple(triples.get(i));
			triples.set(i, rewrittenTriple);
		}
		v.getBulkUpdateHandler().add(triples.toArray(new Triple[triples.size()]));
	}

	@Override
	public void clearGraph(String namedgraph) throws TripleStoreException {
		if (_virtgraphs.containsKey(namedgraph)) {
			VirtGraph v = _virtgraphs.get(namedgraph);
			v.clear();
		}
	}

	@Override
	public String getDriverInfo() {
		Version driverVersion = this.getClass().getAnnotation(Version.class);
		return "<i>Virtuoso Connector Driver</i>"
				+ "<div style=\"margin-left: 20px;\">"
				+ "<li>Connector Version: " + driverVersion.major() + "."
				+ driverVersion.minor() + "</div>";
	}

	@Override
	public void saveOntology(String graph, String format, Writer writer)
			throws TripleStoreException {
		if (graph == null) {
			try {
				if (!format.equalsIgnoreCase("trix"))
					throw new JenaException(TripleStoreException.INTERNAL_ERROR,
							"All graphs can only exported in TriX format.");
				_log.info("Exporting all graphs in '" + format + "' format.");
				GraphFileUtils.saveAllGraphsAsTrix(this.getModelMaker(), writer);
			} catch (IllegalAccessException e) {
				_log.error(e);
				throw new JenaException(TripleStoreException.INTERNAL_ERROR, e
						.getMessage());
			} catch (XMLStreamException e) {
				_log.error(e);
				throw new JenaException(TripleStoreException.INTERNAL_ERROR, e
						.getMessage());
			} catch (FactoryConfigurationError e) {
				_log.error(e);
				throw new JenaException(TripleStoreException.INTERNAL_ERROR, e
						.getMessage());
			}
		} else {
			Model m = VirtModel.openDatabaseModel(graph, _url, _user, _pass);

			if (m == null)
				throw new JenaException(TripleStoreException.GRAPH_NOT_EXISTS,
						graph);

			String lang = null;
			// Unrecognized format names fall back to RDF/XML instead of failing.
			if ("rdf".equals(format))
				lang = "RDF/XML";
			else if ("rdfabbrev".equals(format))
				lang = "RDF/XML-ABBREV";
			else if ("n3".equals(format))
				lang = "N3";
			else if ("n-triple".equals(format))
				lang = "N-TRIPLE";

			else
				lang = "RDF/XML";

			try {
				_log.info("Exporting graph '" + graph + "' using '" + format
						+ "'");
				m.enterCriticalSection(true);
				m.write(writer, lang);
				writer.flush();
			} catch (IOException e) {
				_log.error(e);
				throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
			} finally {
				if (m != null) {
					m.leaveCriticalSection();
					m.close();
				}
			}
		}
	}

	/**
	 * Adds the content of an containing ontology to the store for a given
	 * GraphID. The format of the ontology is given by <code>format</code>.
	 */
	@Override
	public void loadOntology(String graph, InputStream input, String format)
			throws TripleStoreException, IOException {

		InputStream r = null;
		Model m = null;
		try {
			m = VirtModel.openDatabaseModel(graph, _url, _user, _pass);

			// Closing this wrapper in finally also closes the caller's stream. Triples loaded here
			// skip literal rewriting and schema mirroring and do not register the graph in
			// _virtgraphs.
			r = new BufferedInputStream(input);

			m.enterCriticalSection(false);

			if ("OWL".equalsIgnoreCase(format))
				format = "RDF/XML";
			if ("RDF".equalsIgnoreCase(format))
				format = "RDF/XML";
			if ("NTRIPLE".equalsIgnoreCase(format))
				format = "N-TRIPLE";
			if ("NT".equalsIgnoreCase(format))
				format = "N-TRIPLE";
			if ("N3".equalsIgnoreCase(format))
				format = "N3";
			if ("TURTLE".equalsIgnoreCase(format))
				format = "TURTLE";
			if ("TTL".equalsIgnoreCase(format))
				format = "TURTLE";

			m.read(r, "", format);
		} catch (NoReaderForLangException e) {
			throw new TripleStoreException(TripleStoreException.FORMAT_NOT_SUPPORTED, e
					.getMessage());
		} finally {
			if (m != null) {
				m.leaveCriticalSection();
				m.close();
			}
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					_log.error(e);
				}
			}
		}
	}

	@Override
	public ModelMaker getModelMaker() {
		if (_modelMaker == null) {
			_modelMaker = new VirtuosoModelMaker();
		}
		return _modelMaker;
	}

	/**
	 * Minimal ModelMaker: openModel and both getModel variants open and cache Virtuoso models by
	 * name, and listModels reports the driver's cached graphs. Methods that create, remove or
	 * check models do nothing, and hasModel always answers false.
	 */
	private class VirtuosoModelMaker implements ModelMaker {

		/**
		 * Separate from _ruleModel, so the same graph can be open in both caches; close does
		 * nothing, so these models are never closed.
		 */
		Map<String, VirtModel> models = new HashMap<String, VirtModel>();

		@Override
		public Model createDefaultModel() {
			return null;
		}

		public Model createFreshModel() {
			return null;
		}

		@Override
		public Model openModel(String model) {
			if (!models.containsKey(model)) {
				VirtModel m = VirtModel.openDatabaseModel(model, _url, _user,
						_pass);
				models.put(model, m);
				return m;
			} else
				return models.get(model);
		}

		public Model openModelIfPresent(String name) {
			return null;
		}

		@Override
		public Model getModel(String model) {
			return this.openModel(model);
		}

		public Model getModel(String model, ModelReader reader) {
			return this.openModel(model);
		}

		@Override
		public void close() {

		}

		public Model createModel(String name) {
			return null;
		}

		@Override
		public Model createModel(String name, boolean strict) {
			return null;
		}

		public GraphMaker getGraphMaker() {
			return null;
		}

		@Override
		public boolean hasModel(String name) {
			return false;
		}

		@Override
		public ExtendedIterator<String> listModels() {
			// Snapshot taken at call time; graphs created later are not seen. Only hasNext and
			// next walk it, and next past the end throws ArrayIndexOutOfBoundsException.
			final String[] graphs = getGraphs();
			ExtendedIterator<String> i = new ExtendedIterator<String>() {

				int i = 0;

				public void close() {
				}

				@Override
				public boolean hasNext() {
					return i < graphs.length;
				}

				@Override
				public String next() {
					String g = graphs[i];
					i++;
					return g;
				}

				public void remove() {

				}

				public <X extends String> ExtendedIterator<String> andThen(
						Iterator<X> other) {
					return null;
				}

				public ExtendedIterator<String> filterDrop(
						Filter<String> filter) {
					return null;
				}

				public ExtendedIterator<String> filterKeep(
						Filter<String> filter) {
					return null;
				}

				public <U> ExtendedIterator<U> mapWith(Map1<String, U> map) {
					return null;
				}

				@Override
				public String removeNext() {
					return null;
				}

				public List<String> toList() {
					return null;
				}

				public Set<String> toSet() {
					return null;
				}
			};
			return i;
		}

		public Model openModel(String name, boolean fresh) {
			return null;
		}

		@Override
		public void removeModel(String name) {
		}

	}

	@Override
	public String getReasonerName() {
		return _reasonerID;
	}

	@Override
	public void setReasoner(String reasonerID) {
		_reasonerID = reasonerID;
	}

	@Override
	public void copyGraph(String sourceGraph, String targetGraph)
			throws TripleStoreException {
		Model source = getVirtModel(sourceGraph);
		Model dest = getVirtModel(targetGraph);

		StmtIterator it = source.listStatements();
		while (it.hasNext()) {
			Statement s = it.nextStatement();
			dest.add(s);
		}
	}

	@Override
	public StmtIterator listStatements(String graph) {
		Model m = getVirtModel(graph);
		if (m != null) {
			return m.listStatements();
		}
		return null;
	}
}
