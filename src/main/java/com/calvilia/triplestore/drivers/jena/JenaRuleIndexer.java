/*
 * Indexes user rules by the categories and properties their Jena clauses mention. Each rule's
 * native text is wrapped with a, prop and cat prefixes derived from the graph and parsed as a Jena
 * rule. Every triple pattern with a fixed predicate, in the head and in the body, yields one index
 * element, which is added or removed under HEAD or BODY. The same visit serves adding and
 * removing, so one rule text maps to the same elements both times. finalizeModification does
 * nothing.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.rule.RuleIndexer;
import com.calvilia.triplestore.sparulmapper.Rule;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.WikiNamespace;
import com.hp.hpl.jena.reasoner.TriplePattern;
import com.hp.hpl.jena.reasoner.rulesys.ClauseEntry;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

public class JenaRuleIndexer extends RuleIndexer {

	public JenaRuleIndexer(ITripleStoreDriver driver) {
		super(driver);
	}

	@Override
	protected RuleNode indexRule(Rule r, String graph) {
		RuleNode node = new RuleNode(r);
		visit( node, graph, IndexOperation.ADD );
		return node;
	}

	@Override
	protected void removeRuleFromIndex(Rule r, String graph) {
		RuleNode node = new RuleNode(r);
		visit( node, graph, IndexOperation.REMOVE );
	}
	
	public void visit( RuleNode node, String graph, IndexOperation _addOrRemove ) {
		String prefixes =
				"@prefix a: <" + graph + "/a/>.\n" +
				"@prefix prop: <" + graph + "/property/>.\n" +
				"@prefix cat: <" + graph + "/category/>.\n";
	
		// The text is named userdef_ plus the rule URI, for example "[userdef_r1: body -> head]".
		String jenaRuleText = prefixes + "[userdef_" + node.getRule().getRuleURI() + ": " + node.getRule().getNativeRuleText() + "]";
		BufferedReader sr = new BufferedReader(new StringReader(jenaRuleText));
		List<com.hp.hpl.jena.reasoner.rulesys.Rule> jenarule = 
			com.hp.hpl.jena.reasoner.rulesys.Rule.parseRules(com.hp.hpl.jena.reasoner.rulesys.Rule.rulesParserFromReader(sr));
		
		// Only the first parsed rule is indexed.
		com.hp.hpl.jena.reasoner.rulesys.Rule rule = jenarule.get(0);
		
		visit_( node, graph, _addOrRemove, rule );
	}
	
	private void visit_(RuleNode node, String graph, IndexOperation _addOrRemove, com.hp.hpl.jena.reasoner.rulesys.Rule rule) {
		ClauseEntry[] headClauses = rule.getHead();
		ClauseEntry[] bodyClauses = rule.getBody();
		
		addToIndex(node, graph, _addOrRemove, headClauses, Index.HEAD);
		addToIndex(node, graph, _addOrRemove, bodyClauses, Index.BODY);
	}

	private void addToIndex(RuleNode node, String graph, IndexOperation _addOrRemove, ClauseEntry[] clauses, Index headIndex) {
		IndexElement e;
		for (ClauseEntry entry : clauses) {
			if (entry instanceof TriplePattern) {
				TriplePattern p = (TriplePattern) entry;
				// Patterns with a variable predicate name no property and are skipped. Other
				// clause kinds, such as builtin calls, are skipped too.
				if (!p.getPredicate().isVariable()) {
					// An rdf:type pattern indexes its object as a category: (?x rdf:type
					// cat:Person) gives a category element for cat:Person. Every other predicate
					// is indexed as a property.
					if (p.getPredicate().getURI().equals(Namespace.RDF_NS + "type")) {
						e = new IndexElement(graph, p.getObject(), WikiNamespace.CATEGORY );
					} else {
						e = new IndexElement(graph, p.getPredicate(), WikiNamespace.PROPERTY );
					}
					
					if (_addOrRemove == IndexOperation.ADD)
						addRuleToIndex(e, headIndex, node);
					else
						removeRuleToIndex(e, headIndex, node);
				}
			}
		}
	}

	/**
	 * Nothing is buffered by this indexer, so there is nothing to finish.
	 */
	@Override
	public void finalizeModification(String namedGraph) {
		
	}
	
}
