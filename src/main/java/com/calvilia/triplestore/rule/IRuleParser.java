package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

/**
 * 
 * Parser for rules. The result is a Jena rule object.
 *
 */

public interface IRuleParser {

    

    /**
     * Single-argument form with no base URI parameter. Note its parameter is named ruleID, while
     * the two-argument form takes ruleString.
     */
    public abstract Rule parseRule(String ruleID) throws RuleParserException;
  
    
    /**
     * Parses the passed rule string.
     *  
     * @param ruleString the rule string which should be parsed.
     * @param baseURI the base URI to resolve the rule.
     * 
     * @return the rule which is in the rule-string.  
     *   
     */
    public abstract Rule parseRule(String ruleString, String baseURI) throws RuleParserException;
    
}
