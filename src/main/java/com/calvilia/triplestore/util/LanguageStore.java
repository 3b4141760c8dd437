package com.calvilia.triplestore.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class is responsible for loading the language strings with keys 
 * specified by the given language code. 
 */
public class LanguageStore {
	/**
	 * Shared by all instances; used for load failures and the unknown-language warning.
	 */
	private static final Logger _log = Logger.getLogger(LanguageStore.class);
	/**
	 * The store of loaded language keys
	 */
	private Map<String, Properties> _store = new HashMap<String, Properties>();
	/**
	 * The singleton instance.
	 */
	private static LanguageStore _instance = null;

	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance of this class.
	 */
	public static LanguageStore getInstance() {
		if (_instance == null) {
			_instance = new LanguageStore();
		}
		return _instance;
	}

	/**
	 * Default constructor declared private to ensure
	 * Singleton.
	 */
	private LanguageStore() {
	}

	private Properties getLanguage(String langCode) {
		// Keys are the code exactly as passed, so "en" and "EN" are cached separately.
		if (_store.containsKey(langCode)) {
			return _store.get(langCode);
		} else {
			Properties props = new Properties();
			FileReader fr = null;
			try {
				// Only the first character is upper-cased and hyphens become underscores, so "en"
				// reads languages/LanguageEn.lang and "de-at" reads languages/LanguageDe_at.lang.
				// An empty code makes substring throw, and nothing here catches that.
				String langCodeUC = langCode.substring(0, 1).toUpperCase()
						+ langCode.substring(1);
				langCodeUC=langCodeUC.replace('-', '_');
				fr = new FileReader(new File("languages/Language" + langCodeUC
						+ ".lang"));
				props.load(fr);
				_store.put(langCode, props);
			} catch (FileNotFoundException e) {
				_log.warn("Unknown language requested: " + langCode
						+ ". Using english as default. Reason: " + e.getMessage());
				try {
					fr = new FileReader(new File("languages/LanguageEn.lang"));
					props.load(fr);
					// The English fallback is cached under the requested code, so later calls for
					// that code skip the lookup and the warning.
					_store.put(langCode, props);
				} catch (FileNotFoundException e2) {
					_log.fatal("Could not even access english language file at languages/LanguageEn.lang. "
							+ "No language constants loaded at all! Reason: "
							+ e2.getMessage());
					// without any language file we cannot continue
					System.exit(-1);
				}catch(IOException e2){
					_log.error(e2);
				}finally {
					try {
						if (fr != null) {
							fr.close();
						}
						fr = null;
					} catch (IOException ex) {
						_log.error(ex);
					}
				}
			} catch (IOException e) {
				_log.error(e);
			} finally {
				try {
					if (fr != null) {
						fr.close();
					}
				} catch (IOException e) {
					_log.error(e);
				}
			}

			// After a read error the empty or partly filled Properties is returned uncached, so a
			// later call reads the file again.
			return props;
		}
	}

	/**
	 * Get the language string.
	 * @param langCode Code of the language. Should match en, de,...
	 * @param key Key which specifies the string to access.
	 * @return Appropriate string identified by the given key in the given language.
	 */
	public String getLangString(String langCode, String key) {
		Properties p = this.getLanguage(langCode);
		return p.getProperty(key);
	}
}
