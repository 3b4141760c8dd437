/*
 * Lists the command-line options, each with its literal flag text and whether it takes a value.
 */
package com.calvilia.triplestore.onto2mwxml;

public enum Onto2MWXMLParameters { 	
	ONTO2MWXML_OPTION_INPUTFILE	("-i", true),
	ONTO2MWXML_OPTION_OUTPUTFILE("-o", true),
	ONTO2MWXML_OPTION_HELP		("--help", false),
	ONTO2MWXML_OPTION_LANG		("--lang", true),
	ONTO2MWXML_OPTION_NOBUNDLEPAGE		("--nobundlepage", false),
	ONTO2MWXML_OPTION_REASONER		("--reasoner", true),
	ONTO2MWXML_OPTION_OVERSION("--oversion", true),
	ONTO2MWXML_OPTION_HTML("--outputformat", true),
	ONTO2MWXML_OPTION_READABLE_ANNOTATION("--readableannotations", false);
	
	private String option;
	private boolean hasValue;
	
	Onto2MWXMLParameters(String option, boolean hasValue){
		this.option   = option;
		this.hasValue = hasValue;
	}
	
	public String getOption(){
		return option;
	}
	
	/**
	 * When true, main consumes the following argument as the value; otherwise it stores the string
	 * true.
	 */
	public boolean hasValue() {
		return hasValue;
	}
	
	/**
	 * Linear, case-sensitive search over all constants; returns null for any unknown text, which
	 * main treats as the input file when it is the first argument.
	 */
	public static Onto2MWXMLParameters fromOption (String option) {
		for (Onto2MWXMLParameters p : values()) {
			if (p.getOption().equals(option)) {
				return p;
			}
		}
		return null;
	}
}
