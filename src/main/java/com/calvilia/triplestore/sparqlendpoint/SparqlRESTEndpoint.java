package com.calvilia.triplestore.sparqlendpoint;

import com.calvilia.triplestore.askparser.ParseException;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.management.ManagementException;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.Error;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.Error.ErrorType;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.SPARQLQuery;
import com.calvilia.triplestore.sparqlendpoint.tree.Message.TreeQuery;
import com.calvilia.triplestore.sparqlendpoint.tree.SPARQLtoTree;
import com.calvilia.triplestore.sparqlendpoint.tree.TreeToSPARQL;
import com.calvilia.triplestore.sparqlendpoint.tree.UnsupportedSPARQLException;
import com.googlecode.protobuf.format.JsonFormat;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.openrdf.query.MalformedQueryException;

/**
 * REST-based SPARQL endpoint.
 * 
 * 
 * this is the publicly available SPARQL-XML endpoint.
 * 
 */
@Path("/sparql")
public class SparqlRESTEndpoint extends AbstractSparqlEndpoint {
	private static Logger _log = Logger.getLogger(SparqlRESTEndpoint.class);
	private SPARQLNamedGraphRewriter namedGraphRewriter = new SPARQLNamedGraphRewriter();
	/**
	 * Every response, errors included, carries this header with "*" so that browser pages from any
	 * origin can read the body.
	 */
	private static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";

	/**
	 * Responds to SPARQL queries, sent via http GET.
	 * 
	 * @param queryText
	 *            the query
	 * @param graph
	 *            the default graph
	 * @param namedGraphs
	 *            the named graphs
	 * @param parameters
	 *            the parameters
	 * @return the response
	 */

	@GET
	@Produces("application/sparql-results+xml")
	public Response sparqlGET(@QueryParam("query") String queryText,
			@QueryParam("default-graph-uri") String graph,
			@QueryParam("named-graph-uri") List<String> namedGraphs,
			@QueryParam("params") String parameters) {

		try {

			// This check runs first, so a missing query yields a 400 and no parse is attempted on
			// null.
			if (queryText == null) {
				_log.error("no query set");
				return Response
						.status(Status.BAD_REQUEST)
						.entity("No SPARQL/ASK query set. Use 'query' parameter.")
						.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			}

			// An explicit default-graph-uri always overrides the configured _defaultGraph. When
			// named graphs are given, g may stay null and is passed on as null.
			String g = graph == null ? _defaultGraph : graph;

			// At least one graph source is required: a default graph, from the parameter or the
			// configuration, or a non-empty named-graph list.
			if (g == null && (namedGraphs == null || namedGraphs.isEmpty())) {
				_log.error("no graph(s) set");
				return Response
						.status(Status.BAD_REQUEST)
						.entity("No graph(s) set. Use either 'default-graph-uri' or 'named-graph-uri' parameter. A defaultgraph setting in tsc.properties is possible (TSC.Defaultgraph).")
						.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			}

			Query query;

			// Anything Jena cannot parse with the driver's syntax is not rejected. It is taken as
			// a wiki ASK query and passed unchanged, with the resolved default graph, to
			// executeSelectQuery. Named graphs are not applied on this path, and the rewriter
			// never sees the text.
			try {
				query = QueryFactory.create(queryText, _driver.getQuerySyntax());
			} catch (QueryException e) {
				_log.info("Wiki ASK query!");
				return Response
						.ok(executeSelectQuery(queryText, g, parameters == null ? "" : parameters))
						.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			}
			// From here on the executed text is re-serialized from the Query object, not taken
			// from queryText. Any change the rewriter makes to the object therefore reaches the
			// store.
			namedGraphRewriter.rewriteQuery(query, namedGraphs);

			// A query flagged DISTINCT also takes this path, ahead of the ASK check.
			if (query.isSelectType() || query.isDistinct() ) {
				_log.info("SPARQL SELECT query!");
				return Response.ok(
						executeSelectQuery(query.toString(Syntax.syntaxSPARQL),
								g, parameters == null ? "" : parameters)).header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
						.build();
			} else if (query.isAskType()) {
				_log.info("SPARQL ASK query!");
				return Response.ok(
						executeAskQuery(query.toString(Syntax.syntaxSPARQL), g,
								parameters == null ? "" : parameters)).header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
						.build();
			} else {
				// CONSTRUCT and DESCRIBE are still executed below, not refused, even though this
				// error is logged for them too. Only other query forms get the 400 at the end.
				_log.error("Query has wrong type (should be ASK or SELECT).");
				_log.debug("Query was: " + queryText);

				if (query.isConstructType()) {
					_log.info("SPARQL CONSTRUCT query!");
					return Response
							.ok(executeConstructQuery(
									query.toString(Syntax.syntaxSPARQL), g,
									parameters == null ? "" : parameters))
									.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
				} else if (query.isDescribeType()) {
					_log.info("SPARQL DESCRIBE query!");
					return Response
							.ok(executeDescribeQuery(
									query.toString(Syntax.syntaxSPARQL), g,
									parameters == null ? "" : parameters))
									.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
				}

				return Response
						.status(Status.BAD_REQUEST)
						.entity("Query has wrong type (should be ASK or SELECT).")
						.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			}

		} catch (QueryRequestRefused e) {
			// A refused request is reported as a 500, while a malformed query is the caller's
			// input and gets a 400. Other runtime exceptions are not caught here and pass on to
			// JAX-RS.
			_log.error(e);
			return Response
					.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getMessage())
					.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
		} catch (MalformedQuery e) {
			_log.error(e);
			return Response.status(Status.BAD_REQUEST)
					.entity(e.getMessage()).header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
					.build();
		}
	}

	/**
	 * This endpoint reads the query from 'queryp' instead of 'query' and otherwise delegates
	 * unchanged to sparqlGET.
	 */
	@GET
	@Path("/performance")
	@Produces("application/sparql-results+xml")
	public Response sparqlGET2(@QueryParam("queryp") String queryText,
			@QueryParam("default-graph-uri") String graph,
			@QueryParam("named-graph-uri") List<String> namedGraphs,
			@QueryParam("params") String parameters) {
		return sparqlGET(queryText, graph, namedGraphs, parameters);
	}

	/**
	 * Responds to SPARQL queries, sent via http POST.
	 * 
	 * @param queryText
	 *            the query
	 * @param graph
	 *            the default graph
	 * @param namedGraphs
	 *            the named graphs
	 * @param parameters
	 *            the parameters
	 * @return the response
	 */

	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/sparql-results+xml")
	public Response sparqlPOST(@FormParam("query") String queryText,
			@FormParam("default-graph-uri") String graph,
			@FormParam("named-graph-uri") List<String> namedGraphs,
			@FormParam("params") String parameters) {
		// Form fields missing from the body arrive as null and are handled the same way as missing
		// query parameters.
		return sparqlGET(queryText, graph, namedGraphs, parameters);
	}

	/**
	 * This method shares the path of sparqlGET but produces RDF/XML, and JAX-RS chooses between
	 * the two by the request's Accept header. It mirrors sparqlGET with the preferred forms
	 * swapped: CONSTRUCT and DESCRIBE first, then SELECT and ASK as a fallback.
	 */
	@GET
	@Produces("application/rdf+xml")
	public Response sparqlGET_Construct(@QueryParam("query") String queryText,
			@QueryParam("default-graph-uri") String graph,
			@QueryParam("named-graph-uri") List<String> namedGraphs,
			@QueryParam("params") String parameters) {

		try {

			if (queryText == null) {
				_log.error("no query set");
				return Response.status(Status.BAD_REQUEST)
						.entity("No SPARQL query set. Use 'query' parameter.").header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
						.build();
			}

			// There is no wiki ASK fallback here, so a parse failure reaches the catch-all below
			// as a 400. Parsing and rewriting also happen before the graph check, so a malformed
			// query is reported even when no graph is set.
			Query query = QueryFactory.create(queryText, _driver.getQuerySyntax());
			namedGraphRewriter.rewriteQuery(query, namedGraphs);

			String g = graph == null ? _defaultGraph : graph;

			if (g == null && (namedGraphs == null || namedGraphs.isEmpty())) {
				_log.error("no graph(s) set");
				return Response
						.status(Status.BAD_REQUEST)
						.entity("No graph(s) set. Use either 'default-graph-uri' or 'named-graph-uri' parameter. A defaultgraph setting in tsc.properties is possible (TSC.Defaultgraph).")
						.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			}

			if (query.isConstructType()) {
				_log.info("SPARQL CONSTRUCT query!");
				return Response
						.ok(executeConstructQuery(
								query.toString(Syntax.syntaxSPARQL), g,
								parameters == null ? "" : parameters))
								.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			} else if (query.isDescribeType()) {
				_log.info("SPARQL DESCRIBE query!");
				return Response
						.ok(executeDescribeQuery(
								query.toString(Syntax.syntaxSPARQL), g,
								parameters == null ? "" : parameters))
								.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
			} else {
				_log.error("Query has wrong type (should be DECRIBE or CONSTRUCT).");
				_log.debug("Query was: " + queryText);

				if (query.isSelectType()) {
					_log.info("SPARQL SELECT query!");
					return Response.ok(
							executeSelectQuery(
									query.toString(Syntax.syntaxSPARQL), g,
									parameters == null ? "" : parameters))
									.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
				} else if (query.isAskType()) {
					_log.info("SPARQL ASK query!");
					return Response
							.ok(executeAskQuery(
									query.toString(Syntax.syntaxSPARQL), g,
									parameters == null ? "" : parameters))
									.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").build();
				}

				return Response
						.status(Status.BAD_REQUEST)
						.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
						.entity("Query has wrong type (should be DECRIBE or CONSTRUCT).")
						.build();
			}

		} catch (Exception e) {
			// Every exception here, including failures during execution, becomes a 400 whose body
			// is only the exception message. Nothing is logged.
			return Response.status(Status.BAD_REQUEST).header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
					.entity(e.getMessage()).build();
		}
	}

	@POST
	@Produces("application/rdf+xml")
	public Response sparqlPOST_Construct(
			@FormParam("query") String queryText,
			@FormParam("default-graph-uri") String graph,
			@FormParam("named-graph-uri") List<String> namedGraphs,
			@FormParam("params") String parameters) {

		return sparqlGET_Construct(queryText, graph,namedGraphs, parameters);
	}

	/**
	 * Translation of ASK queries.
	 * 
	 * @param query
	 *            the query
	 * @param parameters
	 *            the parameters
	 * @param graph
	 *            the baseuri
	 * @param namespaces
	 *            the namespaces
	 * @return the response
	 */
	@POST
	@Path("/translateASK")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("text/plain")
	public Response translateASKPOST(@FormParam("query") String query,
			@FormParam("parameters") String parameters,
			@FormParam("baseuri") String graph,
			@FormParam("namespaces") String namespaces) {

		// Management and parse failures come from the caller's input and return 400, while
		// triple-store failures return 500. Other exceptions propagate.
		try {
			String sparql = super.translateASK(query, parameters, graph,
					namespaces);
			return Response.ok(sparql).header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
					.build();
		} catch (ManagementException e) {
			_log.error(e);
			return Response.status(Status.BAD_REQUEST)
					.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").entity(e.getMessage())
					.build();
		} catch (ParseException e) {
			_log.error(e);
			return Response.status(Status.BAD_REQUEST)
					.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").entity(e.getMessage())
					.build();
		} catch (TripleStoreException e) {
			_log.error(e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*").entity(e.getMessage())
					.build();
		}
	}

	/**
	 * Translate ask get.
	 * 
	 * @param query
	 *            the query
	 * @param parameters
	 *            the parameters
	 * @param graph
	 *            the baseuri
	 * @param namespaces
	 *            the namespaces
	 * @return the response
	 */
	@GET
	@Path("/translateASK")
	@Produces("text/plain")
	public Response translateASKGET(@QueryParam("query") String query,
			@QueryParam("parameters") String parameters,
			@QueryParam("baseuri") String graph,
			@QueryParam("namespaces") String namespaces) {
		// GET shares the POST logic; only the source of the parameters differs.
		return translateASKPOST(query, parameters, graph, namespaces);
	}

	// ==========================================================================================
	// ==============treeToSPARQL operation==============
	// ==========================================================================================

	/**
	 * Takes a tree representation of a query and returns an equivalent query in
	 * SPARQL format.
	 * 
	 * This operation is part of a REST call via the HTTP GET method.
	 * 
	 * Query parameters:
	 * 
	 * tree - the model of the SPARQL query in a JSON string composed of
	 * arguments as described in the SPARQL Editor interface (following the
	 * structure of the Message.TreeQuery protobuf message).
	 * 
	 * Return value:
	 * 
	 * The converted SPARQL query in JSON format following the structure of the
	 * Message.SPARQLQuery protobuf message
	 * 
	 * Http response codes:
	 * 
	 * 200 - OK 400 - Bad Request
	 * 
	 * @param tree
	 *            JSON string specifying the query
	 * @return JSON response containing either the SPARQL query or an error
	 */
	@GET
	@Path("/treeToSPARQL")
	@Produces(MediaType.APPLICATION_JSON)
	public Response treeToSPARQLget(@QueryParam(value = "tree") String tree) {
		return treeToSPARQL(tree);
	}

	/**
	 * Takes a tree representation of a query and returns an equivalent query in
	 * SPARQL format.
	 * 
	 * This operation is part of a REST call via the HTTP POST method.
	 * 
	 * Request parameters are accepted in the posted form.
	 * 
	 * Query parameters:
	 * 
	 * tree - the model of the SPARQL query in a JSON string composed of
	 * arguments as described in the SPARQL Editor interface (following the
	 * structure of the Message.TreeQuery protobuf message).
	 * 
	 * Return value:
	 * 
	 * The converted SPARQL query in JSON format following the structure of the
	 * Message.SPARQLQuery protobuf message
	 * 
	 * Http response codes:
	 * 
	 * 200 - OK 400 - Bad Request
	 * 
	 * @param tree
	 *            JSON string specifying the query
	 * @return JSON response containing either the SPARQL query or an error
	 */
	@POST
	@Path("/treeToSPARQL")
	@Produces(MediaType.APPLICATION_JSON)
	public Response treeToSPARQLpost(@FormParam("tree") String tree) {
		return treeToSPARQL(tree);
	}


	/**
	 * Takes a tree representation of a query and returns an equivalent query in
	 * SPARQL format without the explicit specification of the namespaces.
	 * 
	 * This operation is part of a REST call via the HTTP POST method.
	 * 
	 * 
	 * Query parameters:
	 * 
	 * tree - the model of the SPARQL query in a JSON string composed of
	 * arguments as described in the SPARQL Editor interface (following the
	 * structure of the Message.TreeQuery protobuf message).
	 * 
	 * Return value:
	 * 
	 * The converted SPARQL query in JSON format following the structure of the
	 * Message.SPARQLQuery protobuf message
	 * 
	 * Http response codes:
	 * 
	 * 200 - OK 400 - Bad Request
	 * 
	 * @param tree
	 *            JSON string specifying the query
	 * @return JSON response containing either the SPARQL query or an error
	 */
	@POST
	@Path("/treeToSPARQL_noNamespaces")
	@Produces(MediaType.APPLICATION_JSON)
	public Response treeToSPARQL_noNamespacesPost(@FormParam("tree") String tree) {
		return treeToSPARQL_noNamespaces(tree);
	}

	/**
	 * Takes a tree representation of a query and returns an equivalent query in
	 * SPARQL format without the explicit specification of the namespaces.
	 * 
	 * This operation is part of a REST call via the HTTP GET method.
	 * 
	 * 
	 * Query parameters:
	 * 
	 * tree - the model of the SPARQL query in a JSON string composed of
	 * arguments as described in the SPARQL Editor interface (following the
	 * structure of the Message.TreeQuery protobuf message).
	 * 
	 * Return value:
	 * 
	 * The converted SPARQL query in JSON format following the structure of the
	 * Message.SPARQLQuery protobuf message
	 * 
	 * Http response codes:
	 * 
	 * 200 - OK 400 - Bad Request
	 * 
	 * @param tree
	 *            JSON string specifying the query
	 * @return JSON response containing either the SPARQL query or an error
	 */
	@GET
	@Path("/treeToSPARQL_noNamespaces")
	@Produces(MediaType.APPLICATION_JSON)
	public Response treeToSPARQL_noNamespacesGet(@QueryParam("tree") String tree) {
		return treeToSPARQL_noNamespaces(tree);
	}

	// ============ End of treeToSPARQL operation ================

	// ==========================================================================================
	// ==============sparqlToTree operation==============
	// ==========================================================================================

	/**
	 * Takes a SPARQL query and returns an equivalent tree representation of the
	 * query.
	 * 
	 * This operation is part of a REST call via the HTTP GET method.
	 * 
	 * Query parameters:
	 * 
	 * sparql - the SPARQL query string.
	 * 
	 * Return value:
	 * 
	 * The converted tree representation of the SPARQL query as a JSON string
	 * composed of
	 * arguments as described in the SPARQL Editor interface (following the
	 * structure of the Message.TreeQuery protobuf message).
	 * 
	 * Http response codes:
	 * 
	 * 200 - OK 400 - Bad Request
	 * 
	 * @param sparql
	 *            the SPARQL query
	 * @return JSON response containing either the tree model of the query or an error
	 */
	@GET
	@Path("/sparqlToTree")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sparqlToTreeGet(@QueryParam(value = "sparql") String sparql) {
		return sparqlToTree(sparql);
	}

	/**
	 * Takes a SPARQL query and returns an equivalent tree representation of the
	 * query.
	 * 
	 * This operation is part of a REST call via the HTTP POST method.
	 * 
	 * Request parameters are accepted in the posted form.
	 * 
	 * Query parameters:
	 * 
	 * sparql - the SPARQL query string.
	 * 
	 * Return value:
	 * 
	 * The converted tree representation of the SPARQL query as a JSON string
	 * composed of
	 * arguments as described in the SPARQL Editor interface (following the
	 * structure of the Message.TreeQuery protobuf message).
	 * 
	 * Http response codes:
	 * 
	 * 200 - OK 400 - Bad Request
	 * 
	 * @param sparql
	 *            the SPARQL query
	 * @return JSON response containing either the tree model of the query or an error
	 */
	@POST
	@Path("/sparqlToTree")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sparqlToTreePost(@FormParam("sparql") String sparql) {
		return sparqlToTree(sparql);
	}

	// ============ End of sparqlToTree operation ================

	/**
	 * Generates the SPARQL equivalent of the query defined as a tree model
	 * 
	 * @param treeJSON
	 *            tree model of the query
	 * @return HTTP response containing either the SPARQL equivalent of the tree
	 *         model or an error
	 */
	private Response treeToSPARQL(String treeJSON) {
		// A missing argument gets the same JSON Error shape, of type ARGUMENTS, as a malformed
		// tree.
		if (treeJSON == null) {
			return errorResponse(ErrorType.ARGUMENTS,
					"Argument 'tree' is missing");
		}

		TreeQuery.Builder builder = TreeQuery.newBuilder();
		try {
			// This merges into a fresh builder, so fields absent from the JSON keep their protobuf
			// defaults. A parse error becomes an ARGUMENTS error.
			JsonFormat.merge(treeJSON, builder);
		} catch (JsonFormat.ParseException e) {
			return errorResponse(ErrorType.ARGUMENTS, e.getMessage());
		}

		TreeQuery treeQuery = builder.build();

		String sparql = TreeToSPARQL.convert(treeQuery);

		SPARQLQuery query = SPARQLQuery.newBuilder().setQuery(sparql).build();
		
		String json = JsonFormat.printToString(query);

		// The JSON is produced as a string by JsonFormat and sent as the entity with an explicit
		// JSON content type.
		return Response.ok().header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
				.type(MediaType.APPLICATION_JSON_TYPE).entity(json).build();
	}

	/**
	 * Generates the SPARQL equivalent of the query defined as a tree model without namespaces.
	 * 
	 * @param treeJSON
	 *            tree model of the query
	 * @return HTTP response containing either the SPARQL equivalent of the tree
	 *         model or an error
	 */
	private Response treeToSPARQL_noNamespaces(String treeJSON) {
		if (treeJSON == null) {
			return errorResponse(ErrorType.ARGUMENTS,
					"Argument 'tree' is missing");
		}

		TreeQuery.Builder builder = TreeQuery.newBuilder();
		try {
			JsonFormat.merge(treeJSON, builder);
		} catch (JsonFormat.ParseException e) {
			return errorResponse(ErrorType.ARGUMENTS, e.getMessage());
		}

		TreeQuery treeQuery = builder.build();

		// The SPARQL text is produced without PREFIX declarations. The namespaces are instead
		// copied from the input tree into the response, in their original order, so the response
		// still carries each prefix and its IRI.
		String sparql = TreeToSPARQL.convert_noNamespaces(treeQuery);
		
		 SPARQLQuery.Builder resultBuilder = SPARQLQuery.newBuilder();
		 
	 	 resultBuilder.clearNamespace();
		 
		 List<TreeQuery.Namespace> namespaceList = treeQuery.getNamespaceList();
		 for (int i=0; i<namespaceList.size(); i++) {
			 TreeQuery.Namespace namespace = namespaceList.get(i);
			 SPARQLQuery.Namespace namespaceBuilder = SPARQLQuery.Namespace.newBuilder()
				.setPrefix(namespace.getPrefix())
				.setNamespaceIri(namespace.getNamespaceIri())
				.build();
			 resultBuilder.addNamespace(namespaceBuilder);
		 }

		SPARQLQuery query = resultBuilder.setQuery(sparql).build();
		
		String json = JsonFormat.printToString(query);

		return Response.ok().header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
				.type(MediaType.APPLICATION_JSON_TYPE).entity(json).build();
	}
	
	
	
	/**
	 * Generates the tree model of a query written in SPARQL syntax.
	 * 
	 * @param sparql
	 *            query as a SPARQL string
	 * @return HTTP response containing either the tree model of the query or an
	 *         error
	 */
	private Response sparqlToTree(String sparql) {
		if (sparql == null) {
			return errorResponse(ErrorType.ARGUMENTS,
					"Argument 'sparql' is missing");
		}

		TreeQuery treeQuery;

		try {
			// Each failure kind maps to its own error type: MalformedQueryException becomes SYNTAX
			// and UnsupportedSPARQLException becomes SEMANTICS. Both are returned as 400.
			treeQuery = SPARQLtoTree.convert(sparql);
		} catch (MalformedQueryException e) {
			return errorResponse(ErrorType.SYNTAX, e.getMessage());
		} catch (UnsupportedSPARQLException e) {
			return errorResponse(ErrorType.SEMANTICS, e.getMessage());
		}

		String json = JsonFormat.printToString(treeQuery);

		return Response.ok().header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
				.type(MediaType.APPLICATION_JSON_TYPE).entity(json).build();
	}

	/**
	 * Builds and returns a HTTP bad request response containing the protobuf
	 * message {@link Error}.
	 * 
	 * @param type
	 *            the type of error
	 * @param message
	 *            the error message
	 * @return the HTTP response
	 */
	private Response errorResponse(ErrorType type, String message) {
		// All conversion errors share this shape: status 400 and a JSON-encoded Error message. The
		// content type is set explicitly because the body is a plain string.
		Error error = Error.newBuilder().setType(type).setError(message)
				.build();

		String json = JsonFormat.printToString(error);

		return Response.status(Status.BAD_REQUEST)
				.header(ACCESS_CONTROL_ALLOW_ORIGIN, "*")
				.type(MediaType.APPLICATION_JSON_TYPE).entity(json).build();
	}

}
