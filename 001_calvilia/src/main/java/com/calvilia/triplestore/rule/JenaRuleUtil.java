package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

public class JenaRuleUtil {

	/**
	 * Returns the first parsed rule, or null when the text yields none; any further rules are
	 * ignored.
	 */
	public static Rule parseRule(String ruleText) {

		BufferedReader sr = new BufferedReader( new StringReader(ruleText));
		List<Rule> jenarule = Rule.parseRules(Rule.rulesParserFromReader(sr));
		
		return jenarule.size() == 0 ? null : jenarule.get(0);
	}


}
