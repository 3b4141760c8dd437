/*
 * Contract for loading an ontology file and exposing it as a Jena model and rules; loadOntology is
 * called first.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public interface OntologyView {
	
	public void loadOntology(File file, String baseURI, OntModelSpec oms, String lang) throws FileNotFoundException;
	
	public OntModel asOntModel(OntModelSpec spec);
	
	/**
	 * OntologyProcessor treats an UnsupportedOperationException here as no rules.
	 */
	public List<Rule> getRules();
	
	/**
	 * May return null if no external artifacts are needed
	 */
	public String getExternalArtifacts();

}
