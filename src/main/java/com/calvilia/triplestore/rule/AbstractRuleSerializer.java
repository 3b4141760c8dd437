package com.calvilia.triplestore.rule;

import com.hp.hpl.jena.reasoner.rulesys.Rule;

/**
 * Rule serializer.
 * 
 * This class defines basic serializing methods, which is the same for all derived classes.
 */
public abstract class AbstractRuleSerializer implements RuleSerializer {

    protected String _baseURI;
    

    //
    //  Methods which can be used by inheriting classes.
    //
    @Override
    public String serializeRule(Rule rule,String baseURI,com.calvilia.triplestore.sparulmapper.Rule.RuleType ruleType){

        String ruleID = rule.toShortString();

        String completeRuleText = rule.toString();

        // Every occurrence of the short string is removed. Then the first three characters and the
        // last one are cut; a remainder under four characters makes substring throw. baseURI and
        // ruleType are not used.
        String ruleText = completeRuleText.replace(ruleID,"");

        // remove brackets around rule
        return ruleText.substring(3, ruleText.length() - 1).trim();
    }
}
