/*
 * Keeps a static registry that maps canonical keys such as "HAS_TYPE" to the local property names
 * a wiki uses in its content language. The registry starts with English defaults taken from the
 * public static fields. readLanguageConstantsFromWiki can replace its whole content with the pairs
 * returned by the wiki's ajax endpoint. The predefined and special property enums look up their
 * translations by passing their own constant name to getConstant, so a key missing from the
 * registry makes that lookup throw.
 */
package com.calvilia.triplestore.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * Object representing SMW language constants. The corresponding values are
 * loaded from the corresponding wiki.
 *
 */
public class SMWLanguageConstants {

    /**
     * Local name of the constant in the content language of the wiki
     */
    private String contentLanguage;

    /**
     * The default constants. The registered entries are replaced dynamically
     * with the names that are retrieved from the wiki.
     *
     */
    public static final SMWLanguageConstants HAS_DOMAIN_AND_RANGE = new SMWLanguageConstants("Has domain and range");
    public static final SMWLanguageConstants HAS_MIN_CARDINALITY = new SMWLanguageConstants("Has min card");
    public static final SMWLanguageConstants HAS_MAX_CARDINALITY = new SMWLanguageConstants("Has max card");
    public static final SMWLanguageConstants IS_INVERSE_OF = new SMWLanguageConstants("Is inverse of");
    public static final SMWLanguageConstants TRANSITIVE_PROPERTIES = new SMWLanguageConstants("Transitive properties");
    public static final SMWLanguageConstants SYMETRICAL_PROPERTIES = new SMWLanguageConstants("Symetrical properties");
    public static final SMWLanguageConstants CORRESPONDS_TO = new SMWLanguageConstants("Corresponds to");
    public static final SMWLanguageConstants HAS_TYPE = new SMWLanguageConstants("Has type");
    public static final SMWLanguageConstants HAS_FIELDS = new SMWLanguageConstants("Has fields");
    public static final SMWLanguageConstants MODIFICATION_DATE = new SMWLanguageConstants("Modification date");
    public static final SMWLanguageConstants EQUIVALENT_URI = new SMWLanguageConstants("Equivalent URI");
    public static final SMWLanguageConstants DISPLAY_UNITS = new SMWLanguageConstants("Display units");
    public static final SMWLanguageConstants IMPORTED_FROM = new SMWLanguageConstants("Imported from");
    public static final SMWLanguageConstants PROVIDES_SERVICE = new SMWLanguageConstants("Provides service");
    public static final SMWLanguageConstants ALLOWS_VALUE = new SMWLanguageConstants("Allows value");
    public static final SMWLanguageConstants HAS_IMPROPER_VALUE_FOR = new SMWLanguageConstants("Has improper value for");
    public static final SMWLanguageConstants CATEGORY = new SMWLanguageConstants("Category");
    public static final SMWLanguageConstants CONCEPT = new SMWLanguageConstants("Concept");
    public static final SMWLanguageConstants SUBPROPERTY_OF = new SMWLanguageConstants("Subproperty of");

    static {
        // Static initializers run in source order, so this block runs after the constants above
        // exist but before _log is assigned; initializeDefaults must not log during class loading.
        initializeDefaults();
    }

    /**
     * This field must stay without an initializer: the static block above has already filled it,
     * and an initializer here would run afterwards and overwrite that map.
     */
    private static Map<String, SMWLanguageConstants> _langConstants;
    private static final Logger _log = Logger.getLogger(SMWLanguageConstants.class);

    /**
     * Builds a new map rather than clearing the old one, so calling this after a wiki load
     * discards every wiki name and restores the English defaults; each key is spelled like its
     * field.
     */
    public static void initializeDefaults() {
        _langConstants = new HashMap<String, SMWLanguageConstants>();
        _langConstants.put("HAS_DOMAIN_AND_RANGE", HAS_DOMAIN_AND_RANGE);
        _langConstants.put("HAS_MIN_CARDINALITY", HAS_MIN_CARDINALITY);
        _langConstants.put("HAS_MAX_CARDINALITY", HAS_MAX_CARDINALITY);
        _langConstants.put("IS_INVERSE_OF", IS_INVERSE_OF);
        _langConstants.put("TRANSITIVE_PROPERTIES", TRANSITIVE_PROPERTIES);
        _langConstants.put("SYMETRICAL_PROPERTIES", SYMETRICAL_PROPERTIES);
        _langConstants.put("CORRESPONDS_TO", CORRESPONDS_TO);
        _langConstants.put("HAS_TYPE", HAS_TYPE);
        _langConstants.put("HAS_FIELDS", HAS_FIELDS);
        _langConstants.put("MODIFICATION_DATE", MODIFICATION_DATE);
        _langConstants.put("EQUIVALENT_URI", EQUIVALENT_URI);
        _langConstants.put("DISPLAY_UNITS", DISPLAY_UNITS);
        _langConstants.put("IMPORTED_FROM", IMPORTED_FROM);
        _langConstants.put("PROVIDES_SERVICE", PROVIDES_SERVICE);
        _langConstants.put("ALLOWS_VALUE", ALLOWS_VALUE);
        _langConstants.put("HAS_IMPROPER_VALUE_FOR", HAS_IMPROPER_VALUE_FOR);
        _langConstants.put("CATEGORY", CATEGORY);
        _langConstants.put("CONCEPT", CONCEPT);
        _langConstants.put("SUBPROPERTY_OF", SUBPROPERTY_OF);
    }

    /**
     * @return the contentLanguage
     */
    public String getContentLanguage() {
        return contentLanguage;
    }

    /**
     *
     * @param localName
     */
    public SMWLanguageConstants(String localName) {
        this.contentLanguage = localName;
    }

    /**
     * Returns the local name to the canonical name in the parameter.
     *
     * @param canonicalName
     * @return the registered constant
     */
    public static SMWLanguageConstants getConstant(String canonicalName) {
        // Keys are case-sensitive, e.g. "HAS_TYPE" gives the object named "Has type" by default; a
        // null or unregistered key logs a warning and throws IllegalArgumentException instead of
        // returning null.
        SMWLanguageConstants constant = _langConstants.get(canonicalName);
        if (constant == null) {
            _log.warn("Unknown language constant requested: " + canonicalName);
            throw new IllegalArgumentException("Unknown language constant requested: " + canonicalName);
        }

        return constant;
    }

    /**
     * Reads the local names of the language constants from the wiki and
     * replaces the registered constants with them.
     *
     * @param wikiURL
     * @param credentials
     */
    public static void readLanguageConstantsFromWiki(String wikiURL, String credentials) throws IOException {
        _log.info("Read language constants");

        // normalize the wiki url
        if (!wikiURL.endsWith("/"))
            wikiURL += "/";

        // A malformed address throws MalformedURLException here, before the try, so it reaches the
        // caller as an IOException; a null wikiURL already fails at the slash check.
        URL wiki = new URL(wikiURL + "index.php?action=ajax&rs=smwf_ts_getWikiSpecialProperties");
        try {
            URLConnection urlConnection = wiki.openConnection();
            if (credentials != null) {
                // The string is encoded as given, so for HTTP Basic it must already have the form
                // user:password; getBytes uses the platform default charset.
                String base64credentials = Base64.getEncoder().encodeToString(credentials.getBytes());
                urlConnection.setRequestProperty("Authorization", "Basic " + base64credentials);
            }

            // Anything thrown from here until the map is cleared (connection errors, a malformed
            // compressed body) is caught below and leaves the previously registered constants in
            // place.
            String contentEncoding = urlConnection.getContentEncoding();
            Charset charset = Charset.defaultCharset();

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Only a gzip Content-Encoding is unpacked, other bodies are read raw; the body is
            // later decoded with the platform default charset, not a charset the response
            // declares.
            try (InputStream raw = urlConnection.getInputStream();
                    InputStream is = "gzip".equalsIgnoreCase(contentEncoding) ? new GZIPInputStream(raw) : raw) {
                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // the InputStream contract keeps it from returning 0 early.
                do {
                    read = is.read(buffer);
                    if (read > 0)
                        result.write(buffer, 0, read);
                } while (read > 0);
            }

            // overwrite already present values
            _langConstants.clear();

            String languageConstantResult = new String(result.toByteArray(), charset);
            // For a body "HAS_TYPE=Has type, CATEGORY = Category" the split gives two pieces, and
            // trimming yields the keys "HAS_TYPE" and "CATEGORY" with their names.
            String[] constants = languageConstantResult.split(",");
            for (String s : constants) {
                String[] nskey = s.split("=");
                // A piece with no "=" or more than one has a length other than 2 and is skipped,
                // so that key stays unregistered after the clear.
                if (nskey.length == 2) {
                    String languageConstant = nskey[0].trim();
                    String contentLanguage = nskey[1].trim();
                    // A new object is registered, so the public static fields keep their default
                    // names; only lookups through getConstant see the wiki names.
                    _langConstants.put(languageConstant, new SMWLanguageConstants(contentLanguage));
                    _log.info("Register language constant: " + "'" + languageConstant + "'/" + ": '"
                            + contentLanguage + "' ");
                }
            }
        } catch (SSLHandshakeException e) {
            _log.error("SSL certificate could probably not be verified. Is it privately signed and, thus, must be added to Java keystore?");
            _log.error(e);
        } catch (Exception e) {
            // Like the SSL case above, every other failure is only logged and the method returns
            // normally, so callers learn of a failed load only through the log.
            _log.error(e);
        }
    }
}
