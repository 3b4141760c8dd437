/*
 * Runs the shared driver test suite against the Jena-backed driver, switches some inherited tests
 * off, and adds Jena-specific tests for rules, unit literals, ASK-to-SPARQL output, transitive
 * reasoning and reasoning over the countries ontology. Before each test a new driver is built from
 * a properties file and the default module graph is created; after each test that graph is
 * dropped. Most tests call setReasoner("rule") before inserting data or rules. Data then goes in
 * through inherited SPARUL helpers and is read back with SPARQL selects. The tests treat row 0 of
 * a result array as a header, so they count matches as length minus one.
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
 * Gets the shared test bodies and the helpers sparulInsert, sparulCommand, sparqlSelectQuery and
 * runSPARULScript from GeneralDriverTester, which all work on the driver field.
 */
public class JenaDriverTester extends GeneralDriverTester {
    /**
     * Relative path, resolved against the working directory of the test run; scenarios 3 to 5 load
     * it as OWL into the default module.
     */
    public static final String COUNTRIES_OWL_FILE_NAME = "resources/test_graphs/countries.owl";

    /**
     * Namespace prefix that the tests join with local names such as Japan, hasNeighbor or
     * SelfGovernedCountry to build full URIs inside query and rule strings.
     */
    public static final String COUNTRIES_NS = "http://smwplus.ontoprise.de/rulesandbox/sample/countries.owl#";

    @Before
    public void setUp() throws Exception {
        // A new driver for every test, so reasoner settings and rules made by one test are not
        // carried into the next through this object.
        driver = new JenaDriver("testconfig/jena.properties");
        // The default module is the graph that the rule commands name with INTO and that
        // ontologies are loaded into.
        driver.createGraph("obl:reserved:defaultModule");
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even after a failed assertion, so data inserted by one test does not
        // leak into the next through the store.
        driver.dropGraph("obl:reserved:defaultModule");
    }

    /**
     * Ignored and given an empty body, so the inherited URI-type filter test does not run for this
     * driver.
     */
    @Ignore
    @Override
    @Test
    public void testInsertURITypeFilter() throws Exception {
        // disabled for this driver
    }

    /**
     * Parses a NATIVE RULE command, turns the syntax tree into a SparulCommand and runs it on the
     * driver, then expects exactly one stored rule in the default module.
     */
    @Test
    public void testAddRule() throws Exception {
        try {
            // The rule reasoner is chosen before the rule is inserted, which is the order every
            // rule test here follows.
            driver.setReasoner("rule");
            driver.createGraph("obl:reserved:defaultModule");
            // The native rule body derives (?X, ?P, ?Y) from (?Y, ?P, ?X), so each triple also
            // yields its reversed form.
            ASTSparul ast = SparulParser.parse("INSERT NATIVE RULE <http://rule1#Prop1$$rule1> INTO <obl:reserved:defaultModule> :\"(?X, ?P, ?Y) <- (?Y, ?P, ?X)\"");
            SparulCommand cmd = SparulCommand.parse(ast);
            cmd.execute(this.driver);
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
            // The nested finally drops the graph even when deleteRule throws, and the exception
            // from deleteRule still propagates afterwards.
            try {
                driver.getRuleDriver().deleteRule("obl:reserved:defaultModule", "http://rule1#Prop1$$rule1");
            } finally {
                driver.dropGraph("obl:reserved:defaultModule");
            }
        }

    }

    /**
     * Inserts a rule, removes it with a DELETE RULE command, and checks that the rule count goes
     * from 1 to 0.
     */
    @Test
    public void testRemoveRule() throws Exception {
        try {
            driver.setReasoner("rule");
            driver.createGraph("obl:reserved:defaultModule");

            // test INSERT NATIVE RULE
            ASTSparul ast = SparulParser.parse("INSERT NATIVE RULE <http://rule1#Prop1$$rule1> INTO <obl:reserved:defaultModule> :\"(?X, ?P, ?Y) <- (?Y, ?P, ?X)\"");
            SparulCommand cmd = SparulCommand.parse(ast);
            cmd.execute(this.driver);
            Assert.assertEquals(1, driver.getRuleDriver().getAllRules("obl:reserved:defaultModule").size());

            // DELETE RULE uses the same rule URI and module as the insert, which is how the
            // command finds the stored rule.
            ast = SparulParser.parse("DELETE RULE <http://rule1#Prop1$$rule1> FROM <obl:reserved:defaultModule>");
            cmd = SparulCommand.parse(ast);
            cmd.execute(this.driver);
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
            // Cleanup failures from the rule driver are caught and ignored, so only the outcome of
            // the assertions decides the test.
            try {
                driver.getRuleDriver().deleteRule("obl:reserved:defaultModule", "http://rule1#test");
                driver.dropGraph("obl:reserved:defaultModule");
            } catch (TripleStoreException e) {

            }
        }

    }

    /**
     * Stores a literal typed as a unit ("5 K") and checks that a numeric filter compares it as a
     * number.
     */
    @Test
    public void testUnitQuery() throws Exception {
        sparulInsert("wiki:subj1 wiki:pred1 \"5 K\"^^tsctype:unit.");
        Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { "
                + "wiki:subj1 wiki:pred1 ?o . " + "FILTER ( ?o < \"" + "10"
                + "\"^^xsd:double )  }");
        Util.printQueryResult(results);
        // 2 rows means the header plus one match: 5 is below 10.
        Assert.assertEquals("Wrong number of results", 2, results.length);
        Assert.assertTrue(results[1].length > 0);
        // The matched value comes back as the number "5.0" typed with the _num datatype, not as
        // the original "5 K" string.
        Assert.assertTrue(results[1][0].equals(Node.createLiteral("5.0", null,
                PropertyType._num.getRDFDatatype())));
    }

    @Test
    public void testUnitConversionQuery() throws Exception {
        // Removing and then adding the shared cache instance registers it as a command modifier
        // whatever state an earlier test left.
        SparulCommand.removeCommandModifier(TripleStoreUnitCache.getInstance());
        SparulCommand.addCommandModifier(TripleStoreUnitCache.getInstance());

        driver.createGraph("obl:reserved:defaultModule");
        // Loads the unit cache for the default module in English before any unit data is inserted,
        // so the following inserts can be converted.
        TripleStoreUnitCache.getInstance()
                .onLoad("obl:reserved:defaultModule", "en");
        // Declares the conversion factor: one unit of the type corresponds to 1000 mK.
        sparulInsert("wiki:type1 prop:Corresponds_to \"1000 mK\"^^tsctype:unit.");
        // conversion
        sparulInsert("wiki:subj1 prop:pred1 \"5 K\"^^tsctype:unit. " + "wiki:subj2 prop:pred1 \"3000 mK\"^^tsctype:unit.");
        Node[][] results = sparqlSelectQuery("SELECT ?s WHERE { "
                + "?s prop:pred1 ?o . " + " FILTER ( ?o < \"" + "4" + "\"^^xsd:double) }");
        // The cache is unloaded before the assertions, so a failing assertion does not leave it
        // loaded; an exception from the query skips this call.
        TripleStoreUnitCache.getInstance().onDrop("obl:reserved:defaultModule");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 2, results.length);
        Assert.assertTrue(results[1].length > 0);
        Assert.assertEquals(
                Node.createURI("http://example.org/wiki/a/subj2"),
                results[1][0]);
    }

    @Override
    @Test
    public void testFilterRegexSubjectIgnoringCase() {
        // disabled for this driver
    }

    @Override
    @Test
    public void testFilterRegexSubject() {
        // disabled for this driver
    }

    @Override
    @Test
    public void testFilterRegexObjectIgnoringCase() {
        // disabled for this driver
    }

    @Override
    @Test
    public void testFilterRegexObject() {
        // disabled for this driver
    }
    
    /**
     * Parses an ASK query in English, looks up the types of its properties through a TestDriver,
     * and renders SPARQL with the Jena modifier.
     */
    @Test
    public void testJenaSPARQLModifier() throws Exception {
        String askText = "[[ category : Jaguar ]][[ HasTemperature ::> 50 K]]";
        ASTAsk ast = AskParser.parse(askText, "en");
        String host = "http://wiki";
        Map<String, PropertyType> propertyTypes = new HashMap<String, PropertyType>();
        SMWUtil.getPropertyTypes(propertyTypes, new TestDriver(), AskParser
                .getPropertyNames(ast), host);
        // An empty parameter list makes parseParams return its default settings for the
        // conversion.
        String sparql = ast.toSPARQL(host, propertyTypes, AskParams
                .parseParams(new ArrayList<String>()), new JenaSPARQLModifier());
        // In the expected text, "::> 50 K" has become ">= 50.0" typed as xsd:double: the unit is
        // dropped and the comparison is inclusive. The results are also ordered by the selected
        // variable.
        String normSparql = "PREFIX rdfs:<http://www.w3.org/2000/01/rdf-schema#> "
                + "PREFIX xsd:<http://www.w3.org/2001/XMLSchema#> "
                + "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
                + "PREFIX tsctype:<"+Namespace.USERTYPE_NS+">"
                + "SELECT DISTINCT ?_X_"
                + "WHERE {"
                    + "{ ?_X_ rdf:type <http://wiki/category/Jaguar> . ?_X_ <http://wiki/property/HasTemperature> ?HasTemperature .   "
                    + "FILTER (?HasTemperature >= \"50.0\"^^xsd:double) }"
                + "} ORDERBYASC(?_X_) "
                + " ";
        // Both strings lose all whitespace before comparing, so gaps such as the one in
        // "ORDERBYASC" in the expected text do not matter.
        Assert.assertEquals(TestUtil.removeWhitespaces(normSparql), TestUtil
                .removeWhitespaces(sparql));
    }

    /**
     * With the rule reasoner, the sample rule script and a transitive PartOf, querying PartOf
     * should also return the inferred edge.
     */
    @Test
    public void testJenaTransitivityRule() throws Exception {

        String wiki = "http://wiki";
        driver.setReasoner("rule");
        driver.createGraph("http://halowiki/ob");

        // The sample rule script is loaded before the data and the property declaration are
        // inserted.
        runSPARULScript("scripts/jenarule.sample");
        sparulInsert("wiki:test1 wiki:PartOf wiki:test2. wiki:test2 wiki:PartOf wiki:test3. ");
        sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");
        Node[][] result = sparqlSelectQuery("SELECT ?s ?o WHERE { ?s wiki:PartOf ?o . }");
        Util.printQueryResult(result);
        // 4 rows = header + test1→test2 + test2→test3 + the inferred test1→test3.
        Assert
                .assertEquals("Wrong number of results", 4,
                        result.length);
        driver.dropGraph(wiki);
        driver.dropGraph("http://halowiki/ob");
    }

    @Test
    public void testJenaNoReasoningRule() throws Exception {

        String wiki = "http://wiki";
        driver.setReasoner("rule");

        runSPARULScript("scripts/jenarule.sample");
        sparulInsert("wiki:test1 wiki:PartOf wiki:test2. wiki:test2 wiki:PartOf wiki:test3. ");
        sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");
        // Same setup as the transitivity test, but the query is run with the extra argument false.
        Node[][] result = sparqlSelectQuery("SELECT ?s ?o WHERE { ?s wiki:PartOf ?o . }", false);
        Util.printQueryResult(result);
        // 3 rows = header + the two inserted edges; the derived test1→test3 is absent.
        Assert
                .assertEquals("Wrong number of results", 3,
                        result.length);
        driver.dropGraph(wiki);
    }

    @Test
    public void testJenaARQSupport() throws Exception {

        String wiki = "http://wiki";
        driver.setReasoner("rule");

        runSPARULScript("scripts/jenarule.sample");
        sparulInsert("wiki:test1 wiki:PartOf wiki:test2. wiki:test2 wiki:PartOf wiki:test3. ");
        sparulInsert("wiki:PartOf rdf:type owl:TransitiveProperty.");

        // An aggregate in the select list; the expected count of 2 rows is the header plus one row
        // carrying the count.
        Node[][] result = sparqlSelectQuery("SELECT COUNT(?s) WHERE { ?s wiki:PartOf ?o . }" ,false);
        Util.printQueryResult(result);
        Assert.assertEquals("Wrong number of results", 2, result.length);
        driver.dropGraph(wiki);
    }

    @Override
    @Test
    public void testUserRuleTransformation() throws Exception {
        // Each of these overrides turns on the rule reasoner and then runs the inherited test body
        // unchanged.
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
    public void testUserRuleTransformation4a() throws Exception {
        driver.setReasoner("rule");
        super.testUserRuleTransformation4a();
    }

    @Override
    @Test
    public void testUserRuleTransformation4b() throws Exception {
        driver.setReasoner("rule");
        super.testUserRuleTransformation4b();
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
    public void testUserRuleScenario1() throws ParseException, TokenMgrError,
            TripleStoreException, UnknownSparulCommand, WrongSparulCommand,
            MalformedQuery, QueryRequestRefused, UnsupportedEncodingException {

        driver.setReasoner("rule");
        // Ben is John's friend, Joe is Ben's friend, and HasFriend is declared transitive.
        sparulInsert("wiki:John prop:HasFriend wiki:Ben. wiki:Ben prop:HasFriend wiki:Joe. prop:HasFriend rdf:type owl:TransitiveProperty. ");
        // The native rule is forward (->): for any property typed as transitive, two chained
        // triples produce the direct triple.
        sparulCommand("INSERT NATIVE RULE <http://wiki#transitive> INTO <obl:reserved:defaultModule"
                + "> : \"(?P rdf:type owl:TransitiveProperty) (?A ?P ?B) (?B ?P ?C) -> (?A ?P ?C)\"");
        List<Rule> rules = driver.getRuleDriver().getAllRules(
                "obl:reserved:defaultModule");

        // At least one, not exactly one, so rules already present in the module do not break the
        // check.
        Assert.assertTrue(rules.size() >= 1);

        Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { "
                + "wiki:John prop:HasFriend ?o . " + "}");
        
        Util.printQueryResult(results);
        // Expects Ben (asserted) and Joe (from the transitive rule), two rows after the header.
        Assert.assertEquals("Wrong number of results", 2, results.length - 1);
    }

    @Test
    public void testUserRuleScenario2() throws ParseException, TokenMgrError,
            TripleStoreException, UnknownSparulCommand, WrongSparulCommand,
            MalformedQuery, QueryRequestRefused, UnsupportedEncodingException {

        driver.setReasoner("rule");
        // The subproperty link is inserted before the data and rules, so the subproperty rule can
        // match it.
        sparulInsert("prop:HasFriend rdfs:subPropertyOf prop:IsRelatedTo. ");
        sparulInsert("wiki:John prop:HasFriend wiki:Ben. wiki:Ben prop:HasFriend wiki:Joe. prop:HasFriend rdf:type owl:TransitiveProperty. ");
        sparulCommand("INSERT NATIVE RULE <http://wiki#transitive> INTO <obl:reserved:defaultModule"
                + "> : \"(?P rdf:type owl:TransitiveProperty) (?A ?P ?B) (?B ?P ?C) -> (?A ?P ?C)\"");

        // For each subPropertyOf pair with distinct ends, this rule tables both properties and
        // adds a backward rule lifting every ?p triple to ?q.
        sparulCommand("INSERT NATIVE RULE <http://wiki#subProperty> INTO <obl:reserved:defaultModule"
                + "> : \"(?p rdfs:subPropertyOf ?q) notEqual(?p ?q) -> table(?p) table(?q) [ (?a ?q ?b) <- (?a ?p ?b) ]\"");

        List<Rule> rules = driver.getRuleDriver().getAllRules(
                "obl:reserved:defaultModule");

        Assert.assertTrue(rules.size() >= 2);

        Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { "
                + "wiki:John prop:IsRelatedTo ?o . " + "}");
        Util.printQueryResult(results);
        // John IsRelatedTo Ben and Joe: Joe needs the transitive rule first and then the
        // subproperty lift, so both rules must work together.
        Assert.assertEquals("Wrong number of results", 2, results.length - 1);

    }

    @Test
    public void testUserRuleScenario3() throws ParseException, TokenMgrError,
            TripleStoreException, UnknownSparulCommand, WrongSparulCommand,
            MalformedQuery, QueryRequestRefused, FileNotFoundException,
            IOException {

        driver.setReasoner("rule");
        // Adds no rules, so this scenario relies on the reasoner, the loaded ontology and the
        // triples inserted below.
        setUpRulesForOWLReasoning();
        
        // Loads the countries file into the default module, parsed as OWL.
        driver.loadOntology("obl:reserved:defaultModule", new File(COUNTRIES_OWL_FILE_NAME), "owl");

        // Every hasNeighbor edge becomes a CanReachOverland edge, and CanReachOverland is
        // transitive, so reachability follows chains of neighbours.
        sparulInsert("<http://smwplus.ontoprise.de/rulesandbox/sample/countries.owl#hasNeighbor> rdfs:subPropertyOf prop:CanReachOverland. ");
        sparulInsert("prop:CanReachOverland rdf:type owl:TransitiveProperty. ");
        // superClass is declared the inverse of subClassOf, so every subclass pair should also
        // appear reversed under superClass.
        sparulInsert("prop:superClass owl:inverseOf rdfs:subClassOf. ");
        sparulInsert("<http://smwplus.ontoprise.de/rulesandbox/sample/countries.owl#hasSuccessor> rdf:type owl:SymmetricProperty. ");

        Node[][] results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Japan> <"+COUNTRIES_NS+"hasNeighbor> ?o . }");
        Util.printQueryResult(results);
        // Japan has no neighbours in the ontology, so neither query returns rows after the header.
        Assert.assertEquals("Wrong number of results", 0, results.length - 1);

        // rule transitive
        results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Japan> prop:CanReachOverland ?o . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 0, results.length - 1);

        // test subproperty
        results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Mexico> <"+COUNTRIES_NS+"hasNeighbor> ?o . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 3, results.length - 1);

        // rule transitive
        results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Mexico> prop:CanReachOverland ?o . }");
        Util.printQueryResult(results);
        // The counts come from the ontology data: Mexico has 3 direct neighbours and reaches 23
        // countries overland; Germany has 9 and reaches 129.
        Assert.assertEquals("Wrong number of results", 23, results.length - 1);

        // test subproperty 2nd
        results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Germany> <"+COUNTRIES_NS+"hasNeighbor> ?o . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 9, results.length - 1);

        // rule transitive 2nd
        results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Germany> prop:CanReachOverland ?o . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 129, results.length - 1);

        // test subclassof axiom check
        results = sparqlSelectQuery("SELECT * WHERE { ?x rdfs:subClassOf ?y . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 8, results.length - 1);

        // rule subClassOf 
        results = sparqlSelectQuery("SELECT * WHERE { ?x prop:superClass ?y . }");
        Util.printQueryResult(results);
        // 8 superClass rows match the 8 subClassOf rows, one inverse pair for each subclass pair.
        Assert.assertEquals("Wrong number of results", 8, results.length - 1);

        // check symmetric property
        results = sparqlSelectQuery("SELECT * WHERE { ?x <"+COUNTRIES_NS+"hasSuccessor> ?x . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 58, results.length - 1);

    }
    
    /**
     * Called by scenarios 3 and 5 and, as written, adds no rules.
     */
    private void setUpRulesForOWLReasoning() throws ParseException, TokenMgrError, TripleStoreException, UnknownSparulCommand, WrongSparulCommand {
        // no extra rules are set up
    }

    @Test
    public void testUserRuleScenario4() throws ParseException, TokenMgrError,
            TripleStoreException, UnknownSparulCommand, WrongSparulCommand,
            MalformedQuery, QueryRequestRefused, FileNotFoundException,
            IOException {

        driver.setReasoner("rule");

        driver.loadOntology("obl:reserved:defaultModule",
                new File(COUNTRIES_OWL_FILE_NAME),
                "owl");

        // INSERT RULE (not NATIVE) takes head <- body; this one puts every SelfGovernedCountry
        // into the region Country.
        sparulCommand(
                "INSERT RULE <obl:reserved:defaultModule#test1> INTO <"
                        + "obl:reserved:defaultModule> :" + "\""
                        + "(?X1 <"+COUNTRIES_NS+"isMemberOfRegion> <http://example.org/wiki/a/Country>)"
                        + " <- "
                        + "(?X1 rdf:type <"+COUNTRIES_NS+"SelfGovernedCountry>)" + "\"");

        // Three comma-separated body conditions must all hold. The Java escapes \\\" produce \"
        // inside the quoted rule text, so "euro" stays a string literal typed xsd:string.
        sparulCommand(
                "INSERT RULE <obl:reserved:defaultModule#test2> INTO <"
                        + "obl:reserved:defaultModule> :" + "\""
                        + "(?X1 <"+COUNTRIES_NS+"isMemberOfRegion> <http://example.org/wiki/a/Eurozone>)"
                        + " <- "
                        + "(?X1 rdf:type <"+COUNTRIES_NS+"SelfGovernedCountry>)"
                        + ", "
                        + "(?X1 <"+COUNTRIES_NS+"isMemberOfRegion> <"+COUNTRIES_NS+"Europe>)"
                        + ", "
                        + "(?X1 <"+COUNTRIES_NS+"hasCurrencyName> \\\"euro\\\"^^xsd:string)"
                        + "\"");
        List<Rule> rules = driver.getRuleDriver().getAllRules(
                "obl:reserved:defaultModule");

        Assert.assertTrue(rules.size() >= 1);

        Node[][] results = sparqlSelectQuery(
                "SELECT ?x WHERE { ?x a <"+COUNTRIES_NS+"SelfGovernedCountry>. }");
        Util.printQueryResult(results);
        // 207 SelfGovernedCountry instances, and rule test1 maps each of them to the Country
        // region, so both counts are 207.
        Assert.assertEquals("Wrong number of results", 207, results.length - 1);

        // rule test1
        results = sparqlSelectQuery(
                "SELECT ?x WHERE { ?x <"+COUNTRIES_NS+"isMemberOfRegion> <http://example.org/wiki/a/Country>. }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 207, results.length - 1);

        // Only printed, not asserted; it lists the currency names stored in the ontology.
        results = sparqlSelectQuery(
                "SELECT ?x WHERE { ?y <"+COUNTRIES_NS+"hasCurrencyName> ?x. }");
        Util.printQueryResult(results);

        // rule test2
        results = sparqlSelectQuery(
                "SELECT ?x WHERE { ?x <"+COUNTRIES_NS+"isMemberOfRegion> <http://example.org/wiki/a/Eurozone>. }");
        Util.printQueryResult(results);
        // 18 countries meet all three conditions of test2.
        Assert.assertEquals("Wrong number of results", 18, results.length - 1);

    }

    @Test
    public void testUserRuleScenario5() throws ParseException, TokenMgrError,
            TripleStoreException, UnknownSparulCommand, WrongSparulCommand,
            MalformedQuery, QueryRequestRefused, FileNotFoundException,
            IOException {

        driver.setReasoner("rule");
        setUpRulesForOWLReasoning();

        driver.loadOntology("obl:reserved:defaultModule",
                new File(
                COUNTRIES_OWL_FILE_NAME),
                "owl");

        // Combines the transitive subproperty, the inverse property and rule test2 in one module.
        // The expected counts equal those of scenarios 3 and 4, showing they hold together.
        sparulInsert("<"+COUNTRIES_NS+"hasNeighbor> rdfs:subPropertyOf prop:CanReachOverland. ");
        sparulInsert("prop:CanReachOverland rdf:type owl:TransitiveProperty. ");

        sparulInsert("prop:superClass owl:inverseOf rdfs:subClassOf. ");

        sparulCommand(
                "INSERT RULE <obl:reserved:defaultModule#test2> INTO <"
                        + "obl:reserved:defaultModule> :" + "\""
                        + "(?X1 <"+COUNTRIES_NS+"isMemberOfRegion> <http://example.org/wiki/a/Eurozone>)"
                        + " <- "
                        + "(?X1 rdf:type <"+COUNTRIES_NS+"SelfGovernedCountry>)"
                        + ", "
                        + "(?X1 <"+COUNTRIES_NS+"isMemberOfRegion> <"+COUNTRIES_NS+"Europe>)"
                        + ", "
                        + "(?X1 <"+COUNTRIES_NS+"hasCurrencyName> \\\"euro\\\"^^xsd:string)"
                        + "\"");
        Node[][] results = sparqlSelectQuery(
                "SELECT ?o WHERE { <"+COUNTRIES_NS+"Mexico> prop:CanReachOverland ?o . }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 23, results.length - 1);

        // test if rule is applied on inferred triple
        results = sparqlSelectQuery("SELECT * WHERE { ?x prop:superClass ?y . }");
        Util.printQueryResult(results);
        // The superClass triples come from the inverse declaration, so this count checks reasoning
        // over inferred rather than only stored triples.
        Assert.assertEquals("Wrong number of results", 8, results.length - 1);

        // rule test2
        results = sparqlSelectQuery(
                "SELECT ?x WHERE { ?x <"+COUNTRIES_NS+"isMemberOfRegion> <http://example.org/wiki/a/Eurozone>. }");
        Util.printQueryResult(results);
        Assert.assertEquals("Wrong number of results", 18, results.length - 1);
    }
    
    /**
     * Overridden with an empty body, so the inherited ASK test passes trivially here.
     */
    @Override
    @Test
    public void testAsk08() throws Exception {
        // disabled for this driver
    }

    /**
     * JUnit passes this test only when the query throws MalformedQuery, or a subclass of it.
     */
    @Test(expected = MalformedQuery.class)
    public void testMalformedSelect() throws Exception {
        // An undeclared prefix fails to parse before the model is locked.
        sparqlSelectQuery("SELECT ?o WHERE { wiki:subj1 undeclared:pred1 ?o . }");
    }

}
