package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.drivers.jena.JenaDriver;
import com.calvilia.triplestore.drivers.jena.JenaRuleSerializer;
import com.calvilia.triplestore.util.TestUtil;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JenaRuleSerializerTester extends RuleSerializerTester {

	RuleSerializer rs;
	
	/**
	 * Runs before every test, so each test gets a fresh serializer and a new inherited driver,
	 * built from testconfig/jena.properties and set to the reasoner named "rule".
	 */
	@Before
	public void setUp() throws Exception {
		rs = new JenaRuleSerializer();
		driver = new JenaDriver("testconfig/jena.properties");
		driver.setReasoner("rule");
		
		
	}

	@Test
	public void testRule0() throws RuleParserException {
		
		String obl = ObjectLogicRules.getRules(0);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		String expected = "(?X,?P,?Y)<-(?Y,?P,?X)";
		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
		
	}
	
	@Test
	public void testRule1() throws RuleParserException {
		String obl = ObjectLogicRules.getRules(1);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		String expected = "(?X,<http://mywiki/property/HasUncle>,?Y)<-(?X,<http://mywiki/property/HasFather>,?Z),(?Z,<http://mywiki/property/HasBrother>,?Y)";

		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
	}
	@Test
	public void testRule2() throws RuleParserException {
		String obl = ObjectLogicRules.getRules(2);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		// ?X:cat#Adult is expected as an rdf:type triple whose object is the category URI, and
		// (?Age > 18) as a greaterThan call.
		String expected = "(?X,<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>,<http://mywiki/category/Adult>)<-(?X,<http://mywiki/property/HasAge>,?Age),greaterThan(?Age, 18)";
		
		
		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
	}
	@Test
	public void testRule3() throws RuleParserException {
		String obl = ObjectLogicRules.getRules(3);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		// The subtraction becomes one evaluable_ call: the result variable ?Age comes first, then
		// the two operands, then the operator "-".
		String expected = "(?a,<http://mywiki/property/HasAge>,?Age)<-(?a,<http://mywiki/property/YearOfBirth>,?_YearOfBirth),(?a,<http://mywiki/property/YearOfDeath>,?_YearOfDeath),evaluable_(?Age,?_YearOfDeath,?_YearOfBirth,\"-\")";

		
		
		
		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
	}
	
	@Test
	public void testRule4() throws RuleParserException {
		// Reads rule 8, not 4. The >= comparison is expected as ge, and both typed literals keep
		// their xsd datatype.
		String obl = ObjectLogicRules.getRules(8);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		String expected = "(?X1,<http://mywiki/property/IsCritical>,\"true\"^^xsd:boolean)<-(?X1,<http://mywiki/property/HasCost>,?__VALUE0),greaterThan(?__VALUE0,100000),(?X1,<http://mywiki/property/Actual_end_date>,?__VALUE1),ge(?__VALUE1,\"2008-04-07T00:00:00\"^^xsd:dateTime)";

		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
	}
  
	
	@Test
	public void testRule9() throws RuleParserException {
		String obl = ObjectLogicRules.getRules(9);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		// The inner subtraction binds a new variable ?__var0, which the outer "+" call then
		// consumes to bind ?Age.
		String expected = "(?a,<http://mywiki/property/HasAge>,?Age)<-(?a,<http://mywiki/property/YearOfBirth>,?_YearOfBirth),(?a,<http://mywiki/property/YearOfDeath>,?_YearOfDeath),evaluable_(?__var0,?_YearOfDeath,?_YearOfBirth,\"-\"), evaluable_(?Age,?__var0,10,\"+\")";
 
		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
	}

	
	@Test
	public void testRule10() throws RuleParserException {
		String obl = ObjectLogicRules.getRules(10);
		String actual = rs.serializeRule(JenaRuleUtil.parseRule(obl), "http://mywiki", null);
		
		// With sin around the sum, three calls chain: ?__var0 comes from "-", ?#$0 from "+", and
		// ?Age from "sin" applied to ?#$0.
		String expected = "(?a,<http://mywiki/property/HasAge>,?Age)<-(?a,<http://mywiki/property/YearOfBirth>,?_YearOfBirth),(?a,<http://mywiki/property/YearOfDeath>,?_YearOfDeath),evaluable_(?__var0,?_YearOfDeath,?_YearOfBirth,\"-\"), evaluable_(?#$0,?__var0,10,\"+\"),evaluable_(?Age,?#$0,\"sin\")";
  		
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(actual));
		checkRuleSyntax(actual);
	}
}
