package com.calvilia.triplestore.rule;

import com.calvilia.triplestore.drivers.DriverFeature;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.messagebroker.DriverUpdateListener;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.hp.hpl.jena.reasoner.rulesys.Rule;

import org.apache.log4j.Logger;

/**
 * Base class for endpoints which parse rules.
 * 
 * This class concentrates the rule parsing code used by these endpoints.   
 *
 */
public class AbstractRuleParsingEndpoint implements DriverUpdateListener{

    private final static Logger _log = Logger.getLogger(AbstractRuleParsingEndpoint.class);

	 // driver 
    protected ITripleStoreDriver _driver;
   
    // serializer used to serialize parsed rules
    protected XMLRuleSerializer         _serializer  = new XMLRuleSerializer();
    
    // rule indexer of the current driver
    protected RuleIndexer _ruleIndexer;
    
    
    public RuleIndexer getRuleIndexer(){
        return _ruleIndexer;
    }
    
    /**
     * Constructor.
     */
    protected AbstractRuleParsingEndpoint(){
    }
    
    /**
     * Parses given rule string and returns result document.
     * @param ruleString rule string
     */
    public String parseRule(String ruleString) throws RuleParserException{
        
        
        // _driver is only set by updateDriver, so that must run before parseRule. The feature
        // check comes before parsing, so a driver without rule conversion fails at once and its
        // class name appears in the message.
        if (!_driver.getDriverFeatures().contains(DriverFeature.RULECONVERSION)) {
            throw new RuleParserException("Rule parsing endpoint is running. However, there's no appropriate implementation in the current driver: "+_driver.getClass().getSimpleName());
        }
        Rule r = JenaRuleUtil.parseRule(ruleString);
        try {
            // Serialized with an empty base URI and no rule type.
            String xmlResult = _serializer.serializeRule(r, "", null);
            _log.debug(xmlResult);
            return xmlResult;
        } catch (UnsupportedOperationException e) {
            // Rethrown as the checked RuleParserException so callers handle one exception type.
            // Only the message is kept.
            throw new RuleParserException(e.getMessage());
        }
        
        
    }
    
        

    @Override
    public void updateDriver(ITripleStoreDriver driver) {
        // remove old rule indexer
        if (_ruleIndexer != null) {
            // The old indexer is unregistered before it is replaced, so modifiers of an earlier
            // driver do not stay active next to the new one.
            SparulCommand.removeCommandModifier(_ruleIndexer);
            _ruleIndexer = null;
        }
        _driver = driver;
        // update driver and rule indexer
        try {
            // A driver without rule support throws here, before addCommandModifier, so no modifier
            // is registered for it.
            _ruleIndexer = _driver.getRuleDriver().getRuleIndexer();
            SparulCommand.addCommandModifier(_ruleIndexer);
        } catch (UnsupportedOperationException e) {
           // do nothing if rule driver feature is not supported
        }
        
    }
    
}
