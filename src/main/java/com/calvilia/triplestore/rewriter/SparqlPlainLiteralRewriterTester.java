/*
 * Runs two JUnit tests that parse a SPARQL string with Jena, pass it through the plain-literal
 * rewriter built on a TestDriver with parameters parsed from an empty list, and compare the
 * printed result to an expected query text. Before comparing, TestUtil strips whitespace from both
 * sides. The expected texts show plain string literals, both in triple patterns and in FILTER
 * comparisons, gaining an @en tag. IRIs, variables and numeric literals stay as they were. The
 * tests share no state: each builds its own rewriter, parameters and query.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.sparqlrewriters.SPARQLPlainLiteralRewriter;
import com.calvilia.triplestore.util.TestUtil;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit tester class for SPARQLPlainLiteralRewriter.
 * 
 */
public class SparqlPlainLiteralRewriterTester {
	
		
	@Test
	public void testRewritePlainLiterals(){
			
		String sparql = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>" +
			"PREFIX cat:<http://mywiki/cat/>" +
			"PREFIX prop:<http://mywiki/property/>" +
			"SELECT ?car ?power ?weight ?price ?consumption"
			+ "WHERE { "
			+ "\t?car rdf:type cat:Automobile."
			+ "\t{"
			+ "\t\t{"
			+ "\t\t\t?car prop:hasPower ?power."
			+ "\t\t\t"+
				"FILTER (?power < 100)"+
			"\t\t} "
			+" UNION {"
			+ "\t\t\t?car prop:hasName \"Spider\"."
			+ "\t\t\t"+
				"?car prop:hasNickName ?nick."+
				"\t\t\t" +
				"FILTER (?nick = \"Spi\")" +
			"\t\t}" +
			"\t\tOPTIONAL {" +
				"\t\t\t?car prop:hasPrice ?price."+
				"\t\t\t" +
				"FILTER (?price < 5000)" +
			"\t\t}"+
			"\t\tGRAPH <http://kba.de/consumption> {"+
				"\t\t\t?car prop:hasConsumption ?consumption."+
			"\t\t}"+
		"\t}" +
		"}" + 
		"ORDER BY ASC(?price)  LIMIT 10 OFFSET 10";
		
		SPARQLRewriter sparqlDataspaceRewriter = new SPARQLPlainLiteralRewriter(new TestDriver());
		
		// No ask parameters are given, so the expected output depends only on the query text.
		ArrayList<String> params = new ArrayList<String>();
		AskParams askParams = AskParams.parseParams(params);
		Query query = QueryFactory.create(sparql);
		
		// The base URI argument is null here, which the expected output shows has no effect on
		// tagging literals.
		Query rewritten = sparqlDataspaceRewriter.rewriteQuery(query, askParams, null);
		
		// The expected text follows Jena's printed layout with CRLF breaks. Since all whitespace
		// is stripped before comparing, only token order and the added @en tags decide the result.
		String expected = "PREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\r\n" + 
				"PREFIX  cat:  <http://mywiki/cat/>\r\n" + 
				"PREFIX  prop: <http://mywiki/property/>\r\n" + 
				"\r\n" + 
				"SELECT  ?car ?power ?weight ?price ?consumption" + 
				"WHERE\r\n" + 
				"WHERE\r\n" + 
				"  { ?car  rdf:type  cat:Automobile \r\n" + 
				"    {   { ?car  prop:hasPower  ?power \r\n" + 
				"          FILTER ( ?power < 100 )\r\n" + 
				"        }\r\n" + 
				"      UNION\r\n" + 
				"        { ?car  prop:hasName      \"Spider\"@en .\r\n" +
				"           ?car      prop:hasNickName  ?nick \r\n" + 
				"          FILTER ( ?nick = \"Spi\"@en )\r\n" +
				"        }\r\n" + 
				"      OPTIONAL\r\n" + 
				"        { ?car  prop:hasPrice  ?price \r\n" + 
				"          FILTER ( ?price < 5000 )\r\n" + 
				"        }\r\n" + 
				"      GRAPH <http://kba.de/consumption>\r\n" + 
				"        { ?car  prop:hasConsumption  ?consumption }\r\n" + 
				"    }\r\n" + 
				"  }\r\n" + 
				"ORDER BY ASC(?price)\r\n" +
				"OFFSET  10\r\n" + 
				"LIMIT   10";
		
		// Printed for inspection only; the assertion below does not use this output.
		System.out.println(rewritten);
		
		// Removing whitespace on both sides makes the check independent of indentation and line
		// endings in Query.toString().
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(rewritten.toString()));
	}
	
	@Test
	public void testRewritePlainLiterals2(){
			
		String sparql = "SELECT  ?__b982249435\r\n" + 
				"FROM <http://www.example.org/exampleDocument#G1>\r\n" + 
				"WHERE\r\n" + 
				"  { GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { <http://www.example.org/exampleDocument#Monica>\r\n" + 
				"                  <http://www.example.org/vocabulary#hasSkill>  <http://www.example.org/vocabulary#Management> .\r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { <http://www.example.org/exampleDocument#Monica>\r\n" + 
				"                  <http://www.example.org/vocabulary#homepage>  ?__b982249435 .\r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { <http://www.example.org/exampleDocument#Monica>\r\n" + 
				"                  <http://www.example.org/vocabulary#name>  \"Monica Murphy\" .\r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { ?__b982249435\r\n" + 
				"                  <http://www.example.org/vocabulary#provider>  <http://www.example.org/vocabulary#1und1> .\r\n" + 
				"      }\r\n" + 
				"  }";
		
		SPARQLRewriter sparqlDataspaceRewriter = new SPARQLPlainLiteralRewriter(new TestDriver());
		
		ArrayList<String> params = new ArrayList<String>();
		AskParams askParams = AskParams.parseParams(params);
		Query query = QueryFactory.create(sparql);
		
		Query rewritten = sparqlDataspaceRewriter.rewriteQuery(query, askParams, null);
		
		// The trailing dots of the input's single-triple blocks are absent here, as in the printed
		// query. Only whitespace is stripped, so a leftover dot would make the comparison fail.
		String expected = "SELECT  ?__b982249435\r\n" + 
				"FROM <http://www.example.org/exampleDocument#G1>\r\n" + 
				"WHERE\r\n" + 
				"  { GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { <http://www.example.org/exampleDocument#Monica>\r\n" + 
				"                  <http://www.example.org/vocabulary#hasSkill>  <http://www.example.org/vocabulary#Management> \r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { <http://www.example.org/exampleDocument#Monica>\r\n" + 
				"                  <http://www.example.org/vocabulary#homepage>  ?__b982249435 \r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { <http://www.example.org/exampleDocument#Monica>\r\n" + 
				"                  <http://www.example.org/vocabulary#name>  \"Monica Murphy\"@en \r\n" + 
				"      }\r\n" + 
				"    GRAPH <http://www.example.org/exampleDocument#G1>\r\n" + 
				"      { ?__b982249435\r\n" + 
				"                  <http://www.example.org/vocabulary#provider>  <http://www.example.org/vocabulary#1und1>\r\n" + 
				"      }\r\n" + 
				"  }\r\n";
		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(rewritten.toString()));
	}

}
