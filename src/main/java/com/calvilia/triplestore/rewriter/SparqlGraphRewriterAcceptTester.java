/*
 * Parameterized JUnit test that runs each of its four graph rewriting checks once per query in
 * SPARQL_QUERIES, thirteen queries in all. Each check builds AskParams from a single graph=
 * printout and rewrites the parsed query with a SPARQLGraphRewriter created with a null driver. It
 * then compares the output with an expected string made by editing the original query text.
 * Whitespace is stripped from both sides before comparing, so only the tokens and their order
 * matter, not the layout Jena prints.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.sparqlrewriters.SPARQLGraphRewriter;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class SparqlGraphRewriterAcceptTester {
  
  /**
   * Each query contains WHERE exactly once and must already be written the way Jena prints it
   * back, apart from whitespace. The expected strings are built by text replacement on WHERE and
   * on the last closing brace, then compared textually.
   */
  final static private String[] SPARQL_QUERIES = new String[]{
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { ?car rdf:type ?C }",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { {?car rdf:type ?C} UNION {?car rdf:type ?D}}",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { ?car rdf:type ?C FILTER (?C < 22)}",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { ?car rdf:type ?C. ?car2 rdf:type ?C }",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { ?car rdf:type ?C. ?car rdf:type ?D }",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { ?car <urn:qwerty> ?C. ?car2 rdf:type ?C }",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { ?car rdf:type ?C } ORDER BY ASC(?car) OFFSET 10 LIMIT 10 ",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT ?car WHERE { ?car rdf:type ?C } ORDER BY ASC(?car) OFFSET 10 LIMIT 10 ",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { GRAPH ?G {?car rdf:type ?C. ?car2 rdf:type ?C }}",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * WHERE { GRAPH ?G {?car rdf:type ?C} GRAPH <urn:123> {?car2 rdf:type ?C}}",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * FROM <urn:test22> WHERE { ?car rdf:type ?C. ?car2 rdf:type ?C }",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT * FROM <urn:test22> FROM <urn:test23> WHERE { ?car rdf:type ?C. ?car2 rdf:type ?C }",
    "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT DISTINCT * FROM <urn:test22> FROM <urn:test23> WHERE { ?car rdf:type ?C. ?car2 rdf:type ?C }",
  };

  /**
   * Passed as the base URI to every rewriteQuery call; no expected string contains it.
   */
  static final String WIKI_BASE_URI = "foo:bar";
  String _query;
  /**
   * Receives one query string per run from configure.
   */
  public SparqlGraphRewriterAcceptTester(String query) {
    _query = query;
  }

  @Parameterized.Parameters
  public static Collection<Object[]> configure() {
    Collection<Object[]> args = new ArrayList<>();
    for(String arg: SPARQL_QUERIES){
      args.add(new Object[]{arg});
    }
    return args;
  }


  /**
   * Test with a single graph added as FROM clause
   */
  @Test
  public void testFROM1() throws Exception {
    Query query = QueryFactory.create(_query);
    String graph = "urn:999";
    ArrayList<String> p = new ArrayList<>();
    p.add("graph=" +  graph);
    AskParams askParams = AskParams.parseParams(p);
    // For the first query the expected text is SELECT * FROM <urn:999> WHERE { ?car rdf:type ?C }.
    // A query that already has FROM <urn:test22> expects FROM <urn:test22> FROM <urn:999>, so the
    // new graph goes after any existing FROM clauses.
    String expected = _query.replace("WHERE", "FROM <" + graph + "> WHERE");
    SPARQLGraphRewriter rewriter = new SPARQLGraphRewriter(null);
    Query rewritten = rewriter.rewriteQuery(query, askParams, WIKI_BASE_URI);
    String  rewrittenQueryText = rewritten.toString();
    // The parse result is discarded; it is done so that rewritten text which is not valid SPARQL
    // ends the test with an exception.
    QueryFactory.create(rewrittenQueryText);
    rewrittenQueryText = rewrittenQueryText.replaceAll("\\s", "");
    expected = expected.replaceAll("\\s", "");
    Assert.assertEquals(expected, rewrittenQueryText);
  }
  
  /**
   * Test with multiple graphs added as FROM clauses
   */
  @Test
  public void testFROM3() throws Exception {
    Query query = QueryFactory.create(_query);
    String graph1 = "urn:999";
    String graph2 = "http://dbpedia.org/sparql";
    String graph3 = "http://wiki-product.example";
    ArrayList<String> p = new ArrayList<>();
    // All three graphs go into one printout, separated by spaces. The expected text lists them as
    // FROM clauses in the same order.
    p.add("graph=" +  graph1 + " " + graph2 + " " + graph3);
    AskParams askParams = AskParams.parseParams(p);
    String expected = _query.replace("WHERE", "FROM <" + graph1 + "> " +  "FROM <" + graph2 + "> " + "FROM <" + graph3 + "> " + "WHERE");
    SPARQLGraphRewriter rewriter = new SPARQLGraphRewriter(null);
    Query rewritten = rewriter.rewriteQuery(query, askParams, WIKI_BASE_URI);
    String  rewrittenQueryText = rewritten.toString();
    QueryFactory.create(rewrittenQueryText);
    rewrittenQueryText = rewrittenQueryText.replaceAll("\\s", "");
    expected = expected.replaceAll("\\s", "");
    Assert.assertEquals(expected, rewrittenQueryText);
  }

  @Test
  public void testGraph() throws Exception {
    Query query = QueryFactory.create(_query);
    String graph = "?g";
    ArrayList<String> p = new ArrayList<>();
    p.add("graph=" +  graph);
    AskParams askParams = AskParams.parseParams(p);
    String expected = _query;
    // Only the SELECT ?car query has an explicit projection, so it is expected to gain ?g, for
    // example SELECT ?car ?g WHERE. The star queries already cover ?g.
    if(_query.indexOf("SELECT *") == -1 && _query.indexOf("SELECT DISTINCT *") == -1){
      expected = expected.replace("WHERE", graph + " WHERE");
    }
    // For the first query the text is now SELECT * WHERE { GRAPH ?g { ?car rdf:type ?C }. Doubling
    // the last brace then closes the GRAPH block, which gives { GRAPH ?g { ... }}. No query has a
    // brace after its WHERE group, so for the ORDER BY queries the last brace still belongs to
    // that group.
    expected = expected.replace("WHERE", "WHERE { GRAPH " + graph);
    int index = expected.lastIndexOf("}");
    expected = expected.substring(0, index) + "}" + expected.substring(index);
    SPARQLGraphRewriter rewriter = new SPARQLGraphRewriter(null);
    Query rewritten = rewriter.rewriteQuery(query, askParams, WIKI_BASE_URI);
    String  rewrittenQueryText = rewritten.toString();
    QueryFactory.create(rewrittenQueryText);
    rewrittenQueryText = rewrittenQueryText.replaceAll("\\s", "");
    expected = expected.replaceAll("\\s", "");
    Assert.assertEquals(expected, rewrittenQueryText);
  }
  
  /** 
   * test graph=any.
   * The generated graph variable is read back from the rewritten query.
   */
  @Test
  public void testAnyGraph() throws Exception {
    Query query = QueryFactory.create(_query);
    String graph = "any";
    ArrayList<String> p = new ArrayList<>();
    p.add("graph=" +  graph);
    AskParams askParams = AskParams.parseParams(p);
    SPARQLGraphRewriter rewriter = new SPARQLGraphRewriter(null);
    Query rewritten = rewriter.rewriteQuery(query, askParams, WIKI_BASE_URI);
    String rewrittenQueryText = rewritten.toString();
    QueryFactory.create(rewrittenQueryText);
    // The rewriter chooses the graph variable name, so the test reads the first ?G followed by
    // digits from the output. The GRAPH ?G in the input queries does not match because the pattern
    // needs at least one digit. If nothing matches, group() throws IllegalStateException and the
    // test errors.
    Pattern pattern = Pattern.compile("\\?G[0-9]+");
    Matcher matcher = pattern.matcher(rewrittenQueryText);
    matcher.find();
    graph = matcher.group();
    // Unlike testGraph, no projection change is expected here, so the SELECT ?car query must keep
    // its projection unchanged.
    String expected = _query.replace("WHERE", "WHERE { GRAPH " + graph);
    int index = expected.lastIndexOf("}");
    expected = expected.substring(0, index) + "}" + expected.substring(index);
    rewrittenQueryText = rewrittenQueryText.replaceAll("\\s", "");
    expected = expected.replaceAll("\\s", "");
    Assert.assertEquals(expected, rewrittenQueryText);
  }

  
    
  
}
