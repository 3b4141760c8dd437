/*
 * Groups JenaRuleSerializerTester, XMLRuleSerializerTester and JenaRuleIndexTester into one JUnit
 * suite that runs them together.
 */
package com.calvilia.triplestore.rule;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ JenaRuleSerializerTester.class, XMLRuleSerializerTester.class, JenaRuleIndexTester.class })
public class AllRuleTests {

}
