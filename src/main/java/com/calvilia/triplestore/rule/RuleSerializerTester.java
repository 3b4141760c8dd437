/*
 * Base for serializer tests: subclasses set rs and driver, and checkRuleSyntax checks that the
 * triple store accepts a rule text.
 */
package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulmapper.Rule;

import org.junit.Assert;

public class RuleSerializerTester {

	protected RuleSerializer rs;
	
	protected ITripleStoreDriver driver;
		
	protected void checkRuleSyntax(String actual) {
		try {
			// Creates a scratch graph, inserts the text as a user-defined rule and drops the
			// graph; a TripleStoreException from any call fails the test, and one raised before
			// dropGraph skips that call.
			driver.createGraph("http://testgraph/ob");
			com.calvilia.triplestore.sparulmapper.Rule ruleObj = com.calvilia.triplestore.sparulmapper.Rule.create("obl:testid", actual, null, true, true, Rule.RuleType.USER_DEFINED);
			
			driver.getRuleDriver().insertRule("http://testgraph/ob", ruleObj);
			
			driver.dropGraph("http://testgraph/ob");
			Assert.assertTrue(true);
		} catch (TripleStoreException e) {
			Assert.fail();
		}
	}
}
