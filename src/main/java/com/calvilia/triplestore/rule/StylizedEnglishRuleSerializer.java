package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

/**
 * Serializer meant to write a rule in stylized English; it currently
 * produces an empty string.
 */
public class StylizedEnglishRuleSerializer implements RuleSerializer {

	/**
	 * Ignores every argument, so a null rule or type is accepted.
	 */
	@Override
	public String serializeRule(Rule rule, String baseURI, com.calvilia.triplestore.sparulmapper.Rule.RuleType ruleType) {
		return "";
	}
}
