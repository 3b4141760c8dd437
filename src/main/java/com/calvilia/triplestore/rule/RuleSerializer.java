package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

/**
 * Turns a parsed Jena rule into text in a format chosen by the implementation. The REST endpoint
 * may pass a null ruleType.
 */
public interface RuleSerializer {


	/**
	 * Serialzes a rule as string. The serialization depends on the
	 * implementation of the RuleSerializer.
	 * 
	 * @param rule
	 *            the rule to serialize.
	 * @param baseURI
	 *            the current base URI.
	 * @param ruleType
	 *            the type of rule in order to establish the serialization
	 *            format.
	 * @return a string representing the rule.
	 */
	public abstract String serializeRule(Rule rule, String baseURI,
			com.calvilia.triplestore.sparulmapper.Rule.RuleType ruleType);

}
