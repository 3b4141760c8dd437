/*
 * Serves as a base for rewriter tests. Subclasses assign _driver, fill the store through
 * initTripleStoreContent and inherit testRewriteForSources. The loader creates five named graphs
 * under one base URI and fills each from an N3 file under resources/sparql_rewriter_tests. The
 * test runs the dataspace rewriter over a fixed query with three requested dataspaces. It then
 * compares the result to an expected text with all whitespace removed: pattern groups wrapped in
 * GRAPH blocks over new variables, plus FROM NAMED clauses for the matched graphs.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDataspaceRewriter;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

/**
 * Abstract JUnit tester class for SPARQL rewriting filters.
 *	Specific filters are tested in subclasses.
 * 
 */
public abstract class SparqlRewriterTester {
	
	/**
	 * Left null here, so a subclass must assign it before the loader runs; otherwise the first
	 * createGraph call throws NullPointerException.
	 */
	protected TripleStoreDriver _driver = null;
	
	/**
	 * Loads the content from the N3 files to the triple store.
	 * 
	 * @throws IOException
	 */
	protected void initTripleStoreContent() throws IOException{
		
		// The test below uses the same prefix as its base URI and in the expected FROM NAMED graph
		// names.
		String baseUri = "http://www.example.org/smw-lde/";
		
		// Each graph is created before its file is opened, so a missing file leaves that graph
		// empty and skips all later ones. Both exceptions are passed on to the caller as an
		// IOException.
		try {
			_driver.createGraph(baseUri + "smwGraphs/Graph1");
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
			// Rethrown unchanged, since FileNotFoundException is already an IOException.
			throw e;
		} catch (TripleStoreException e) {
			// Wrapping store errors lets the method declare a single checked exception type.
			throw new IOException(e);
		}
		
	}
	
	/**
	 * Tests the SPARQL dataspace rewriter.
	 */
	@Test public void testRewriteForSources(){
		//The SPARQL querie
		String sparql = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
			"PREFIX cat:<http://mywiki/cat/>" +
			"PREFIX prop:<http://mywiki/property/>" +
			"SELECT ?car ?power ?weight ?price ?consumption" +
			"WHERE { \t" +
				"?car rdf:type cat:Automobile" +
				"\t{" +
					"\t\t{" +
						"\t\t\t?car prop:hasPower ?power" +
						"\t\t\tFILTER (?power < 100)" +
					"\t\t} " +
					" UNION " +
					"{" +
						"\t\t\t?car prop:hasWeight ?weight" +
						"\t\t\tFILTER (?weight < 1000)" +
					"\t\t}" +
					"\t\tOPTIONAL {" +
						"\t\t\t?car prop:hasPrice ?price" +
						"\t\t\tFILTER (?price < 5000)" +
					"\t\t}"+
					"\t\tGRAPH <http://kba.de/consumption> {"+
						"\t\t\t?car prop:hasConsumption ?consumption"+
					"\t\t}"+
				"\t}" +
			"}" + 
			"ORDER BY ASC(?price)  LIMIT 10 OFFSET 10";
		
		// The rewriter uses the shared driver, so its output depends on what the subclass has
		// loaded into the store.
		SPARQLDataspaceRewriter sparqlDataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
		
		ArrayList<String> params = new ArrayList<String>();
		// Three dataspaces are named in one comma-separated value. The expected output lists three
		// FROM NAMED graphs, and none of them is named after the non-existing source.
		params.add("dataspace=dbpedia, wiki, NonExistingSource");
		AskParams askParams = AskParams.parseParams(params);
		Query query = QueryFactory.create(sparql);
		
		// The base URI passed here matches the prefix the loader used for the graph names.
		Query rewritten = sparqlDataspaceRewriter.rewriteQuery(query, askParams, "http://www.example.org/smw-lde/");
		
		String rewrittenQueryText = rewritten.toString();		
		// \s removes every whitespace character, so line breaks and indentation in the printed
		// query cannot affect the comparison.
		rewrittenQueryText = rewrittenQueryText.replaceAll("\\s", "");

		// In the expected text, each pattern group not already in a GRAPH block is wrapped in one
		// with a new variable. The nested groups get ?__g1 to ?__g3 in order, and the top-level
		// triple gets ?__g4. The explicit GRAPH block stays unchanged.
		String baseUri = "http://www.example.org/smw-lde/";
		// Prefixes and FROM NAMED graphs come in the order of Java's hash maps and sets.
		String expected = "PREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\r\n" + 
				"PREFIX  cat:  <http://mywiki/cat/>\r\n" + 
				"PREFIX  prop: <http://mywiki/property/>\r\n" + 
				"\r\n" + 
				"SELECT  ?car ?power ?weight ?price ?consumptionWHERE\r\n" + 
				"FROM NAMED <" + baseUri + "smwGraphs/Graph2>\r\n" + 
				"FROM NAMED <" + baseUri + "smwGraphs/Graph1>\r\n" + 
				"FROM NAMED <" + baseUri + "smwGraphs/Graph6>\r\n" + 
				"WHERE\r\n" + 
				"  { GRAPH ?__g4\r\n" + 
				"      { ?car  rdf:type  cat:Automobile }\r\n" + 
				"    {   { GRAPH ?__g1\r\n" + 
				"            { ?car  prop:hasPower  ?power \r\n" + 
				"              FILTER ( ?power < 100 )\r\n" + 
				"            }\r\n" +
				"        }\r\n" + 
				"      UNION\r\n" + 
				"        { GRAPH ?__g2\r\n" + 
				"            { ?car  prop:hasWeight  ?weight \r\n" + 
				"              FILTER ( ?weight < 1000 )\r\n" + 
				"            }\r\n" + 
				"        }\r\n" + 
				"      OPTIONAL\r\n" + 
				"        { GRAPH ?__g3\r\n" + 
				"            { ?car  prop:hasPrice  ?price \r\n" + 
				"              FILTER ( ?price < 5000 )\r\n" + 
				"            }\r\n" + 
				"        }\r\n" + 
				"      GRAPH <http://kba.de/consumption>\r\n" + 
				"        { ?car  prop:hasConsumption  ?consumption }\r\n" + 
				"    }\r\n" + 
				"  }\r\n" + 
				"ORDER BY ASC(?price)\r\n" + 
				"OFFSET  10\r\n" + 
				"LIMIT   10\r\n";
		
		// The same stripping is applied to the expected text, so both sides are compared as bare
		// tokens.
		expected = expected.replaceAll("\\s", "");
		
		Assert.assertEquals(expected, rewrittenQueryText);
	}

}
