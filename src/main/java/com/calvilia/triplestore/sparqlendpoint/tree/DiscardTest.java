/*
 * Runs every query string in ARGS, each with a declaration of the empty prefix in front, through
 * SPARQLtoTree.convert, and passes only if that call throws UnsupportedSPARQLException. The JUnit
 * Parameterized runner calls configure once to build the parameter list. It then builds one
 * instance per entry and runs test on it, so each query is reported as its own case. A query that
 * converts without throwing reaches Assert.fail, whose AssertionError is not the expected type, so
 * the case fails with the query text as its message. Any other exception type also fails the case.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class DiscardTest {

	/**
	 * Ends with a space so that joining it to an entry gives "PREFIX : <my:test#> SELECT ...", and
	 * every ":name" in ARGS resolves against this one prefix.
	 */
	static String PREFIX = "PREFIX : <my:test#> ";
	/**
	 * Every entry must make the converter throw UnsupportedSPARQLException. The second half
	 * repeats the first half with DISTINCT added, so each rejected form is also checked with
	 * DISTINCT. Adding a query that the converter accepts makes that case fail.
	 */
	static String[] ARGS = new String[] {
		// basic syntax checks
			"SELECT * { }", // no constraints
			"SELECT * { ?s ?p ?o }", // constraints
			"SELECT * { ?s :p \"abc\"@en }", // language tag
			"SELECT * { ?s :p _:x123 }", // bnodes
			"SELECT * { _:x123 :p ?o }", // bnodes

		// modifiers
			"SELECT * { ?s :p ?o } ORDER BY DESC(?s) ASC(?o)",
			"SELECT * { ?s :p ?o } ORDER BY DESC(str(?s))",
			"SELECT * { ?s :p ?o } ORDER BY DESC(3)",

		// UNIONs
			"SELECT * { ?x a ?y }",
			"SELECT * { { ?p1 a :Man } UNION { ?p1 a :Woman } UNION { ?p2 a :Alien } }",
			"SELECT * { { ?p1 a :Man } UNION { ?p1 a :Woman } UNION { ?p1 a ?what } }",
			"SELECT * { { ?p1 a :Man } UNION { ?p1 a :Woman . ?p1 a :Something } }",

		// OPTIONALs
			"SELECT * { ?p :name ?n . OPTIONAL { ?p :age _:x123 } }",
			"SELECT * { ?p :name ?n . OPTIONAL { ?p :age :value } }",
			"SELECT * { ?p :name ?n . OPTIONAL { :p a :Person } }",
			"SELECT * { ?p :name ?n . OPTIONAL { ?p :age ?a . ?p :value ?v } }",
		    "SELECT * { ?p :name ?n . OPTIONAL { ?p :age ?a . OPTIONAL { ?p :value ?v } } }",

		// FILTERs
			"SELECT * { ?p :age ?a . FILTER(18 < ?a) }",
			"SELECT * { ?p :age ?a, ?b . FILTER(?a < 10 || ?b > 20) }",
			"SELECT * { ?p :age ?a . FILTER(?a < 3+4) }",
			"SELECT * { ?p :age ?a . FILTER(3*4 < ?a) }",
			"SELECT * { ?p :age ?a . FILTER(?a > 18 || (?a < 10 && ?a > 5)) }",

		// OPTIONALs don't accept FILTERs
			"SELECT * { ?p :name ?n . OPTIONAL { ?p :age ?a . FILTER(?n < 20) } }",
			"SELECT * { ?p :name ?n . OPTIONAL { ?p :age ?a } FILTER(?a > 10) }",

		// no DATASETs
			"SELECT * FROM :test { ?s :name ?o }",
			"SELECT * FROM NAMED :test { ?s :name ?o }",
			"SELECT * FROM :test1 FROM NAMED :test2 { ?s :name ?o }",

		// GRAPHs not allowed
			"SELECT * { GRAPH :test { ?p :knows ?q }}",

		// DISTINCT
			"SELECT DISTINCT * { }", // no constraints
			"SELECT DISTINCT * { ?s ?p ?o }", // constraints
			"SELECT DISTINCT * { ?s :p \"abc\"@en }", // language tag
			"SELECT DISTINCT * { ?s :p _:x123 }", // bnodes
			"SELECT DISTINCT * { _:x123 :p ?o }", // bnodes

		// modifiers
			"SELECT DISTINCT * { ?s :p ?o } ORDER BY DESC(?s) ASC(?o)",
			"SELECT DISTINCT * { ?s :p ?o } ORDER BY DESC(str(?s))",
			"SELECT DISTINCT * { ?s :p ?o } ORDER BY DESC(3)",

		// UNIONs
			"SELECT DISTINCT * { ?x a ?y }",
			"SELECT DISTINCT * { { ?p1 a :Man } UNION { ?p1 a :Woman } UNION { ?p2 a :Alien } }",
			"SELECT DISTINCT * { { ?p1 a :Man } UNION { ?p1 a :Woman } UNION { ?p1 a ?what } }",
			"SELECT DISTINCT * { { ?p1 a :Man } UNION { ?p1 a :Woman . ?p1 a :Something } }",

		// OPTIONALs
			"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age _:x123 } }",
			"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age :value } }",
			"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { :p a :Person } }",
			"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age ?a . ?p :value ?v } }",
		    "SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age ?a . OPTIONAL { ?p :value ?v } } }",

		// FILTERs
			"SELECT DISTINCT * { ?p :age ?a . FILTER(18 < ?a) }",
			"SELECT DISTINCT * { ?p :age ?a, ?b . FILTER(?a < 10 || ?b > 20) }",
			"SELECT DISTINCT * { ?p :age ?a . FILTER(?a < 3+4) }",
			"SELECT DISTINCT * { ?p :age ?a . FILTER(3*4 < ?a) }",
			"SELECT DISTINCT * { ?p :age ?a . FILTER(?a > 18 || (?a < 10 && ?a > 5)) }",

		// OPTIONALs don't accept FILTERs
			"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age ?a . FILTER(?n < 20) } }",
			"SELECT DISTINCT * { ?p :name ?n . OPTIONAL { ?p :age ?a } FILTER(?a > 10) }",

		// no DATASETs
			"SELECT DISTINCT * FROM :test { ?s :name ?o }",
			"SELECT DISTINCT * FROM NAMED :test { ?s :name ?o }",
			"SELECT DISTINCT * FROM :test1 FROM NAMED :test2 { ?s :name ?o }",

		// GRAPHs not allowed
			"SELECT DISTINCT * { GRAPH :test { ?p :knows ?q }}",
	};
	/**
	 * Holds the one query this instance tests, set by the runner through the constructor.
	 */
	private final String _query;


	/**
	 * Wraps each query in a one-element array because Parameterized passes the array elements as
	 * constructor arguments. The cases keep the order of ARGS.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> configure() {
		Collection<Object[]> args = new ArrayList<Object[]>();
		for(String arg : ARGS)
		{
			args.add(new Object[] {PREFIX + arg});
		}
		return args;
	}

	public DiscardTest(String query) {
		_query = query;
	}


	/**
	 * The expected attribute makes the test pass only when UnsupportedSPARQLException leaves the
	 * method; Assert.fail turns a conversion that returns normally into a failure that names the
	 * query.
	 */
	@Test(expected=UnsupportedSPARQLException.class)
	public void test() throws Exception {
		SPARQLtoTree.convert(_query);
		Assert.fail(_query);
	}

}
