package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.TripleStoreRuleDriver;
import com.calvilia.triplestore.sparulparser.ASTDeleteRule;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;
import com.hp.hpl.jena.graph.Node;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents command DROP RULE
 *
 *
 */
public class DeleteRuleCommand extends SparulCommand{

	private Logger _log = Logger.getLogger(DeleteRuleCommand.class);
	
	private String _namedGraph;
	private String _ruleID;


	protected DeleteRuleCommand(String namedgraph, String ruleID) {
		_ruleID = ruleID;
		_namedGraph = namedgraph;
	}


	/**
	 * The rule IRI comes from the node; the graph comes from the last IRI child, null if there is
	 * none.
	 */
	protected static SparulCommand parse(SimpleNode node, Map<String,Prefix> prefixes) throws WrongSparulCommand {

		String namedgraph = null;		
		String ruleID = ((ASTDeleteRule) node).getRuleIRI();

		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			// IRI or prefixed name node
			if(n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME){
				namedgraph = ((ASTIRIOrPrefixedName)n).getURI();
				if(namedgraph == null){
					namedgraph = makeURIFromQName(prefixes,((ASTIRIOrPrefixedName)n).getQName());
				}	
			}
		}
		return new DeleteRuleCommand(namedgraph,ruleID); 
	}


	@Override
	public void execute(ITripleStoreDriver driver)
			throws TripleStoreException {
		try {
			// Now, get the rule driver for working with rules.
			TripleStoreRuleDriver rs = driver.getRuleDriver();
			// _ruleID is the display id
			// but when mapping is given it needs to be mapped in order to get the tsc rule id.
			// Using, the _ruleID straight to deletion won't work, because
			// the rule has a different id in the rule server.
			Node tscURI = TSCURIStore.getInstance().getTSCURI(Node.createURI(_ruleID));
			rs.deleteRule(_namedGraph, tscURI == null ? _ruleID : tscURI.getURI()); // in case is not mapped, just use the same id
			// Modifiers get the display ID, not the mapped ID passed to the rule driver.
			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.onDropRule(_ruleID, _namedGraph);			
			}
			
		} catch (UnsupportedOperationException e) {
			// An UnsupportedOperationException is only logged and the command ends without error.
			// onDropRule is then not called, but the finally block still finalizes.
			_log.warn(e);
			return;

		}
		finally{
			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.finalizeModification(_namedGraph);			
			}
		}
		
	}

}
