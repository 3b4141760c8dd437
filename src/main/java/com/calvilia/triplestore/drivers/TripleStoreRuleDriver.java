package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.explanation.IExplanation;
import com.calvilia.triplestore.rule.RuleIndexer;
import com.calvilia.triplestore.sparulmapper.Rule;

import java.util.List;

/**
 * This interface can give access to the reasoner of the connected triplestore.
 *
 */
public interface TripleStoreRuleDriver {

	/**
	 * Uploads a new rule into the triple store.
	 * @param namedgraph
	 * @param rule
	 * @throws TripleStoreException
	 */
	public void insertRule(String namedgraph, Rule rule) throws TripleStoreException;


	/**
	 * Removes a rule from the triplestore.
	 * @param namedgraph
	 * @param ruleID
	 * @throws TripleStoreException
	 */
	public void deleteRule(String namedgraph, String ruleID) throws TripleStoreException;

	/**
	 * Returns a rule indexer object, that tracks
	 * state of registered rules.
	 * @return
	 */
	public RuleIndexer getRuleIndexer();
	
	/**
	 * Meta information service.
	 * @return the appropriate explanation services
	 */
	public IExplanation getExplanationService();
	
	/**
	 * Fetches all rules from the triplestore.
	 * @param graph
	 * @return
	 */
	public List<Rule> getAllRules(String graph);
	
	/**
	 * Delivers the engine specific notation of the rule.
	 */
	public String formatRule(Rule rule, String graph);

	/**
	 * Convert a Jena rule into native rule text for this particular triple store.
	 * @param ruleAbstraction
	 * @param namedGraph
	 * @return
	 */
	public String serializeRule(com.hp.hpl.jena.reasoner.rulesys.Rule ruleAbstraction, String namedGraph);
}
