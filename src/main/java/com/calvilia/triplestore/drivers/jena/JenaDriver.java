/*
 * Connects the Jena RDF library to the triple store driver interface, storing each graph as a Jena
 * model that _modelMaker creates either in memory or in a JDBC database, as the configuration
 * selects. Insert, delete, load and clear operations write to the base model and store null in
 * _infmodels for that graph, marking its cached inference model as stale. Queries with reasoning
 * rebuild that model on demand through createInfModelIfNecessary, which stacks the current
 * reasoner over a reasoner built from a standard-axiom rule file. SPARQL queries run on a
 * single-thread executor under a configurable timeout while holding the model's read lock. The
 * inner JenaRuleDriver keeps a rule map and pushes it into the rule reasoner, so the constructor
 * creates it before calling setReasoner("rule").
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.Version;
import com.calvilia.triplestore.ask2sparql.SPARQLModifier;
import com.calvilia.triplestore.drivers.DriverFeature;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.TripleStoreRuleDriver;
import com.calvilia.triplestore.explanation.IExplanation;
import com.calvilia.triplestore.rule.RuleIndexer;
import com.calvilia.triplestore.rule.RuleSerializer;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.Constant;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.calvilia.triplestore.util.Measure;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.WikiMessages;
import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.db.DBConnection;
import com.hp.hpl.jena.db.IDBConnection;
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
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.rulesys.BuiltinRegistry;
import com.hp.hpl.jena.reasoner.rulesys.GenericRuleReasoner;
import com.hp.hpl.jena.reasoner.rulesys.Rule;
import com.hp.hpl.jena.reasoner.rulesys.RuleReasoner;
import com.hp.hpl.jena.shared.NoReaderForLangException;
import com.hp.hpl.jena.sparql.function.FunctionRegistry;
import com.hp.hpl.jena.sparql.util.Symbol;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import jena.version;

import org.apache.log4j.Logger;

/**
 * getDriverInfo reads this annotation through reflection, so removing it would make driverVersion
 * null there and the call would throw NullPointerException.
 */
@Version(major = 0, minor = 92)
public class JenaDriver extends TripleStoreDriver {

  /**
   * File with the pre-defined rules of the standard OWL reasoner.
   */
  private final static String JENA_STANDARD_AXIOMS = "resources/jena-standard-axioms.txt";
  // Inference model per graph; a null value means it has to be rebuilt.
  protected Map<String, InfModel> _infmodels;
  /**
   * Assigned in the constructor before readConfig runs, because readConfig logs its defaults and
   * warnings through it.
   */
  private Logger _log;
  /**
   * Full JDBC URL including the database name, built by readConfig and passed to DBConnection.
   */
  private String m_db_url;
  private String m_db_user;
  private String m_db_passwd;
  /**
   * The value "RAM", in any letter case, selects the in-memory model maker; any other value serves
   * both as the Jena database type and as the JDBC URL scheme.
   */
  private String m_db_type;
  /**
   * The constructor loads this class with Class.forName before any JDBC connection is opened.
   */
  private String m_dbdriver_class;
  /**
   * Source of every base model; each graph name maps to one model that this maker creates, opens
   * or removes.
   */
  protected ModelMaker _modelMaker;
  /**
   * Host, port and database are combined into m_db_url, while createDatabaseIfNecessary uses only
   * host and port to reach the server before the database exists.
   */
  private String m_db_host;
  private String m_db_port;
  private String m_db_database;
  /**
   * Each query method passes this syntax to QueryFactory.create, so it decides which query dialect
   * is accepted.
   */
  private Syntax _sparqlSyntax;
  /**
   * Null means reasoning is off, and createInfModelIfNecessary then returns base models; only
   * setReasoner assigns this field.
   */
  private Reasoner _reasoner;
  /**
   * Must exist before setReasoner runs, since setReasoner calls initRules on it.
   */
  private JenaRuleDriver _ruleDriver;

  /**
   * Builds an HTML fragment with the connector version from the annotation, the Jena version and
   * build date, and the reasoner's simple class name, or "none" when no reasoner is set.
   */
  @Override
  public String getDriverInfo() {
    Version driverVersion = this.getClass().getAnnotation(Version.class);
    return "<i>Jena Connector Driver</i><div style=\"margin-left: 20px;\"><li>Connector Version: " + driverVersion.major() + "." + driverVersion.minor() + "<li>Jena Version: " + version.VERSION +
        "<li>Jena Build date: " + version.BUILD_DATE +
        "<li>Jena reasoner: " + (_reasoner != null ? _reasoner.getClass().getSimpleName() : "none") +
        "<li><a href=\"" + version.WEBSITE + "\">Jena website</a></div>";
  }

  /*
   * =============================================================== Constructors
   * ===============================================================
   */
  public JenaDriver() throws TripleStoreException {
    // The path is resolved relative to the process working directory.
    this("config/jena.properties");
  }

  public JenaDriver(String configFile) throws TripleStoreException {
    // The superclass loads the properties file into _config, which readConfig and the syntax
    // selection below read.
    super(configFile, false);
    try {
      // Both registrations go into Jena's process-wide registries, so each newly constructed
      // driver registers the builtin and the SPARQL extension function again in the same global
      // tables.
      BuiltinRegistry.theRegistry.register(new Evaluable());
      FunctionRegistry.get().put(GuessLocalFunction.URI, GuessLocalFunction.class);
      // Created before setReasoner on the "rule" line below, because setReasoner calls
      // _ruleDriver.initRules.
      _ruleDriver = new JenaRuleDriver();
      _infmodels = new HashMap<String, InfModel>();
      _log = Logger.getLogger(JenaDriver.class);
      // Fills every m_db_* field that the backend selection just after it depends on.
      readConfig();
      if (m_db_type.equalsIgnoreCase("RAM")) {
        _modelMaker = ModelFactory.createMemModelMaker();
      } else {
        // A missing driver class throws ClassNotFoundException, which the catch at the end turns
        // into a DRIVER_NOT_FOUND JenaException naming the class.
        Class.forName(m_dbdriver_class);
        // The database must exist before DBConnection opens m_db_url, which names it; SQL failures
        // here are only logged, so construction continues.
        createDatabaseIfNecessary();
        IDBConnection conn = new DBConnection(m_db_url, m_db_user, m_db_passwd, m_db_type);
        _modelMaker = ModelFactory.createModelRDBMaker(conn);
      }
      // Starts with a rule reasoner that has no rules and sets the matching driver feature set.
      setReasoner("rule");

      // Matching ignores letter case; an unrecognised value falls back to
      // Syntax.defaultQuerySyntax with a warning, and a missing key gives the same default logged
      // at info level.
      if (_config.containsKey("SPARQL_SYNTAX")) {
        if (_config.getProperty("SPARQL_SYNTAX").equalsIgnoreCase("SPARQL_11")) {
          _sparqlSyntax = Syntax.syntaxSPARQL_11;
          _log.info("Set query syntax: syntaxSPARQL_11");
        } else if (_config.getProperty("SPARQL_SYNTAX").equalsIgnoreCase("SPARQL_10")) {
          _sparqlSyntax = Syntax.syntaxSPARQL_10;
          _log.info("Set query syntax: syntaxSPARQL_10");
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
      _log.error(e, e);
      throw new JenaException(TripleStoreException.DRIVER_NOT_FOUND, m_dbdriver_class);
    }

  }

  @Override
  public Syntax getQuerySyntax() {
    return _sparqlSyntax;
  }

  /**
   * Copies graph names from the model maker's iterator into an array in iteration order; with no
   * models the array is empty.
   */
  @Override
  public String[] getGraphs() {
    List<String> models = new ArrayList<String>();
    ExtendedIterator<String> i = _modelMaker.listModels();
    while (i.hasNext()) {
      models.add(i.next());
    }
    return models.toArray(new String[models.size()]);
  }

  /**
   * Runs the superclass shutdown first, then closes the model maker that every graph operation
   * here relies on.
   */
  public void shutDown() {
    super.shutDown();
    _modelMaker.close();
  }

  /**
   * True when the model maker has a model by this name, whether or not an inference model is
   * cached for it.
   */
  public boolean isInitialized(String graph) {
    return _modelMaker.hasModel(graph);
  }

  /**
   * Generation is serialised on the driver instance, and every colon is removed from the id
   * string, so an id a:b:c is returned as abc.
   */
  public String createBlankNodeID() {
    synchronized (this) {
      return Node.createAnon().getBlankNodeId().toString().replace(":", "");
    }
  }

  /**
   * The graph exists afterwards in both branches, and each branch caches an inference model when a
   * reasoner is set; an existing graph is reopened and a warning logged, with no exception thrown.
   */
  public void createGraph(String graph) throws TripleStoreException {
    _log.info("Creating graph: " + graph);
    if (!_modelMaker.hasModel(graph)) {
      // The strict flag would make createModel fail for an existing name, which the hasModel check
      // above rules out.
      Model m = _modelMaker.createModel(graph, true);
      createInfModelIfNecessary(graph, m);
    } else {
      Model m = _modelMaker.openModel(graph);
      createInfModelIfNecessary(graph, m);
      _log.warn("Model '" + graph + "' already exists.");
    }
  }

  /**
   * A missing graph only logs a warning and returns. Otherwise the graph's inference model is
   * marked stale before the base model changes, the triple is rebuilt as a Jena statement in the
   * same way insertTriple builds it, and it is removed under the write lock.
   */
  public void deleteTriple(Triple t, String graph) throws TripleStoreException {
    if (!_modelMaker.hasModel(graph)) {
      _log.warn("Model '" + graph + "' does not exist.");
      return;
    }
    // The null entry makes the next query with reasoning rebuild the inference model, so it does
    // not serve conclusions from the old data.
    _infmodels.put(graph, null);
    Model m = _modelMaker.openModel(graph);
    Resource subject;
    // Blank nodes are rebuilt from their AnonId so the statement refers to the same blank node
    // that was stored.
    if (t.getSubject().isBlank()) {
      subject = m.createResource(t.getSubject().getBlankNodeId());
    } else {
      subject = m.createResource(t.getSubject().getURI());
    }
    Property predicate = m.createProperty(t.getPredicate().getURI());
    if (t.getObject().isLiteral()) {
      // object is a literal
      Literal object = createLiteral(t, m);
      // The literal comes from createLiteral, as on insert, so a triple deleted with the same
      // datatype produces the same literal that insertTriple stored.
      Statement s = m.createStatement(subject, predicate, object);
      _log.debug("Remove triple: " + s.toString());
      try {
        // The argument false requests a write lock; the finally block releases it even when remove
        // throws.
        m.enterCriticalSection(false);
        m.remove(s);
      } finally {
        m.leaveCriticalSection();
      }
    } else {
      Resource object;
      if (t.getObject().isBlank()) {
        object = m.createResource(t.getObject().getBlankNodeId());
      } else {
        object = m.createResource(t.getObject().getURI());
      }
      Statement s = m.createStatement(subject, predicate, object);
      _log.debug("Remove triple: " + s.toString());
      try {
        m.enterCriticalSection(false);
        m.remove(s);
      } finally {
        m.leaveCriticalSection();
      }
    }
  }

  /**
   * Missing graphs are only logged. For existing graphs the base model is removed from the maker
   * and the _infmodels entry is deleted, so updateInferenceModels no longer rebuilds a model for
   * the dropped graph.
   */
  public void dropGraph(String graph) throws TripleStoreException {
    _log.info("Dropping graph: " + graph);
    if (!_modelMaker.hasModel(graph)) {
      _log.warn("Model '" + graph + "' does not exist. Nothing to do.");
      return;
    }
    _infmodels.put(graph, null);
    _modelMaker.removeModel(graph);
    _infmodels.remove(graph);
  }

  /**
   * Mirrors deleteTriple: a missing graph only logs, the inference model is marked stale, and the
   * statement is added under the write lock.
   */
  public void insertTriple(Triple t, String graph) throws TripleStoreException {
    if (!_modelMaker.hasModel(graph)) {
      _log.warn("Model '" + graph + "' does not exist.");
      return;
    }
    _infmodels.put(graph, null);
    Model m = _modelMaker.openModel(graph);

    Resource subject;
    if (t.getSubject().isBlank()) {
      subject = m.createResource(t.getSubject().getBlankNodeId());
    } else {
      subject = m.createResource(t.getSubject().getURI());
    }
    Property predicate = m.createProperty(t.getPredicate().getURI());
    if (t.getObject().isLiteral()) {
      // object is a literal
      Literal object = createLiteral(t, m);
      Statement s = m.createStatement(subject, predicate, object);
      _log.debug("Add triple: " + s.toString());
      try {
        m.enterCriticalSection(false);
        m.add(s);
      } finally {
        m.leaveCriticalSection();
      }
    } else {
      Resource object;
      if (t.getObject().isBlank()) {
        object = m.createResource(t.getObject().getBlankNodeId());
      } else {
        object = m.createResource(t.getObject().getURI());
      }
      Statement s = m.createStatement(subject, predicate, object);
      _log.debug("Add triple: " + s.toString());
      try {
        m.enterCriticalSection(false);
        m.add(s);
      } finally {
        m.leaveCriticalSection();
      }
    }
  }

  /**
   * Chooses the literal's form from the property type derived from the object's datatype URI. For
   * example "3.5" of type _num becomes a double literal, _flt a float literal, _txt an xsd:string
   * literal, and _pln a plain literal that carries the language tag only when it is non-empty.
   * Unmatched types keep their original datatype URI, and non-numeric text for _num or _flt throws
   * NumberFormatException.
   */
  private Literal createLiteral(Triple t, Model m) {
    String literalvalue = t.getObject().getLiteralLexicalForm();
    String literallang = t.getObject().getLiteralLanguage();
    PropertyType pt = PropertyType.getPropertyTypeFromURI(t.getObject().getLiteralDatatypeURI());
    Literal object;
    switch (pt) {
    case _qty:
      // The stored lexical form is the normalized number that Measure yields, not the input text,
      // stored as xsd:double.
      object = m.createTypedLiteral(Double.valueOf(Measure.parse(literalvalue).getNormalizedValue()), XSDDatatype.XSDdouble);
      break;
    case _udf:
      // For user-defined types the node's literal value is cast to BaseDatatype.TypedValue, and
      // its own lexical value and datatype URI are used, not the node's lexical form.
      BaseDatatype.TypedValue typedValue = (BaseDatatype.TypedValue) t.getObject().getLiteralValue();
      object = m.createTypedLiteral(typedValue.lexicalValue, typedValue.datatypeURI);
      break;
    case _txt:
      object = m.createTypedLiteral(literalvalue, XSDDatatype.XSDstring);
      break;
    case _num:
      object = m.createTypedLiteral(new Double(Double.parseDouble(literalvalue)).doubleValue());
      break;

    case _flt:
      object = m.createTypedLiteral(new Float(Float.parseFloat(literalvalue)).floatValue());
      break;

    case _pln:
      // Both a null language and an empty language give a literal with no language tag.
      if (literallang == null || literallang.isEmpty()) {
        object = m.createLiteral(literalvalue);
      } else {
        object = m.createLiteral(literalvalue, literallang);
      }
      break;
    default:
      object = m.createTypedLiteral(literalvalue, t.getObject().getLiteralDatatypeURI());
    }
    return object;
  }

  /**
   * Adds every triple under one write lock held for the whole list, building each statement as
   * insertTriple does. If a triple throws partway through, the triples before it stay added and
   * the lock is still released.
   */
  public void loadGraph(List<Triple> triples, String graph) throws TripleStoreException {
    if (!_modelMaker.hasModel(graph)) {
      _log.warn("Model '" + graph + "' does not exist.");
      return;
    }
    _infmodels.put(graph, null);
    Model m = _modelMaker.openModel(graph);
    try {
      m.enterCriticalSection(false);
      for (Triple t : triples) {
        Resource subject;
        if (t.getSubject().isBlank()) {
          subject = m.createResource(t.getSubject().getBlankNodeId());
        } else {
          subject = m.createResource(t.getSubject().getURI());
        }
        Property predicate = m.createProperty(t.getPredicate().getURI());
        if (t.getObject().isLiteral()) {
          // object is a literal
          Literal object = createLiteral(t, m);
          Statement s = m.createStatement(subject, predicate, object);
          _log.debug("Add triple: " + s.toString());
          m.add(s);
        } else {
          Resource object;
          if (t.getObject().isBlank()) {
            object = m.createResource(t.getObject().getBlankNodeId());
          } else {
            object = m.createResource(t.getObject().getURI());
          }
          // object is a URI or blank node
          Statement s = m.createStatement(subject, predicate, object);
          _log.debug("Add triple: " + s.toString());
          m.add(s);
        }
      }
    } finally {
      m.leaveCriticalSection();
    }
  }

  /**
   * Returns a table whose first row holds the result variables as variable nodes, followed by one
   * row per solution with null for unbound variables. For example SELECT ?s ?o with two solutions
   * gives three rows of length two, the first being [?s, ?o]. A missing model yields an empty
   * array rather than an exception.
   */
  public Node[][] querySelect(String sparqlText, String model, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
    Model m = _modelMaker.openModel(model);
    m = reasoning ? createInfModelIfNecessary(model, m) : m;
    if (m == null) {
      _log.error("Model '" + model + "' does not exist.");
      return new Node[0][0];
    }
    List<Node[]> tempResults = new ArrayList<Node[]>();
    int varCount = 0;
    QueryExecution qexec = null;
    boolean locked = false;
    try {
      Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
      // A FROM clause in the query replaces the model named by the parameter, and only the first
      // graph URI is used; the execution context still receives the parameter's graph name.
      if (query.getGraphURIs().size() > 0) {
        m = _modelMaker.openModel(query.getGraphURIs().get(0));
        m = reasoning ? createInfModelIfNecessary(query.getGraphURIs().get(0), m) : m;
        if (query.getGraphURIs().size() > 1) {
          _log.warn("More than one graph specified in query. Ignoring all but the first.");
        }
        if (m == null) {
          _log.error("Model '" + model + "' does not exist.");
          return new Node[0][0];
        }
      }

      // The read lock is taken only after parsing, and the locked flag lets the finally block
      // release it only if it was actually acquired.
      m.enterCriticalSection(true);
      locked = true;
      qexec = QueryExecutionFactory.create(query, m);
      // Stores the graph name in the execution context under the symbol "graph", where extension
      // functions running inside the query can read it.
      qexec.getContext().set(Symbol.create("graph"), model);

      // Query with timeout
      String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
      // The timeout is in milliseconds, so the default 10000 allows ten seconds; a non-numeric
      // setting throws NumberFormatException, which is not caught here.
      int to = Integer.parseInt(timeout);

      // A new single-thread executor is made per query; shutdown lets the submitted task finish,
      // and awaitTermination then waits for it up to the timeout.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      QueryCreatorSelect queryCreator = new QueryCreatorSelect(qexec);
      final Future<ResultSet> future = executor.submit(queryCreator);
      executor.shutdown();
      if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
        // When the task is still running at the deadline, the execution is aborted and the caller
        // gets a timeout message that includes the configured value.
        qexec.abort();
        throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, model), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
      }

      ResultSet results;
      try {
        // The task has already finished here, so get returns at once; an exception thrown inside
        // the task arrives as ExecutionException and is reported as an internal error.
        results = future.get();
      } catch (ExecutionException e) {
        throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, model)) + ": " + e.getMessage());
      } catch (CancellationException e) {
        throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, model)));
      }

      // Get the variables and convert to nodes
      Node[] vars = new Node[results.getResultVars().size()];
      // Variable names are taken from the result set so the header row and each row's columns
      // share the same order.
      for (int i = 0; i < vars.length; i++) {
        vars[i] = Node.createVariable(results.getResultVars().get(i));
      }
      varCount = vars.length;
      tempResults.add(vars);
      // Iterate over the result rows
      while (results.hasNext()) {
        QuerySolution soln = results.nextSolution();
        int varindex = 0;
        Node[] row = new Node[vars.length];
        for (Node var : vars) {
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
      // Parse and execution errors are both reported to the caller as MalformedQuery with the
      // parser's message appended.
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, model)) + ": " + e.getMessage());
    } catch (QueryExecException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, model)) + ": " + e.getMessage());
    } catch (InterruptedException e) {
      _log.error(e);
      throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, model)));
    } finally {
      if (qexec != null) {
        qexec.close();
      }
      // The execution is closed before the read lock is released.
      if (locked) {
        m.leaveCriticalSection();
      }
    }
    // Convert back to an array of node arrays.
    return tempResults.toArray(new Node[tempResults.size()][varCount]);
  }

  /**
   * Same timeout and error handling as querySelect, but a missing model throws QueryRequestRefused
   * and FROM clauses do not switch the model.
   */
  public boolean queryAsk(String sparqlText, String defaultGraph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
    Model m = _modelMaker.openModel(defaultGraph);
    m = reasoning ? createInfModelIfNecessary(defaultGraph, m) : m;
    if (m == null) {
      _log.error("Model '" + defaultGraph + "' does not exist.");
      throw new QueryRequestRefused("Model '" + defaultGraph + "' does not exist.");
    }
    QueryExecution qexec = null;
    boolean result;
    try {
      // The read lock is taken before parsing, so a parse error also leaves through the finally
      // block that releases it.
      m.enterCriticalSection(true);
      Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
      qexec = QueryExecutionFactory.create(query, m);
      qexec.getContext().set(Symbol.create("graph"), defaultGraph);

      // Query with timeout
      String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
      int to = Integer.parseInt(timeout);

      ExecutorService executor = Executors.newSingleThreadExecutor();
      QueryCreatorAsk queryCreator = new QueryCreatorAsk(qexec);
      final Future<Boolean> future = executor.submit(queryCreator);
      executor.shutdown();
      if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
        qexec.abort();
        throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
      }

      try {
        result = future.get();
      } catch (ExecutionException e) {
        throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
      } catch (CancellationException e) {
        throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)));
      }
    } catch (QueryParseException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
    } catch (QueryExecException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
    } catch (InterruptedException e) {
      _log.error(e);
      throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)));
    } finally {
      if (qexec != null) {
        qexec.close();
      }
      m.leaveCriticalSection();
    }
    return result;
  }

  /**
   * Runs a CONSTRUCT query under the same lock and timeout pattern as queryAsk and returns the
   * constructed model serialized as an RDF/XML string.
   */
  public String queryConstruct(String sparqlText, String defaultGraph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {

    Model m = _modelMaker.openModel(defaultGraph);
    m = reasoning ? createInfModelIfNecessary(defaultGraph, m) : m;
    if (m == null) {
      _log.error("Model '" + defaultGraph + "' does not exist.");
      throw new QueryRequestRefused("Model '" + defaultGraph + "' does not exist.");
    }
    Model result;

    QueryExecution qexec = null;
    try {
      m.enterCriticalSection(true);
      Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
      qexec = QueryExecutionFactory.create(query, m);
      qexec.getContext().set(Symbol.create("graph"), defaultGraph);

      // Query with timeout
      String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
      int to = Integer.parseInt(timeout);

      ExecutorService executor = Executors.newSingleThreadExecutor();
      QueryCreatorConstruct queryCreator = new QueryCreatorConstruct(qexec);
      final Future<Model> future = executor.submit(queryCreator);
      executor.shutdown();
      if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
        qexec.abort();
        throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
      }
      try {
        result = future.get();
      } catch (ExecutionException e) {
        throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
      } catch (CancellationException e) {
        throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)));
      }
      StringWriter w = new StringWriter();
      // Serialization runs while the read lock is still held, since the finally block releases it
      // only after the return value has been built.
      result.write(w, "RDF/XML");
      w.flush();
      return w.toString();
    } catch (QueryParseException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
    } catch (QueryExecException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
    } catch (InterruptedException e) {
      _log.error(e);
      throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)));
    } finally {
      if (qexec != null) {
        qexec.close();
      }
      m.leaveCriticalSection();
    }
  }

  /**
   * Runs a DESCRIBE query in the same way as queryConstruct and returns the description model as
   * an RDF/XML string.
   */
  public String queryDescribe(String sparqlText, String defaultGraph, boolean reasoning) throws TripleStoreException, MalformedQuery, QueryRequestRefused {
    Model m = _modelMaker.openModel(defaultGraph);
    m = reasoning ? createInfModelIfNecessary(defaultGraph, m) : m;
    if (m == null) {
      _log.error("Model '" + defaultGraph + "' does not exist.");
      throw new QueryRequestRefused("Model '" + defaultGraph + "' does not exist.");
    }
    Model result;
    QueryExecution qexec = null;
    try {
      m.enterCriticalSection(true);
      Query query = QueryFactory.create(sparqlText, _sparqlSyntax);
      qexec = QueryExecutionFactory.create(query, m);
      qexec.getContext().set(Symbol.create("graph"), defaultGraph);

      // Query with timeout
      String timeout = this.getConfig().getProperty("TSC.Query_Timeout", "10000");
      int to = Integer.parseInt(timeout);

      ExecutorService executor = Executors.newSingleThreadExecutor();
      QueryCreatorDescribe queryCreator = new QueryCreatorDescribe(qexec);
      final Future<Model> future = executor.submit(queryCreator);
      executor.shutdown();
      if (!executor.awaitTermination(to, TimeUnit.MILLISECONDS)) {
        qexec.abort();
        throw new QueryRequestRefused(WikiMessages.REASONER_TIMEOUT.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph), this.getConfig().getProperty("TSC.Query_Timeout", "10000")));
      }

      try {
        result = future.get();
      } catch (ExecutionException e) {
        throw new QueryRequestRefused(WikiMessages.INTERNAL_ERROR.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
      } catch (CancellationException e) {
        throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)));
      }
      StringWriter w = new StringWriter();
      result.write(w, "RDF/XML");
      w.flush();
      return w.toString();
    } catch (QueryParseException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
    } catch (QueryExecException e) {
      _log.error(e);
      throw new MalformedQuery(WikiMessages.NEITHER_ASK_NOR_SPARQL.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)) + ": " + e.getMessage());
    } catch (InterruptedException e) {
      _log.error(e);
      throw new QueryRequestRefused(WikiMessages.QUERY_CANCELED.getTranslation(SMWUtil.getGraphLanguageHint(this, defaultGraph)));
    } finally {
      if (qexec != null) {
        qexec.close();
      }
      m.leaveCriticalSection();
    }
  }

  // ================== Special Features ====================
  /*
   * Queries the base models directly, without reasoning.
   */
  public List<Triple> queryTriples(Triple t, String graph) throws TripleStoreException {
    // A null graph searches every graph the maker lists and concatenates the matches in listing
    // order; otherwise only the named graph is searched.
    if (graph == null) {
      List<Triple> resultTriples = new ArrayList<Triple>();
      ExtendedIterator<String> i = _modelMaker.listModels();
      while (i.hasNext()) {
        String m = i.next();
        resultTriples.addAll(queryTriplesFromGraph(t, m));
      }
      return resultTriples;
    } else {
      return queryTriplesFromGraph(t, graph);
    }
  }

  /**
   * Turns the pattern triple into a Jena statement filter in which variables and Node.ANY become
   * null wildcards, then collects the matching statements as triples under the read lock. A graph
   * for which openModel returns null gives an empty list.
   */
  private List<Triple> queryTriplesFromGraph(Triple t, String graph) {
    List<Triple> resultTriples = new ArrayList<Triple>();
    Model m = _modelMaker.openModel(graph);
    if (m == null) {
      _log.error("Graph " + graph + " does not exist.");
      return resultTriples;
    }
    // A blank subject is matched by its AnonId, and any other concrete subject by its URI.
    Resource subject = (t.getSubject().isVariable() || t.getSubject() == Node.ANY) ? null : t.getSubject().isBlank() ? m.createResource(t.getSubject().getBlankNodeId()) : m.createResource(t.getSubject().getURI());
    Property predicate = (t.getPredicate().isVariable() || t.getPredicate() == Node.ANY) ? null : m.createProperty(t.getPredicate().getURI());
    RDFNode object = null;
    if (!t.getObject().isLiteral()) {
      object = (t.getObject().isVariable() || t.getObject() == Node.ANY) ? null : t.getObject().isBlank() ? m.createResource(t.getObject().getBlankNodeId()) : m.createResource(t.getObject().getURI());
    } else {
      String literalvalue = t.getObject().getLiteralLexicalForm();
      // Literal patterns are rebuilt by datatype: _qty as an xsd:double typed literal using the
      // raw lexical form, _num as a parsed double, _boo as a parsed boolean, and any other
      // datatype as a plain literal.
      if (PropertyType._qty.getXSDURI().equals(t.getObject().getLiteralDatatypeURI())) {
        object = m.createTypedLiteral(literalvalue, XSDDatatype.XSDdouble);
      } else if (PropertyType._num.getXSDURI().equals(t.getObject().getLiteralDatatypeURI())) {
        object = m.createTypedLiteral(Double.parseDouble(literalvalue));
      } else if (PropertyType._boo.getXSDURI().equals(t.getObject().getLiteralDatatypeURI())) {
        object = m.createTypedLiteral(Boolean.parseBoolean(literalvalue));
      } else {
        object = m.createLiteral(literalvalue);
      }
    }
    try {
      m.enterCriticalSection(true);
      // Statements are copied into new triples while the lock is held, so the returned list does
      // not depend on the iterator after release.
      StmtIterator i = m.listStatements(subject, predicate, object);
      while (i.hasNext()) {
        Statement s = i.nextStatement();
        resultTriples.add(Triple.create(s.getSubject().asNode(), s.getPredicate().asNode(), s.getObject().asNode()));
      }
      return resultTriples;
    } finally {
      m.leaveCriticalSection();
    }

  }

  /**
   * The ID "rule" installs a new GenericRuleReasoner with no rules, which drops every rule added
   * before, and enables the rule-related features; "none" clears the reasoner and all features.
   * Any other ID throws IllegalArgumentException before any state changes.
   */
  public void setReasoner(String reasonerID) {
    if (reasonerID.equals("rule")) {
      _reasoner = new GenericRuleReasoner(new ArrayList<Rule>());
      // EnumSet.of returns a mutable set, which the RULES addition below depends on.
      _driverFeatures = EnumSet.of(DriverFeature.INVERSE, DriverFeature.SYMETRICAL, DriverFeature.TRANSITIVE, DriverFeature.RULES, DriverFeature.RULECONVERSION);
      _log.info("Set " + reasonerID + "-reasoner");
    } else if (reasonerID.equals("none")) {
      _reasoner = null;
      _driverFeatures = EnumSet.noneOf(DriverFeature.class);
      _log.info("No reasoner set.");
    } else {
      _log.warn("Unknown reasoner");
      throw new IllegalArgumentException("Unknown reasoner.");
    }
    if (_reasoner instanceof RuleReasoner) {
      _driverFeatures.add(DriverFeature.RULES);
      // Resynchronises the rule map with the new reasoner's rule list, which is empty right after
      // "rule" is selected.
      _ruleDriver.initRules();
    }
    // Rebuilds the cached inference models so they use the reasoner just set. For "none" the
    // cached entries are reset to null so the base models are used.
    updateInferenceModels();
  }

  public void saveOntology(String graph, String format, Writer writer) throws JenaException {
    if (graph == null) {
      // Special case: all graphs are exported together, only in TriX.
      try {
        // The format check ignores letter case here, but the single-graph mapping below is
        // case-sensitive, so "N3" in capitals falls through to RDF/XML.
        if (!format.equalsIgnoreCase("trix")) {
          throw new JenaException(TripleStoreException.INTERNAL_ERROR, "All graphs can only exported in TriX format.");
        }
        _log.info("Exporting all graphs in '" + format + "' format.");
        // The output covers every graph known to the model maker.
        GraphFileUtils.saveAllGraphsAsTrix(_modelMaker, writer);
        return;
      } catch (IllegalAccessException e) {
        _log.error(e);
        throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
      } catch (XMLStreamException e) {
        _log.error(e);
        throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
      } catch (FactoryConfigurationError e) {
        _log.error(e);
        throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
      }
    }
    Model m = _modelMaker.openModel(graph);
    if (m == null) {
      throw new JenaException(TripleStoreException.GRAPH_NOT_EXISTS, graph);
    }
    // jenaLanguage
    String lang = null;
    // Unrecognised format names are written as RDF/XML instead of raising an error.
    if ("rdf".equals(format)) {
      lang = "RDF/XML";
    } else if ("rdfabbrev".equals(format)) {
      lang = "RDF/XML-ABBREV";
    } else if ("n3".equals(format)) {
      lang = "N3";
    } else if ("n-triple".equals(format)) {
      lang = "N-TRIPLE";
    } else {
      lang = "RDF/XML";
    }

    try {
      _log.info("Exporting graph '" + graph + "' using '" + format + "'");
      // The write and the flush happen under the read lock, and the finally block releases it for
      // every graph that was opened.
      m.enterCriticalSection(true);
      m.write(writer, lang);
      writer.flush();
    } catch (IOException e) {
      _log.error(e);
      throw new JenaException(TripleStoreException.INTERNAL_ERROR, e.getMessage());
    } finally {
      if (m != null) {
        m.leaveCriticalSection();
      }
    }
  }

  public void loadOntology(String graph, InputStream inputStream, String format) throws TripleStoreException {
    InputStream bufferedStream = null;
    Model m = null;
    try {
      // Reads the stream into the graph's base model under the write lock and then rebuilds the
      // inference model. Format names are mapped ignoring case; for example "nt" becomes
      // "N-TRIPLE" and "ttl" becomes "TURTLE". Names not in the list are passed to Jena unchanged,
      // and an unsupported one becomes FORMAT_NOT_SUPPORTED.
      m = _modelMaker.openModel(graph);
      if (m == null) {
        // When openModel returns null, the data is read into a new default model that is not
        // registered under the graph name.
        m = _modelMaker.createDefaultModel();
      } else {
        // Marked stale before reading, so createInfModelIfNecessary after the read builds a fresh
        // inference model over the loaded data.
        _infmodels.put(graph, null);
      }
      bufferedStream = new BufferedInputStream(inputStream);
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
      m.read(bufferedStream, "", format);
      // With a reasoner set, this caches a new inference model for the graph right away; without
      // one it leaves the entry null.
      createInfModelIfNecessary(graph, m);
    } catch (NoReaderForLangException e) {
      throw new TripleStoreException(TripleStoreException.FORMAT_NOT_SUPPORTED, e.getMessage());
    } finally {
      // The lock is released before the stream is closed; a failure to close is only logged.
      if (m != null) {
        m.leaveCriticalSection();
      }
      if (bufferedStream != null) {
        try {
          bufferedStream.close();
        } catch (IOException e) {
          _log.error(e);
        }
      }
    }
  }

  public void clearGraph(String namedGraph) throws TripleStoreException {
    Model m = _modelMaker.openModel(namedGraph);
    // All statements are removed, but the graph itself stays listed in the model maker.
    m.removeAll();
    _infmodels.put(namedGraph, null);
    _log.info("Cleared graph: " + namedGraph);
  }

  // ================== Special Features ====================
  @Override
  public SPARQLModifier getSPARQLModifier() {
    // Created once on first use and reused on every later call.
    if (_sparqlmodifier == null)
      _sparqlmodifier = new JenaSPARQLModifier();
    return _sparqlmodifier;
  }

  // ================== Private user functions ====================

  private void updateInferenceModels() {
    // With no reasoner the keys are kept but every value becomes null, so queries fall back to
    // base models. With a reasoner, a new map holds a freshly built inference model for each known
    // graph, and each build reloads the axiom file.
    if (_reasoner == null) {
      for (Map.Entry<String, InfModel> entry : _infmodels.entrySet()) {
        entry.setValue(null);
      }
      return;
    }
    Map<String, InfModel> newInfModels = new HashMap<String, InfModel>();
    // Only graphs that already have an entry in _infmodels are rebuilt; graphs never opened for
    // reasoning stay out of the map.
    for (String graph : _infmodels.keySet()) {
      Model baseModel = _modelMaker.openModel(graph);
      InfModel infModel = createFullInfModel(baseModel);
      newInfModels.put(graph, infModel);
    }
    _infmodels = newInfModels;
  }

  private void readConfig() {
    // Each value is trimmed, and a missing DB_TYPE falls back to "RAM", an in-memory store that
    // keeps nothing after the process ends.
    m_db_type = _config.containsKey("DB_TYPE") ? _config.getProperty("DB_TYPE").trim() : "RAM";
    m_db_host = _config.containsKey("DB_HOST") ? _config.getProperty("DB_HOST").trim() : "localhost";
    m_db_database = _config.containsKey("DB_DATABASE") ? _config.getProperty("DB_DATABASE").trim() : "jena_db";

    // The port defaults to 3306.
    m_db_port = _config.containsKey("DB_PORT") ? _config.getProperty("DB_PORT").trim() : Integer.toString(Constant.MYSQL_DEFAULT_PORT);
    m_db_url = "jdbc:" + m_db_type.toLowerCase().trim() + "://" + m_db_host + ":" + m_db_port + "/" + m_db_database + "?autoReconnect=true";
    m_db_user = _config.containsKey("DB_USER") ? _config.getProperty("DB_USER").trim() : "root";
    m_db_passwd = _config.containsKey("DB_PASSWORD") ? _config.getProperty("DB_PASSWORD").trim() : "";
    m_dbdriver_class = _config.containsKey("DB_DRIVER") ? _config.getProperty("DB_DRIVER").trim() : "com.mysql.jdbc.Driver";
    if (!_config.containsKey("DB_TYPE")) {
      _log.warn("DB_TYPE is missing in jena.properties. Using non-persistent RAM datamodel.");
    }
    _log.info("Datamodel type: " + m_db_type);
    // Database-related defaults are logged only for a database backend.
    if (!m_db_type.equalsIgnoreCase("RAM")) {
      if (!_config.containsKey("DB_DATABASE")) {
        _log.warn("DB_DATABASE is missing in jena.properties. Using 'jena_db' as database name.");
      }
      if (!_config.containsKey("DB_HOST")) {
        _log.warn("DB_HOST is missing in jena.properties. Using 'localhost'.");
      }
      if (!_config.containsKey("DB_USER")) {
        _log.warn("DB_USER is missing in jena.properties. Using 'root'.");
      }
      if (!_config.containsKey("DB_PASSWORD")) {
        _log.warn("DB_PASSWORD is missing in jena.properties. Using empty password.");
      }
      _log.info("DB Host type: " + m_db_host);
      _log.info("DB name: " + m_db_database);
      _log.info("DB port: " + m_db_port);
      _log.info("User name: " + m_db_user);
      // The log shows only whether the password is empty, never its value.
      _log.info("Password: " + (m_db_passwd.isEmpty() ? "(empty)" : "********"));
      _log.info("JDBC Driver: " + m_dbdriver_class);
    }
  }

  private void createDatabaseIfNecessary() {
    // The URL stops at host and port because the database may not exist yet.
    String url = "jdbc:" + m_db_type.toLowerCase() + "://" + m_db_host + ":" + m_db_port;
    Connection con = null;
    try {
      con = DriverManager.getConnection(url, m_db_user, m_db_passwd);
      // The IF NOT EXISTS clause makes this statement a no-op when the database already exists, so
      // every start can run it.
      con.createStatement().execute("CREATE DATABASE IF NOT EXISTS " + m_db_database);
    } catch (SQLException e) {
      // SQL errors are logged and swallowed, so the constructor carries on and creates
      // DBConnection afterwards.
      _log.error(e);
    } finally {
      if (con != null) {
        try {
          con.close();
        } catch (SQLException e) {
          _log.error(e);
        }
      }
    }
  }

  private Model createInfModelIfNecessary(String graph, Model baseModel) {
    // A cached non-null inference model is returned as is, without checking that it was built over
    // the baseModel argument.
    if (_infmodels.get(graph) != null) {
      return _infmodels.get(graph);
    }
    // With no reasoner the base model is returned and nothing is cached.
    if (_reasoner == null) {
      return baseModel;
    }
    // Caches the new model so later queries reuse it until a write stores null again.
    InfModel infModel = createFullInfModel(baseModel);
    _infmodels.put(graph, infModel);
    return infModel;
  }

  private Reasoner createSimpleOwlReasoner() {
    try {
      // The rule file is read again on every call, because a new reasoner is built for each
      // inference model.
      _log.info("Loading pre-defined Jena rules from " + JENA_STANDARD_AXIOMS + "...");
      Reasoner reasoner = new GenericRuleReasoner(GenericRuleReasoner.loadRules(JENA_STANDARD_AXIOMS));
      ((GenericRuleReasoner) reasoner).setMode(GenericRuleReasoner.HYBRID);
      _log.info("Loading pre-defined Jena rules... DONE.");
      return reasoner;
    } catch (RuntimeException e) {
      // On any runtime error an empty rule reasoner is returned, so inference models can still be
      // built without the standard axioms.
      _log.error("Cannot instantiate reasoner with standard axioms for Jena: " + JENA_STANDARD_AXIOMS, e);
      Reasoner reasoner = new GenericRuleReasoner(new ArrayList<Rule>());
      return reasoner;
    }
  }

  /**
   * Stacks two inference layers: the axiom reasoner over the base model, then the current reasoner
   * over that, so user rules also match triples derived from the axioms.
   */
  private InfModel createFullInfModel(Model baseModel) {
    // Build a standard OWL reasoner on top of the base model
    InfModel owlModel = ModelFactory.createInfModel(createSimpleOwlReasoner(), baseModel);
    // Build a reasoner on top of the owl model
    InfModel infModel = ModelFactory.createInfModel(_reasoner, owlModel);
    // Return the final model
    return infModel;
  }

  /**
   * insertRule and deleteRule compare this simple class name against "GenericRuleReasoner" to
   * decide whether rules may change.
   */
  @Override
  public String getReasonerName() {
    return (_reasoner != null ? _reasoner.getClass().getSimpleName() : "none");
  }

  @Override
  public TripleStoreRuleDriver getRuleDriver() {
    return _ruleDriver;
  }

  /**
   * Inner class that works directly on the outer driver's _reasoner, _modelMaker and _infmodels;
   * it holds the rule set of the single shared reasoner, whatever graph a call names.
   */
  class JenaRuleDriver implements TripleStoreRuleDriver {

    // Copy of the rules of the inference engine.
    private Map<String, Rule> _rules;
    /**
     * Created on first use by getRuleIndexer.
     */
    private RuleIndexer _ruleIndexer;

    public JenaRuleDriver() {
      _rules = new HashMap<String, Rule>();
    }

    @Override
    public void insertRule(String graph, com.calvilia.triplestore.sparulmapper.Rule rule) throws TripleStoreException {
      // Check if the rule reasoner is active
      if (!"GenericRuleReasoner".equals(getReasonerName())) {
        // Without the rule reasoner, an insert is refused with FEATURE_NOT_SUPPORTED, while
        // deleteRule in the same situation only logs a warning.
        String msg = "Trying to insert a rule, but no rule reasoner is active.";
        _log.warn(msg);
        throw new JenaException(TripleStoreException.FEATURE_NOT_SUPPORTED, msg);
      }

      if (!_modelMaker.hasModel(graph)) {
        _log.warn("Model '" + graph + "' does not exist.");
        return;
      }
      String prefixes = "@prefix a: <" + graph + "/a/>.\n" + "@prefix prop: <" + graph + "/property/>.\n" +
          "@prefix cat: <" + graph + "/category/>.\n" + "@prefix rdf: <" + Namespace.RDF_NS + ">.\n";
      // The cast holds because the reasoner-name check above admits only GenericRuleReasoner.
      RuleReasoner grr = (RuleReasoner) _reasoner;
      try {
        // Parsing checks the rule URI's syntax and the object is discarded; an invalid URI becomes
        // INVALID_URI.
        new URI(rule.getRuleURI());
        // rule.uri is a valid URI
        String jenaRuleText = prefixes + "[" + rule.getRuleURI() + ": " + rule.getNativeRuleText() + "]";
        // The text is wrapped as "[uri: body]", which names the rule with its URI in Jena's rule
        // syntax.
        BufferedReader sr = new BufferedReader(new StringReader(jenaRuleText));
        List<Rule> jenarule = Rule.parseRules(Rule.rulesParserFromReader(sr));
        // Only the first parsed rule is kept, and a rule with an existing URI replaces the earlier
        // one.
        _rules.put(rule.getRuleURI(), jenarule.get(0));
        // The whole map is pushed to the reasoner in the map's iteration order, replacing its
        // previous rule list.
        grr.setRules(Arrays.asList(_rules.values().toArray(new Rule[_rules.size()])));
        // Invalidate the inference models
        _infmodels.put(graph, null);
        _log.info("Added rule '" + rule.getRuleURI() + "': " + rule.getNativeRuleText());
      } catch (Rule.ParserException e) {
        _log.error(e);
        throw new JenaException(TripleStoreException.RULE_NOT_PARSABLE, rule.getNativeRuleText());
      } catch (URISyntaxException e) {
        _log.error(e);
        throw new JenaException(TripleStoreException.INVALID_URI, rule.getRuleURI());
      }
    }

    @Override
    public void deleteRule(String graph, String ruleID) throws TripleStoreException {
      if (!"GenericRuleReasoner".equals(getReasonerName())) {
        _log.warn("Trying to delete a rule, but no rule reasoner is active.");
        return;
      }
      if (!_modelMaker.hasModel(graph)) {
        _log.warn("Model '" + graph + "' does not exist.");
        return;
      }
      RuleReasoner grr = (RuleReasoner) _reasoner;
      _rules.remove(ruleID);
      // The rules are reset even when the ID was not in the map, which leaves the rule list the
      // same.
      grr.setRules(Arrays.asList(_rules.values().toArray(new Rule[_rules.size()])));
      // Invalidate the inference models
      _infmodels.put(graph, null);
      _log.info("Removed rule '" + ruleID + "'");
    }

    /**
     * Reads the rules from the reasoner itself rather than from the map, reports each one with its
     * name and its toString text as USER_DEFINED, and ignores the graph argument; without a rule
     * reasoner the list is empty.
     */
    public List<com.calvilia.triplestore.sparulmapper.Rule> getAllRules(String graph) {
      List<com.calvilia.triplestore.sparulmapper.Rule> rules = new ArrayList<com.calvilia.triplestore.sparulmapper.Rule>();
      if (!(_reasoner instanceof RuleReasoner)) {
        return rules;
      }
      RuleReasoner rr = (RuleReasoner) _reasoner;
      for (Object r : rr.getRules()) {
        Rule rule = (Rule) r;
        rules.add(com.calvilia.triplestore.sparulmapper.Rule.create(rule.getName(), rule.toString(), null, true, true, com.calvilia.triplestore.sparulmapper.Rule.RuleType.USER_DEFINED));
      }
      return rules;
    }

    /**
     * Rebuilds the map from the reasoner's current rules, keeping rules with no name or with a
     * name that does not start with "userdef_". Rules without a name share the single null key, so
     * only the last of them is kept.
     */
    private void initRules() {
      _rules.clear();
      RuleReasoner rr = (RuleReasoner) _reasoner;
      for (Object r : rr.getRules()) {
        Rule rule = (Rule) r;
        if (rule.getName() == null || !rule.getName().startsWith("userdef_")) {
          _rules.put(rule.getName(), rule);
        } else {
          // This rule will be removed.
        }
      }
    }

    /**
     * Returns null, so no explanation service is available from this driver.
     */
    public IExplanation getExplanationService() {
      return null;
    }

    /**
     * Returns the rule's native text unchanged, whatever graph is named.
     */
    @Override
    public String formatRule(com.calvilia.triplestore.sparulmapper.Rule rule, String graph) {
      return rule.getNativeRuleText();
    }

    /**
     * A new JenaRuleSerializer is created for each call, and null is passed as its third argument.
     */
    @Override
    public String serializeRule(Rule rule, String graph) {
      RuleSerializer flSerializer = new JenaRuleSerializer();
      return flSerializer.serializeRule(rule, graph, null);
    }

    /**
     * Created once and bound to the enclosing driver, which the indexer receives as its argument.
     */
    public RuleIndexer getRuleIndexer() {
      if (_ruleIndexer == null) {
        _ruleIndexer = new JenaRuleIndexer(JenaDriver.this);
      }
      return _ruleIndexer;
    }

  }

  /**
   * Always throws FEATURE_NOT_SUPPORTED after logging the source and target graph names.
   */
  @Override
  public void copyGraph(String sourceGraph, String targetGraph) throws TripleStoreException {
    _log.error("Try to copy triples from " + sourceGraph + " to " + targetGraph);
    throw new TripleStoreException(TripleStoreException.FEATURE_NOT_SUPPORTED, "Jena does not yet sopport copyGraph.");
  }

  /**
   * Always false, so callers treat this driver as having no named-graph support.
   */
  @Override
  public boolean supportsNamedGraphs() {
    return false;
  }

  @Override
  public ModelMaker getModelMaker() {
    return _modelMaker;
  }

  /**
   * Uses getModel rather than openModel and returns null when that yields no model; the iterator
   * is returned without taking the model's lock.
   */
  @Override
  public StmtIterator listStatements(String graph) {
    Model m = _modelMaker.getModel(graph);
    if (m != null) {
      return m.listStatements();
    }
    return null;
  }

}
