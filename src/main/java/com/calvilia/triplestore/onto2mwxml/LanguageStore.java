package com.calvilia.triplestore.onto2mwxml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * External language files are held in memory to avoid looking them up through the fs repetitively.
 * 
 * 
 */
public class LanguageStore {

	/**
	 * Cache of loaded properties per language code. A code that fell back to English is cached
	 * under its own code, so the fallback and its warning happen only once.
	 */
	private Map<String, Properties> _store;
	private static LanguageStore _instance = null;

	/**
	 * Created lazily on the first call; later calls return the same instance.
	 */
	public static LanguageStore getInstance() {
		if (_instance == null) {
			_instance = new LanguageStore();
		}
		return _instance;
	}

	private LanguageStore() {
		_store = new HashMap<String, Properties>();
	}

	private Properties getLanguage(String langCode) {
		if (_store.containsKey(langCode)) {
			return _store.get(langCode);
		} else {
			Properties props = new Properties();
			FileReader reader = null;

			try {
				// Upper-cases the first letter to build the file name, e.g. "de" ->
				// languages/LanguageDe.lang, relative to the working directory.
				String langCodeUC = langCode.substring(0, 1).toUpperCase() + langCode.substring(1);
				reader = new FileReader(new File("languages/Language" + langCodeUC + ".lang"));
				props.load(reader);
				_store.put(langCode, props);
			} catch (FileNotFoundException ex) {
				// -> fallback english
				System.err.println("Unknown language requested: " + langCode + ". Using english as default. Reason: "
						+ ex.getMessage());

				try {
					reader = new FileReader(new File("languages/LanguageEn.lang"));
					props.load(reader);
					_store.put(langCode, props);
				} catch (FileNotFoundException fnfex) {
					System.err
							.println("Could not even access english language file at languages/LanguageEn.lang. No language constants loaded at all! Reason: "
									+ fnfex.getMessage());
					// Without the English file no translation can be resolved, so the program
					// stops.
					System.exit(-1);
				} catch (IOException ioex) {
					System.err.println(ioex);
				} finally {
					try {
						if (null != reader) {
							reader.close();
						}
						reader = null;
					} catch (IOException e) {
						System.err.println(e);
					}
				}
			} catch (IOException ex) {
				System.err.println(ex);
			} finally {
				try {
					if (null != reader) {
						reader.close();
					}
					reader = null;
				} catch (IOException e) {
					System.err.println(e);
				}
			}
			// After an IOException while loading, these possibly partial properties are returned
			// but not cached, so the next request tries the file again.
			return props;
		}
	}

	/**
	 * Tries to retrieve the translation of props key for lang code. The props of a language are loaded from the
	 * file system on first request and kept in memory afterwards.
	 * 
	 * 
	 * @param langCode
	 *            -> code of language
	 * @param key
	 *            -> key of requested string
	 * @return translation for lang and key
	 */
	public String getLangString(String langCode, String key) {
		Properties p = getLanguage(langCode);
		// Returns null when the key is missing from the language file.
		return p.getProperty(key);
	}
}
