/*
 * Runs as a parameterized JUnit test, once per query in SPARQL_QUERIES, and each query already
 * holds a SERVICE clause. For the current query, setUp builds the text that wrapping the whole
 * WHERE body in a SERVICE call to ENDPOINT would give. The test rewrites the query with a source
 * parameter naming that endpoint and checks that the result still parses. It then asserts that,
 * with whitespace removed, the result differs from that wrapped form.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.sparqlrewriters.SPARQLSourceRewriter;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class SparqlSourceRewriterRejectTester {
	
  /**
   * The first query's only pattern is the SERVICE block. The second mixes the SERVICE block with a
   * local triple.
   */
  private static final String[] SPARQL_QUERIES = {
		 "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " + 
			"SELECT ?C " + 
			"WHERE { " + 
			"SERVICE <urn:qqq> {?car2 rdf:type ?C }" + 
			"}", 
		 "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " + 
			"SELECT ?C " + 
			"WHERE { " + 
			"?car rdf:type ?C " + 
			"SERVICE <urn:qqq> {?car2 rdf:type ?C }" + 
			"}" 
	  
	};
  
  private static final String WIKI_BASE_URI = "foo:bar";
	
  private static final String ENDPOINT = "http://dbpedia.com/sparql:8080";

	/**
	 * Each query becomes a one-element array passed to the constructor, so JUnit creates one
	 * instance per query.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> configure() {
		Collection<Object[]> args = new ArrayList<Object[]>();
		for (String arg : SPARQL_QUERIES) {
			args.add(new Object[] { arg });
		}
		return args;
	} 

	private String _query;
	private String _expected;
	private AskParams _askParams;

	public SparqlSourceRewriterRejectTester(String query) {
		_query = query;
	}

	@Before
	public void setUp() throws Exception {
		ArrayList<String> params = new ArrayList<String>();
		params.add("source="+ENDPOINT);
		_askParams = AskParams.parseParams(params);
		// Inserts the wrapping SERVICE call with its opening brace right after the WHERE keyword.
		_expected = _query.replace("WHERE", "WHERE { SERVICE <"+ENDPOINT+">");
		// Doubling the last closing brace closes the inserted block. For example, the first
		// query's ending "?C }}" becomes "?C }}}".
		int index = _expected.lastIndexOf("}");
		_expected = _expected.substring(0, index) + "}" + _expected.substring(index);
	}

	@Test
	public void test() throws Exception {
		Query query = QueryFactory.create(_query);
		SPARQLSourceRewriter rewriter = new SPARQLSourceRewriter(null);
		Query rewritten = rewriter.rewriteQuery(query, _askParams, WIKI_BASE_URI);

		String rewrittenQueryText = rewritten.toString();
    
		//check if rewritten query can be parsed again
		QueryFactory.create(rewrittenQueryText);

		// Stripping whitespace from both sides compares only the tokens, not Jena's layout.
		rewrittenQueryText = rewrittenQueryText.replaceAll("\\s", "");
		_expected = _expected.replaceAll("\\s", "");
		
		// The test passes as long as the output is not the doubly wrapped form; it does not fix
		// the exact rewritten text.
		Assert.assertFalse(_expected.equals(rewrittenQueryText));
		
	}
}
