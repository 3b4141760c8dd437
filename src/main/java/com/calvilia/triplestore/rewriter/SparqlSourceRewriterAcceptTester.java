package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.sparqlrewriters.SPARQLSourceRewriter;
import com.calvilia.triplestore.util.TestUtil;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Counterpart of SparqlSourceRewriterRejectTester: queries without SERVICE are sent as a whole to
 * the endpoint named by the source parameter.
 */
@RunWith(value = Parameterized.class)
public class SparqlSourceRewriterAcceptTester {

	private static final String[] SPARQL_QUERIES = {
		"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT ?C WHERE { ?car rdf:type ?C }",
		"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> SELECT ?C WHERE { ?car rdf:type ?C OPTIONAL { ?C rdf:type ?D } }"
	};

	private static final String ENDPOINT = "http://dbpedia.com/sparql:8080";

	@Parameterized.Parameters
	public static Collection<Object[]> configure() {
		Collection<Object[]> args = new ArrayList<Object[]>();
		for (String arg : SPARQL_QUERIES) {
			args.add(new Object[] { arg });
		}
		return args;
	}

	private String _query;

	public SparqlSourceRewriterAcceptTester(String query) {
		_query = query;
	}

	@Test
	public void test() throws Exception {
		ArrayList<String> params = new ArrayList<String>();
		params.add("source=" + ENDPOINT);
		Query rewritten = new SPARQLSourceRewriter(null).rewriteQuery(QueryFactory.create(_query), AskParams.parseParams(params), "foo:bar");
		String expected = _query.replace("WHERE", "WHERE { SERVICE <" + ENDPOINT + ">");
		int index = expected.lastIndexOf("}");
		expected = expected.substring(0, index) + "}" + expected.substring(index);
		QueryFactory.create(rewritten.toString());
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(rewritten.toString()));
	}
}
