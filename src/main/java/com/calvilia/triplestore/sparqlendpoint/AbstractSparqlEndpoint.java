/*
 * Serves queries against the triple store driver set through updateDriver and returns SPARQL-XML,
 * RDF text or a boolean results document. executeSelectQuery sends text that does not start with a
 * SPARQL keyword to the ASK parser through tryASK, and falls back to trySPARQL when that parsing
 * fails. Both paths build a Jena Query, pass it through the global rewriter manager, run
 * querySelect on the driver, decode the header row, wrap the rows with ResultMerger and then
 * rewrite the results. Construct, describe and ask queries go straight to the driver.
 * _cleanSemantics turns off result merging.
 */
package com.calvilia.triplestore.sparqlendpoint;

import com.calvilia.triplestore.ask2sparql.AskConcept;
import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.askparser.ASTAsk;
import com.calvilia.triplestore.askparser.AskParser;
import com.calvilia.triplestore.askparser.ParseException;
import com.calvilia.triplestore.drivers.ConceptCache;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.messagebroker.DriverUpdateListener;
import com.calvilia.triplestore.messagebroker.SMWSyncStoreJava;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDoubleVariableRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLOrderRewriter;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiMessages;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Implements a generic SPARQL endpoint for a triple store.
 */
public abstract class AbstractSparqlEndpoint implements DriverUpdateListener {

	private static final Logger _log = Logger
			.getLogger(AbstractSparqlEndpoint.class);

	/**
	 * Matches a LIMIT clause with its number in any letter case, e.g. "LIMIT 10" or "limit   5".
	 */
	protected static final Pattern _limitPattern = Pattern
			.compile("(?i)limit\\s+\\d+");
	/**
	 * Anchored at the start of the trimmed text. Only all-lowercase or all-uppercase keywords
	 * match, so "Select ..." is not recognised here and goes to the ASK parser first.
	 */
	protected static final Pattern _sparqlIndicator = Pattern
			.compile("^(base|prefix|select|construct|describe|ask|BASE|PREFIX|SELECT|CONSTRUCT|DESCRIBE|ASK)");
	protected static final Pattern _sparqlConstructIndicator = Pattern
			.compile("^(construct|CONSTRUCT)");
	protected static final Pattern _sparqlDescribeIndicator = Pattern
			.compile("^(describe|DESCRIBE)");

	/**
	 * Ready-made SPARQL-XML document with no head and no results.
	 */
	public static final String EMPTY_SPARQL_RESULT = "<?xml version=\"1.0\"?>"
			+ "<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\"/>";
	/**
	 * executeAskQuery returns this constant or FALSE_SPARQL_RESULT as-is, depending on the
	 * driver's boolean.
	 */
	public static final String TRUE_SPARQL_RESULT = "<?xml version=\"1.0\"?>"
			+ "<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
			+ "<boolean>true</boolean>\r\n" + "</sparql>";
	public static final String FALSE_SPARQL_RESULT = "<?xml version=\"1.0\"?>"
			+ "<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
			+ "<boolean>false</boolean>\r\n" + "</sparql>";
	public static final String EMPTY_RDF_DOC = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>";
	protected ITripleStoreDriver _driver;
	/**
	 * When true, ResultMerger never merges rows, and trySPARQL skips the order rewriter.
	 */
	protected boolean _cleanSemantics;
	/**
	 * Charset name handed to SparqlXMLSerializer. It is only set by updateDriver.
	 */
	protected String _charsetencoding;
	protected String _defaultGraph;

	public void setCleanSemantics(boolean cleanSemantics) {
		this._cleanSemantics = cleanSemantics;
		// Changing clean semantics also resets the default graph to an empty string. If both are
		// configured, call setDefaultGraph after this.
		_defaultGraph = "";
	}
	
	public void setDefaultGraph(String defaultGraph) {
		_defaultGraph = defaultGraph;
	}

	@Override
	public void updateDriver(ITripleStoreDriver driver) {
		this._driver = driver;
		// A missing or unsupported charset name falls back to UTF-8. For example, an unknown name
		// such as "FOO" logs a warning and keeps UTF-8.
		String charsetName = driver.getConfig().getProperty(
				"TSC.SPARQL_Charset_Enc");

		if (charsetName == null) {
			_charsetencoding = "UTF-8";
			_log.info("Using UTF-8 for SPARQL-XML response creation.");
		} else {
			if (!Charset.isSupported(charsetName)) {
				_charsetencoding = "UTF-8";
				_log.warn("Charset " + charsetName
						+ " is not supported. Using UTF-8 instead.");
			} else {
				_charsetencoding = charsetName;
				_log.info("Using " + charsetName
						+ " for SPARQL-XML response creation.");
			}
		}

	}

	/**
	 * Handles a generic query. Tries to parse it in ASK. If this fails, it is
	 * fed into the SPARQL parser. The result is returned as SPARQLXML.
	 */
	protected String executeSelectQuery(String queryText, String graph,
			String params) throws QueryRequestRefused, MalformedQuery {
		SPARQLResult[][] sparqlResults;
		
		// Dont allow query processing if no driver is found.
		if (this._driver == null) {
			_log.warn("Trying to query triplestore without driver loaded.");
			throw new QueryRequestRefused();
		}

		// Trimming must come before the keyword match because the indicator pattern is anchored at
		// the first character.
		queryText = queryText.trim();
		if (queryText.isEmpty()) {
			throw new MalformedQuery("Query is empty. This is not allowed.");
		}

		// Convert param to a list
		List<String> parameterList = Arrays.asList(params.split("\\|"));
		// params must not be null. An empty string still yields a one-element list holding "",
		// because split never returns an empty array here.
		AskParams askParams = AskParams.parseParams(parameterList);
		
		_log.debug("[Query text] " + queryText);
		_log.debug("[Query parameters] " + params);

		try {
			try {
				Matcher m = _sparqlIndicator.matcher(queryText);
				// Throwing ParseException reuses the catch below. SPARQL-looking text therefore
				// skips the ASK parser, and any real ASK parse failure also ends up in trySPARQL.
				if (m.find()) {
					throw new ParseException(
							"Found Sparql keyword - skipping ASK parser.");
				}
				
				sparqlResults = tryASK(queryText, graph, askParams);
				String xmlResult = SparqlXMLSerializer.toSPARQLXML(
						sparqlResults,_charsetencoding);
				_log.debug(xmlResult);
				return xmlResult;

			} catch (ParseException e) {
				sparqlResults = trySPARQL(queryText, graph, askParams);
				String xmlResult = SparqlXMLSerializer.toSPARQLXML(
						sparqlResults,_charsetencoding);
				_log.debug(xmlResult);
				return xmlResult;
			}

		} catch (TripleStoreException e) {
			// Driver failures and serializer failures both reach the caller as refused requests.
			// The serializer case carries the English message text.
			_log.error(e);
			throw new QueryRequestRefused("Internal error: " + e.getMessage());
		} catch (XMLStreamException e) {
			_log.error(e);
			throw new QueryRequestRefused(
					WikiMessages.XML_SERIALIZER_PROBLEM.getTranslation("en"));
		}

	}

	protected String executeConstructQuery(String queryText,
			String defaultgraph, String params) throws QueryRequestRefused,
			MalformedQuery {

		// Dont allow query processing if no driver is found.
		if (this._driver == null) {
			_log.warn("Trying to query triplestore without driver loaded.");
			throw new QueryRequestRefused();
		}

		queryText = queryText.trim();
		if (queryText.isEmpty()) {
			throw new MalformedQuery("Query is empty. This is not allowed.");
		}

		// Each "key=value" piece becomes an entry, and a piece without '=' maps to "true". A piece
		// such as "a=b=c" splits into three parts and is dropped.
		Map<String, String> constructParams = new HashMap<String, String>();

		String[] parameters = params.split("\\|");
		for (String p : parameters) {
			String str[] = p.split("=");
			if (str.length == 2) {
				constructParams.put(str[0], str[1]);
			} else if (str.length == 1) {
				constructParams.put(str[0], "true");
			}
		}

		_log.debug("[Query text] " + queryText);
		_log.debug("[Query parameters] " + params);

		try {
			return _driver.queryConstruct(queryText, defaultgraph, true);
		} catch (TripleStoreException e) {
			_log.error(e);
			throw new QueryRequestRefused("Internal error: " + e.getMessage());
		}
	}

	protected String executeDescribeQuery(String queryText,
			String defaultgraph, String params) throws QueryRequestRefused,
			MalformedQuery {

		// Dont allow query processing if no driver is found.
		if (this._driver == null) {
			_log.warn("Trying to query triplestore without driver loaded.");
			throw new QueryRequestRefused();
		}

		queryText = queryText.trim();
		if (queryText.isEmpty()) {
			throw new MalformedQuery("Query is empty. This is not allowed.");
		}

		_log.debug("[Query text] " + queryText);
		_log.debug("[Query parameters] " + params);

		try {
			return _driver.queryDescribe(queryText, defaultgraph, true);
		} catch (TripleStoreException e) {
			_log.error(e);
			throw new QueryRequestRefused("Internal error: " + e.getMessage());
		}
	}

	protected String executeAskQuery(String queryText, String defaultgraph, String params)
			throws QueryRequestRefused, MalformedQuery {

		// Dont allow query processing if no driver is found.
		if (this._driver == null) {
			_log.warn("Trying to query triplestore without driver loaded.");
			throw new QueryRequestRefused();
		}

		queryText = queryText.trim();
		if (queryText.isEmpty()) {
			throw new MalformedQuery("Query is empty. This is not allowed.");
		}

		_log.debug("[Query text] " + queryText);
		_log.debug("[Query parameters] " + params);

		try {
			// Maps the driver's boolean onto one of the two canned SPARQL-XML boolean documents.
			return _driver.queryAsk(queryText, defaultgraph, true) ? TRUE_SPARQL_RESULT
					: FALSE_SPARQL_RESULT;
		} catch (TripleStoreException e) {
			_log.error(e);
			throw new QueryRequestRefused("Internal error: " + e.getMessage());
		}

	}

	/**
	 * Executes a SPARQL query after passing it through the registered
	 * rewriters; the results are rewritten as well.
	 * 
	 * @param sparqlQueryText
	 *            SPARQL query
	 * @param wikiGraph
	 *            graph to query
	 * @param askParams
	 *            query parameters
	 * @return Table of results.
	 * @throws MalformedQuery
	 * @throws TripleStoreException
	 * @throws QueryRequestRefused
	 * @throws XMLStreamException 
	 */
	public SPARQLResult[][] trySPARQL(String sparqlQueryText, String wikiGraph,
			AskParams askParams) throws TripleStoreException, MalformedQuery,
			QueryRequestRefused, XMLStreamException {
	
		try {
			// Parsed in the driver's own query syntax. Any QueryException in this block, from
			// parsing or from rewriting, becomes MalformedQuery carrying the query text.
			Query origQuery = QueryFactory.create(sparqlQueryText, _driver.getQuerySyntax());
			
			Query rewrittenQuery = SMWSyncStoreJava.SPARQLRewriterManager.getInstance()
					.fireRewriteQuery(origQuery, askParams, wikiGraph);


			// Here merging happens only on an explicit TRUE; in tryASK an unset value merges too.
			// When merging without clean semantics, the order rewriter runs after the registered
			// rewriters, with null parameters.
			boolean merge = askParams.shouldBeMerged() == AskParams.ExtBoolean.TRUE;
			if (merge && !_cleanSemantics) {
				SPARQLRewriter orderByRewriter = new SPARQLOrderRewriter(this._driver);
				rewrittenQuery = orderByRewriter.rewriteQuery(rewrittenQuery, null, wikiGraph);
			}

			String rewrittenSparqlQueryText = rewrittenQuery.toString();
			if (!origQuery.toString().equals(rewrittenSparqlQueryText)) {
				_log.debug("SPARQL query (rewritten): " + rewrittenSparqlQueryText);
			} else {
				_log.debug("SPARQL query: " + rewrittenSparqlQueryText);
			}
			
			sparqlQueryText = rewrittenSparqlQueryText;

			// Reasoning is on when the parameter is unset or TRUE, and off only for any other
			// value.
			boolean reasoning = (askParams.isReasoning() == AskParams.ExtBoolean.NOTSET || askParams.isReasoning() == AskParams.ExtBoolean.TRUE);
			long start = System.currentTimeMillis();
			Node[][] result = _driver.querySelect(sparqlQueryText, wikiGraph,
					reasoning);
			long end = System.currentTimeMillis();
			// Milliseconds become seconds, e.g. 1500 ms logs 1.5 s. result.length - 1 is logged as
			// the row count because row 0 holds the variable names, so an empty array logs -1.
			double dtime = (end - start) / 1000.0;
			_log.info("SPARQL query duration: " + dtime + " s. "
					+ (result.length - 1) + " results.");

			// Only the header row is decoded back to variable names; data rows are left untouched.
			if( result.length > 0 ) {
				for (int i = 0; i < result[0].length; i++) {
					result[0][i] = Util.decodeAsAlphanumericVariable(result[0][i]);
				}
			}
			
			// Clean semantics forces no merging, whatever the merge parameter says.
			SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(result, _cleanSemantics ? false
					: merge);

			// Registered result rewriters run last, on the already encapsulated table.
			sparqlResults = SMWSyncStoreJava.SPARQLRewriterManager.getInstance().fireRewriteResult(
					sparqlResults, askParams, wikiGraph);

			return sparqlResults;
		} catch (QueryException e) {
			throw new MalformedQuery(sparqlQueryText + " Reason: "
					+ e.getMessage());
		}
	}

	/**
	 * Translates an ASK query to SPARQL and executes it.
	 * 
	 * @param queryText
	 *            ASK query
	 * @param wikiGraph
	 *            graph to query
	 * @param askParams
	 *            query parameters
	 * @return Table of results.
	 * @throws ParseException
	 * @throws MalformedQuery
	 * @throws TripleStoreException
	 * @throws QueryRequestRefused
	 * @throws XMLStreamException 
	 */
	public SPARQLResult[][] tryASK(String queryText, String wikiGraph,
			AskParams askParams) throws ParseException, TripleStoreException,
			MalformedQuery, QueryRequestRefused, XMLStreamException {
		// Retrieve concept mapping. Note, this should return the concepts that
		// belong to the queried graph only
		Map<String, AskConcept> concepts = ConceptCache.getInstance()
				.getConceptMap(wikiGraph);
		// The graph's concepts and language hint drive parsing. A ParseException propagates to
		// executeSelectQuery, which then retries the text as SPARQL.
		ASTAsk ast = AskParser.parse(queryText,
				SMWUtil.getGraphLanguageHint(_driver, wikiGraph), concepts);
		
		// Filled with the types of the property names used in the query; toSPARQL needs them to
		// translate values.
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();

		// Retrieve property types. Note, this should return the property types
		// that belong to the queried graph only
		SMWUtil.getPropertyTypes(propTypes, _driver,
				AskParser.getPropertyNames(ast), wikiGraph);

		// A base URI parameter replaces the graph name for everything below: the base-URI lookup,
		// rewriting and the driver query. The concepts and property types above were still fetched
		// for the original graph.
		if (askParams.getBaseURI() != null) {
			wikiGraph = askParams.getBaseURI();
		}

		String baseURI = SMWUtil.getBaseURI(_driver, wikiGraph);
		// Without a stored base URI the ASK query cannot be translated, so the request is refused
		// until the graph is synchronised.
		if (baseURI == null) {
			throw new QueryRequestRefused(
					"No base URI defined for " + wikiGraph
							+ ". Please synchronize with wiki.");

		}

		// Translate ASK syntax to SPARQL
		String sparqlQueryText = ast.toSPARQL(baseURI, propTypes, askParams, _driver.getSPARQLModifier());

		_log.debug("ASK query: " + queryText);
		try {
			// Same parse, rewrite and logging sequence as in trySPARQL, except that no order
			// rewriter is applied.
			Query origQuery = QueryFactory.create(sparqlQueryText, _driver.getQuerySyntax());
			Query rewrittenQuery = SMWSyncStoreJava.SPARQLRewriterManager.getInstance()
					.fireRewriteQuery(origQuery, askParams, wikiGraph);
			String rewrittenSparqlQueryText = rewrittenQuery.toString();

			if (!origQuery.toString().equals(rewrittenSparqlQueryText)) {
				_log.debug("SPARQL query (rewritten): " + rewrittenSparqlQueryText);
			} else {
				_log.debug("SPARQL query: " + rewrittenSparqlQueryText);
			}
			
			sparqlQueryText = rewrittenSparqlQueryText;

			boolean reasoning = (askParams.isReasoning() == AskParams.ExtBoolean.NOTSET || askParams.isReasoning() == AskParams.ExtBoolean.TRUE);
			long start = System.currentTimeMillis();
			Node[][] result = this._driver.querySelect(sparqlQueryText,
					wikiGraph, reasoning);
			long end = System.currentTimeMillis();
			double dtime = (end - start) / 1000.0;
			_log.info("SPARQL query duration: " + dtime + " s. "
					+ (result.length - 1) + " results.");

			if( result.length > 0 ) {
				for (int i = 0; i < result[0].length; i++) {
					result[0][i] = Util.decodeAsAlphanumericVariable(result[0][i]);
				}
			}
			
			SPARQLResult[][] sparqlResults;
			// For ASK queries merging is on by default: TRUE or unset merges. Only another value,
			// or clean semantics, turns it off.
			if (!this._cleanSemantics) {
				boolean merge = askParams.shouldBeMerged() == AskParams.ExtBoolean.TRUE
						|| askParams.shouldBeMerged() == AskParams.ExtBoolean.NOTSET;

				sparqlResults = ResultMerger.encapsulate(result, merge);
				
			} else {
				sparqlResults = ResultMerger.encapsulate(result, false);
			}

			// The double-variable rewriter is applied to the results before the registered result
			// rewriters.
			SPARQLRewriter r = new SPARQLDoubleVariableRewriter(_driver);
			r.rewriteResult(sparqlResults, askParams, wikiGraph);

			sparqlResults = SMWSyncStoreJava.SPARQLRewriterManager.getInstance().fireRewriteResult(
					sparqlResults, askParams, wikiGraph);
			return sparqlResults;
		} catch (QueryException e) {
			throw new MalformedQuery(sparqlQueryText + " Reason: "
					+ e.getMessage());
		}

	}

	/**
	 * Translates an ASK query to SPARQL.
	 * 
	 * @param query
	 *            ASK query
	 * @param parameters
	 *            query parameters separated by '|', may be null
	 * @param wikiGraph
	 *            graph the query refers to
	 * @param namespaces 
	 * @return The rewritten SPARQL query.
	 * @throws ParseException
	 * @throws TripleStoreException
	 */
	public String translateASK(String query, String parameters,
			String wikiGraph, String namespaces) throws ParseException, TripleStoreException {
		List<String> printOuts = new ArrayList<String>();
		// A null parameter string gives an empty parameter list instead of failing on split.
		if (parameters != null) {
			printOuts = Arrays.asList(parameters.split("\\|"));
		}
		AskParams askParams = AskParams.parseParams(printOuts);
		// Retrieve concept mapping. Note, this should return the concepts that
		// belong to the queried graph only
		Map<String, AskConcept> concepts = ConceptCache.getInstance()
				.getConceptMap(wikiGraph);
		ASTAsk ast = AskParser.parse(query, SMWUtil.getGraphLanguageHint(_driver, wikiGraph),
				concepts);


		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();

		// Retrieve property types. Note, this should return the property types
		// that belong to the queried graph only
		SMWUtil.getPropertyTypes(propTypes, _driver,
				AskParser.getPropertyNames(ast), wikiGraph);

		String baseURI;
		// Unlike tryASK, the base URI parameter is used directly as the base URI instead of as a
		// graph to look one up. A missing base URI raises IllegalStateException rather than
		// QueryRequestRefused.
		if (askParams.getBaseURI() != null) {
			baseURI = askParams.getBaseURI();
		} else {
			baseURI = SMWUtil.getBaseURI(_driver, wikiGraph);

			if (baseURI == null) {
				throw new IllegalStateException("No base URI defined for "
						+ wikiGraph + ". Please synchronize with wiki.");
			}

		}

		// namespaces is forwarded to the translation; the three-argument overload passes null.
		String sparqlQueryText = ast.toSPARQL(baseURI, propTypes, askParams, _driver.getSPARQLModifier(), namespaces);

		Query origQuery = QueryFactory.create(sparqlQueryText, _driver.getQuerySyntax());
		Query rewrittenQuery = SMWSyncStoreJava.SPARQLRewriterManager.getInstance()
				.fireRewriteQuery(origQuery, askParams, wikiGraph);
		// Serialised in the driver's syntax, whereas the execute paths use the default toString
		// before querying.
		return rewrittenQuery.toString(_driver.getQuerySyntax());
	}

	public String translateASK(String query, String parameters,
			String wikiGraph) throws ParseException, TripleStoreException {
		return translateASK(query, parameters, wikiGraph, null);
	}


}
