/*
 * Bundles the Jena driver tests, together with the rule serializer and rule index tests, into one
 * JUnit 4 suite.
 */
package com.calvilia.triplestore;

import com.calvilia.triplestore.drivers.JenaDriverTester;
import com.calvilia.triplestore.rule.JenaRuleIndexTester;
import com.calvilia.triplestore.rule.JenaRuleSerializerTester;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Tests specific for Jena driver, including parsing of rules.
 * 
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	// Listed order is run order.
	JenaDriverTester.class,
	JenaRuleSerializerTester.class,
	JenaRuleIndexTester.class
})
public class AllJenaTests{
}
