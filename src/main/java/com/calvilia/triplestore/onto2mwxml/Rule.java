/*
 * Holds one rule's URI, name and text; every instance is OBL, active and USER_DEFINED, because the
 * constructor fixes these values and nothing changes them.
 */
package com.calvilia.triplestore.onto2mwxml;

public class Rule {

	private String _ruleName;
	private String _ruleURI;
	private String _ruleText;
	private RuleLanguage _ruleLanguage;
	private boolean _active;
	private RuleType _ruleType;

	/**
	 * The arguments come URI first, then name, unlike the field order; none is checked for null.
	 */
	public Rule(String ruleURI, String ruleName, String ruleText) {
		_ruleURI = ruleURI;
		_ruleName = ruleName;
		_ruleText = ruleText;
		_ruleLanguage = RuleLanguage.OBL;
		_active = true;
		_ruleType = RuleType.USER_DEFINED;
	}

	/**
	 * Different types of rules.
	 */
	public enum RuleType {
		PROP_CHAINING, DEFINITION, CALCULATION, USER_DEFINED;
	}

	/**
	 * Different serialization types of a rule
	 */
	public enum RuleLanguage {
		OBL, NATIVE;
	}

	public String getRuleURI() {
		return this._ruleURI;
	}

	public String getRuleName() {
		return this._ruleName;
	}

	public String getRuleText() {
		return this._ruleText;
	}

	public RuleLanguage getRuleLanguage() {
		return this._ruleLanguage;
	}

	public boolean isActive() {
		return this._active;
	}

	public RuleType getRuleType() {
		return this._ruleType;
	}
}
