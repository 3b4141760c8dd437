/*
 * Reads an ontology file through an OntologyView chosen by format, keeps the resulting Jena model
 * and rule list, then serializes them with MWOntologyTransformer. readOntology must run before
 * transformOntology and writeExternalArtifacts for them to act on file content; before that the
 * model is the empty one from the constructor and the view is null.
 */
package com.calvilia.triplestore.onto2mwxml;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class OntologyProcessor {

	/**
	 * Null until readOntology runs; writeExternalArtifacts passes it on as is.
	 */
	private OntologyView _view;
    private OntModel _ontology;
    private List<Rule> _rules;
    private String _format;
    
    
    public OntologyProcessor() {
		// Starts with an empty model and rule list so both are non-null before any read.
		_ontology = ModelFactory.createOntologyModel(OntModelSpec.OWL_DL_MEM);
		_rules    = new ArrayList<Rule>();
	}

	public void clearOntology() {
		// Empties the model and rules; the view and format stay as last read.
		_ontology.removeAll();
		_rules.clear();
	}
    
    /**
     * Reads the ontology from file.
     * 
     * @param file
     * @param format
     * @param baseURI
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws FileNotFoundException
     */
    public void readOntology (File file, String format, String baseURI, Map<Onto2MWXMLParameters, String> params) 
    	throws ClassNotFoundException, InstantiationException, IllegalAccessException, FileNotFoundException {
    	
		// Overwrites the caller's map entry with the absolute path, so later steps see that path.
		params.put(Onto2MWXMLParameters.ONTO2MWXML_OPTION_INPUTFILE, file.getAbsolutePath());
		
		// choose reasoner
		String reasoner = params.get(Onto2MWXMLParameters.ONTO2MWXML_OPTION_REASONER);
		
		OntModelSpec spec = null; 
		// A missing name falls back to OWL_MEM, and so does an unmatched one after a notice;
		// matching is exact, so 'owl_mem' also falls back.
		if (reasoner == null) {
			reasoner = Onto2MWXMLReasoners.OWL_MEM.name();
		}
		for (Onto2MWXMLReasoners r : Onto2MWXMLReasoners.values()) {
			if (r.name().equals(reasoner)) {
				spec = r.getOntModelSpec();
				break;
			}
		}	
		if (spec == null) {
			System.out.println("Unknown reasoner "+reasoner+", falling back to default");
			reasoner = Onto2MWXMLReasoners.OWL_MEM.name();
			spec = Onto2MWXMLReasoners.OWL_MEM.getOntModelSpec();
		}
		System.out.println("Using "+reasoner+" model");
		
		if ("obl".equals(format)) { // special treatment
			_format = "obl";
			// The OBL view is loaded by name at runtime; if that class is absent,
			// ClassNotFoundException reaches the caller.
			Class<?> vClass = Class.forName("com.calvilia.triplestore.onto2mwxml.obl.OBLOntologyView");
			_view = (OntologyView) vClass.newInstance();
			try {
				_view.loadOntology(file, baseURI, spec, null );
				_ontology = _view.asOntModel(spec);
				_rules = _view.getRules();
			} catch(UnsupportedOperationException e) {
				System.out.println("Rule export not supported");
			}

		} else {
			_format = format; // whatever this is, jena will deal with it as far as it knows.
			Class<?> vClass = Class.forName("com.calvilia.triplestore.onto2mwxml.OWLOntologyView");
			_view = (OntologyView) vClass.newInstance();
			try {
				// The format string is passed as the RDF syntax name; OWLOntologyView turns null,
				// rdf or owl into RDF/XML.
				_view.loadOntology(file, baseURI, spec, format);
				_ontology = _view.asOntModel(spec);
				// OWLOntologyView.getRules always throws, so on this path the model is replaced
				// and the rules stay as they were.
				_rules = _view.getRules();
			} catch(UnsupportedOperationException e) {
				System.out.println("Rule export not supported");
			}
		}
    }

    public void transformOntology(OutputStream os, String lang, Map<Onto2MWXMLParameters, String> params)
    	throws XMLStreamException, FactoryConfigurationError, NoSuchAlgorithmException, UnsupportedEncodingException {
    	// The writer declares UTF-8 and writes to the caller's stream; closing the writer does not
    	// close that stream, which the caller still owns.
    	XMLStreamWriter xmlStream = 
    		XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
    	OntologyTransformer t = new MWOntologyTransformer();
    	t.serializeOntology(_ontology, _rules, xmlStream, lang, params);
    	xmlStream.flush();
    	xmlStream.close();
    }

    public boolean writeExternalArtifacts(File file) throws IOException {
        OntologyTransformer t = new MWOntologyTransformer();
        return t.serializeExternalArtifacts (file, _view);
    }
}
