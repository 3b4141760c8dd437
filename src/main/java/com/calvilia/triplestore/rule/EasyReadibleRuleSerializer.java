package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

/**
 * Makes rules more easily readible for humans.
 * 
 * Currently not implemented, always returns an empty string.
 *
 */
public class EasyReadibleRuleSerializer implements RuleSerializer {

    /**
     * No argument is read, so a null rule, base URI or rule type cannot fail here.
     */
    @Override
    public String serializeRule(Rule rule, String baseURI,com.calvilia.triplestore.sparulmapper.Rule.RuleType ruleType) {
        return "";
    }
   
}
