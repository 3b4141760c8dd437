/*
 * Runs a triple-store driver through end-to-end checks. Each test writes triples into one shared
 * test graph, either through SPARUL commands or through the driver's load and insert methods. It
 * then reads them back with SPARQL SELECT, CONSTRUCT, DESCRIBE or ASK, or with queryTriples, and
 * asserts on what comes back. The driver and the helper methods come from AbstractDriverTest and
 * the graph name from DriverTestSuite.TEST_GRAPH, so every test works against that same graph, and
 * most checks presume it holds only what the test itself wrote. Other groups cover datatype round
 * trips, blank nodes, graph metadata kept through SMWUtil, and user rules, which are skipped when
 * the driver lacks the RULES feature.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.TestUtil;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.graph.Node;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Declared abstract, so its tests run only through subclasses that supply the driver field from
 * AbstractDriverTest. The SELECT checks follow one row convention: values are read from index 1
 * onward and never from index 0. So one match is expected as length 2 and no match as length 1.
 */
public abstract class GeneralDriverTester extends AbstractDriverTest {



	/**
	 * Checks if a graph can properly be created and then dropped.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testCreateAndDropGraph() throws Exception {
		// Appending "222" gives a graph name distinct from the shared TEST_GRAPH, so creating and
		// dropping it leaves that graph untouched. The next two tests use the same name, and each
		// drops it in finally so a later test can create it again.
		String aNewGraph = DriverTestSuite.TEST_GRAPH + "222";
		// The drop in finally runs even when CREATE throws, so a failed run does not leave the
		// graph behind to make the next create fail.
		try {
			sparulCommand("CREATE GRAPH <" + aNewGraph + ">");
		} finally {
			// Cleanup
			driver.dropGraph(aNewGraph);
		}
	}

	/**
	 * Tests if creating the same graph twice fails.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testCreateExisitingGraph() throws Exception {
		String aNewGraph = DriverTestSuite.TEST_GRAPH + "222";

		// A TripleStoreException from either CREATE ends the test as passed. Reaching Assert.fail
		// means the second CREATE was accepted, and the AssertionError it raises is not a
		// TripleStoreException, so the catch does not swallow it.
		try {
			sparulCommand("CREATE GRAPH <" + aNewGraph + ">");
			sparulCommand("CREATE GRAPH <" + aNewGraph + ">");
			Assert.fail("Should not be able to create the same graph a second time.");
		} catch (TripleStoreException e) {
			// do nothing
		} finally {
			// Cleanup
			driver.dropGraph(aNewGraph);
		}
	}

	/**
	 * Tests if creating the same graph SILENTLY twice does NOT fail.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testCreateSilentExisitingGraph() throws Exception {
		String aNewGraph = DriverTestSuite.TEST_GRAPH + "222";

		try {
			// With SILENT, creating a graph that already exists must not raise, so the test passes
			// as long as neither call throws.
			sparulCommand("CREATE SILENT GRAPH <" + aNewGraph + ">");
			sparulCommand("CREATE SILENT GRAPH <" + aNewGraph + ">");
		} finally {
			// Cleanup
			driver.dropGraph(aNewGraph);
		}
	}

	/**
	 * Tests proper (?) functionality of clear graph.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testClearGraph() throws Exception {

		List<Triple> triples = getSomeTriples();

		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);

		// The graph is first filled from the fixture so that the clear has triples to remove.
		sparulCommand("CLEAR GRAPH <" + DriverTestSuite.TEST_GRAPH + ">");

		// This query has no FROM clause, so it reads whatever the driver searches by default.
		// Length 1 means no triple about wiki:subj1 was found there after the clear.
		Node[][] results = sparqlSelectQuery("SELECT ?p ?o WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertTrue(results.length == 1);
	}

	@Test
	public void testLoadGraph() throws Exception {

		// Passes as long as loadGraph completes without throwing; nothing is read back.
		List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	}

	@Test
	public void testInsertTriple() throws Exception {

		List<Triple> triples = getSomeTriples();
		// Only the first fixture triple is inserted, and, as in testLoadGraph, nothing is read
		// back.
		driver.insertTriple(triples.get(0), DriverTestSuite.TEST_GRAPH);
	}

	@Test
	public void testBooleanDatatypes() throws Exception {

		// The boolean literal goes in through SPARUL. The read-back below counts the typed literal
		// and checks its value.
		sparulInsert("wiki:subj1 wiki:pred1 \"true\"^^xsd:boolean.");
		printKB();

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		// Either a literal typed with the datatype PropertyType._boo maps to, or a plain "true",
		// is accepted as the stored boolean.
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("true", null, PropertyType._boo.getRDFDatatype()))
		          ||  TestUtil.arrayContains(results, Node.createLiteral("true")));


		// delete
		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+">  { wiki:subj1 ?p ?o. } WHERE { wiki:subj1 ?p ?o. } ");
		// The DELETE above has a WHERE clause that binds ?p and ?o for every triple of subj1, so
		// all of them go and the re-query must return length 1.
		results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);

	}

	@Test
	public void testDeleteTriple() throws Exception {

		List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);

		// A ground DELETE DATA of one triple; the test checks only that the command is accepted.
		sparulCommand("DELETE DATA FROM <"+DriverTestSuite.TEST_GRAPH+"> { wiki:subj1 wiki:pred1 wiki:obj1. } ");

	}

	@Test
	public void testDeleteTriple2() throws Exception {

		List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);

		// This DELETE DATA carries variables. The following check expects every triple about subj1
		// to be gone, so the pattern has to remove all of them rather than be read as a literal
		// triple.
		sparulCommand("DELETE DATA FROM <"+DriverTestSuite.TEST_GRAPH+"> { wiki:subj1 ?p ?o. }");

		// No FROM clause here, so the check covers the driver's default scope, not just the test
		// graph.
		Node[][] results = sparqlSelectQuery("SELECT ?p ?o WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);
	}

	@Test
	public void testDeleteTriple3() throws Exception {

		List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);

		// DELETE with a template but no WHERE clause. The check expects all of subj2's triples
		// removed, so the template's variables must act as a pattern over the graph.
		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+">  { wiki:subj2 ?p ?o. } ");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o WHERE { wiki:subj2 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);



	}

	@Test
	public void testDeleteTriple4() throws Exception {

		// Two triples about subj1 are written in one insert, one of them rdf:type. The delete must
		// remove both, including the type triple, for the count to drop to length 1.
		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1. wiki:subj1 rdf:type wiki:obj2.");
		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+"> { wiki:subj1 ?p ?o. } ");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);
	}

	@Test
	public void ignore_testDeleteTriple5WithRegExp() throws Exception {

		// Two triples on subj1, so the first read expects 2 matches (3 rows). In the delete, the
		// regex on str(?o) matches the object URI containing "obj1" but not the one ending in
		// obj2. Exactly one triple goes and 2 rows remain.
		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1.");
		sparulInsert("wiki:subj1 wiki:pred2 wiki:obj2.");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length);

		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+"> { wiki:subj1 ?p ?o. } WHERE { wiki:subj1 ?p ?o. FILTER regex(str(?o), \"obj1\") } ");
		results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);

	}

	@Test
	public void testDeleteTriple5() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1.");
		sparulInsert("wiki:subj1 wiki:pred2 wiki:obj2.");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length);

		// Same setup as the regex variant, but the object is fixed to wiki:obj1 in both template
		// and WHERE. Only the pred1 triple matches, so one of the two triples remains.
		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+"> { wiki:subj1 ?p wiki:obj1. } WHERE { wiki:subj1 ?p wiki:obj1. } ");
		results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);

	}



	@Test
	public void testQueryGraph() throws Exception {

		List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);


		// Calls the driver directly rather than through sparqlSelectQuery, passing the graph as a
		// separate argument. The result is only printed, so the test passes if the query runs.
		Node[][] results = driver.querySelect("SELECT ?s ?p ?o WHERE { ?s ?p ?o }",
				DriverTestSuite.TEST_GRAPH, true);
		Util.printQueryResult(results);
	}

	@Test
	public void testInsertWithCondition() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1. ");

		// For each ?s ?p with object obj1 that the WHERE finds, a copy with object obj2 is
		// inserted. With the one seeded triple this adds subj1 pred1 obj2, so the read-back
		// expects 2 values (3 rows).
		sparulCommand("INSERT INTO <"+DriverTestSuite.TEST_GRAPH+"> { ?s ?p wiki:obj2. } WHERE { ?s ?p wiki:obj1. }");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length);
		Assert.assertTrue(results[1].length > 0);
	}

	@Test
	public void testInsertWithTripleAbbreviation() throws Exception {

		// The semicolon repeats the subject, so this single statement writes two triples, subj1
		// pred1 obj1 and subj1 pred1 obj2, giving 3 rows.
		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1 ; wiki:pred1 wiki:obj2. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length);
		Assert.assertTrue(results[1].length > 0);
	}

	@Test
	public void testInsertURIType() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"http://testuri\"^^xsd:anyURI. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { " +
				" wiki:subj1 wiki:pred1 ?o .  }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		// The anyURI value must come back as a typed literal, not as a URI node, for this equality
		// to hold.
		Assert.assertEquals(Node.createLiteral("http://testuri", null, PropertyType._uri.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testInsertURITypeFilter() throws Exception {

		// sparulInsert receives two statements as separate arguments. The FILTER drops the
		// testuri2 value by literal inequality, leaving exactly the first one.
		sparulInsert("wiki:subj1 wiki:pred1 \"http://testuri\"^^xsd:anyURI. ",
		    "wiki:subj1 wiki:pred1 \"http://testuri2\"^^xsd:anyURI. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { " +
				" wiki:subj1 wiki:pred1 ?o . FILTER (?o != " +
				"\"http://testuri2\"^^xsd:anyURI) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("http://testuri", null, PropertyType._uri.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testModify() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj2. ");
		// MODIFY with DELETE and INSERT templates and no WHERE clause. The check expects subj1
		// pred1 to hold obj1 instead of obj2, with exactly one value left.
		sparulCommand("MODIFY <"+DriverTestSuite.TEST_GRAPH+"> DELETE { ?s ?p wiki:obj2. } INSERT { ?s ?p wiki:obj1. }");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/obj1"), results[1][0]);
	}

	@Test
	public void ModifyWithConditionWithRegExp() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"Kim\"^^<http://www.w3.org/2001/XMLSchema#string>. ");
		// The regex matches the stored "Kim", and the INSERT template writes the plain literal
		// "Kim Doe". DELETE and INSERT use the same WHERE bindings, so the old value is replaced
		// rather than kept alongside the new one, giving one match.
		sparulCommand("MODIFY <"+DriverTestSuite.TEST_GRAPH+"> DELETE { wiki:subj1 ?p ?o. } INSERT { wiki:subj1 ?p \"Kim Doe\"} WHERE { wiki:subj1 ?p ?o. FILTER regex(str(?o),\"Kim\") }");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		// ResultMerger.encapsulate wraps the raw nodes so the lexical form can be read from the
		// first binding. The assertion compares only that text, so the datatype the store gives
		// the plain literal does not affect it.
		SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals("Kim Doe", sparqlResults[1][0].getFirstBinding().getValue().getLiteralLexicalForm());
	}

	@Test
	public void ModifyWithConditionWithRegExp2() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"Kim\"^^<http://www.w3.org/2001/XMLSchema#string>. ");
		// Same as the previous test, but the pattern is lower case with the "i" flag, so matching
		// "Kim" relies on case-insensitive regex.
		sparulCommand("MODIFY <"+DriverTestSuite.TEST_GRAPH+"> DELETE { wiki:subj1 ?p ?o. } INSERT { wiki:subj1 ?p \"Kim Doe\"} WHERE { wiki:subj1 ?p ?o. FILTER regex(str(?o),\"kim\",\"i\") }");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals("Kim Doe", sparqlResults[1][0].getFirstBinding().getValue().getLiteralLexicalForm());
	}

	@Test
	public void testModifyWithCondition() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"Kim\"^^<http://www.w3.org/2001/XMLSchema#string>. ");
		// No FILTER here: the WHERE matches every triple of subj1. The inserted value is typed
		// xsd:string, so it can be compared as a whole Node, datatype included.
		sparulCommand("MODIFY <"+DriverTestSuite.TEST_GRAPH+"> DELETE { wiki:subj1 ?p ?o. } INSERT { wiki:subj1 ?p \"Kim Doe\"^^<http://www.w3.org/2001/XMLSchema#string>.} WHERE { wiki:subj1 ?p ?o. }");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("Kim Doe", null, PropertyType._str.getRDFDatatype()), results[1][0]);
	}


	@Test
	public void testInsertBlankNodeTriple() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 _:1. ");
		sparulInsert("wiki:subj1 wiki:pred1 _:1. ");
		// results.length > 2 needs at least two matches, so each insert must yield its own blank
		// node even though both use the label _:1.
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);

		// maybe returns 3 or 4
		Assert.assertTrue(results.length > 2 && results[1].length > 0);
	}

	@Test
	public void testDeleteBlankNodeTriple2() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 _:1. _:1 wiki:pred2 _:2. ");
		printKB();
		// The delete names a blank label that does not occur in the inserted data. The _:1
		// wiki:pred2 _:2 triple must survive as one match (2 rows).
		sparulDelete("wiki:subj1 wiki:pred1 _:1hfjdhfj.");
		Node[][] results = sparqlSelectQuery("SELECT ?s ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s wiki:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);

	}


	@Test
	public void testDeleteBlankNodeTriple() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 _:1. _:1 wiki:pred2 _:2. ");
		printKB();
		// The delete has a variable object, so subj1's pred1 triple to the blank node goes. The
		// triple whose subject is that blank node must survive (2 rows).
		sparulDelete("wiki:subj1 wiki:pred1 ?o.");
		Node[][] results = sparqlSelectQuery("SELECT ?s ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s wiki:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		
		// Without FROM, pred1 must now have no matches anywhere in the default scope (1 row).
		results = sparqlSelectQuery("SELECT ?s ?o WHERE { ?s wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);

	}

	@Test
	public void testInsertUserdefType() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"500\"^^<http://kilowatts>. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { " +
				" wiki:subj1 wiki:pred1 ?o .  }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		// The datatype is a URI that the store does not know. The expected node is built with a
		// BaseDatatype for that URI and compared by toString, so only the printed lexical value
		// and datatype must agree.
		Assert.assertEquals(Node.createUncachedLiteral(new BaseDatatype.TypedValue("500","http://kilowatts"), null, new BaseDatatype("http://kilowatts")).toString(), results[1][0].toString());
	}

	@Test
	public void testQueryTriples() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1. wiki:subj1 rdf:type wiki:obj2. " +
				"wiki:class1 rdfs:subClassOf wiki:class2. wiki:prop1 rdfs:subPropertyOf wiki:prop2.");
		printKB();

		// queryTriples returns a plain list with no extra row, so its size is the match count:
		// subj1 has 2 triples (pred1 and rdf:type), while prop1 and class1 have one each.
		List<Triple> triples = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/subj1> ?p ?o"),
				DriverTestSuite.TEST_GRAPH);
		Assert.assertEquals("Wrong number of results", 2, triples.size());

		triples = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/prop1> ?p ?o"),
				DriverTestSuite.TEST_GRAPH);
		Assert.assertEquals("Wrong number of results", 1, triples.size());

		triples = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/class1> ?p ?o"),
				DriverTestSuite.TEST_GRAPH);
		Assert.assertEquals("Wrong number of results", 1, triples.size());

	}

	@Test
	public void testMetaTriples() throws Exception {

		sparulInsert("wiki:class1 rdfs:subClassOf wiki:class2. wiki:class1 wiki:pred1 wiki:obj2.");
		printKB();
		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:class1 ?p ?o . }");
		Util.printQueryResult(results);
		// >= 3 requires at least the two inserted triples about class1 and lets the store report
		// more.
		Assert.assertTrue("Wrong number of results", results.length >= 3);

	}

	@Test
	public void testQueryTriplesViaSparql() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1. wiki:subj1 rdf:type wiki:class1. " +
				"wiki:class1 rdfs:subClassOf wiki:class2. wiki:prop1 rdfs:subPropertyOf wiki:prop2.");
		printKB();
	
		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		// subj1 has two inserted triples, so 3 rows are expected; 4 is also accepted, leaving room
		// for one more triple reported for subj1.
		Assert.assertTrue("Wrong number of results", 3 == results.length || 4 == results.length); 

	
		results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:prop1 ?p ?o . }");
		Util.printQueryResult(results);
		// >= 2 requires at least the one inserted triple for prop1, and the next check the same
		// for class1.
		Assert.assertTrue("Wrong number of results", results.length >= 2);


		results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" wiki:class1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertTrue("Wrong number of results", results.length >= 2);


	}

	@Test
	public void testStringLiteralQuery1() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"testliteral\"^^xsd:string.");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { "
				+ "wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("testliteral", null, PropertyType._str.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testRdfsLabel() throws Exception {

		// rdfs:label is checked like an ordinary predicate: the value must keep its xsd:string
		// datatype.
		sparulInsert("wiki:subj1 rdfs:label \"testliteral\"^^xsd:string.");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { "
				+ "wiki:subj1 rdfs:label ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("testliteral", null, PropertyType._str.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testClearRdfsLabel() throws Exception {

		sparulInsert("wiki:subj1 rdfs:label \"testliteral\"^^xsd:string.");
		
		// Deleting subj1 ?p ?o must cover the rdfs:label triple too, leaving no label (1 row).
		sparulDelete("wiki:subj1 ?p ?o.");
		
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { "
				+ "wiki:subj1 rdfs:label ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);
	}
	
	@Test
	public void testStringLiteralinTripleQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"testliteral\"^^xsd:string. ");

		// The typed literal sits in the pattern itself, so the store must match the stored and the
		// queried string including their datatype.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { "
				+ "?s wiki:pred1 \"testliteral\"^^xsd:string . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj1"), results[1][0]);
	}

	@Test
	public void testStringNotEqualQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"testliteral\"^^xsd:string. " +
				"wiki:subj1 wiki:pred1 \"testliteral2\"^^xsd:string. ");

		// Of the two stored strings, the != filter drops "testliteral" and leaves only
		// "testliteral2".
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {"
				+ " wiki:subj1 wiki:pred1 ?o . FILTER (?o != \"testliteral\"^^xsd:string) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("testliteral2", null, PropertyType._str.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testNumberLiteralQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:double. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {"
				+ " wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		// An xsd:double written as "1" may come back as "1" or "1.0"; both pass, provided the
		// datatype is the one PropertyType._num maps to.
		Assert.assertTrue(Node.createLiteral("1.0", null, PropertyType._num.getRDFDatatype()).equals(results[1][0]) ||
				Node.createLiteral("1", null, PropertyType._num.getRDFDatatype()).equals(results[1][0]));
	}

	@Test
	public void testNumberLiteralQuery2() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:float. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {"
				+ " wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		// For xsd:float, four combinations are accepted: lexical form "1" or "1.0", typed with the
		// float type or the _num type.
		Assert.assertTrue(Node.createLiteral("1.0", null, PropertyType._flt.getRDFDatatype()).equals(results[1][0]) ||
				Node.createLiteral("1",   null, PropertyType._flt.getRDFDatatype()).equals(results[1][0]) ||
				Node.createLiteral("1",   null, PropertyType._num.getRDFDatatype()).equals(results[1][0]) ||
				Node.createLiteral("1.0", null, PropertyType._num.getRDFDatatype()).equals(results[1][0]));
	}

	@Test
	public void testNumberLiteralinTripleQuery() throws Exception {

		// The double literal appears in the pattern, so the match depends on the stored value
		// equalling the queried "1"^^xsd:double.
		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:double. ");

		Node[][] results = sparqlSelectQuery("SELECT ?s FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {"
				+ "?s wiki:pred1 \"1\"^^xsd:double . } ");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj1"), results[1][0]);
	}

	
	
	@Test
	public void testStringLessThanQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"Halo\"^^xsd:string. wiki:subj1 wiki:pred1 \"Test\"^^xsd:string.");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {"
				+ " wiki:subj1 wiki:pred1 ?o . FILTER (?o < \"Kim\"^^xsd:string) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertTrue(results[1][0].equals(Node.createLiteral("Halo", null, PropertyType._str.getRDFDatatype())));
	}

	@Test
	public void testNumberLessThanQuery() throws Exception {

		// 1 < 2 passes and 5 does not, leaving one value, returned as "1" or "1.0".
		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:double. wiki:subj1 wiki:pred1 \"5\"^^xsd:double.");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> "
				+ "WHERE { wiki:subj1 wiki:pred1 ?o . FILTER (?o < \"2\"^^xsd:double) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertTrue(results[1][0].equals(Node.createLiteral("1.0",  null, PropertyType._num.getRDFDatatype())) ||
				results[1][0].equals(Node.createLiteral("1",    null, PropertyType._num.getRDFDatatype())));
	}

	@Test
	public void testNumberLessThanQuery2() throws Exception {

		// The floats are compared against an xsd:double bound, so the comparison crosses numeric
		// types; again only 1 passes.
		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:float. wiki:subj1 wiki:pred1 \"5\"^^xsd:float.");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> "
				+ "WHERE { wiki:subj1 wiki:pred1 ?o . FILTER (?o < \"2\"^^xsd:double) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertTrue(results[1][0].equals(Node.createLiteral("1.0",   null, PropertyType._flt.getRDFDatatype())) ||
				results[1][0].equals(Node.createLiteral("1",     null, PropertyType._flt.getRDFDatatype())) ||
				results[1][0].equals(Node.createLiteral("1",     null, PropertyType._num.getRDFDatatype())) ||
				results[1][0].equals(Node.createLiteral("1.0",   null, PropertyType._num.getRDFDatatype())));
	}

	@Test
	public void testUnitLiteralQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"1.66 cm\"^^tsctype:unit. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { "
				+ "wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		// The unit literal "1.66 cm" must come back as the bare number "1.66" typed as _num,
		// without the unit text.
		Assert.assertEquals(Node.createLiteral("1.66", null, PropertyType._num.getRDFDatatype()), results[1][0]);
	}
	
	@Test
	public void testDatetimeLiteralQuery() throws Exception {

		// insert date
		sparulInsert("wiki:subj1 wiki:pred1 \"2008/04/25T00:00:00\"^^xsd:dateTime. ");

		// The value was written with slashes, "2008/04/25", but must be returned in the hyphenated
		// form "2008-04-25" with the _dat datatype.
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { "
				+ "wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("2008-04-25T00:00:00", null, PropertyType._dat.getRDFDatatype()), results[1][0]);
	}
	
	@Test
	public void testDatetimeLiteralinTripleQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"2008/04/25T00:00:00\"^^xsd:dateTime. ");

		// The pattern uses the hyphenated date while the insert used slashes, so a match requires
		// the stored value to be in hyphenated form.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {"
				+ " ?s wiki:pred1 \"2008-04-25T00:00:00\"^^xsd:dateTime . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj1"), results[1][0]);
	}

	@Test
	public void testDatetimeLiteralLessThanQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"2008/04/25T00:00:00\"^^xsd:dateTime. " +
				"wiki:subj1 wiki:pred1 \"2008/06/25T00:00:00\"^^xsd:dateTime. ");

		// 25 April is before the 25 May bound and 25 June is after it, so one value passes.
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 wiki:pred1 ?o .  " +
				"FILTER (?o < \"2008-05-25T00:00:00\"^^xsd:dateTime) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("2008-04-25T00:00:00", null, PropertyType._dat.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testBooleanLiteralQuery() throws Exception {

		// pred1 stores "1"^^xsd:boolean and pred2 stores "true"^^xsd:boolean. Both must read back
		// with the lexical form "true", plain or typed with _boo.
		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:boolean. wiki:subj1 wiki:pred2 \"true\"^^xsd:boolean.");
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertTrue(Node.createLiteral("true").equals(results[1][0]) ||
				          Node.createLiteral("true", null, PropertyType._boo.getRDFDatatype()).equals(results[1][0]));

		results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 wiki:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertTrue(Node.createLiteral("true").equals(results[1][0]) || 
				          Node.createLiteral("true", null, PropertyType._boo.getRDFDatatype()).equals(results[1][0]));
	}

	@Test
	public void testBooleanLiteralInTripleQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"1\"^^xsd:boolean. wiki:subj1 wiki:pred2 \"true\"^^xsd:boolean.");

		// The pattern asks for "true" while pred1 was written as "1". A match requires both
		// lexical forms to count as the same boolean.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s wiki:pred1 \"true\"^^xsd:boolean . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj1"), results[1][0]);

		results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 wiki:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertTrue(Node.createLiteral("true").equals(results[1][0]) || 
		          Node.createLiteral("true", null, PropertyType._boo.getRDFDatatype()).equals(results[1][0]));
	}

	@Test
	public void testBooleanLiteralUnEqualQuery() throws Exception {

		sparulInsert("wiki:subj1 wiki:pred1 \"false\"^^xsd:boolean. ");
		// false != true holds, so subj1 is returned once.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s wiki:pred1 ?o. " +
				" FILTER (?o != \"true\"^^xsd:boolean) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj1"), results[1][0]);
	}

	@Test
	public void testQueryGraph2() throws Exception {
		// The local name contains a dot, subj1.12. The same prefixed name is used in the query,
		// and one match is expected.
		sparulInsert("wiki:subj1.12 wiki:pred1 \"OntologyBrowser\"^^xsd:string .");

		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1.12 wiki:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("OntologyBrowser", null, PropertyType._str.getRDFDatatype()), results[1][0]);
	}


	@Test
	public void testQueryOptional() throws Exception {
		sparulInsert("wiki:subj1.12 wiki:pred1 \"OntologyBrowser\"^^xsd:string .");

		Node[][] results = sparqlSelectQuery("SELECT ?o ?o2 FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1.12 wiki:pred1 ?o . " +
				"OPTIONAL { wiki:subj1.12 wiki:pred2 ?o2 } }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);
		Assert.assertEquals(Node.createLiteral("OntologyBrowser", null, PropertyType._str.getRDFDatatype()), results[1][0]);
		// pred2 is never written, so the OPTIONAL leaves ?o2 unbound. Row 1 must still have a
		// second cell, and it must hold null.
		Assert.assertNull(results[1][1]);
	}

	
	@Test
	public void testLiteralQueryDate() throws Exception {
		sparulInsert("wiki:subj1 wiki:pred1 \"1963/04/22T00:00:00\"^^xsd:dateTime. " +
				"wiki:subj2 wiki:pred1 \"1965/06/12T00:00:00\"^^xsd:dateTime. " +
				"wiki:subj3 wiki:pred1 \"1968/02/02T00:00:00\"^^xsd:dateTime. ");

		// The filter is strict: 1965-06-12 equals the bound and is excluded, and 1963 is earlier.
		// Only subj3 with 1968 passes (2 rows), although the inserts used slashes and the bound
		// uses hyphens.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s wiki:pred1 ?o . FILTER (?o > \"1965-06-12T00:00:00\"^^xsd:dateTime) }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
	}

	
	@Test
	public void testSetLanguageHint() throws Exception {
		// Clearing all graphs first leaves only the hint added here. A graph with no stored hint
		// is expected to yield "en".
		SMWUtil.clearAllGraphs(driver);
		SMWUtil.addGraphLanguageHint(driver, DriverTestSuite.TEST_GRAPH, "de");
		String actual = SMWUtil.getGraphLanguageHint(driver, DriverTestSuite.TEST_GRAPH);
		String actualUnknown = SMWUtil.getGraphLanguageHint(driver, "http://unknowngraph");
		Assert.assertEquals("de", actual);
		Assert.assertEquals("en", actualUnknown);
		
	}
	
	@Test
	public void testRegisteredWikiGraphs()
		throws Exception {
		
		SMWUtil.clearAllGraphs(driver);
		// After the clear, adding a language hint is what registers this graph, and it must be the
		// first entry of the list.
		SMWUtil.addGraphLanguageHint(driver, "http://test/a_german_graph", "de");
		List<String> actual = SMWUtil.getAllRegisteredWikiGraphs(driver);
		
		Assert.assertTrue(actual.size() > 0);
		Assert.assertEquals(
		    "http://test/a_german_graph",
		    actual.get(0));
	}
	
	@Test
	public void testBaseURIs()
		throws Exception {
		
		SMWUtil.clearAllGraphs(driver);
		// The test graph is registered as its own base URI, then the lookup is checked for a known
		// graph and for an unknown one, which must give null.
		SMWUtil.addBaseURI(driver, DriverTestSuite.TEST_GRAPH, DriverTestSuite.TEST_GRAPH);
		String baseURI = SMWUtil.getBaseURI(driver, DriverTestSuite.TEST_GRAPH);
		Assert.assertEquals(DriverTestSuite.TEST_GRAPH, baseURI);
		
		baseURI = SMWUtil.getBaseURI(driver, "http://does_not_exist");
		Assert.assertNull(baseURI);
		
		// Lookups with null or an empty graph name are expected to fall back to the registered
		// base URI instead of returning null.
		baseURI = SMWUtil.getBaseURI(driver, null);
		Assert.assertEquals(DriverTestSuite.TEST_GRAPH, baseURI);
		
		baseURI = SMWUtil.getBaseURI(driver, "");
		Assert.assertEquals(DriverTestSuite.TEST_GRAPH, baseURI);
		
		// A second addBaseURI for the same graph replaces the first: both the direct lookup and
		// the empty-string lookup then return the _otherBaseURI value.
		SMWUtil.addBaseURI(driver, DriverTestSuite.TEST_GRAPH, DriverTestSuite.TEST_GRAPH+"_otherBaseURI");
		baseURI = SMWUtil.getBaseURI(driver, DriverTestSuite.TEST_GRAPH);
		Assert.assertEquals(DriverTestSuite.TEST_GRAPH+"_otherBaseURI", baseURI);
		baseURI = SMWUtil.getBaseURI(driver, "");
		Assert.assertEquals(DriverTestSuite.TEST_GRAPH+"_otherBaseURI", baseURI);
		
		
	}
	
	
	@Test 
	public void testIsInitialized() throws Exception {
		// Boolean.valueOf wraps both sides so assertEquals compares them as objects.
		Assert.assertEquals(Boolean.valueOf(true), 
				Boolean.valueOf(driver.isInitialized(DriverTestSuite.TEST_GRAPH)));
	}


	@Test
	public void testUserRuleTransformation() throws Exception {
		
		// Drivers whose feature set lacks RULES return here, so this rule test and the ones after
		// it pass without running on them.
		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}
		
		sparulInsert("wiki:subj1 prop:pred1 wiki:obj1.");

		// The rule text is a quoted string after the colon. It derives a pred2 triple from each
		// pred1 triple with the same subject and object. The later SELECT has no FROM and expects
		// the derived triple for subj1, which exists only through the rule.
		sparulCommand("INSERT RULE <http://ruletest.org/test#test> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"(?A, <http://example.org/wiki/property/pred2>, ?B) <- " +
		"(?A, <http://example.org/wiki/property/pred1>, ?B)\"");

		// At least one rule must be registered for the test graph; rules already present do not
		// fail this check.
		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:subj1 prop:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/obj1"), results[1][0]);
	}


	@Test
	public void testUserRuleTransformation2() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}


		sparulInsert("wiki:John prop:HasFather wiki:Joe. wiki:Joe prop:HasBrother wiki:Sam.");

		// A rule with two body atoms: HasFather from A to B and HasBrother from B to C give
		// HasUncle from A to C. With John to Joe and Joe to Sam, one uncle, Sam, is expected.
		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test" + "> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"(?A <http://example.org/wiki/property/HasUncle> ?C) <-" +
				" (?A <http://example.org/wiki/property/HasFather> ?B) , (?B <http://example.org/wiki/property/HasBrother> ?C)\"");

		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:HasUncle ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/Sam"), results[1][0]);
	}


	@Test
	public void testUserRuleTransformation3() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}

		sparulInsert("wiki:John prop:HasAge \"22\"^^xsd:double.");

		// The builtin lessThan(18, ?Age) holds when 18 is smaller than the age. John's age of 22
		// passes, so John gains rdf:type Man.
		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test" + "> INTO <" + DriverTestSuite.TEST_GRAPH
				+ "> :\"(?A rdf:type <http://example.org/wiki/cat/Man>) <- " +
				"(?A <http://example.org/wiki/property/HasAge> ?Age), lessThan(18, ?Age)\"");

		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John rdf:type ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/cat/Man"), results[1][0]);
	}

	@Test
	public void testUserRuleTransformation4() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}

		sparulInsert("wiki:John prop:YearOfBirth \"1980\"^^xsd:double. wiki:John prop:YearOfDeath \"2070\"^^xsd:double.");

		// This rule is written in a different syntax, with :- and AND, and computes ?Age by
		// subtraction.
		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test" + "> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"?A[<http://example.org/wiki/property/HasAge> -> ?Age] :- ?A[<http://example.org/wiki/property/YearOfBirth> -> ?YearOfBirth] " +
				"AND ?A[<http://example.org/wiki/property/YearOfDeath> -> ?YearOfDeath] AND ?Age = ?YearOfDeath - ?YearOfBirth.\"");


		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:HasAge ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		// 2070 - 1980 = 90, returned as the double literal "90.0" with the _num datatype.
		Assert.assertEquals(Node.createLiteral("90.0", null, PropertyType._num.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testUserRuleTransformation4a() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}

		sparulInsert("wiki:John prop:YearOfBirth \"1980\"^^xsd:double. wiki:John prop:YearOfDeath \"2070\"^^xsd:double.");

		// The same rule adds 10 to the difference: (2070 - 1980) + 10 = 100, expected below as
		// "100.0".
		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test" + "> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"?A[<http://example.org/wiki/property/HasAge> -> ?Age] :- ?A[<http://example.org/wiki/property/YearOfBirth> -> ?YearOfBirth] " +
				"AND ?A[<http://example.org/wiki/property/YearOfDeath> -> ?YearOfDeath] AND ?Age = ((?YearOfDeath - ?YearOfBirth) + 10).\"");


		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:HasAge ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertEquals(Node.createLiteral("100.0", null, PropertyType._num.getRDFDatatype()), results[1][0]);
	}

	@Test
	public void testUserRuleTransformation4b() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}

		sparulInsert("wiki:John prop:YearOfBirth \"1980\"^^xsd:double. wiki:John prop:YearOfDeath \"2070\"^^xsd:double.");

		// Applies sin to the computed 100. Only the count of one derived value is checked, not the
		// number itself.
		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test" + "> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"?A[<http://example.org/wiki/property/HasAge> -> ?Age] :- ?A[<http://example.org/wiki/property/YearOfBirth> -> ?YearOfBirth] " +
				"AND ?A[<http://example.org/wiki/property/YearOfDeath> -> ?YearOfDeath] AND ?Age = sin((?YearOfDeath - ?YearOfBirth) + 10).\"");


		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:HasAge ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
	}

	@Test
	public void testUserRuleTransformation5() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}

		sparulInsert("wiki:subj1 prop:pred1 \"testliteral\"^^xsd:string. ");

		// The Java escapes \\\" put \" into the command text, so testliteral is quoted inside the
		// already quoted rule string. The equal builtin then holds for the stored value, and the
		// rule derives pred2.
		sparulCommand("INSERT RULE <http://rule1#test> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"(?X <http://example.org/wiki/property/pred2> ?Y) <- " +
				"(?X <http://example.org/wiki/property/pred1> ?Y) , " +
		"equal(?Y,\\\"testliteral\\\") \"");

		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		// The first query confirms the stored pred1 triple and the second the derived pred2
		// triple, one value each.
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:subj1 prop:pred1 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);

		results = sparqlSelectQuery("SELECT ?o WHERE { wiki:subj1 prop:pred2 ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
	}


	@Test
	public void testUserRuleTransformation6() throws Exception {

		if (!driver.getDriverFeatures().contains(DriverFeature.RULES)) {
			return;
		}

		sparulInsert("wiki:John prop:HasState wiki:Warning-sign. ");

		// Two rules with different names both derive HasNote for anything in the Warning-sign
		// state, one giving the literal "true" and the other a#'5454'. Both derived values are
		// expected, so 3 rows.
		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test" + "> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"(?X <http://example.org/wiki/property/HasNote> \\\"true\\\")" +
		" <- (?X <http://example.org/wiki/property/HasState> <http://example.org/wiki/a/Warning-sign>)\"");

		sparulCommand("INSERT RULE <" + DriverTestSuite.TEST_GRAPH + "#test2" + "> INTO <" + DriverTestSuite.TEST_GRAPH + 
				"> :\"(?X <http://example.org/wiki/property/HasNote> a#'5454')" +
		" <- (?X <http://example.org/wiki/property/HasState> <http://example.org/wiki/a/Warning-sign>)\"");


		List<Rule> rules = driver.getRuleDriver().getAllRules(DriverTestSuite.TEST_GRAPH);
		Assert.assertTrue(rules.size() >= 1);

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:HasNote ?o . }");
		Util.printQueryResult(results);

		Assert.assertEquals("Wrong number of results", 3, results.length);
	}
	
	@Test
	public void testCreateBlankNode() {
		// Each call must produce a new identifier, so two fresh calls compared directly must
		// differ.
		Assert.assertNotNull(driver.createBlankNodeID());
		Assert.assertFalse(driver.createBlankNodeID().equals(driver.createBlankNodeID()));
	}

	@Test
	public void testStringLiteralWithApostrophe()
		throws Exception {
		
		sparulInsert("ex:HitchhickersGuide ex:title \"The Hitchhiker's Guide to the Galaxy\"^^xsd:string . ");

		
		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ex:HitchhickersGuide ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("The Hitchhiker's Guide to the Galaxy", null, PropertyType._str.getRDFDatatype()))); 
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createURI("http://example.com/title"))); 
	}
	
	@Test
	public void testFilterRegexSubjectIgnoringCase() throws Exception {
		// These four regex tests write into their own named graph and query it with FROM NAMED and
		// a GRAPH variable, so the pattern is evaluated inside that named graph.
		driver.createGraph("http://smw/ToyotaGraph");
		sparulCommand("INSERT INTO <http://smw/ToyotaGraph> { <foo:bar/Prius> <foaf:name> \"Mein Prius\"^^xsd:string . <foo:bar/Golf> <foaf:name> \"Mein Golf\"^^xsd:string . }");
				
		// A case-insensitive "pri" on the subject URI matches foo:bar/Prius but not foo:bar/Golf.
		// Each subject has one triple, so one binding (2 rows).
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM NAMED <http://smw/ToyotaGraph> WHERE { GRAPH ?__g1  { ?s  ?p  ?o .  FILTER regex(str(?s), \"pri\", \"i\")  }  }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);				
	}
	
	@Test
	public void testFilterRegexSubject() throws Exception {
		driver.createGraph("http://smw/ToyotaGraph");
		sparulCommand("INSERT INTO <http://smw/ToyotaGraph> { <foo:bar/Prius> <foaf:name> \"Mein Prius\"^^xsd:string . <foo:bar/Golf> <foaf:name> \"Mein Golf\"^^xsd:string . }");
				
		// A case-sensitive "Pri" still matches the capitalised "Prius" in the subject URI.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM NAMED <http://smw/ToyotaGraph> WHERE { GRAPH ?__g1  { ?s  ?p  ?o .  FILTER regex(str(?s), \"Pri\")  }  }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);				
	}
	
	@Test
	public void testFilterRegexObjectIgnoringCase() throws Exception {
		driver.createGraph("http://smw/ToyotaGraph");
		sparulCommand("INSERT INTO <http://smw/ToyotaGraph> { <foo:bar/Prius> <foaf:name> \"Mein Prius\"^^xsd:string . <foo:bar/Golf> <foaf:name> \"Mein Golf\"^^xsd:string . }");
				
		// Here the regex runs on the object literal "Mein Prius" rather than on the subject.
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM NAMED <http://smw/ToyotaGraph> WHERE { GRAPH ?__g1  { ?s  ?p  ?o .  FILTER regex(str(?o), \"pri\", \"i\")  }  }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);				
	}
	
	@Test
	public void testFilterRegexObject() throws Exception {
		driver.createGraph("http://smw/ToyotaGraph");
		sparulCommand("INSERT INTO <http://smw/ToyotaGraph> { <foo:bar/Prius> <foaf:name> \"Mein Prius\"^^xsd:string . <foo:bar/Golf> <foaf:name> \"Mein Golf\"^^xsd:string . }");
				
		// Case-sensitive match on the object literal; only "Mein Prius" contains "Pri".
		Node[][] results = sparqlSelectQuery("SELECT ?s FROM NAMED <http://smw/ToyotaGraph> WHERE { GRAPH ?__g1  { ?s  ?p  ?o .  FILTER regex(str(?o), \"Pri\")  }  }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);				
	}
	
	
	@Test
	public void testConstruct01()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // CONSTRUCT results come back as serialized text, so the checks below are substring
        // searches with indexOf.
        String results = sparqlConstructQuery("CONSTRUCT {wiki:subj2 wiki:pred1 ?o } FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj2 wiki:pred1 ?o . }");
        System.out.println(results);
        // The query is limited to subj2 pred1, so obj3 must appear, while obj1 and obj4, reachable
        // only through other triples, must not.
        Assert.assertTrue("incomplete result", results.indexOf("obj3")>-1);
        Assert.assertTrue("wrong result", results.indexOf("obj1")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj4")==-1);
	}

	@Test
	public void testConstruct02()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // Every subject with a pred1 triple is included, so obj1 and obj3 both appear, while obj4
        // is not the object of any pred1 triple.
        String results = sparqlConstructQuery("CONSTRUCT{?s wiki:pred1 ?o } FROM <"+DriverTestSuite.TEST_GRAPH+">WHERE { ?s wiki:pred1 ?o . }");
        
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("obj3")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj1")>-1);
        Assert.assertTrue("wrong result", results.indexOf("obj4")==-1);

	}

	@Test
	public void testConstruct03()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        try {
            // The template uses ?s, which the WHERE does not bind, and the query has no FROM
            // clause; the output is only printed.
            String results = sparqlConstructQuery("CONSTRUCT{?s wiki:pred1 ?o }WHERE { wiki:subj2 wiki:pred1 ?o . }");
            System.out.println(results);
        } catch (Exception e) {
            // a failing query is accepted here
        }
	}

	@Test
	public void testConstruct04()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // Copies every triple, so every subject, predicate and object of the fixture, including
        // the literal "Jane Doe", must appear.
        String results = sparqlConstructQuery("CONSTRUCT{?s ?p ?o } FROM <"+DriverTestSuite.TEST_GRAPH+">WHERE { ?s ?p ?o . }");
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("subj1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("subj2")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj3")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj4")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("Jane Doe")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred2")>-1);
	}

	@Test
	public void testConstruct05()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // Every object is replaced by new:new77, so subjects and predicates appear but none of the
        // original objects do.
        String results = sparqlConstructQuery("CONSTRUCT{?s ?p <new:new77> } FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s ?p ?o . }");
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("subj1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("subj2")>-1);
        Assert.assertTrue("wrong result", results.indexOf("obj1")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj3")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj4")==-1);
        Assert.assertTrue("wrong result", results.indexOf("Jane Roe")==-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred2")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("new77")>-1);
	}

	@Test
	public void testConstruct06()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // The OPTIONAL binds ?o2 only where wiki:pred2 exists. Those values reappear under pred5,
        // which is why obj3, obj4 and "Jane Doe" are expected while obj1 is not.
        String results = sparqlConstructQuery("CONSTRUCT{?s ?p <new:new77> . ?s <http://example.org/wiki/a/pred5> ?o2. } FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s ?p ?o . OPTIONAL { ?s <http://example.org/wiki/a/pred2> ?o2 . } }");
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("subj1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("subj2")>-1);
        Assert.assertTrue("wrong result", results.indexOf("obj1")==-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj3")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj4")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("Jane Doe")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred5")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("new77")>-1);
	}

	@Test
	public void testDescribe01()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // DESCRIBE of subj2 must include its predicates and objects but must not mention subj1.
        String results = sparqlDescribeQuery("DESCRIBE <http://example.org/wiki/a/subj2> FROM <"+DriverTestSuite.TEST_GRAPH+">");
        System.out.println(results);
        Assert.assertTrue("wrong result", results.indexOf("subj1")==-1);
        Assert.assertTrue("incomplete result", results.indexOf("subj2")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred2")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("Jane Doe")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj3")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("obj4")>-1);
	}

	@Test
	public void testConstructWithBlankNode01()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);

        printKB();
        
        // [] in the template gives a fresh blank node for each solution in place of the object, so
        // the original objects disappear from the output while subjects and predicates remain.
        String results = sparqlConstructQuery("CONSTRUCT{?s ?p [] } FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s ?p ?o . }");
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("subj1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("subj2")>-1);
        Assert.assertTrue("wrong result", results.indexOf("obj1")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj3")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj4")==-1);
        Assert.assertTrue("wrong result", results.indexOf("Jane Roe")==-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred2")>-1);
	}

	@Test
	public void testConstructWithBlankNode02()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // _:1 in a CONSTRUCT template is scoped to one solution, so, like [], it replaces each
        // object with a new blank node.
        String results = sparqlConstructQuery("CONSTRUCT{?s ?p _:1 } FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s ?p ?o . }");
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("subj1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("subj2")>-1);
        Assert.assertTrue("wrong result", results.indexOf("obj1")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj3")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj4")==-1);
        Assert.assertTrue("wrong result", results.indexOf("Jane Roe")==-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred2")>-1);
	}

	@Test
	public void testConstructWithBlankNode03()
		throws Exception {

        List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
        
        // Both subject and object are blank nodes, so only the predicate names from the data
        // remain in the output.
        String results = sparqlConstructQuery("CONSTRUCT{_:1 ?p _:2 } FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s ?p ?o . }");
        System.out.println(results);
        Assert.assertTrue("wrong result", results.indexOf("subj1")==-1);
        Assert.assertTrue("wrong result", results.indexOf("subj2")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj1")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj3")==-1);
        Assert.assertTrue("wrong result", results.indexOf("obj4")==-1);
        Assert.assertTrue("wrong result", results.indexOf("Jane Roe")==-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("pred2")>-1);
	}

	@Test
	public void testConstructWithBlankNode04()
		throws Exception {
        
        // Three triples share subject and predicate. For each solution the template, with tab
        // separators, emits two triples sharing a blank subject, one pointing to ?o and one to ?s.
        // Each object name is then checked by substring search.
        sparulInsert("wiki:s1 wiki:p1 wiki:o1");
        sparulInsert("wiki:s1 wiki:p1 wiki:o11");
        sparulInsert("wiki:s1 wiki:p1 wiki:o111");
        
        String results = sparqlConstructQuery("CONSTRUCT{\t_:1 ?p ?o.\t_:1 ?p ?s.} FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { ?s ?p ?o . }");
        System.out.println(results);
        Assert.assertTrue("incomplete result", results.indexOf("p1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("o1")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("o11")>-1);
        Assert.assertTrue("incomplete result", results.indexOf("o111")>-1);
        
	}

	@Test
	public void testQueryTriplesNoVars01()
    throws Exception {

		List<Triple> triples = getSomeTriples();
	    driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
	    // queryTriples with a fully bound pattern works as an existence check: a non-empty list
	    // means the triple is stored.
	    List<Triple> results = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/subj2> <http://example.org/wiki/a/pred1> <http://example.org/wiki/a/obj3>"), DriverTestSuite.TEST_GRAPH);
	    System.out.println(results);
	
	    Assert.assertTrue("wrong result", results.size()>0);
	}


	@Test
	public void testQueryTriplesNoVars02()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		// Replacing the subject with an unknown URI must give an empty list; the next two tests do
		// the same for the predicate and the object.
		List<Triple> results = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/WRONG> <http://example.org/wiki/a/pred1> <http://example.org/wiki/a/obj3>"), DriverTestSuite.TEST_GRAPH);
	    System.out.println(results);
	
	   	Assert.assertTrue("no result expected", results.size()==0);
	}


	@Test
	public void testQueryTriplesNoVars03()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		List<Triple> results = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/subj2> <http://example.org/wiki/a/WRONG> <http://example.org/wiki/a/obj3>"), DriverTestSuite.TEST_GRAPH);
	    System.out.println(results);
	
	    Assert.assertTrue("no result expected", results.size()==0);
	}


	@Test
	public void testQueryTriplesNoVars04()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		List<Triple> results = driver.queryTriples(Triple.parse("<http://example.org/wiki/a/subj2> <http://example.org/wiki/a/pred1> <http://example.org/wiki/a/WRONG>"), DriverTestSuite.TEST_GRAPH);
	    System.out.println(results);
	
	    Assert.assertTrue("no result expected", results.size()==0);
	}


	@Test
	public void testAsk01()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
	    // ASK returns a boolean directly; here ?X binds to subj2 through its pred1 obj3 triple.
	    boolean result = sparqlAskQuery("ASK FROM <"+DriverTestSuite.TEST_GRAPH+"> {  ?X wiki:pred1 wiki:obj3}");
	    System.out.println(result);
	
	    Assert.assertTrue("wrong result", result);
	}


	@Test
	public void testAsk02()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
	    // Both patterns share ?X, so one subject must have pred2 to both obj3 and obj4.
	    boolean result = sparqlAskQuery("ASK FROM <"+DriverTestSuite.TEST_GRAPH+"> {  ?X wiki:pred2 wiki:obj3.  ?X wiki:pred2 wiki:obj4.}");
	    System.out.println(result);
	
	    Assert.assertTrue("wrong result", result);
	}


	@Test
	public void testAsk03()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
	    boolean result = sparqlAskQuery("ASK FROM <"+DriverTestSuite.TEST_GRAPH+"> {  wiki:subj2 wiki:pred2 wiki:obj3.  wiki:subj2 wiki:pred2 wiki:obj4.}");
	    System.out.println(result);
	
	    Assert.assertTrue("wrong result", result);
	}


	@Test
	public void testAsk04()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		// No FROM here; an unknown predicate makes the pattern unmatchable, so the answer must be
		// false.
		boolean result = sparqlAskQuery("ASK {  ?X wiki:WRONG wiki:obj3}");
	    System.out.println(result);
	
	    Assert.assertFalse("no result expected", result);
	}


	@Test
	public void testAsk05()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		boolean result = sparqlAskQuery("ASK {  wiki:WRONG wiki:pred1 wiki:obj3}");
	    System.out.println(result);
	
	    Assert.assertFalse("no result expected", result);
	}


	@Test
	public void testAsk06()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		// One part of the conjunction matches and one cannot, so the whole ASK is false.
		boolean result = sparqlAskQuery("ASK {  wiki:subj2 wiki:pred1 wiki:obj3 .  wiki:WRONG wiki:pred1 wiki:obj3}");
		System.out.println(result);
	
	    Assert.assertFalse("no result expected", result);
	}


	@Test
	public void testAsk07()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		boolean result = sparqlAskQuery("ASK FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {  wiki:subj2 wiki:pred1 wiki:obj3 .}");
	    System.out.println(result);
	
	    Assert.assertTrue("wrong result", result);
	}


	@Test
	public void testAsk08()
		throws Exception {

	    List<Triple> triples = getSomeTriples();
		driver.loadGraph(triples, DriverTestSuite.TEST_GRAPH);
	    
		// The FROM names a graph that was never loaded, so the pattern finds nothing even though
		// the triple exists in TEST_GRAPH.
		boolean result = sparqlAskQuery("ASK FROM <"+DriverTestSuite.TEST_GRAPH+"/WRONG> WHERE {  wiki:subj2 wiki:pred1 wiki:obj3 .}");
	    System.out.println(result);
	
	    Assert.assertFalse("no result expected", result);
	}

	
	@Test
	public void testBlankNode() throws Exception 
	{
		// The query names another graph in its FROM and uses the blank-node label _:7ffd in the
		// pattern. Nothing is asserted, so the test passes when querySelect returns without
		// throwing.
		driver.querySelect("\tSELECT *" +
				"\t\t\tFROM <http://www.example.org/smw-lde/smwGraphs/ProvenanceGraph> " +
				"\t\t\tWHERE { " +
				"\t\t\t\t_:7ffd <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.w3.org/2004/03/trix/swp-2/Warrant>. " +
				"\t\t\t\t?X <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.w3.org/2004/03/trix/swp-2/Warrant>. " +
				"\t\t\t} " , DriverTestSuite.TEST_GRAPH, true);

	}

	
	@Test
	public void testBlankNodeQuery() throws Exception {

		// [] in the pattern acts as an anonymous variable, so it matches both subjects. subj1
		// pred1 _:1 and _:1 pred1 obj1 give two values of ?o (3 rows).
		sparulInsert("wiki:subj1 wiki:pred1 _:1. _:1        wiki:pred1 wiki:obj1.");
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" [] wiki:pred1 ?o . }");
		Util.printQueryResult(results);

		Assert.assertEquals("Wrong number of results", 3, results.length);
	}
	
	@Test
	public void testBlankNodeQuery2() throws Exception {

		// Only one pred2 triple exists, so row 1 holds the blank node that subj1 points to.
		sparulInsert("wiki:subj1 wiki:pred2 _:1. _:1  wiki:pred1 wiki:obj1.");
		Node[][] results = sparqlSelectQuery("SELECT ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" [] wiki:pred2 ?o . }");
		Util.printQueryResult(results);

		Assert.assertEquals("Wrong number of results", 2, results.length);
		
		// The label of that blank node is put back into a pattern. In a SPARQL query a blank-node
		// label acts like a variable, and this second result is only printed, not asserted.
		Node blank = results[1][0];
		
		results = sparqlSelectQuery("SELECT ?x FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE {" +
				" ?x wiki:pred2 _:"+blank.getBlankNodeLabel()+" . }");
		Util.printQueryResult(results);
	}
	
	@Test
	public void testAllDatatypes() throws Exception {

		// Seven values of different types for one subject give 8 rows.
		sparulInsert("wiki:subj1 wiki:pred1 \"a string\"^^xsd:string. " +
				     "wiki:subj1 wiki:pred1 \"22\"^^xsd:int. " +
				     "wiki:subj1 wiki:pred1 \"26\"^^xsd:double. " +
				     "wiki:subj1 wiki:pred1 \"2010-05-01T12:00:33\"^^xsd:dateTime. "  +
				     "wiki:subj1 wiki:pred1 \"http://myserver.de/my/path#myfragment\"^^xsd:anyURI. " +
				     "wiki:subj1 wiki:pred1 \"220 Nm\"^^tsctype:unit. " +
				     "wiki:subj1 wiki:pred1 \"2010-05-01\"^^xsd:date.");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		// Alternatives are accepted here: the double 26 as "26" or "26.0", the unit "220 Nm" as
		// the bare number 220 or 220.0, and xsd:int as int, integer or a plain literal.
		Assert.assertEquals("Wrong number of results", 8, results.length);
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("a string", null, PropertyType._str.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("26.0", null, PropertyType._num.getRDFDatatype())) ||
		                  TestUtil.arrayContains(results, Node.createLiteral("26", null, PropertyType._num.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("2010-05-01T12:00:33", null, PropertyType._dat.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("http://myserver.de/my/path#myfragment", null, PropertyType._uri.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("220", null, PropertyType._num.getRDFDatatype())) ||
						  TestUtil.arrayContains(results, Node.createLiteral("220.0", null, PropertyType._num.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("2010-05-01", null, PropertyType._dte.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("22", null, PropertyType._int.getRDFDatatype())) ||
						  TestUtil.arrayContains(results, Node.createLiteral("22")) || 
						  TestUtil.arrayContains(results, Node.createLiteral("22", null, PropertyType._integer.getRDFDatatype())) ||
						  TestUtil.arrayContains(results, Node.createLiteral("22")));
	
		// Deleting every triple of subj1 and then querying without FROM must find nothing (1 row).
		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+">  { wiki:subj1 ?p ?o. } WHERE { wiki:subj1 ?p ?o. } ");
		results = sparqlSelectQuery("SELECT ?p ?o WHERE {wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);

	}
	
	@Test
	public void testLangLiterals() throws Exception {
		sparulInsert("wiki:subj1 wiki:pred1 \"a string\"@en. ");
		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		// Column 1 is ?o (column 0 is ?p). The literal must keep its language tag "en" and carry
		// no datatype.
		Assert.assertEquals(Node.createLiteral("a string", "en", false), results[1][1]);
		
	}
	
	
	@Test
	public void testDeleteKeepsIncomingTriples() throws Exception {
		// subj2 points to subj1 through rdfs:subPropertyOf, so subj1 has one incoming and one
		// outgoing triple.
		sparulInsert("wiki:subj1 rdfs:subPropertyOf wiki:obj1. wiki:subj2 rdfs:subPropertyOf wiki:subj1. ");
		
		// Deletes the owl:onProperty triples pointing at subj1, of which none were written. The
		// incoming triple from subj2 must stay in place, as one match (2 rows).
		sparulDelete(" wiki:subj1 ?p ?o. ");
		sparulDelete("?s owl:onProperty wiki:subj1. ");
		
		Node[][] results = sparqlSelectQuery("SELECT ?p FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { " +
				" wiki:subj2 ?p wiki:subj1 . } ");
		Assert.assertEquals("Wrong number of results", 2, results.length);
		
	
	}
	
	
	
	@Test
	public void testAllNonWikiDatatypes() throws Exception {

		// Seven values of numeric and Gregorian date types for one subject give 8 rows. Each must
		// keep its lexical form and datatype, with 13 accepted as int or integer.
		sparulInsert("wiki:subj1 wiki:pred1 \"13\"^^xsd:integer. " +
				     "wiki:subj1 wiki:pred1 \"22.4\"^^xsd:decimal. " +
				     "wiki:subj1 wiki:pred1 \"1998\"^^xsd:gYear. " +
				     "wiki:subj1 wiki:pred1 \"--06--\"^^xsd:gMonth. "  +
				     "wiki:subj1 wiki:pred1 \"--07-04\"^^xsd:gMonthDay. " +
				     "wiki:subj1 wiki:pred1 \"1995-08\"^^xsd:gYearMonth. " +
				     "wiki:subj1 wiki:pred1 \"---27\"^^xsd:gDay. ");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 8, results.length);
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("13", null, PropertyType._int.getRDFDatatype())) ||
				          TestUtil.arrayContains(results, Node.createLiteral("13", null, PropertyType._integer.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("22.4", null, PropertyType._dec.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("1998", null, PropertyType._gyear.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("---27", null, PropertyType._gday.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("--07-04", null, PropertyType._gmonthday.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("1995-08", null, PropertyType._gyearmonth.getRDFDatatype())));
		Assert.assertTrue(TestUtil.arrayContains(results, Node.createLiteral("--06--", null, PropertyType._gmonth.getRDFDatatype())));
		
	
		sparulCommand("DELETE FROM <"+DriverTestSuite.TEST_GRAPH+">  { wiki:subj1 ?p ?o. } WHERE { wiki:subj1 ?p ?o. } ");
		results = sparqlSelectQuery("SELECT ?p ?o WHERE {wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 1, results.length);
	}
	
	
	
	@Test
	public void testEscapedURIs() throws Exception {

		// The predicate contains the percent escape %2F and must come back unchanged, not decoded
		// into a slash.
		sparulInsert("wiki:subj1 <http://halowiki/ob/a#C%2FEBP-epsilon> \"13\"^^xsd:integer. ");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		
		Assert.assertEquals(Node.createURI("http://halowiki/ob/a#C%2FEBP-epsilon"), results[1][0]);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		
	}
	
	@Test
	public void testEscapedSpaces() throws Exception {

		// %20 in the predicate must likewise come back still escaped, not as a space.
		sparulInsert("wiki:subj1 <http://halowiki/ob/a#United%20States> \"13\"^^xsd:integer. ");

		Node[][] results = sparqlSelectQuery("SELECT ?p ?o FROM <"+DriverTestSuite.TEST_GRAPH+"> WHERE { wiki:subj1 ?p ?o . }");
		Util.printQueryResult(results);
		
		Assert.assertEquals(Node.createURI("http://halowiki/ob/a#United%20States"), results[1][0]);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		
	}
}
