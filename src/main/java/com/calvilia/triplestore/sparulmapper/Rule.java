/*
 * Holds a rule's identifier, its native and wiki texts, native and active flags, type and
 * last-change date, plus a dirty flag derived once in the constructor. Instances come only from
 * the two static create methods, and the one without a date stamps the current time, so its rules
 * start dirty. After that, setDirty is the only way to change the flag; setting the texts leaves
 * it as it is.
 */
package com.calvilia.triplestore.sparulmapper;

import java.util.Calendar;
import java.util.Date;

/**
 * Rule encapsulates a rule, an object in TSC language and the state to detect changes.
 */
public class Rule {

	private String _ruleID;
	private String _nativeRuleText;
	private String _wikiRuleText;
	private boolean _isnative;
	private boolean _isactive;
	private RuleType _type;
	private boolean _isdirty;
	private Date _last_changed; 
	public enum RuleType { PROP_CHAINING,DEFINITION,CALCULATION,USER_DEFINED}
	
	private Rule(String ruleID, String nativeRuleText, String objectLogicRuletext, boolean isnative, boolean isactive
				, RuleType type, Date last_changed) {
		_ruleID = ruleID;
		_nativeRuleText = nativeRuleText;
		_wikiRuleText = objectLogicRuletext;
		_isnative = isnative;
		_isactive = isactive;
		_type =type;
		_last_changed = last_changed;
		// Dirty when the date is null or later than two days before construction; for example, a
		// rule changed one day ago is dirty, and one changed three days ago is not.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -2);
		Date twoDaysBefore = c.getTime();
		_isdirty = (last_changed == null ? true : last_changed.after(twoDaysBefore));
	}

	public void setNativeRuleText(String nativeRuleText) {
		_nativeRuleText = nativeRuleText;
	}
	
	/**
	 * Only &lt; and &gt; are unescaped; other entities are left as stored.
	 */
	public String getNativeRuleText() {
		if (_nativeRuleText == null)
			return null;
		String result = _nativeRuleText.replaceAll("&lt;", "<");
		result = result.replaceAll("&gt;", ">");
		return result;
	}
	
	public void setDirty(boolean isdirty) {
		_isdirty = isdirty;
	}
	
	public String getRuleText() {
		return _wikiRuleText;
	}
	
	public void setObjectLogicRuleText(String objectLogicRuleText) {
		_wikiRuleText = objectLogicRuleText;
	}
	
	public static Rule create(String ruleID, String nativeRuleText, String objectLogic, boolean isnative, boolean isactive
							, RuleType type, Date last_changed) {
		return new Rule(ruleID, nativeRuleText, objectLogic, isnative, isactive, type, last_changed);
	}
	
	public static Rule create(String ruleID, String nativeRuleText, String objectLogic, boolean isnative, boolean isactive
			, RuleType type) {
		Date currentDate = Calendar.getInstance().getTime();
		return new Rule(ruleID, nativeRuleText, objectLogic, isnative, isactive, type, currentDate);
	}
	
	public boolean IsDirty() {
		return _isdirty;
	}
	
	public void setRuleURI(String newuri) {
		_ruleID = newuri;
	}
	
	public String getRuleURI() {
		return _ruleID;
	}
	
	public RuleType getType() {
		return _type;
	}
	
	public Date getDateOfLastChange() {
		return _last_changed;
	}
	
	public final boolean isNative() {
		return _isnative;
	}
	
	public boolean isActive() {
		return _isactive;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof Rule)) return false;
		Rule r = (Rule) o;
		// Equality uses only the rule URI, the native text (compared null-safely) and the native
		// flag. Wiki text, type, active and dirty state and the date are ignored.
		return _ruleID.equals(r.getRuleURI())
			&& (_nativeRuleText == null ? r._nativeRuleText == null : _nativeRuleText.equals(r._nativeRuleText))
			&& _isnative == r.isNative(); 
	}
}
