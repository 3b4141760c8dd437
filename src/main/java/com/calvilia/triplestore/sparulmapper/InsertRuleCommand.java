/*
 * Creates a rule from a SPARUL insert-rule node and installs it through the driver's rule driver.
 * parse gets the rule IRI, an optional target graph, the rule type, the native flag and the
 * unquoted rule text, then builds a Rule. For a non-native rule, execute first parses the text as
 * a Jena rule and swaps in a mapped TSC URI when one exists. It then stores the rule driver's
 * serialization as the native text. Only active rules go to the rule driver, but every registered
 * modifier is told of the insert, and all modifiers are finalized afterwards.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.TripleStoreRuleDriver;
import com.calvilia.triplestore.rule.JenaRuleUtil;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.ASTInsertRule;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import java.util.Map;

import org.apache.log4j.Logger;

public class InsertRuleCommand extends SparulCommand {

	private Logger _log = Logger.getLogger(InsertRuleCommand.class);
	private String _namedGraph;
	private Rule _rule;
	
	protected InsertRuleCommand(String namedgraph, Rule rule) {
		_namedGraph = namedgraph;
		_rule = rule;
	}
	
	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		String namedgraph = null;
		String ruleID = ((ASTInsertRule)node).getRuleIRI();
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			switch (n.getId()) {
			case SparulTreeConstants.JJTIRIORPREFIXEDNAME: // IRI or prefixed name
				// Each IRI child overwrites namedgraph, so the last one wins, and it stays null if
				// there is none.
				namedgraph = ((ASTIRIOrPrefixedName) n).getURI();
				if (namedgraph == null) {
					namedgraph = makeURIFromQName(prefixes,((ASTIRIOrPrefixedName) n).getQName());
				}
			default:
				// do nothing
				break;
			}
		}
		// A missing type, or a name that is not a RuleType constant, falls back to USER_DEFINED.
		// valueOf is case-sensitive, so "user_defined" also falls back.
		Rule.RuleType ruleType;
		try {
			if (((ASTInsertRule)node).getType() == null) {
				ruleType = Rule.RuleType.USER_DEFINED;
			} else {
				ruleType = Rule.RuleType.valueOf(((ASTInsertRule)node).getType());
			}
		} catch (java.lang.IllegalArgumentException e) {
			// default
			ruleType = Rule.RuleType.USER_DEFINED;
		}
		boolean isnative = ((ASTInsertRule)node).isNative();
		String nativeRuletext = null;
		String objectLogicRuletext = null;
		// Only one of the two texts is set, chosen by the native flag; the other stays null.
		if (isnative) {
			nativeRuletext = Util.unquote(((ASTInsertRule)node).getRuleText());
		} else {
			objectLogicRuletext = Util.unquote(((ASTInsertRule)node).getRuleText());
		}
		Rule rule = Rule.create(ruleID, nativeRuletext, objectLogicRuletext, isnative, ((ASTInsertRule)node).isActive(), ruleType);
		return new InsertRuleCommand(namedgraph, rule);
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		try {
			try {
				if (!_rule.isNative()) { // OBJECTLOGIC type
					com.hp.hpl.jena.reasoner.rulesys.Rule rule = JenaRuleUtil.parseRule(_rule.getRuleURI() + ": " + _rule.getRuleText(), _namedGraph);
					// The mapping is looked up after parsing, so the Jena rule keeps the original
					// URI as its name even when the Rule takes the mapped one.
					Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(_rule.getRuleURI()));
					if (tscURI != null ) {
						_rule.setRuleURI(tscURI.getURI());
					}
					String transformedRuletext = driver.getRuleDriver().serializeRule(rule, _namedGraph);
					_rule.setNativeRuleText(transformedRuletext);
				}
			} catch (UnsupportedOperationException e) {
				// do not execute
				_log.warn(e);
				// When the rule driver cannot parse or serialize the rule, it is neither installed
				// nor reported to modifiers. The finally block still finalizes them.
				return;
			}
			TripleStoreRuleDriver rs = driver.getRuleDriver();
			// An inactive rule skips the store but is still passed to every modifier.
			if (_rule.isActive()) rs.insertRule(_namedGraph, _rule);
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.onInsertRule(_rule, _namedGraph);
			}
		} catch (UnsupportedOperationException e) {
			// Any later UnsupportedOperationException is only logged, not rethrown.
			_log.warn(e);
		} finally {
			for (SparulCommandModifier cm : SparulCommand.getCommandModifiers()) {
				cm.finalizeModification(_namedGraph);
			}
		}
	}

}
