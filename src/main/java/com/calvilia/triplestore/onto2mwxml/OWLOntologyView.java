/*
 * Loads an RDF or OWL file into a Jena ontology model and hands that model back; it offers no
 * rules and no external artifacts.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * View of an OWL ontology file, represented by an OntModel.
 * 
 * 
 */
public class OWLOntologyView implements OntologyView {

	/**
	 * Null until loadOntology runs; each load replaces it.
	 */
	OntModel model;
	
	@Override
	public OntModel asOntModel(OntModelSpec spec) {
		return model;
	}

	/**
	 * Always throws; OntologyProcessor catches this and keeps its previous rule list.
	 */
	@Override
	public List<Rule> getRules() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void loadOntology(File file, String baseURI, OntModelSpec oms, String lang) 
		throws FileNotFoundException {
		model = ModelFactory.createOntologyModel(oms);
		// A null language or the shorthands rdf and owl, in any case, become RDF/XML; any other
		// value is upper-cased, so n3 is passed as N3.
		if (lang == null || lang.equalsIgnoreCase("rdf") || lang.equalsIgnoreCase("owl")) {
			lang = "RDF/XML";
		}
		FileInputStream in = new FileInputStream(file);
		try {
			model = (OntModel) model.read(in, baseURI, lang.toUpperCase());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to do once the model has been read
			}
		}
	}

	@Override
	public String getExternalArtifacts() {
		return null;
	}

}
