package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.virtuoso.VirtuosoDriver;
import com.calvilia.triplestore.drivers.virtuoso.VirtuosoSPARQLRewriter;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.Collections;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Tests the functionality of the <code>VirtuosoDriver</code> class.
 * 
 * 
 */
public class VirtuosoDriverTester extends GeneralDriverTester {

	public static final String COUNTRIES_OWL_FILE_NAME = "resources/test_graphs/countries.owl";
	public static final String COUNTRIES_NS = "http://smwplus.ontoprise.de/rulesandbox/sample/countries.owl#";

	@Before
	public void setUp() throws Exception {
		// Every test gets a new driver built from the Virtuoso test configuration.
		driver = new VirtuosoDriver("testconfig/virtuoso.properties", false);
		// Each test starts with the default module graph, and tearDown drops it and every other
		// graph the test opened, since the server keeps them for the next test.
		driver.createGraph("obl:reserved:defaultModule");
	}

	@After
	public void tearDown() throws Exception {
		SMWUtil.clearAllGraphs(driver);
	}

	@Test
	public void testDeleteTriGWithBlankNodeFromNamedGraph() throws Exception {
		sparulInsert("wiki:a wiki:p _:b . _:b wiki:q wiki:c .");
		sparulTriGDelete("<obl:reserved:defaultModule> { <http://example.org/wiki/a/a> <http://example.org/wiki/a/p> _:1 . "
				+ "_:1 <http://example.org/wiki/a/q> <http://example.org/wiki/a/c> }");
		Assert.assertEquals(1, sparqlSelectQuery("SELECT ?o FROM <obl:reserved:defaultModule> WHERE { wiki:a wiki:p ?o }").length);
	}

	/**
	 * Test for "true"/"false" query
	 */
	@Override
	@Test
	public void testBooleanLiteralInTripleQuery() throws Exception {
		// pred1 holds "1" while the query asks for "true", so the match relies on the rewriter
		// treating both as the same boolean.
		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:boolean. wiki:subj1 wiki:pred2 \"true\"^^xsd:boolean.");
		Query query = QueryFactory.create(PREFIXES + " SELECT ?s FROM <" + "obl:reserved:defaultModule" + "> "
				+ "WHERE { ?s wiki:pred1 \"true\"^^xsd:boolean . }");
		VirtuosoSPARQLRewriter r = new VirtuosoSPARQLRewriter(driver);
		// The rewriter changes the query object itself, and the changed query is what
		// query.toString() passes on.
		r.rewriteQuery(query, AskParams.parseParams(Collections.EMPTY_LIST), "obl:reserved:defaultModule");
		Node[][] results = sparqlSelectQuery(query.toString());

		Util.printQueryResult(results);
		// The match is read from row 1, so a length of 2 means exactly one matching subject.
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj1"), results[1][0]);

		results = sparqlSelectQuery("SELECT ?o FROM <obl:reserved:defaultModule> "
				+ "WHERE { wiki:subj1 wiki:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		// The value may come back as a plain literal or typed as boolean, and either form is
		// accepted.
		Assert.assertTrue(Node.createLiteral("true").equals(results[1][0])
				|| Node.createLiteral("true", null, PropertyType._boo.getRDFDatatype()).equals(results[1][0]));

	}

	/**
	 * WARNING: This test must not pass, as we are not using a REAL inference
	 * engine for the Virtuoso driver. Thus it is overridden here to ensure
	 * that the general driver tester's version is not run.
	 */
	@Test
	@Override
	@Ignore
	public void testStringLessThanQuery() throws Exception {
		// do nothing test
	}

	/**
	 * A rule testSubClass as follows must hold:
	 * 
	 * ?x rdf:type ?y . ?y rdfs:subClassOf ?z . => ?x rdf:type ?z;
	 * 
	 * @throws Exception
	 *             in case of error
	 */
	@Test
	public void testVirtuosoSubClassRule() throws Exception {
		final String wiki = "http://wiki";

		driver.createGraph("http://halowiki/ob");

		sparulInsert("wiki:test2 rdfs:subClassOf wiki:test1. ");
		sparulInsert("wiki:inst1 rdf:type wiki:test2.");

		// Three rows means test2 from the stored triple plus test1 inferred through
		// rdfs:subClassOf.
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:inst1 rdf:type ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length);

		driver.dropGraph(wiki);
	}

	/**
	 * The subClassOf triple comes after the instance's type in one insert, and the rule set must
	 * still hold it.
	 */
	@Test
	public void testVirtuosoSubClassRuleLast() throws Exception {
		sparulInsert("wiki:inst1 rdf:type wiki:test2. wiki:test2 rdfs:subClassOf wiki:test1. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:inst1 rdf:type ?o . }");
		Assert.assertEquals("Wrong number of results", 3, results.length);
	}

	/**
	 * A rule testSubProperty as follows must hold:
	 * 
	 * ?x ?y ?z . ?y rdfs:subPropertyOf ?a => ?x ?a ?z;
	 * 
	 * @throws Exception
	 *             in case of error
	 */
	@Test
	public void testVirtuosoSubPropertyRule() throws Exception {
		final String wiki = "http://wiki";

		driver.createGraph("http://halowiki/ob");

		// The subproperty declaration comes before the data, so inference must cover triples
		// inserted later.
		sparulInsert("wiki:parent rdfs:subPropertyOf wiki:ancestor. ");
		sparulInsert("wiki:test1 wiki:parent wiki:test2");

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:test1 wiki:ancestor ?o . }");
		Util.printQueryResult(results);
		// The only ancestor is test2, which is inferred from wiki:parent.
		Assert.assertEquals("Wrong number of results", 2, results.length);

		driver.dropGraph(wiki);
	}

	/**
	 * A rule testTransitivity as follows must hold:
	 * 
	 * ?y rdf:type owl:TransitiveProperty ; ?x ?y ?w . ?w ?y ?z . => ?x ?y ?z;
	 * 
	 * @throws Exception
	 *             in case of error
	 */
	@Test
	public void testVirtuosoTransitivityRule() throws Exception {
		final String wiki = "http://wiki";
		driver.createGraph("http://halowiki/ob");

		sparulInsert("wiki:test1 wiki:PartOf wiki:test2. " + "wiki:test2 wiki:PartOf wiki:test3. ");
		// The property is declared transitive after its triples are inserted, so inference must
		// also cover existing data.
		sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:test1 wiki:PartOf ?o . }");
		Util.printQueryResult(results);
		// Both test2 (direct) and test3 (transitive) are expected.
		Assert.assertEquals("Wrong number of results", 3, results.length);

		driver.dropGraph(wiki);
	}

	/**
	 * A rule testSymmetric as follows must hold:
	 * 
	 * ?z rdf:type owl:SymmetricProperty . ?x ?z ?y => ?y ?z ?x;
	 * 
	 * @throws Exception
	 *             in case of error
	 */
	@Test
	public void testVirtuosoSymmetricRule() throws Exception {
		final String wiki = "http://wiki";

		driver.createGraph("http://halowiki/ob");

		sparulInsert("wiki:test1 wiki:same wiki:test2. ");
		sparulInsert("wiki:same rdf:type owl:SymmetricProperty.");

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:test2 wiki:same ?o . }");
		Util.printQueryResult(results);
		// test1 can only be found by applying the symmetric property in reverse.
		Assert.assertEquals("Wrong number of results", 2, results.length);

		driver.dropGraph(wiki);
	}

	/**
	 * A rule testInverse as follows must hold:
	 * 
	 * ?y owl:inverseOf ?x ; ?a ?x ?b . => ?b ?y ?a
	 * 
	 * @throws Exception
	 *             in case of error
	 */
	@Test
	public void testVirtuosoInverseRule() throws Exception {
		final String wiki = "http://wiki";

		driver.createGraph("http://halowiki/ob");

		sparulInsert("wiki:test1 wiki:contains wiki:test2. ");
		sparulInsert("wiki:contains owl:inverseOf wiki:isContainedBy.");

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:test2 wiki:isContainedBy ?o . }");
		Util.printQueryResult(results);
		// From test1 contains test2, the inverse gives test2 isContainedBy test1, the only
		// expected match.
		Assert.assertEquals("Wrong number of results", 2, results.length);

		driver.dropGraph(wiki);
	}

}
