/*
 * Checks SPARQLServiceDetector.containsServiceClause on raw query strings rather than parsed Query
 * objects. A query without SERVICE must give false. A SERVICE wrapping the whole WHERE body must
 * give true. So must a SERVICE nested inside GRAPH, a subquery, MINUS or FILTER NOT EXISTS. The
 * detector is a static call, so the tests share no state.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.util.SPARQLServiceDetector;

import org.junit.Assert;
import org.junit.Test;

public class SparqlServiceDetectorTester {

	@Test
	public void testServiceDetector(){
		
		// This query has the same shape as the one in the next test but contains no SERVICE
		// keyword. A false result shows that GRAPH, OPTIONAL, UNION and FILTER do not trigger the
		// detector.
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
		
		boolean containsService = SPARQLServiceDetector.containsServiceClause(sparql);
		
		Assert.assertFalse(containsService);
	}
	
	@Test
	public void testServiceDetector2(){
		
		// SERVICE encloses the entire WHERE body, closed by the brace just before the final one,
		// so the clause sits at the top level of the outer group.
		String sparql = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
				"PREFIX cat:<http://mywiki/cat/>" +
				"PREFIX prop:<http://mywiki/property/>" +
				"SELECT ?car ?power ?weight ?price ?consumption" +
				"WHERE { \t" +
					"SERVICE <http://localhost:8080> { ?car rdf:type cat:Automobile" +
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
					"\t} " +
					"}" +
				"}" + 
				"ORDER BY ASC(?price)  LIMIT 10 OFFSET 10";
		
		boolean containsService = SPARQLServiceDetector.containsServiceClause(sparql);
		
		Assert.assertTrue(containsService);
	}

	@Test
	public void testServiceDetectorNestedBlocks() {
		// SERVICE is found inside GRAPH, a subquery, MINUS and FILTER NOT EXISTS.
		String service = "SERVICE <http://localhost:8080> { ?s ?p ?o }";
		// Each string puts the same SERVICE block at a different depth. A detector that looked
		// only at the outer group's direct members would fail all four.
		Assert.assertTrue(SPARQLServiceDetector.containsServiceClause("SELECT * WHERE { GRAPH <http://g> { " + service + " } }"));
		Assert.assertTrue(SPARQLServiceDetector.containsServiceClause("SELECT * WHERE { { SELECT ?s WHERE { " + service + " } } }"));
		Assert.assertTrue(SPARQLServiceDetector.containsServiceClause("SELECT * WHERE { ?s ?p ?o MINUS { " + service + " } }"));
		Assert.assertTrue(SPARQLServiceDetector.containsServiceClause("SELECT * WHERE { ?s ?p ?o FILTER NOT EXISTS { " + service + " } }"));
	}
}
