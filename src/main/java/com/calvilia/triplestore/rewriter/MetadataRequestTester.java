/*
 * Base class for metadata request tests. A subclass assigns _driver in its setup and then calls
 * initTripleStoreContent, which creates four named graphs under the LOD graph namespace and loads
 * each one from an N3 file. The single test parses an ask query for the Automobile category and
 * translates it to SPARQL with dataspace and metadata parameters. It then applies the dataspace
 * rewriter followed by the metadata rewriter and runs the result on the driver. The test only
 * prints the rewritten query and its rows and asserts nothing, so it fails only when an exception
 * is thrown.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.askparser.ASTAsk;
import com.calvilia.triplestore.askparser.AskParser;
import com.calvilia.triplestore.askparser.ParseException;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDataspaceRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLMetadataRewriter;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public abstract class MetadataRequestTester {
	/**
	 * Each subclass must set this before calling initTripleStoreContent; with the null default,
	 * the first createGraph call would throw a NullPointerException.
	 */
	protected TripleStoreDriver _driver = null;

	/**
	 * Each graph is created before its ontology is loaded into it. The N3 paths are relative, so
	 * the tests must run from the directory that holds resources/.
	 */
	protected void initTripleStoreContent() throws TripleStoreException, IOException{
		_driver.createGraph(Namespace.LOD_GRAPHS_NS + "DataSourceInformationGraph");
		_driver.loadOntology(Namespace.LOD_GRAPHS_NS + "DataSourceInformationGraph",
				new BufferedInputStream(
						new FileInputStream("resources/lod_wiki_tests/metadata/DataSourceInformationGraph.n3")), "N3");
		
		_driver.createGraph(Namespace.LOD_GRAPHS_NS + "ProvenanceGraph");
		_driver.loadOntology(Namespace.LOD_GRAPHS_NS + "ProvenanceGraph",
				new BufferedInputStream(new FileInputStream("resources/lod_wiki_tests/metadata/ProvenanceGraph.n3")),
				"N3");

		_driver.createGraph(Namespace.LOD_GRAPHS_NS + "ToyotaGraph");
		_driver.loadOntology(Namespace.LOD_GRAPHS_NS + "ToyotaGraph",
				new BufferedInputStream(new FileInputStream("resources/lod_wiki_tests/metadata/ToyotaGraph.n3")),
				"N3");

		_driver.createGraph(Namespace.LOD_GRAPHS_NS + "VolkswagenGraph");
		_driver.loadOntology(Namespace.LOD_GRAPHS_NS + "VolkswagenGraph",
				new BufferedInputStream(new FileInputStream("resources/lod_wiki_tests/metadata/VolkswagenGraph.n3")),
				"N3");
	}

	
	@Test
	public void simpleQuery() throws ParseException, TripleStoreException, MalformedQuery, QueryRequestRefused, UnsupportedEncodingException{
		ASTAsk ast = AskParser.parse("[[Category:Automobile]]", "en");
		List<String> printOuts = new ArrayList<>();
		printOuts.add("dataspace=Toyota");
		printOuts.add("metadata=*");
		AskParams askParams = AskParams.parseParams(printOuts);
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		// Fills propTypes with the types of the properties that the parsed query names, looked up
		// through the driver under the same base URI later passed to toSPARQL.
		SMWUtil.getPropertyTypes(propTypes, _driver, AskParser.getPropertyNames(ast), "http://mywiki");
		
		String actual = ast.toSPARQL("http://mywiki", propTypes, askParams);  
		Query query = QueryFactory.create(actual);
		SPARQLRewriter dataspaceRewriter = new SPARQLDataspaceRewriter(_driver);
		// The dataspace rewriter runs first and its output feeds the metadata rewriter. Both get
		// the same askParams, which carry dataspace=Toyota and metadata=*.
		Query rewrittenQuery = dataspaceRewriter.rewriteQuery(query, askParams, "http://mywiki");
		SPARQLRewriter metadataRewriter = new SPARQLMetadataRewriter(_driver);
		rewrittenQuery = metadataRewriter.rewriteQuery(rewrittenQuery, askParams, "http://mywiki");
		System.out.println(rewrittenQuery);
		// The rows are printed for inspection, not compared against expected values.
		Node[][] results = _driver.querySelect(rewrittenQuery.toString(), null, false);
		Util.printQueryResult(results);
		
	}
	
	
}
