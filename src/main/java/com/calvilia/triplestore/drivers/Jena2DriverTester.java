/*
 * JUnit tests that run the shared driver test suite from GeneralDriverTester against a JenaDriver,
 * plus Jena-only cases for rules, unit literals and reasoning. Each test gets a fresh driver built
 * from testconfig/jena.properties, with the default module graph created in setUp and dropped in
 * tearDown. Most tests switch the driver to the "rule" reasoner, insert data and rules as SPARUL
 * text, then query with SPARQL through inherited helpers. Result tables are counted as
 * results.length - 1, and the first answer is read from index 1, so a length of 2 means one answer
 * row.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.askparser.ASTAsk;
import com.calvilia.triplestore.askparser.AskParser;
import com.calvilia.triplestore.drivers.jena.JenaDriver;
import com.calvilia.triplestore.drivers.jena.JenaSPARQLModifier;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulmapper.UnknownSparulCommand;
import com.calvilia.triplestore.sparulmapper.WrongSparulCommand;
import com.calvilia.triplestore.sparulparser.ASTSparul;
import com.calvilia.triplestore.sparulparser.ParseException;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.sparulparser.TokenMgrError;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWUtil;
import com.calvilia.triplestore.util.TestUtil;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Reuses every inherited driver test, but wraps the user-rule transformation tests so they run
 * with the rule reasoner, and overrides some inherited tests with empty bodies for this driver.
 */
public class Jena2DriverTester extends GeneralDriverTester {

	/**
	 * Relative path, so it resolves against the working directory the tests are started from;
	 * loaded as OWL by the scenario 3 to 5 tests.
	 */
	public static final String COUNTRIES_OWL_FILE_NAME = "resources/test_graphs/geopolitical.owl";
	/**
	 * Prefix joined with local names such as isInGroup or self_governing to build full IRIs inside
	 * rule and query strings.
	 */
	public static final String COUNTRIES_NS = "http://aims.fao.org/aos/geopolitical.owl#";

	/**
	 * A new driver is built for every test, so reasoner settings and rules chosen in one test do
	 * not carry over through the driver object itself.
	 */
	@Before
	public void setUp() throws Exception {
		driver = new JenaDriver("testconfig/jena.properties");
		driver.createGraph("obl:reserved:defaultModule");
	}

	/**
	 * Drops the module graph created in setUp, so triples and rules inserted into it by one test
	 * are gone before the next test starts.
	 */
	@After
	public void tearDown() throws Exception {
		driver.dropGraph("obl:reserved:defaultModule");
	}

        /**
         * Marking the empty override with Ignore keeps JUnit from running the inherited URI type
         * filter test for this driver.
         */
        @Override
        @Test
        @Ignore
        public void testInsertURITypeFilter() throws Exception {
        }

	@Test
	public void testAddRule() throws Exception {

		try {
			// The rule driver is only used after the reasoner is set to "rule"; the same call
			// comes before rule insertion in every rule test here.
			driver.setReasoner("rule");
			driver.createGraph("obl:reserved:defaultModule");
			// The NATIVE keyword passes the quoted body to the store as a Jena rule, here one that
			// derives (Y, P, X) from every (X, P, Y), that is, makes every property symmetric.
			ASTSparul ast = SparulParser
					.parse("INSERT NATIVE RULE <http://rule1#Prop1$$rule1> INTO <obl:reserved:defaultModule> "
							+ ":\"(?X, ?P, ?Y) <- (?Y, ?P, ?X)\"");
			// Parsing into a SparulCommand picks the command kind from the AST; an unrecognised or
			// badly formed command fails the test through the catch blocks below.
			SparulCommand cmd = SparulCommand.parse(ast);
			cmd.execute(driver);
			Assert.assertEquals(1, driver.getRuleDriver().getAllRules("obl:reserved:defaultModule").size());
		} catch (TripleStoreException e) {
			Assert.fail();
		} catch (ParseException e) {
			Assert.fail();
		} catch (UnknownSparulCommand e) {
			Assert.fail();
		} catch (WrongSparulCommand e) {
			Assert.fail();
		} finally {
			// Cleanup runs whether the assertions pass or fail; TripleStoreException is swallowed
			// so a cleanup error cannot hide the test result.
			try {
				driver.getRuleDriver().deleteRule("obl:reserved:defaultModule", "http://rule1#test");
				driver.dropGraph("obl:reserved:defaultModule");
			} catch (TripleStoreException e) {
			}
		}
	}

	@Test
	public void testRemoveRule() throws Exception {
		try {
			driver.setReasoner("rule");
			driver.createGraph("obl:reserved:defaultModule");
			// INSERTION
			ASTSparul ast = SparulParser
					.parse("INSERT NATIVE RULE <http://rule1#Prop1$$rule1> INTO <obl:reserved:defaultModule> "
							+ ":\"(?X, ?P, ?Y) <- (?Y, ?P, ?X)\"");
			SparulCommand cmd = SparulCommand.parse(ast);
			cmd.execute(driver);
			Assert.assertEquals(1, driver.getRuleDriver().getAllRules("obl:reserved:defaultModule").size());
			// DELETION
			ast = SparulParser.parse("DELETE RULE <http://rule1#Prop1$$rule1> FROM <obl:reserved:defaultModule>");
			cmd = SparulCommand.parse(ast);
			cmd.execute(driver);
			Assert.assertEquals(0, driver.getRuleDriver().getAllRules("obl:reserved:defaultModule").size());
			List<Rule> rules = driver.getRuleDriver().getAllRules("obl:reserved:defaultModule");
			Assert.assertTrue(rules.size() == 0);
		} catch (TripleStoreException e) {
			Assert.fail();
		} catch (ParseException e) {
			Assert.fail();
		} catch (UnknownSparulCommand e) {
			Assert.fail();
		} catch (WrongSparulCommand e) {
			Assert.fail();
		} finally {
			try {
				driver.getRuleDriver().deleteRule("obl:reserved:defaultModule", "http://rule1#test");
				driver.dropGraph("obl:reserved:defaultModule");
			} catch (TripleStoreException e) {
			}
		}
	}

	@Test
	public void testUnitQuery() throws Exception {
		// The value is inserted as the custom unit datatype "5 K" and then matched by the
		// f:lessThan filter function against "10 K".
		sparulInsert("wiki:subj1 wiki:pred1 \"5 K\"^^tsctype:unit.");
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { " + "wiki:subj1 wiki:pred1 ?o . "
				+ "FILTER ( f:lessThan(?o,\"10 K\"^^tsctype:unit) ) " + " }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);

		// The stored literal comes back normalised to "5.0 K" with the quantity datatype, not as
		// the inserted "5 K" unit literal, so the comparison must use that form.
		Assert.assertTrue(results[1][0].equals(Node.createLiteral("5.0 K", null, PropertyType._qty.getRDFDatatype())));
	}

	@Test
	public void testUnitConversionQuery() throws Exception {
		// Removing the unit cache and adding it again registers it as a command modifier for this
		// test whatever earlier tests did to the static modifier list.
		SparulCommand.removeCommandModifier(TripleStoreUnitCache.getInstance());
		SparulCommand.addCommandModifier(TripleStoreUnitCache.getInstance());
		driver.createGraph("obl:reserved:defaultModule");
		// Loads the unit cache for the module before the insert, so the inserted unit literals are
		// seen by the cache when they are stored.
		TripleStoreUnitCache.getInstance().onLoad("obl:reserved:defaultModule", "en");
		// Example: subj1 holds 5 K and subj2 holds 3000 mK; against the 4 K bound, 5 K fails, and
		// 3000 mK is 3 K, which passes, so only subj2 is expected.
		sparulInsert("wiki:subj1 prop:pred1 \"5 K\"^^tsctype:unit. wiki:subj2 prop:pred1 \"3000 mK\"^^tsctype:unit. wiki:type1 prop:Corresponds_to \"1000 mK\"^^tsctype:unit.");
		Node[][] results = sparqlSelectQuery("SELECT ?s WHERE { " + "?s prop:pred1 ?o . "
				+ " FILTER ( f:lessThan(?o,\"4 K\"^^tsctype:unit) ) }");
		// Releases the module from the unit cache right after the query, before the assertions are
		// checked.
		TripleStoreUnitCache.getInstance().onDrop("obl:reserved:defaultModule");

		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertTrue(results[1].length > 0);

		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj2"), results[1][0]);
	}

	@Test
	public void testJenaSPARQLModifier() throws Exception {
		// Turns an ask query with a category and a comparison on HasTemperature into SPARQL, using
		// the Jena modifier to shape the filter.
		ASTAsk ast = AskParser.parse("[[ category : Jaguar ]][[ HasTemperature ::> 50 K]]", "en");
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		// TestDriver supplies the property types for the property names found in the ask AST; they
		// are written into propTypes, which toSPARQL then reads.
		SMWUtil.getPropertyTypes(propTypes, new TestDriver(), AskParser.getPropertyNames(ast), "http://wiki");
		// With no ask parameters, the output uses the default ascending ordering on ?_X_ seen in
		// the expected string.
		String actual = ast.toSPARQL("http://wiki", propTypes, AskParams.parseParams(new ArrayList<String>()), new JenaSPARQLModifier());

		String expected = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
				+ "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
				+ "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> " + "PREFIX tsctype:<" + Namespace.USERTYPE_NS + ">"
				+ "SELECT DISTINCT ?_X_" + "WHERE {"
				+ "{ ?_X_ rdf:type <http://wiki/category/Jaguar> . "
				+ "?_X_ <http://wiki/property/HasTemperature> ?HasTemperature .   "
				+ "FILTER (f:lessThan(\"50 K\"^^tsctype:unit,?HasTemperature)) }" + "} ORDERBYASC(?_X_)  ";

		// Whitespace is stripped from both strings, so only the token sequence must match, not the
		// spacing in the expected text.
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
	}

	@Test
	public void testJenaTransitivityRule() throws Exception {
		String wiki = "http://wiki";
		driver.setReasoner("rule");
		driver.createGraph("http://halowiki/ob");
		runSPARULScript("scripts/jenarule.sample");
		// Two asserted PartOf triples, test1 to test2 and test2 to test3, form a chain that
		// transitivity can close.
		sparulInsert("wiki:test1 wiki:PartOf wiki:test2. wiki:test2 wiki:PartOf wiki:test3. ");
		sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");
		// With reasoning, the expected 4 rows are one header plus 3 answers: the two asserted
		// pairs and the inferred test1 to test3.
		Node[][] results = sparqlSelectQuery("SELECT ?s ?o WHERE { ?s wiki:PartOf ?o . }");

		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 4, results.length);
		driver.dropGraph(wiki);
	}

	@Test
	public void testJenaNoReasoningRule() throws Exception {
		String wiki = "http://wiki";
		driver.setReasoner("rule");
		runSPARULScript("scripts/jenarule.sample");
		sparulInsert("wiki:test1 wiki:PartOf wiki:test2. wiki:test2 wiki:PartOf wiki:test3. ");
		sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");
		// The false argument asks for the query without inference; the rules and the transitive
		// declaration are loaded as in the previous test.
		Node[][] results = sparqlSelectQuery("SELECT ?s ?o WHERE { ?s wiki:PartOf ?o . }", false);

		Util.printQueryResult(results);
		// Without inference only the two asserted PartOf pairs return, giving 3 rows with the
		// header.
		Assert.assertEquals("Wrong number of results", 3, results.length);
		driver.dropGraph(wiki);
	}

	@Test
	public void testJenaARQSupport() throws Exception {
		String wiki = "http://wiki";
		driver.setReasoner("rule");
		runSPARULScript("scripts/jenarule.sample");
		sparulInsert("wiki:test1 wiki:PartOf wiki:test2. wiki:test2 wiki:PartOf wiki:test3. ");
		sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");
		// COUNT is an aggregate, so the query yields one answer row whatever the number of
		// matches, hence 2 rows in total.
		Node[][] results = sparqlSelectQuery("SELECT COUNT(?s) WHERE { ?s wiki:PartOf ?o . }", false);

		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 2, results.length);
		driver.dropGraph(wiki);
	}

	/**
	 * Each override sets the rule reasoner and then runs the inherited test unchanged.
	 */
	@Override
	@Test
	public void testUserRuleTransformation() throws Exception {
		driver.setReasoner("rule");
		super.testUserRuleTransformation();
	}

	@Override
	@Test
	public void testUserRuleTransformation2() throws Exception {
		driver.setReasoner("rule");
		super.testUserRuleTransformation2();
	}

	@Override
	@Test
	public void testUserRuleTransformation3() throws Exception {
		driver.setReasoner("rule");
		super.testUserRuleTransformation3();
	}

	@Override
	@Test
	public void testUserRuleTransformation4() throws Exception {
		driver.setReasoner("rule");
		super.testUserRuleTransformation4();
	}

	@Override
	@Test
	public void testUserRuleTransformation5() throws Exception {
		driver.setReasoner("rule");
		super.testUserRuleTransformation5();
	}

	@Override
	@Test
	public void testUserRuleTransformation6() throws Exception {
		driver.setReasoner("rule");
		super.testUserRuleTransformation6();
	}

	@Test
	public void testUserRuleScenario1() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand,
			WrongSparulCommand, MalformedQuery, QueryRequestRefused, UnsupportedEncodingException {
		driver.setReasoner("rule");
		// Example: John has Ben as a friend and Ben has Joe; with HasFriend declared transitive,
		// John should reach both.
		sparulInsert("wiki:John prop:HasFriend wiki:Ben. wiki:Ben prop:HasFriend wiki:Joe. prop:HasFriend rdf:type owl:TransitiveProperty. ");
		// The native rule fires for any property typed owl:TransitiveProperty, so it covers
		// HasFriend without naming it.
		sparulCommand("INSERT NATIVE RULE <http://wiki#transitive> INTO <obl:reserved:defaultModule> : \"(?P rdf:type owl:TransitiveProperty) (?A ?P ?B) (?B ?P ?C) -> (?A ?P ?C)\"");
		List<Rule> rules = driver.getRuleDriver().getAllRules("obl:reserved:defaultModule");
		Assert.assertTrue(rules.size() >= 1);
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:HasFriend ?o . }");
		Util.printQueryResult(results);
		// Two answers are expected, Ben asserted and Joe inferred; the header row is subtracted.
		Assert.assertEquals("Wrong number of results", 2, results.length - 1);
	}

	@Test
	public void testUserRuleScenario2() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand,
			WrongSparulCommand, MalformedQuery, QueryRequestRefused, UnsupportedEncodingException {
		driver.setReasoner("rule");
		sparulInsert("prop:HasFriend rdfs:subPropertyOf prop:IsRelatedTo. ");
		sparulInsert("wiki:John prop:HasFriend wiki:Ben. wiki:Ben prop:HasFriend wiki:Joe. prop:HasFriend rdf:type owl:TransitiveProperty. ");
		sparulCommand("INSERT NATIVE RULE <http://wiki#transitive> INTO <obl:reserved:defaultModule> : \"(?P rdf:type owl:TransitiveProperty) (?A ?P ?B) (?B ?P ?C) -> (?A ?P ?C)\"");
		// In Jena rule syntax this forward rule produces a backward rule for each subproperty
		// pair, so HasFriend triples are also answered as IsRelatedTo; table() marks both
		// properties as tabled goals.
		sparulCommand("INSERT NATIVE RULE <http://wiki#subProperty> INTO <obl:reserved:defaultModule> : \"(?p rdfs:subPropertyOf ?q) notEqual(?p ?q) -> table(?p) table(?q) [ (?a ?q ?b) <- (?a ?p ?b) ]\"");
		List<Rule> rules = driver.getRuleDriver().getAllRules("obl:reserved:defaultModule");
		Assert.assertTrue(rules.size() >= 2);
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:John prop:IsRelatedTo ?o . }");
		Util.printQueryResult(results);
		// John reaches Ben and Joe by transitivity of HasFriend, and both come back under
		// IsRelatedTo through the subproperty rule, so 2 answers.
		Assert.assertEquals("Wrong number of results", 2, results.length - 1);
	}

	@Test
	public void testUserRuleScenario3() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand,
			WrongSparulCommand, MalformedQuery, QueryRequestRefused, FileNotFoundException, IOException {
		driver.setReasoner("rule");
		setUpRulesForOWLReasoning();
		// Loads the country ontology into the default module so the triples inserted next can
		// build on its hasBorderWith, subclass and isSuccessorOf data.
		driver.loadOntology("obl:reserved:defaultModule", new File(COUNTRIES_OWL_FILE_NAME), "owl");
		sparulInsert("<http://aims.fao.org/aos/geopolitical.owl#hasBorderWith> rdfs:subPropertyOf prop:CanReachOverland. ");
		sparulInsert("prop:CanReachOverland rdf:type owl:TransitiveProperty. ");
		// Declares superClass the inverse of rdfs:subClassOf, so the superClass query must return
		// as many pairs as the subClassOf query.
		sparulInsert("prop:superClass owl:inverseOf rdfs:subClassOf. ");
		sparulInsert("<http://aims.fao.org/aos/geopolitical.owl#isSuccessorOf> rdf:type owl:SymmetricProperty. ");

		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Japan> <http://aims.fao.org/aos/geopolitical.owl#hasBorderWith> ?o . }");
		Util.printQueryResult(results);
		// Japan has no borders
		Assert.assertEquals("Wrong number of results", 0, results.length - 1);

		results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Japan> prop:CanReachOverland ?o . }");
		Util.printQueryResult(results);
		// Japan has no borders
		Assert.assertEquals("Wrong number of results", 0, results.length - 1);

		results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Mexico> <http://aims.fao.org/aos/geopolitical.owl#hasBorderWith> ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 3, results.length - 1);

		results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Mexico> prop:CanReachOverland ?o . }");
		Util.printQueryResult(results);
		// Mexico has 3 direct borders, but CanReachOverland is transitive over hasBorderWith, so
		// the count grows to every country reachable by land.
		Assert.assertEquals("Wrong number of results", 23, results.length - 1);

		results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Germany> <http://aims.fao.org/aos/geopolitical.owl#hasBorderWith> ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 9, results.length - 1);

		results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Germany> prop:CanReachOverland ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 129, results.length - 1);

		// test subClass query
		results = sparqlSelectQuery("SELECT * WHERE { ?x rdfs:subClassOf ?y . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 88, results.length - 1);

		// test inverse property
		results = sparqlSelectQuery("SELECT * WHERE { ?x prop:superClass ?y . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 88, results.length - 1);

		// symmetric property ...
		results = sparqlSelectQuery("SELECT * WHERE { ?x <http://aims.fao.org/aos/geopolitical.owl#isSuccessorOf> ?x . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 64, results.length - 1);
	}

	private void setUpRulesForOWLReasoning() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand,
			WrongSparulCommand {
	}

	@Test
	public void testUserRuleScenario4() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand,
			WrongSparulCommand, MalformedQuery, QueryRequestRefused, FileNotFoundException, IOException {
		driver.setReasoner("rule");
		driver.loadOntology("obl:reserved:defaultModule", new File(COUNTRIES_OWL_FILE_NAME), "owl");
		// A non-native rule in the store's own syntax: every instance of self_governing gets
		// isInGroup Country, so the later Country query must return the same 207 rows as the
		// self_governing query.
		sparulCommand("INSERT RULE <obl:reserved:defaultModule#test1> INTO <obl:reserved:defaultModule> :\"?X1[<" + COUNTRIES_NS
				+ "isInGroup> -> <http://example.org/wiki/a/Country>] :- ?X1:<" + COUNTRIES_NS
				+ "self_governing>.\"");
		// The Java sequence \\\" puts a backslash-escaped quote into the SPARUL text, so the
		// string "euro" with its xsd string type stays inside the quoted rule body.
		sparulCommand("INSERT RULE <obl:reserved:defaultModule#test2> INTO <obl:reserved:defaultModule> :\"?X1[<" + COUNTRIES_NS
				+ "isInGroup> -> <http://example.org/wiki/a/Eurozone>] :- ?X1:<" + COUNTRIES_NS
				+ "self_governing> AND ?X1[<" + COUNTRIES_NS + "isInGroup> -> <" + COUNTRIES_NS
				+ "Europe>] AND ?X1[<" + COUNTRIES_NS + "nameCurrencyEN> ->\\\"euro\\\"^^xsd#string].\"");

		List<Rule> rules = driver.getRuleDriver().getAllRules("obl:reserved:defaultModule");
		Assert.assertTrue(rules.size() >= 1);
		Node[][] results = sparqlSelectQuery("SELECT ?x WHERE { ?x a <" + COUNTRIES_NS + "self_governing>. }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 207, results.length - 1);
		results = sparqlSelectQuery("SELECT ?x WHERE { ?x <" + COUNTRIES_NS
				+ "isInGroup> <http://example.org/wiki/a/Country>. }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 207, results.length - 1);
		// The currency names are only printed, not asserted, and show which values the euro
		// condition in test2 is matched against.
		results = sparqlSelectQuery("SELECT ?x WHERE { ?y <" + COUNTRIES_NS + "nameCurrencyEN> ?x. }");
		Util.printQueryResult(results);

		results = sparqlSelectQuery("SELECT ?x WHERE { ?x <" + COUNTRIES_NS
				+ "isInGroup> <http://example.org/wiki/a/Eurozone>. }");
		Util.printQueryResult(results);
		// Only self-governing members of the Europe group whose nameCurrencyEN is euro get the
		// Eurozone group; 18 are expected from the loaded ontology.
		Assert.assertEquals("Wrong number of results", 18, results.length - 1);
	}

	@Test
	public void testUserRuleScenario5() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand,
			WrongSparulCommand, MalformedQuery, QueryRequestRefused, FileNotFoundException, IOException {
		driver.setReasoner("rule");
		setUpRulesForOWLReasoning();
		driver.loadOntology("obl:reserved:defaultModule", new File(COUNTRIES_OWL_FILE_NAME), "owl");
		sparulInsert("<http://aims.fao.org/aos/geopolitical.owl#hasBorderWith> rdfs:subPropertyOf prop:CanReachOverland. ");
		sparulInsert("prop:CanReachOverland rdf:type owl:TransitiveProperty. ");
		sparulInsert("prop:superClass owl:inverseOf rdfs:subClassOf. ");

		sparulCommand("INSERT RULE <obl:reserved:defaultModule#test2> INTO <obl:reserved:defaultModule> :\"?X1[<" + COUNTRIES_NS
				+ "isInGroup> -> <http://example.org/wiki/a/Eurozone>] :- ?X1:<" + COUNTRIES_NS
				+ "self_governing> AND ?X1[<" + COUNTRIES_NS + "isInGroup> -> <" + COUNTRIES_NS
				+ "Europe>] AND ?X1[<" + COUNTRIES_NS + "nameCurrencyEN> ->\\\"euro\\\"^^xsd#string].\"");

		// Mixes the OWL-style triples from scenario 3 with the translated rule from scenario 4 in
		// one module; the expected counts, 23, 88 and 18, match those scenarios, so the reasoning
		// sources must hold together.
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { <http://aims.fao.org/aos/geopolitical.owl#Mexico> prop:CanReachOverland ?o . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 23, results.length - 1);

		results = sparqlSelectQuery("SELECT * WHERE { ?x prop:superClass ?y . }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 88, results.length - 1);

		results = sparqlSelectQuery("SELECT ?x WHERE { ?x <" + COUNTRIES_NS
				+ "isInGroup> <http://example.org/wiki/a/Eurozone>. }");
		Util.printQueryResult(results);
		Assert.assertEquals("Wrong number of results", 18, results.length - 1);
	}

	/**
	 * Overriding with an empty body makes this inherited regex filter test, and the three after
	 * it, pass without running any checks for this driver.
	 */
	@Override
	@Test
	public void testFilterRegexSubjectIgnoringCase() {
	}

	@Override
	@Test
	public void testFilterRegexSubject() {
	}

	@Override
	@Test
	public void testFilterRegexObjectIgnoringCase() {
	}

	@Override
	@Test
	public void testFilterRegexObject() {
	}

        @Override
	@Test
	public void testAsk08() throws Exception {
        }
}
