package com.calvilia.triplestore.util;

/**
 * @file
 * @ingroup DIQATripleStore
 */

/**
 * This is an enumeration of SMW-Specific URI's. The URI's contain language-specific names.
 *
 *
 * @ingroup DIQATripleStore
 */
public enum WikiVocabulary {

	HAS_DOMAIN_AND_RANGE, HAS_MIN_CARDINALITY, HAS_MAX_CARDINALITY, IS_INVERSE_OF, SUBPROPERTY_OF, TRANSITIVE_PROPERTIES, SYMETRICAL_PROPERTIES, CATEGORY, CONCEPT;

	/**
	 * Returns the translation in the content language
	 * 
	 * @param languageCode
	 *            not used, the content language is always taken
	 * @return string the translation. e.g. "has domain and range", "category" in English
	 */
	public String getTranslation(String languageCode) {
		// languageCode is ignored. The constant is looked up by enum name, so renaming an enum
		// value changes the lookup key.
		return SMWLanguageConstants.getConstant(this.name()).getContentLanguage();
	}
	
	public String getTranslationAsDBKey(String languageCode) {
		// Spaces become underscores, e.g. "has domain and range" gives "has_domain_and_range".
		return SMWLanguageConstants.getConstant(this.name()).getContentLanguage().replace(' ', '_');
	}


}
