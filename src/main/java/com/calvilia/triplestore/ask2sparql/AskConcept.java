/*
 * Holds a concept's title and text, read back through getters; spaces in the title become
 * underscores.
 */
package com.calvilia.triplestore.ask2sparql;

public class AskConcept {
	private String _title;
	private String _concept_txt;
	
	public AskConcept(String title, String concept_txt){
		// For example, "My Concept" is stored as "My_Concept"; a null title throws
		// NullPointerException here.
		this._title=title.replace(' ', '_');
		this._concept_txt=concept_txt;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getConceptText() {
		return _concept_txt;
	}
}
