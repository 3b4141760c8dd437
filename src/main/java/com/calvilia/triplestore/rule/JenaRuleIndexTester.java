/*
 * Exercises a JenaRuleIndexer built on a JenaDriver configured from testconfig/jena.properties.
 * Rules are added under a graph URI, looked up by rule URI or by a URI fragment, and rendered to
 * XML through RuleIndexer.RuleNode.serializeAsXML. setUp builds a new indexer object before each
 * test.
 */
package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.drivers.jena.JenaDriver;
import com.calvilia.triplestore.drivers.jena.JenaRuleIndexer;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.util.WikiNamespace;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JenaRuleIndexTester {
    private RuleIndexer indexer;

    protected final static String DEFAULT_GRAPH_URI = "http://testwiki/test";

    @Before
    public void setUp() throws Exception {
        indexer = new JenaRuleIndexer (new JenaDriver("testconfig/jena.properties"));
    }

    @Test
    public void testAddRuleToIndex() {
        // The rule text is built from the test graph URI plus the property namespace suffix. It
        // states that Test holds from ?X to ?Y whenever it holds from ?Y to ?X.
        Rule r = Rule.create("testid1", 
                "(?X," +
                "<http://testwiki/test"+WikiNamespace.PROPERTY.getNamespaceSuffix() +
                "Test>," +
                "?Y) <- " +
                "(?Y, <http://testwiki/test"+ WikiNamespace.PROPERTY.getNamespaceSuffix() +
                "Test>," +
                "?X)"
                , null, false, true, Rule.RuleType.USER_DEFINED);
        indexer.addRule(r, DEFAULT_GRAPH_URI);
        RuleIndexer.RuleNode actual = indexer.getRule(r.getRuleURI(), DEFAULT_GRAPH_URI);
        // Looking the rule up by its URI in the graph it was added to must return an equal rule.
        Assert.assertEquals(r, actual.getRule());
    }
    
    @Test
    public void testSerializeRuleInJenaSyntax() throws Exception {
        // INSERT RULE keeps the rule text as given, without the brackets of a Jena rule file.
        Rule r = Rule.create("testid2", null, "(?X <http://testwiki/test/property/P> ?Y) <- (?Y <http://testwiki/test/property/P> ?X)",
                false, true, Rule.RuleType.USER_DEFINED);
        String xml = RuleIndexer.RuleNode.serializeAsXML(java.util.Collections.singletonList(new RuleIndexer.RuleNode(r)), DEFAULT_GRAPH_URI, false);
        Assert.assertTrue(xml, xml.contains("<rule id=\"testid2\""));
    }

	@Test
	public void testCyclicRulesSerializeAsTree() throws Exception {
		String p = "<http://testwiki/test/property/CycP>", q = "<http://testwiki/test/property/CycQ>";
		// Rule a derives CycP from CycQ and rule b derives CycQ from CycP, so the two depend on
		// each other. Rule c is stored in a different graph.
		String a = "(?X "+p+" ?Y) <- (?Y "+q+" ?X)", b = "(?X "+q+" ?Y) <- (?Y "+p+" ?X)", c = "(?X "+p+" ?Y) <- (?Y "+p+" ?X)";
		indexer.addRule(Rule.create("http://r/cycA", a, a, false, true, Rule.RuleType.USER_DEFINED), DEFAULT_GRAPH_URI);
		indexer.addRule(Rule.create("http://r/cycB", b, b, false, true, Rule.RuleType.USER_DEFINED), DEFAULT_GRAPH_URI);
		indexer.addRule(Rule.create("http://r/cycOther", c, c, false, true, Rule.RuleType.USER_DEFINED), "http://othergraph");
		List<RuleIndexer.RuleNode> rules = indexer.getRulesByFragment("cyc", DEFAULT_GRAPH_URI);
		Assert.assertFalse(rules.toString(), rules.toString().contains("cycOther"));
		// Building the tree over the cyclic pair must return, and the XML must name cycA and end
		// with the closing rules tag.
		String xml = RuleIndexer.RuleNode.serializeAsXML(indexer.buildTreeFromRoot(rules), DEFAULT_GRAPH_URI, true);
		Assert.assertTrue(xml, xml.contains("http://r/cycA") && xml.endsWith("</rules>"));
	}
}
