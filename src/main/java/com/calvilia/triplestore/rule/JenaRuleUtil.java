package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.util.Namespace;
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
		List<Rule> jenarule;
		try {
			jenarule = Rule.parseRules(Rule.rulesParserFromReader(sr));
		} catch (Rule.ParserException e) {
			// A bare rule, "(?a p ?b) <- (?b p ?a)" as INSERT RULE keeps it, is read in brackets.
			if (ruleText.trim().startsWith("[")) throw e;
			return parseRule("[" + ruleText + "]");
		}
		
		return jenarule.size() == 0 ? null : jenarule.get(0);
	}

	/**
	 * Reads rule text as INSERT RULE keeps it: one rule, bare or in brackets, whose names may use
	 * the prefixes a, prop, cat and rdf, the first three for the given graph.
	 */
	public static Rule parseRule(String ruleText, String graph) {
		return parseRule("@prefix a: <" + graph + "/a/>.\n" +
				"@prefix prop: <" + graph + "/property/>.\n" +
				"@prefix cat: <" + graph + "/category/>.\n" +
				"@prefix rdf: <" + Namespace.RDF_NS + ">.\n" +
				(ruleText.trim().startsWith("[") ? ruleText : "[" + ruleText + "]"));
	}


}
