package com.calvilia.triplestore.util;

/**
 * Internal messages that are accessed via keys.
 * They are provided in different languages and accessed by their language code.
 */
public enum WikiMessages {
	/**
	 * Reasoner timeout.
	 */
	REASONER_TIMEOUT,
	
	/**
	 * Query is neither a valid ASK nor a valid SPARQL query.
	 */
	NEITHER_ASK_NOR_SPARQL,
	/**
	 * Internal error.
	 */
	INTERNAL_ERROR,
	/**
	 * XML serialization problem.
	 */
	XML_SERIALIZER_PROBLEM, 
	/**
	 * Query cancelled.
	 */
	QUERY_CANCELED;
	
	
	/**
	 * Returns the translated version of the message in the given language.
	 * NULL if there is no such message.
	 * 
	 * The replacements will replace the $1, $2 ... variables in sequential order.
	 * 
	 * @param languageCode language code like de, en
	 * @param replacements numbered arguments
	 * @return translated version or null.
	 */
	public String getTranslation(String languageCode, String...replacements){
		String result = null;
		
		// The enum constant's name is the lookup key in the language store.
		result = LanguageStore.getInstance().getLangString(languageCode, this.name());
		
		if (result != null){
			// replace the numbered variables
			int i = 1;
			// $1 gets the first replacement, $2 the second, and so on. Each replacement passes
			// through replaceAll quoted, so '$' and '\' in it are inserted literally.
			for (String repl : replacements){
				String variable = "\\$" + i;
				result = result.replaceAll(variable, java.util.regex.Matcher.quoteReplacement(repl));
				i++;
			}
		}
		
		return result;
	}

	/**
	 * Returns the key to be used with Titles. 
	 * @param languageCode language code
	 * @return key in the given language
	 */
	public String getTranslationAsDBKey(String languageCode) {
		// getTranslation returns null for an unknown message, and replace then throws
		// NullPointerException.
		return getTranslation(languageCode).replace(' ', '_');
	}
}
