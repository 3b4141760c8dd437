package com.calvilia.triplestore.onto2mwxml;

/**
 * All MediaWiki articles and properties that have a direct semantic representation are listed here.
 *
 *
 */
public enum SemanticVocabulary {
	
	HAS_TYPE, EQUIVALENT_URI, DISPLAY_UNITS, CORRESPONDS_TO, PROVIDES_SERVICE, ALLOWS_VALUE,
	HAS_IMPROPER_VALUE_FOR, HAS_FIELDS, SUBPROPERTY_OF, HAS_DOMAIN_AND_RANGE, INVERSE_OF, 
	TRANSITIVE_CATEGORY, SYMETRICAL_CATEGORY, ONTOLOGY_URI, PART_OF_BUNDLE, ONTOLOGY_VERSION,
	DEPENDENCY, INSTALLATION_DIR, VENDOR, DESCRIPTION, USES_NAMESPACES_PREFIX, PATCH_LEVEL,
	MAINTAINER, HELPURL, LICENSE, CONTENT_BUNDLE, NAMESPACE_MAPPINGS;
	
	/**
	 * The term's wiki name is the language-file entry keyed by the constant name, or null if that
	 * entry is missing.
	 */
	public String getTranslation(String languageCode) {
		return LanguageStore.getInstance().getLangString(languageCode, this.name());
	}
	
	public String getTranslationAsDBKey(String languageCode) {
		// DB key form replaces spaces with underscores, e.g. "Foo bar" -> "Foo_bar". A missing
		// translation throws here.
		return this.getTranslation(languageCode).replace(' ', '_'); 
			// NS replacements for ':', '[', ']' are not affected by this replacement
	}

}
