/*
 * Contract for serializing a Jena ontology and its rules into an XML stream in a given language,
 * and for writing a view's external artifacts to a file.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.ontology.OntModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface OntologyTransformer {
	
	public int serializeOntology(OntModel ontology, List<Rule> rules, 
			XMLStreamWriter xmlStream, String lang, Map<Onto2MWXMLParameters, String> params)
					throws XMLStreamException, NoSuchAlgorithmException, UnsupportedEncodingException;
	
	/**
	 * main reports the artifacts file only when this returns true.
	 */
	public boolean serializeExternalArtifacts(File file, OntologyView view) throws IOException;

}
