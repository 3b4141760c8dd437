/*
 * Checks how SPARQL built from ask queries is rewritten, first by the dataspace rewriter and then
 * by the metadata rewriter, by comparing the result with expected query text. The metadata
 * rewriter adds GRAPH blocks over provenance, rating and datasource graphs, plus one projected and
 * sorted variable for each requested metadata item. Most tests build AskParams from printout
 * strings, then generate or write a query and parse it with Jena's QueryFactory. They then run the
 * rewriters in that order and compare both sides after removeWhitespaces, so layout never matters.
 * A concrete subclass must supply the shared _driver, and initTripleStoreContent fills five named
 * graphs, several of whose URIs reappear in the expected queries.
 */
package com.calvilia.triplestore.rewriter;

import static com.calvilia.triplestore.util.TestUtil.removeWhitespaces;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.askparser.ASTAsk;
import com.calvilia.triplestore.askparser.AskParser;
import com.calvilia.triplestore.askparser.ParseException;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDataspaceRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLMetadataRewriter;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Abstract, so JUnit runs these tests only through a concrete subclass, which chooses the triple
 * store that backs the rewriters, the property-type lookups and the one real query execution.
 */
public abstract class MetadataRewriterTester {
	/**
	 * Starts as null and is never assigned in this class, yet every test passes it to the rewriter
	 * constructors, and several also pass it to SMWUtil.getPropertyTypes or querySelect, so a
	 * subclass must set it before any test method runs.
	 */
	protected TripleStoreDriver _driver = null;
	
	/**
	 * Creates five named graphs under one base URI and fills each from an N3 fixture, always
	 * creating a graph before loading into it. It is not called within this class, so the graphs
	 * exist only if a subclass invokes it before the tests that read the store.
	 */
	protected void initTripleStoreContent() throws IOException {
		// Prefix of every graph URI created here; the same prefix followed by smwGraphs/ appears
		// in the FROM NAMED and GRAPH clauses of the expected queries, for example ProvenanceGraph
		// and DataSourceInformationGraph.
		String baseUri = "http://www.example.org/smw-lde/";
		
		try {
			//create all the named graphs
			_driver.createGraph(baseUri + "smwGraphs/Graph1");
			// The fixture paths are relative, so they resolve against the working directory of the
			// test run; each stream is loaded with the format name N3.
			_driver.loadOntology(baseUri + "smwGraphs/Graph1", new BufferedInputStream(new FileInputStream("resources/sparql_rewriter_tests/Graph1.n3")), "N3");
			_driver.createGraph(baseUri + "smwGraphs/Graph2");
			_driver.loadOntology(baseUri + "smwGraphs/Graph2", new BufferedInputStream(new FileInputStream("resources/sparql_rewriter_tests/Graph2.n3")), "N3");
			_driver.createGraph(baseUri + "smwGraphs/Graph3");
			_driver.loadOntology(baseUri + "smwGraphs/Graph3", new BufferedInputStream(new FileInputStream("resources/sparql_rewriter_tests/Graph3.n3")), "N3");
			_driver.createGraph(baseUri + "smwGraphs/ProvenanceGraph");
			_driver.loadOntology(baseUri + "smwGraphs/ProvenanceGraph", new BufferedInputStream(new FileInputStream("resources/sparql_rewriter_tests/ProvenanceGraph.n3")), "N3");
			_driver.createGraph(baseUri + "smwGraphs/DataSourceInformationGraph");
			_driver.loadOntology(baseUri + "smwGraphs/DataSourceInformationGraph", new BufferedInputStream(new FileInputStream("resources/sparql_rewriter_tests/DataSourceInformationGraph.n3")), "N3");
		} catch (FileNotFoundException e) {
			fail();
		} catch (TripleStoreException e) {
			fail();
		}

	}
	
	/**
	 * Covers one metadata item on a chained property: first the plain SPARQL produced from the ask
	 * query is checked, then the result of the two-stage rewrite.
	 */
	@Test
	public void testMetadataRewriting() throws TripleStoreException{
		// test with dataspace rewriting as well
		try {
			// A category condition plus the chained property Owner.Nationality, which must exist;
			// the chain becomes two triples joined through ?Owner, and the dot in the result
			// variable is written as _0x2e_, giving ?Owner_0x2e_Nationality.
			ASTAsk ast = AskParser.parse("[[Category:House]][[Owner.Nationality::+]]", "en");
			List<String> printOuts = new ArrayList<String>();
			// Requests the SWP2_AUTHORITY metadata of the chained value; in the expected rewrite
			// its variable is _meta_, the item name, an underscore and the encoded variable, here
			// ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality.
			printOuts.add("?Owner.Nationality#?meta(SWP2_AUTHORITY)");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://wiki");

			// As the next assertion shows, the generated query has no FROM NAMED or GRAPH clause
			// and no metadata variable yet; it selects and orders by ?_X_ and the chained result
			// variable.
			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			String expected =
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT DISTINCT  ?_X_ ?Owner_0x2e_Nationality\r\n" +
				" WHERE { \r\n" +
				"	{ ?_X_ rdf:type <http://wiki/category/House> . ?_X_ <http://wiki/property/Owner> ?Owner . ?Owner <http://wiki/property/Nationality> ?Owner_0x2e_Nationality .   } \r\n" +
				" } ORDER BY ASC(?_X_) ASC(?Owner_0x2e_Nationality)   ";

			// Both sides go through removeWhitespaces, so only non-whitespace characters must
			// agree; the line breaks and indentation inside expected strings can be changed
			// freely.
			assertEquals(removeWhitespaces(expected), removeWhitespaces(actual));

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			// Adds a dataspace entry to the same list and parses it again, so the rewriters see
			// both the metadata printout and the dataspace, while the query text above was
			// generated without the dataspace entry.
			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			// Parses the generated text into a Jena Query, which each rewriter takes and returns.
			Query query = QueryFactory.create(actual);
			// Dataspace rewriting runs first; per the expected text it adds three FROM NAMED
			// graphs and wraps the pattern in GRAPH ?__g1, the graph variable that the metadata
			// step's provenance block then joins on.
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			// The metadata rewriter works on the dataspace output and adds, for the requested
			// item, a ProvenanceGraph block linking ?__g1 through assertedBy and authority, a
			// projected result variable and an ORDER BY key after the existing ones.
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");
			
			expected = 
				"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\n" +
				"SELECT DISTINCT  ?_X_ ?Owner_0x2e_Nationality ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality\r\n" + 
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" + 
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" + 
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" + 
				"WHERE\r\n" + 
				"  { { GRAPH ?__g1\r\n" + 
				"        { ?_X_ rdf:type <http://wiki/category/House> .\r\n" + 
				"          ?_X_ <http://wiki/property/Owner> ?Owner .\r\n" + 
				"          ?Owner <http://wiki/property/Nationality> ?Owner_0x2e_Nationality\r\n" + 
				"        }\r\n" + 
				"    }\r\n" + 
				"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" + 
				"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" + 
				"        ?_tempVar_0_1\r\n" + 
				"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality .\r\n" + 
				"      }\r\n" + 
				"  }\r\n" + 
				"ORDER BY ASC(?_X_) ASC(?Owner_0x2e_Nationality) ASC(?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality)";
			
			// Compares Query.toString() output, so apart from whitespace the expected text must
			// match Jena's serialization, including the order of the three prefixes and of the
			// FROM NAMED graphs.
			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * Two metadata requests on the same ask query, one on ?Owner and one on the chained
	 * ?Owner_0x2e_Nationality, each answered by its own provenance block over ?__g1.
	 */
	@Test
	public void testMetadataRewriting1() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			ASTAsk ast = AskParser.parse("[[Category:House]][[Owner.Nationality::+]]", "en");
			List<String> printOuts = new ArrayList<String>();
			// In the expected query the ?Owner request, listed first, uses _tempVar_0_1 and the
			// chained one uses _tempVar_1_1, and their meta variables are selected and sorted in
			// that same order after the plain variables.
			printOuts.add("?Owner#?meta(SWP2_AUTHORITY)");
			printOuts.add("?Owner.Nationality#?meta(SWP2_AUTHORITY)");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

			String expected =
			"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
			"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
			"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\n" +
			"SELECT DISTINCT  ?_X_ ?Owner ?Owner_0x2e_Nationality ?_meta_SWP2_AUTHORITY_Owner ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
			"WHERE\r\n" +
			"  { { GRAPH ?__g1\r\n" +
			"        { ?_X_ rdf:type <http://wiki/category/House> .\r\n" +
			"          ?_X_ <http://wiki/property/Owner> ?Owner .\r\n" +
			"          ?Owner <http://wiki/property/Nationality> ?Owner_0x2e_Nationality\r\n" +
			"        }\r\n" +
			"    }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
			"        ?_tempVar_0_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner .\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_1_1 .\r\n" +
			"        ?_tempVar_1_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality .\r\n" +
			"      }\r\n" +
			"  }\r\n" +
			"ORDER BY ASC(?_X_) ASC(?Owner) ASC(?Owner_0x2e_Nationality) ASC(?_meta_SWP2_AUTHORITY_Owner) ASC(?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality)";
			
			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testMetadataRewriting2() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			// A disjunction of two categories; the expected query has one UNION branch per
			// category, each wrapped in its own graph variable, ?__g1 for House and ?__g2 for Car.
			ASTAsk ast = AskParser.parse("[[Category:House||Car]][[Owner.Nationality::+]]", "en");
			List<String> printOuts = new ArrayList<String>();
			printOuts.add("?Owner#?meta(SWP2_AUTHORITY)");
			printOuts.add("?Owner.Nationality#?meta(SWP2_AUTHORITY)");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

			// Each metadata request is repeated per graph variable, so two requests times two
			// branches give four provenance blocks numbered 0 to 3: 0 and 1 join on ?__g1, 2 and 3
			// on ?__g2, and the two meta variables are shared across branches.
			String expected =
			"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
			"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
			"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " +
			"SELECT DISTINCT  ?_X_ ?Owner ?Owner_0x2e_Nationality ?_meta_SWP2_AUTHORITY_Owner ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
			"WHERE\r\n" +
			"  {   { GRAPH ?__g1\r\n" +
			"          { ?_X_    rdf:type              <http://wiki/category/House> .\r\n" +
			"             ?_X_        <http://wiki/property/Owner>  ?Owner .\r\n" +
			"            ?Owner  <http://wiki/property/Nationality>  ?Owner_0x2e_Nationality \r\n" +
			"          }\r\n" +
			"      }\r\n" +
			"    UNION\r\n" +
			"      { GRAPH ?__g2\r\n" +
			"          { ?_X_    rdf:type              <http://wiki/category/Car> .\r\n" +
			"            ?_X_         <http://wiki/property/Owner>  ?Owner .\r\n" +
			"            ?Owner  <http://wiki/property/Nationality>  ?Owner_0x2e_Nationality \r\n" +
			"          }\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
			"        ?_tempVar_0_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner .\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_1_1 .\r\n" +
			"        ?_tempVar_1_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality .\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g2     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_2_1 .\r\n" +
			"        ?_tempVar_2_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner .\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g2     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_3_1 .\r\n" +
			"        ?_tempVar_3_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality .\r\n" +
			"      }\r\n" +
			"  }\r\n" +
			"ORDER BY ASC(?_X_) ASC(?Owner) ASC(?Owner_0x2e_Nationality) ASC(?_meta_SWP2_AUTHORITY_Owner) ASC(?_meta_SWP2_AUTHORITY_Owner_0x2e_Nationality)";
			
			// The whitespace-free comparison is the only check and covers the UNION structure, all
			// four provenance blocks and the sort keys.
			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testMetadataRewriting3() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			// Nested subqueries, a numeric comparison, a doubled comparison operator and a
			// disjunction mixing a subquery with a plain value, with spaces around the colons of
			// the first two conditions.
			ASTAsk ast = AskParser.parse("[[Category : Car]][[has engine :: <q>[[Category:Super Engine]][[hasCylinders::> 8]]</q>]][[has power::>>500]][[has owner::<q>[[Category:Jaguar Lovers]]</q>||Peter M.]]", "en");

			
			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			// Property types here come from a new TestDriver rather than from _driver, while both
			// rewriters below still use _driver.
			SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");

			// Uses the overload without AskParams; this test defines no metadata printout for the
			// query text.
			String actual = ast.toSPARQL("http://wiki", propTypes);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			List<String> printOuts = new ArrayList<String>();
			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			AskParams askParams = AskParams.parseParams(printOuts);

			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			// No assertion follows, so the test passes whenever parsing, SPARQL generation and
			// both rewrites finish without throwing; a ParseException becomes a failure carrying
			// its message.
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testMetadataRewriting4() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			ASTAsk ast = AskParser.parse("[[Category:Car]][[Assignee::+]]", "en");
			List<String> printOuts = new ArrayList<String>();
			// Two items in one printout separated by a semicolon; the space in RATING VALUE
			// becomes an underscore in ?_meta_RATING_VALUE_Assignee, and the items are numbered 0
			// and 1 in printout order.
			printOuts.add("?Assignee#?meta(IMPORT_GRAPH_CREATED;RATING VALUE)");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

			// IMPORT_GRAPH_CREATED follows transformedBy from ?__g1 to a node whose created value
			// is read in ProvenanceGraph, while RATING_VALUE uses a separate RatingGraph, where a
			// rating node points at ?__g1 through ratedInformation and carries ratingValue.
			String expected =
			"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
			"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
			"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\n" +
			"SELECT DISTINCT  ?_X_ ?Assignee ?_meta_IMPORT_GRAPH_CREATED_Assignee ?_meta_RATING_VALUE_Assignee\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
			"WHERE\r\n" +
			"  { { GRAPH ?__g1\r\n" +
			"        { ?_X_  rdf:type              <http://wiki/category/Car> .\r\n" +
			"           ?_X_     <http://wiki/property/Assignee>  ?Assignee \r\n" +
			"        }\r\n" +
			"    }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.example.org/smw-lde/smw-lde.owl#transformedBy>  ?_tempVar_0_1 .\r\n" +
			"        ?_tempVar_0_1\r\n" +
			"                  <http://www.example.org/smw-lde/smw-lde.owl#created>  ?_meta_IMPORT_GRAPH_CREATED_Assignee .\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/RatingGraph>\r\n" +
			"      { ?_tempVar_1_1\r\n" +
			"                  <http://www.example.org/smw-lde/smw-lde.owl#ratedInformation>  ?__g1 ;\r\n" +
			"                  <http://www.example.org/smw-lde/smw-lde.owl#ratingValue>  ?_meta_RATING_VALUE_Assignee .\r\n" +
			"      }\r\n" +
			"  }\r\n" +
			"ORDER BY ASC(?_X_) ASC(?Assignee) ASC(?_meta_IMPORT_GRAPH_CREATED_Assignee) ASC(?_meta_RATING_VALUE_Assignee)\r\n";
			
			// Prints the rewritten query before the comparison, so the full serialized text is
			// visible in the output when the assertion fails.
			System.out.println(rewrittenQuery);
			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	@Test
	public void testMetadataRewriting5() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			// Only a category condition; Assignee appears solely as a printout, so the expected
			// query reaches it through an OPTIONAL part.
			ASTAsk ast = AskParser.parse("[[Category:Car]]", "en");
			List<String> printOuts = new ArrayList<String>();
			printOuts.add("?Assignee#?meta(SWP2_AUTHORITY)");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

			// The category triple is expected in GRAPH ?__g2 and the optional Assignee triple in
			// GRAPH ?__g1, and the provenance block joins on ?__g1, the graph of the optional
			// triple that binds ?Assignee.
			String expected =
			"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
			"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
			"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\n" +
			"SELECT DISTINCT  ?_X_ ?Assignee ?_meta_SWP2_AUTHORITY_Assignee\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
			"WHERE\r\n" +
			"  { { GRAPH ?__g2\r\n" +
			"        { ?_X_  rdf:type  <http://wiki/category/Car> }\r\n" +
			"      OPTIONAL\r\n" +
			"        { GRAPH ?__g1\r\n" +
			"            { ?_X_  <http://wiki/property/Assignee>  ?Assignee }\r\n" +
			"        }\r\n" +
			"    }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
			"        ?_tempVar_0_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_Assignee .\r\n" +
			"      }\r\n" +
			"  }\r\n" +
			"ORDER BY ASC(?_X_) ASC(?Assignee) ASC(?_meta_SWP2_AUTHORITY_Assignee)";
			
			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}

	@Test
	public void testMetadataRewriting6() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			ASTAsk ast = AskParser.parse("[[Category:Car]][[Assignee::+]]", "en");
			List<String> printOuts = new ArrayList<String>();
			// HOMEPAGE_FROM takes two hops: ProvenanceGraph yields the authority of ?__g1 as
			// ?_tempVar_0_2, and a DataSourceInformationGraph block reads that node's homepage
			// into ?_meta_HOMEPAGE_FROM_Assignee; in the names, suffix _1 marks the provenance hop
			// and _2 the datasource node.
			printOuts.add("?Assignee#?meta(HOMEPAGE_FROM)");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

			// The datasource block is expected before the provenance block, even though it reads
			// ?_tempVar_0_2, the variable the provenance block binds.
			String expected =
			"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
			"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
			"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\n" +
			"SELECT DISTINCT  ?_X_ ?Assignee ?_meta_HOMEPAGE_FROM_Assignee\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
			"WHERE\r\n" +
			"  { { GRAPH ?__g1\r\n" +
			"        { ?_X_  rdf:type              <http://wiki/category/Car> .\r\n" +
			"          ?_X_      <http://wiki/property/Assignee>  ?Assignee \r\n" +
			"        }\r\n" +
			"    }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/DataSourceInformationGraph>\r\n" +
			"      { ?_tempVar_0_2\r\n" +
			"                  <http://www.example.org/smw-lde/smw-lde.owl#homepage>  ?_meta_HOMEPAGE_FROM_Assignee .\r\n" +
			"      }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
			"        ?_tempVar_0_1\r\n" +
			"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_0_2 .\r\n" +
			"      }\r\n" +
			"  }\r\n" +
			"ORDER BY ASC(?_X_) ASC(?Assignee) ASC(?_meta_HOMEPAGE_FROM_Assignee)";
			
			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * Unlike the other ask-based tests, this one builds the SPARQL with an empty property-type map
	 * and with the dataspace entry already in AskParams, and it asserts only on substrings of the
	 * whitespace-free rewritten text.
	 */
	@Test
	public void testMetadataRewritingWithFurtherSpecItem() throws Exception {
		// A metadata request followed by another spec item is still rewritten, and the label and
		// last-modified requests read their own datasource properties.
		ASTAsk ast = AskParser.parse("[[Category:Car]][[Assignee::+]]", "en");
		List<String> printOuts = new ArrayList<String>();
		// The ",decimals:2" after the metadata request is a further item in the same printout; the
		// assertions require that both metadata items are still rewritten despite it.
		printOuts.add("?Assignee#?meta(DATASOURCE_LABEL_FROM;DATASOURCE_LASTMOD_FROM),decimals:2");
		printOuts.add("dataspace=dbpedia");
		AskParams askParams = AskParams.parseParams(printOuts);
		Query query = QueryFactory.create(ast.toSPARQL("http://wiki", new HashMap<String, PropertyType>(), askParams));
		query = new SPARQLDataspaceRewriter(_driver).rewriteQuery(query, askParams, "http://mywiki");
		String rewritten = removeWhitespaces(new SPARQLMetadataRewriter(_driver).rewriteQuery(query, askParams, "http://mywiki").toString());
		// The text has no whitespace, so the substring joins the end of the predicate IRI directly
		// to the variable; the whole rewritten text serves as the failure message.
		assertTrue(rewritten, rewritten.contains("smw-lde.owl#label>?_meta_DATASOURCE_LABEL_FROM_Assignee"));
		assertTrue(rewritten, rewritten.contains("smw-lde.owl#lastmod>?_meta_DATASOURCE_LASTMOD_FROM_Assignee"));
	}

	/**
	 * A hand-written query with its own GRAPH ?g and a query-wide metadata entry, executed against
	 * the store after the rewritten text is checked.
	 */
	@Test
	public void testMetadataRewriting7() throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		List<String> printOuts = new ArrayList<String>();
		// metadata= applies the item to the whole query rather than to one printout; the expected
		// text attaches it to ?o, giving ?_meta_SWP2_AUTHORITY_o.
		printOuts.add("metadata=?meta(SWP2_AUTHORITY)");
		AskParams askParams = AskParams.parseParams(printOuts);

		
		// Because the input already has GRAPH ?g, the expected rewrite keeps ?g instead of
		// introducing ?__g1, and the provenance block joins on ?g.
		String actual = "SELECT ?p ?o WHERE { GRAPH ?g { <http://smw/_047897855> ?p ?o . } }";

		SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
		SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

		printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
		askParams = AskParams.parseParams(printOuts);

		Query query = QueryFactory.create(actual);
		Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
		rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

		// The input had no ORDER BY, no DISTINCT and no prefixes, so none are expected except the
		// single sort key on the added meta variable.
		String expected =
		"SELECT  ?p ?o ?_meta_SWP2_AUTHORITY_o\r\n" +
		"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
		"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
		"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
		"WHERE\r\n" +
		"  { GRAPH ?g\r\n" +
		"      { <http://smw/_047897855>\r\n" +
		"                  ?p  ?o \r\n" +
		"      }\r\n" +
		"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
		"      { ?g        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
		"        ?_tempVar_0_1\r\n" +
		"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_o .\r\n" +
		"      }\r\n" +
		"  }\r\n" +
		"ORDER BY ASC(?_meta_SWP2_AUTHORITY_o)";

		assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		
		// Runs the rewritten query on _driver; the expected count of 12 rows depends on the N3
		// data in the graphs that initTripleStoreContent loads.
		Node[][] result = _driver.querySelect(rewrittenQuery.toString(), null, true);
		assertTrue(result.length == 12);
	}
	
	@Test
	public void testMetadataRewriting8() throws TripleStoreException, MalformedQuery, QueryRequestRefused {
		List<String> printOuts = new ArrayList<String>();
		printOuts.add("metadata=?meta(SWP2_AUTHORITY)");
		AskParams askParams = AskParams.parseParams(printOuts);

		
		// No GRAPH clause in the input, so the dataspace step wraps the triple in GRAPH ?__g1; the
		// meta variable is built from ?s, which is not itself selected, giving
		// ?_meta_SWP2_AUTHORITY_s beside ?p and ?o.
		String actual = "SELECT ?p ?o WHERE {  ?s ?p <http://smw/_047897855> .  }";

		SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
		SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

		printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
		askParams = AskParams.parseParams(printOuts);

		Query query = QueryFactory.create(actual);
		Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
		rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

		String expected =
		"SELECT  ?p ?o ?_meta_SWP2_AUTHORITY_s\r\n" +
		"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
		"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
		"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
		"WHERE\r\n" +
		"  { GRAPH ?__g1\r\n" +
		"      { ?s  ?p  <http://smw/_047897855> }\r\n" +
		"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
		"      { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
		"        ?_tempVar_0_1\r\n" +
		"                  <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_s .\r\n" +
		"      }\r\n" +
		"  }\r\n" +
		"ORDER BY ASC(?_meta_SWP2_AUTHORITY_s)";

		assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
	}

	@Test
	public void testMetadataRewriting9() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			// [[:+]] sets no condition; only the dataspace rewriter runs here, with the dataspace
			// entry present from the start.
			ASTAsk ast = AskParser.parse("[[:+]]", "en");

			List<String> printOuts = new ArrayList<String>();
			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);

			Query rewrittenQuery = QueryFactory.create(actual);
			rewrittenQuery = dataspaceRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");
			
			// The generic ?_X_ ?_P_ ?_V_ pattern and its regex FILTER are expected to stay
			// together inside GRAPH ?__g1.
			String expected =
				"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\n" +
				"SELECT DISTINCT  ?_X_\r\n" +
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
				"WHERE\r\n" +
				"  { " +
				"{ GRAPH ?__g1\r\n" +
				"        { ?_X_  ?_P_  ?_V_ \r\n" +
				"          FILTER regex(str(?_X_), \"/a/\")\r\n" +
				"        }\r\n" +
				"    }\r\n" +
				"  }\r\n" +
				"ORDER BY ASC(?_X_)";

			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * Runs the metadata rewriter alone, with no dataspace step, on a query whose subject is a
	 * prefixed name containing a hyphen.
	 */
	@Test
	public void testMetadataRewritingHyphenInPrefixedName() throws TripleStoreException {
		// a:Prius-II is a valid prefixed local name; the expected output keeps it in prefixed form
		// under its PREFIX declaration, so the rewrite must not split the name at the hyphen.
		String actual = "PREFIX a:<http://something/a#> SELECT ?P ?O\r\n" +
		"WHERE {\r\n" +
		"    GRAPH ?G {\r\n" +
		"        a:Prius-II ?P ?O .\r\n" +
		"    }\r\n" +
		"}";

		SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

		Query rewrittenQuery = QueryFactory.create(actual);
		// A parenthesized list of two items without ?meta; both attach to ?O and, sharing the
		// provenance graph, are expected as two groups numbered 0 and 1 inside one GRAPH block.
		AskParams askParams = AskParams.parseParams(Arrays.asList("metadata=(SWP2_AUTHORITY;IMPORT_GRAPH_CREATED)"));
		rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");
		
		// No FROM NAMED lines are expected, because no dataspace rewriting took place.
		String expected =
			"PREFIX  a:    <http://something/a#>\r\n" +
			"\r\n" +
			"SELECT  ?P ?O ?_meta_SWP2_AUTHORITY_O ?_meta_IMPORT_GRAPH_CREATED_O\r\n" +
			"WHERE\r\n" +
			"  { GRAPH ?G\r\n" +
			"      { a:Prius-II  ?P  ?O }\r\n" +
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
			"      { { ?G        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
			"          ?_tempVar_0_1\r\n" +
			"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_meta_SWP2_AUTHORITY_O .\r\n" +
			"        }\r\n" +
			"        { ?G        <http://www.example.org/smw-lde/smw-lde.owl#transformedBy>  ?_tempVar_1_1 .\r\n" +
			"          ?_tempVar_1_1\r\n" +
			"                    <http://www.example.org/smw-lde/smw-lde.owl#created>  ?_meta_IMPORT_GRAPH_CREATED_O .\r\n" +
			"        }\r\n" +
			"      }\r\n" +
			"  }\r\n" +
			"ORDER BY ASC(?_meta_SWP2_AUTHORITY_O) ASC(?_meta_IMPORT_GRAPH_CREATED_O)";
		assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
	}
	
	@Test
	public void testAllMetadataRewriting() throws TripleStoreException {
		// test with dataspace rewriting as well
		try {
			ASTAsk ast = AskParser.parse("[[Category:House]][[Owner.Nationality::+]]", "en");
			List<String> printOuts = new ArrayList<String>();
			// metadata=* requests every item; the generated query then selects only ?_X_, so no
			// result variable exists yet for the chain.
			printOuts.add("metadata=*");
			AskParams askParams = AskParams.parseParams(printOuts);

			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
			SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			String expected =
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> \r\nSELECT DISTINCT  ?_X_\r\n" +
				" WHERE { \r\n" +
				"	{ ?_X_ rdf:type <http://wiki/category/House> . ?_X_ <http://wiki/property/Owner> ?Owner . ?Owner <http://wiki/property/Nationality> ?Owner_0x2e_Nationality.   } \r\n" +
				" } ORDER BY ASC(?_X_)   ";

			// Checks the SPARQL before rewriting; at this stage metadata=* adds no meta variables
			// and the only sort key is ?_X_.
			assertEquals(removeWhitespaces(expected), removeWhitespaces(actual));

			SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

			printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
			askParams = AskParams.parseParams(printOuts);
			
			Query query = QueryFactory.create(actual);
			Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
			rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

			// ?_X_ and ?Owner each get six items, numbered 0 to 5 and 6 to 11: SWP2_AUTHORITY_ID,
			// IMPORT_GRAPH_CREATED, DATA_DUMP_LOCATION_FROM, HOMEPAGE_FROM, SAMPLE_URI_FROM,
			// SPARQL_ENDPOINT_LOCATION_FROM. All except IMPORT_GRAPH_CREATED go through the
			// authority node, so indices 1 and 7 lack a _2 variable and a datasource group;
			// ?Owner's homepage, for example, uses _tempVar_9_1 and _tempVar_9_2.
			expected = 
				"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> " +
				"PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> " +
				"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " +
				"SELECT DISTINCT  ?_X_ ?_meta_SWP2_AUTHORITY_ID__X_ ?_meta_IMPORT_GRAPH_CREATED__X_ ?_meta_DATA_DUMP_LOCATION_FROM__X_ ?_meta_HOMEPAGE_FROM__X_ ?_meta_SAMPLE_URI_FROM__X_ ?_meta_SPARQL_ENDPOINT_LOCATION_FROM__X_ ?_meta_SWP2_AUTHORITY_ID_Owner ?_meta_IMPORT_GRAPH_CREATED_Owner ?_meta_DATA_DUMP_LOCATION_FROM_Owner ?_meta_HOMEPAGE_FROM_Owner ?_meta_SAMPLE_URI_FROM_Owner ?_meta_SPARQL_ENDPOINT_LOCATION_FROM_Owner\r\n" +
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" +
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" +
				"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" +
				"WHERE\r\n" +
				"  { { GRAPH ?__g1\r\n" +
				"        { ?_X_    rdf:type              <http://wiki/category/House>.\r\n" +
				"           ?_X_         <http://wiki/property/Owner>  ?Owner .\r\n" +
				"          ?Owner  <http://wiki/property/Nationality>  ?Owner_0x2e_Nationality \r\n" +
				"        }\r\n" +
				"    }\r\n" +
				"    GRAPH <http://www.example.org/smw-lde/smwGraphs/DataSourceInformationGraph>\r\n" + 
				"      { { ?_tempVar_0_2\r\n" + 
				"                    <http://www.example.org/smw-lde/smw-lde.owl#ID>  ?_meta_SWP2_AUTHORITY_ID__X_ .\r\n" + 
				"        }\r\n" + 
				"        { ?_tempVar_2_2\r\n" + 
				"                    <http://www.example.org/smw-lde/smw-lde.owl#dataDumpLocation>  ?_meta_DATA_DUMP_LOCATION_FROM__X_ .\r\n" + 
				"        }\r\n" + 
				"        { ?_tempVar_3_2\r\n" + 
				"                    <http://www.example.org/smw-lde/smw-lde.owl#homepage>  ?_meta_HOMEPAGE_FROM__X_ .\r\n" + 
				"        }\r\n" + 
				"        { ?_tempVar_4_2\r\n" + 
				"                    <http://www.example.org/smw-lde/smw-lde.owl#sampleURI>  ?_meta_SAMPLE_URI_FROM__X_ .\r\n" + 
				"        }\r\n" + 
				"        { ?_tempVar_5_2\r\n" + 
				"                    <http://www.example.org/smw-lde/smw-lde.owl#sparqlEndpointLocation>  ?_meta_SPARQL_ENDPOINT_LOCATION_FROM__X_ .\r\n" + 
				"        }\r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
				"      { { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" +
				"          ?_tempVar_0_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_0_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.example.org/smw-lde/smw-lde.owl#transformedBy>  ?_tempVar_1_1 .\r\n" +
				"          ?_tempVar_1_1\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#created>  ?_meta_IMPORT_GRAPH_CREATED__X_ .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_2_1 .\r\n" +
				"          ?_tempVar_2_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_2_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_3_1 .\r\n" +
				"          ?_tempVar_3_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_3_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_4_1 .\r\n" +
				"          ?_tempVar_4_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_4_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_5_1 .\r\n" +
				"          ?_tempVar_5_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_5_2 .\r\n" +
				"        }\r\n" +
				"      }\r\n" +
				"    GRAPH <http://www.example.org/smw-lde/smwGraphs/DataSourceInformationGraph>\r\n" +
				"      { { ?_tempVar_6_2\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#ID>  ?_meta_SWP2_AUTHORITY_ID_Owner .\r\n" +
				"        }\r\n" +
				"        { ?_tempVar_8_2\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#dataDumpLocation>  ?_meta_DATA_DUMP_LOCATION_FROM_Owner .\r\n" +
				"        }\r\n" +
				"        { ?_tempVar_9_2\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#homepage>  ?_meta_HOMEPAGE_FROM_Owner .\r\n" +
				"        }\r\n" +
				"        { ?_tempVar_10_2\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#sampleURI>  ?_meta_SAMPLE_URI_FROM_Owner .\r\n" +
				"        }\r\n" +
				"        { ?_tempVar_11_2\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#sparqlEndpointLocation>  ?_meta_SPARQL_ENDPOINT_LOCATION_FROM_Owner .\r\n" +
				"        }\r\n" +
				"      }\r\n" +
				"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" +
				"      { { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_6_1 .\r\n" +
				"          ?_tempVar_6_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_6_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.example.org/smw-lde/smw-lde.owl#transformedBy>  ?_tempVar_7_1 .\r\n" +
				"          ?_tempVar_7_1\r\n" +
				"                    <http://www.example.org/smw-lde/smw-lde.owl#created>  ?_meta_IMPORT_GRAPH_CREATED_Owner .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_8_1 .\r\n" +
				"          ?_tempVar_8_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_8_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_9_1 .\r\n" +
				"          ?_tempVar_9_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_9_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_10_1 .\r\n" +
				"          ?_tempVar_10_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_10_2 .\r\n" +
				"        }\r\n" +
				"        { ?__g1     <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_11_1 .\r\n" +
				"          ?_tempVar_11_1\r\n" +
				"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_11_2 .\r\n" +
				"        }\r\n" + 
				"      }\r\n" + 
				"  }\r\n" + 
				"ORDER BY ASC(?_X_) ASC(?_meta_SWP2_AUTHORITY_ID__X_) ASC(?_meta_IMPORT_GRAPH_CREATED__X_) ASC(?_meta_DATA_DUMP_LOCATION_FROM__X_) ASC(?_meta_HOMEPAGE_FROM__X_) ASC(?_meta_SAMPLE_URI_FROM__X_) ASC(?_meta_SPARQL_ENDPOINT_LOCATION_FROM__X_) " +
				"ASC(?_meta_SWP2_AUTHORITY_ID_Owner) ASC(?_meta_IMPORT_GRAPH_CREATED_Owner) ASC(?_meta_DATA_DUMP_LOCATION_FROM_Owner) ASC(?_meta_HOMEPAGE_FROM_Owner) ASC(?_meta_SAMPLE_URI_FROM_Owner) ASC(?_meta_SPARQL_ENDPOINT_LOCATION_FROM_Owner)\r\n" + 
				"\r\n";

			assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * The same metadata=* expansion on a hand-written query with its own GRAPH ?G; both entries
	 * are in the list before the first parse.
	 */
	@Test
	public void testAllMetadataRewriting2() throws TripleStoreException {
		List<String> printOuts = new ArrayList<String>();
		printOuts.add("dataspace=dbpedia, wiki, NonExistingSource");
		printOuts.add("metadata=*");
		AskParams askParams = AskParams.parseParams(printOuts);

		SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
		SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);

		askParams = AskParams.parseParams(printOuts);
		
		String actual = " SELECT ?P ?O\r\n" +
		" WHERE {\r\n" +
		"     GRAPH ?G {\r\n" +
		"         <http://mywiki/a#Prius-II> ?P ?O .\r\n" +
		"     }\r\n" +
		" }";
		Query query = QueryFactory.create(actual);
		Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query,askParams, "http://mywiki");
		rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");

		// Metadata is attached only to ?O, so the six items are numbered 0 to 5 and all join on
		// the existing ?G; ?P receives none.
		String expected = 
			"SELECT  ?P ?O ?_meta_SWP2_AUTHORITY_ID_O ?_meta_IMPORT_GRAPH_CREATED_O ?_meta_DATA_DUMP_LOCATION_FROM_O ?_meta_HOMEPAGE_FROM_O ?_meta_SAMPLE_URI_FROM_O ?_meta_SPARQL_ENDPOINT_LOCATION_FROM_O\r\n" + 
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph2>\r\n" + 
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph1>\r\n" + 
			"FROM NAMED <http://www.example.org/smw-lde/smwGraphs/Graph6>\r\n" + 
			"WHERE\r\n" + 
			"  { GRAPH ?G\r\n" + 
			"      { <http://mywiki/a#Prius-II>\r\n" + 
			"                  ?P  ?O \r\n" + 
			"      }\r\n" + 
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/DataSourceInformationGraph>\r\n" + 
			"      { { ?_tempVar_0_2\r\n" + 
			"                    <http://www.example.org/smw-lde/smw-lde.owl#ID>  ?_meta_SWP2_AUTHORITY_ID_O .\r\n" + 
			"        }\r\n" + 
			"        { ?_tempVar_2_2\r\n" + 
			"                    <http://www.example.org/smw-lde/smw-lde.owl#dataDumpLocation>  ?_meta_DATA_DUMP_LOCATION_FROM_O .\r\n" + 
			"        }\r\n" + 
			"        { ?_tempVar_3_2\r\n" + 
			"                    <http://www.example.org/smw-lde/smw-lde.owl#homepage>  ?_meta_HOMEPAGE_FROM_O .\r\n" + 
			"        }\r\n" + 
			"        { ?_tempVar_4_2\r\n" + 
			"                    <http://www.example.org/smw-lde/smw-lde.owl#sampleURI>  ?_meta_SAMPLE_URI_FROM_O .\r\n" + 
			"        }\r\n" + 
			"        { ?_tempVar_5_2\r\n" + 
			"                    <http://www.example.org/smw-lde/smw-lde.owl#sparqlEndpointLocation>  ?_meta_SPARQL_ENDPOINT_LOCATION_FROM_O .\r\n" + 
			"        }\r\n" + 
			"      }\r\n" + 
			"    GRAPH <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph>\r\n" + 
			"      { { ?G        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_0_1 .\r\n" + 
			"          ?_tempVar_0_1\r\n" + 
			"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_0_2 .\r\n" + 
			"        }\r\n" + 
			"        { ?G        <http://www.example.org/smw-lde/smw-lde.owl#transformedBy>  ?_tempVar_1_1 .\r\n" + 
			"          ?_tempVar_1_1\r\n" + 
			"                    <http://www.example.org/smw-lde/smw-lde.owl#created>  ?_meta_IMPORT_GRAPH_CREATED_O .\r\n" + 
			"        }\r\n" + 
			"        { ?G        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_2_1 .\r\n" + 
			"          ?_tempVar_2_1\r\n" + 
			"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_2_2 .\r\n" + 
			"        }\r\n" + 
			"        { ?G        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_3_1 .\r\n" + 
			"          ?_tempVar_3_1\r\n" + 
			"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_3_2 .\r\n" + 
			"        }\r\n" + 
			"        { ?G        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_4_1 .\r\n" + 
			"          ?_tempVar_4_1\r\n" + 
			"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_4_2 .\r\n" + 
			"        }\r\n" + 
			"        { ?G        <http://www.w3.org/2004/03/trix/swp-2/assertedBy>  ?_tempVar_5_1 .\r\n" + 
			"          ?_tempVar_5_1\r\n" + 
			"                    <http://www.w3.org/2004/03/trix/swp-2/authority>  ?_tempVar_5_2 .\r\n" + 
			"        }\r\n" + 
			"      }\r\n" + 
			"  }\r\n" + 
			"ORDER BY ASC(?_meta_SWP2_AUTHORITY_ID_O) ASC(?_meta_IMPORT_GRAPH_CREATED_O) ASC(?_meta_DATA_DUMP_LOCATION_FROM_O) ASC(?_meta_HOMEPAGE_FROM_O) ASC(?_meta_SAMPLE_URI_FROM_O) ASC(?_meta_SPARQL_ENDPOINT_LOCATION_FROM_O)\r\n";

		assertEquals(removeWhitespaces(expected), removeWhitespaces(rewrittenQuery.toString()));
	}
	
	/**
	 * Passes only if an IllegalStateException is thrown somewhere in the try block. Reaching
	 * fail() means none was thrown, and the AssertionError that fail() raises is not caught here;
	 * a ParseException leaves through the throws clause.
	 */
	@Test
	public void testAllMetadataRewriting3() throws ParseException, TripleStoreException {
		try {
			ASTAsk ast = AskParser.parse("[[Category:Auto]]", "en");
			List<String> printOuts = new ArrayList<String>();
			printOuts.add("metadata=(SWP2_AUTHORITY)");
			AskParams askParams = AskParams.parseParams(printOuts);
			Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();

			SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://wiki");

			String actual = ast.toSPARQL("http://wiki", propTypes, askParams);

			SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);
			// The metadata rewriter runs with no dataspace step before it, on a query generated
			// for a category-only ask with metadata=(SWP2_AUTHORITY).
			metadataRewriter.rewriteQuery(QueryFactory.create(actual), askParams, "http://mywiki");
			fail();
		} catch (IllegalStateException ex) {
			assertTrue(true);
		}
	}
}
