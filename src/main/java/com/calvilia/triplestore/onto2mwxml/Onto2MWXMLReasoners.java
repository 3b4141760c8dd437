/*
 * Names the Jena ontology model specifications that --reasoner may select; the constant names are
 * the accepted option values, and OWL_MEM is the default.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.ontology.OntModelSpec;

public enum Onto2MWXMLReasoners {
	
	OWL_DL_MEM(OntModelSpec.OWL_DL_MEM),
	OWL_DL_MEM_RDFS_INF(OntModelSpec.OWL_DL_MEM_RDFS_INF),
	OWL_MEM(OntModelSpec.OWL_MEM),
	OWL_MEM_RDFS_INF(OntModelSpec.OWL_MEM_RDFS_INF),
	OWL_MEM_MINI_RULE_INF(OntModelSpec.OWL_MEM_MINI_RULE_INF);

	private OntModelSpec oms;
	
	Onto2MWXMLReasoners(OntModelSpec oms) {
		this.oms = oms;
	}
	
	public OntModelSpec getOntModelSpec() {
		return oms;
	}
}
