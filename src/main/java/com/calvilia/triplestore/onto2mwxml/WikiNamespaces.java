package com.calvilia.triplestore.onto2mwxml;

/**
 * Each constant carries its MediaWiki namespace number.
 */
public enum WikiNamespaces {
	CATEGORY (14),
	PROPERTY (102),
	INSTANCE (0),// 0 means no namespace prefix, i.e. title is just title
	TYPE (104),
	MEDIAWIKI(8),
	;
	private int index;
	private WikiNamespaces(int index){
		this.index = index;
	}
	public int getNamespaceIndex(){
		return this.index;
	}
	
	public String getTranslation(String lang){
		// The translation is looked up by the constant's name.
		return LanguageStore.getInstance().getLangString(lang, this.name());
	}
}
