/*
 * Runs the checks inherited from PrettyPrintRuleSerializerTest against
 * StylizedEnglishRuleSerializer, plus cases that pair rule source text and a rule type with the
 * English sentence expected for them. setUp installs a fresh serializer in _rs before every test,
 * and each test hands the source, the expected text and the type to the inherited
 * serializeAndCheck.
 */
package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.sparulmapper.Rule;

import org.junit.Before;
import org.junit.Test;

public class StylizedEnglishRuleSerializerTest extends PrettyPrintRuleSerializerTest {

	@Before
	public void setUp() throws Exception {
		_rs = new StylizedEnglishRuleSerializer();
	}
	
	@Test
	public void testCalculationRule() throws RuleParserException {
		
		// The expected sentence renders prop#HasAge as "has age" and keeps the variables and the
		// arithmetic as written.
		String expected = "?a has age ?Age if\t?a has year of birth ?_YearOfBirth and ?a has year of death ?_YearOfDeath and ?Age = ?_YearOfDeath - ?_YearOfBirth.";
		serializeAndCheck(
				"?a[prop#HasAge->?Age] :- \t" +
				"?a[prop#YearOfBirth->?_YearOfBirth]" +
				" AND \t?a[prop#YearOfDeath->?_YearOfDeath]" +
				" AND \t?Age = ?_YearOfDeath - ?_YearOfBirth.",
				
				expected, Rule.RuleType.CALCULATION);
	
		
	}
	
	@Test
	public void testCalculationRule2() throws RuleParserException {
		
		// Same expectation as testCalculationRule although the body adds ?a:cat#Person, so that
		// category condition is not expected to appear in the sentence.
		String expected = "?a has age ?Age if\t?a has year of birth ?_YearOfBirth and ?a has year of death ?_YearOfDeath and ?Age = ?_YearOfDeath - ?_YearOfBirth.";
		serializeAndCheck(
				"?a[prop#HasAge->?Age] :- \t" +
				"?a[prop#YearOfBirth->?_YearOfBirth]" +
				" AND \t?a[prop#YearOfDeath->?_YearOfDeath]" +
				" AND \t?Age = ?_YearOfDeath - ?_YearOfBirth" +
				" AND  ?a:cat#Person.",
				
				expected, Rule.RuleType.CALCULATION);
	
		
	}
	
	
	
	@Test
	public void testPropertyChainingRule() throws RuleParserException {
		
		String expected = "?X has uncle ?Y " +
				"if ?X has father ?Z " +
				"and ?Z has brother ?Y.";
		
		serializeAndCheck(
				"?X[prop#HasUncle->?Y] :- \t" +
						"?X[prop#HasFather->?Z]" +
						" AND \t?Z[prop#HasBrother->?Y].",
						
				expected, Rule.RuleType.PROP_CHAINING);
	
		
	}
	
	@Test
	public void testDefinitionRule() throws RuleParserException {
		
		// The category head becomes "is an adult", and the HasAge literal plus the comparison
		// (?Age > 18) are expected to merge into one phrase in which ?Age itself does not appear.
		String expected = "?X is an adult if ?X has age greater than 18.";
		
		serializeAndCheck(
				"?X:cat#Adult :- " +
						"\t?X[prop#HasAge->?Age]" +
						" AND \t(?Age > 18).",
						
				expected, Rule.RuleType.DEFINITION);
	}	
	
	@Test
	public void testComplexRule() throws RuleParserException {
		
		String expected = "inst is a Class with prop ?v if" +
				"inst is a Class2 and" +
				"Class2 is a specialization of Class3 and" +
				"Class3 has a property of type Type and" +
				"predicate holds for (?variable, constant, function(?v1, arg2)) and" +
				"it exists a ?v3 for which p holds for (?v3, inst)"+
				" or foo is a specialization of ?classVar" +
				"this does not make sense.... :(";
		
		// Mixes several body forms in one rule: membership, "::" (expected as "is a specialization
		// of"), "=>" (expected as "has a property of type"), a predicate with a nested function
		// term, EXIST inside a disjunction, and an empty-frame literal, with tabs and a newline in
		// the input.
		serializeAndCheck(
				"inst:Class[prop->?v] :- " +
						"\tinst:Class2 " +
						"AND " +
						"   Class2::Class3 " +
						"AND " +
						"\tClass3[prop=>Type] " +
						"AND " +
						"  predicate(?variable, constant, function(?v1, arg2)) " +
						"AND \n   " +
						"(EXIST ?v3 p(?v3,inst) or foo::?classVar[prop{1:12}=>qqq])" +
						" AND" +
						"\tlastLit[].",
						
				expected, Rule.RuleType.USER_DEFINED);
	}
}
