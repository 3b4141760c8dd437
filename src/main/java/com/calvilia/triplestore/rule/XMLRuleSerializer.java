/*
 * Produces an XML document of the form shown in the class comment, with empty body and head
 * sections and the Jena rule's name as _axiomID.
 */
package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

/**
 * Serializes a rule with XML grammar:
 * 
 * &lt;sessionData&gt;&lt;rule&gt;
 * &lt;body&gt;
 * BODY ELEMENTS...
 * &lt;/body&gt;
 * &lt;head&gt;
 * HEAD ELEMENTS...
 * &lt;/head&gt;
 * &lt;_axiomID&gt;VALUE&lt;/_axiomID&gt;
 * &lt;/rule&gt;&lt;/sessionData&gt;
 */
public class XMLRuleSerializer extends AbstractRuleSerializer {


	@Override
	public String serializeRule(Rule rule, String baseURI, com.calvilia.triplestore.sparulmapper.Rule.RuleType ruleType) {
		_baseURI = baseURI;

		String head = "";
		String body = "";
		String boundVariables = "";
		String result = "<?xml version=\"1.0\"?>\n";

		result += "<sessionData><rule><body>" + body + "</body>"
				+ boundVariables + "<head>" + head + "</head><_axiomID>"
				+ rule.getName() + "</_axiomID></rule></sessionData>";
		// Every occurrence of the literal dummy:$dummy$/ in the assembled text is replaced with
		// the base URI; of the inserted values, only the rule name can contain it here.
		result = result.replace("dummy:$dummy$/", baseURI);
		return result;
	}
}
