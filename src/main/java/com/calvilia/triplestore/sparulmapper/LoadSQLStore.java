/*
 * Reads a wiki's semantic SQL tables over JDBC and turns their rows into Jena triples, rules, URI
 * mapping pairs and ASK concepts, appending each result to a list the caller passes in. Each
 * public load method runs one query paged by the caller's LIMIT and OFFSET. It builds each node
 * either from a URI-mapping column or from the named graph, a namespace suffix and an escaped
 * title. String columns are decoded through decodeString, using SQL types the caller supplies in a
 * map keyed by prefix, table name and column name. All loads on one instance share the named
 * graph, the driver, the load command, the charset picked in the constructor and a property type
 * cache. Record, schema and special-property loads reuse blank-node labels, so they hand their
 * triples to the load command to make those labels unique.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.ask2sparql.AskConcept;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.util.DateUtil;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.calvilia.triplestore.util.Namespace;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.SMWPredefinedProperty;
import com.calvilia.triplestore.util.SMWSpecialProperty;
import com.calvilia.triplestore.util.Util;
import com.calvilia.triplestore.util.WikiNamespace;
import com.calvilia.triplestore.util.WikiVocabulary;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.log4j.Logger;

/**
 * Loads a running (not exported) MediaWiki / Halo / SMW Store. Requires
 * knowledge of the schema of the store database
 */
public class LoadSQLStore {

	/**
	 * The semantic store type.
	 */
	public enum SMWStoreType {
		/**
		 * getInstance builds the same loader for either value, so the choice does not change how
		 * tables are read.
		 */
		SMWHaloStore,
		SMWHaloStore2
	};

	/**
	 * Holds the loader made by the latest getInstance call; each call replaces it, so anyone
	 * reading it sees whichever configuration was passed last.
	 */
	static private LoadSQLStore _instance;

	/**
	 * Base of every wiki-derived URI: a namespace suffix and an escaped title are appended to it.
	 * For example, graph G, property suffix S and title T give G+S+T, while an unknown namespace
	 * number n gives the segment G/ns_n/ instead of a suffix.
	 */
	protected String _namedGraph;

	/**
	 * The triple store driver to be used
	 */
	protected ITripleStoreDriver _driver;

	/**
	 * Used only to rewrite blank-node labels after the record, schema and special loaders have
	 * built triples with fixed or id-based labels.
	 */
	protected LoadCommand _loadCommand;

	/**
	 * Maps a property title to the type found by getPropertyType. It is filled lazily, never
	 * cleared, and shared by every load run on this instance.
	 */
	protected Map<String, PropertyType> _propertyTypeCache;

	/**
	 * Returns the type stored for the given property. Results are cached by
	 * property name.
	 * 
	 * @param con
	 * @param prefix
	 * @param propertyName
	 * @return
	 * @throws SQLException
	 */
	protected PropertyType getPropertyType(Connection con, String prefix,
			String propertyName) throws SQLException {
		// Cached entries include the _wpg fallback, so a title with no matching row is queried
		// only once per instance.
		if (_propertyTypeCache.containsKey(propertyName))
			return _propertyTypeCache.get(propertyName);

		// Only the statement is managed by try-with-resources; the result set is closed by hand in
		// the finally block, and close failures are ignored.
		ResultSet rs = null;
		PropertyType result;
		// Reads the HAS_FIELDS special-property string attached to the page with the given title
		// in the PROPERTY namespace. The title is bound as a parameter, while the table prefix is
		// concatenated into the SQL text.
		try (PreparedStatement s = con.prepareStatement("SELECT value_string FROM " + prefix
					+ "smw_ids ids JOIN " + prefix
					+ "smw_spec2 sp ON ids.smw_id = sp.s_id AND sp.p_id = "
					+ SMWSpecialProperty.HAS_FIELDS.getSpecialPropertyID()
					+ " WHERE ids.smw_namespace = "
					+ WikiNamespace.PROPERTY.getNamespaceID()
					+ " AND ids.smw_title = ?")) {
			s.setString(1, propertyName);

			rs = s.executeQuery();

			// Only the first row is used; any further rows for the same title are ignored.
			if (rs.next()) {
				result = PropertyType.getPropertyFromWikiType(rs.getString(1));
			} else {

				// No matching row means the property is treated as the page type _wpg.
				result = PropertyType._wpg;
			}
			// The result is cached only after the query succeeds. An SQLException propagates to
			// the caller and leaves the cache unchanged.
			_propertyTypeCache.put(propertyName, result);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
		}

		return result;
	}

	private Logger _log = Logger.getLogger(LoadSQLStore.class);

	/**
	 * Stores the collaborators and starts an empty type cache. It then picks the charset that
	 * decodeString uses for binary columns, read from the driver configuration key
	 * TSC.Charset_Enc.
	 */
	public LoadSQLStore(String namedGraph, ITripleStoreDriver driver,
			LoadCommand loadCommand) {
		this._namedGraph = namedGraph;
		this._driver = driver;
		this._loadCommand = loadCommand;
		this._propertyTypeCache = new HashMap<>();

		String configCharsetEnc = _driver.getConfig().getProperty(
				"TSC.Charset_Enc");
		// UTF-8 is used when the configuration has no such key.
		String theEncoding = "UTF-8";
		if (configCharsetEnc == null) {
			// Don't throw an exception, simply use a default
		} else {
			theEncoding = configCharsetEnc;
		}

		// A configured name the JVM does not support is replaced by ISO-8859-1 with a warning. As
		// a result, _charsetencoding only ever holds a name that Charset.isSupported accepted or
		// ISO-8859-1.
		if (!Charset.isSupported(theEncoding)) {
			this._charsetencoding = "ISO-8859-1";
			_log.warn("Charset " + theEncoding
					+ " is not supported. Using ISO-8859-1 instead.");
		} else {
			this._charsetencoding = theEncoding;
			_log.info("Using " + theEncoding + " for text column decoding.");
		}

	}

	/**
	 * Charset name applied in decodeString to VARBINARY, BINARY and BLOB columns; character
	 * columns are decoded by the JDBC driver instead.
	 */
	protected String _charsetencoding;

	/**
	 * Creates a new instance of this class and keeps it as the current
	 * instance.
	 * 
	 * @param storeType
	 * @param namedgraph
	 * @param driver
	 * @param loadCommand
	 * @return
	 */
	public static LoadSQLStore getInstance(SMWStoreType storeType,
			String namedgraph, ITripleStoreDriver driver,
			LoadCommand loadCommand) {
		// All cases fall through to default, so every store type creates a fresh loader with an
		// empty type cache and replaces _instance.
		switch (storeType) {
		case SMWHaloStore:
		case SMWHaloStore2:
		default:
			_instance = new LoadSQLStore(namedgraph, driver, loadCommand);
		}
		return _instance;
	}

	/**
	 * Decode the column into a Java string, treating it as VARCHAR.
	 * 
	 * @param rs
	 *            - The result set to read from.
	 * @param index
	 *            - The column to read from.
	 * @return Returns a Java-String or <code>null</code> in case of errors.
	 */
	protected String decodeString(ResultSet rs, int index) {
		// VARCHAR is the default column type
		return decodeString(rs, index, Types.VARCHAR);
	}

	/**
	 * Decode the column into a Java string. Binary columns are decoded with the
	 * charset set in the constructor of this class.
	 * 
	 * @param rs
	 *            - The result set to read from.
	 * @param index
	 *            - The column to read from.
	 * @param sqlType
	 *            - The SQL type of the column. See also the definitions in the
	 *            class {@link java.sql.Types}.
	 * @return Returns a Java-String or <code>null</code> for unsupported types
	 *         or in case of errors.
	 */
	protected String decodeString(ResultSet rs, int index, int sqlType) {
		// Stays null for type codes outside the two handled groups.
		String result = null;
		try {
			// The caller's SQL type code selects the decoding. Byte-level types go through the
			// configured charset and character types through the driver. Any other code, for
			// example Types.INTEGER, yields null without reading the column.
			switch (sqlType) {
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				byte[] sqlBytes = rs.getBytes(index);
				// SQL NULL, such as an unmatched LEFT JOIN, comes back as null. Callers rely on
				// this to fall back to building a URI from namespace and title.
				if (sqlBytes == null)
					return null;
				return new String(sqlBytes, _charsetencoding);
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				return rs.getString(index);
			default:
				return result;
			}
		} catch (SQLException e) {
			// Read and decoding errors are logged as warnings and turned into a null result, so a
			// caller cannot tell them apart from a NULL column.
			_log.warn(e);
		} catch (UnsupportedEncodingException e) {
			_log.warn(e);
		}
		return result;
	}

	/**
	 * Reads and loads the available geocoordinate annotations from the table
	 * <code>sm_coords</code>.
	 * 
	 * @param con
	 *            - The connection to the MediaWiki store.
	 * @param prefix
	 *            - The prefix for SMW tables.
	 * @param limit
	 * @param offset
	 * @param triples
	 *            - The built triples.
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 * @throws SQLException
	 *             Throws SQLExceptions in case something goes wrong before and
	 *             while accessing the store.
	 */
	public void loadGeocoordAnnotations(Connection con, String prefix,
			int limit, int offset, List<Triple> triples, int smwnsindex,
			Map<String, Integer> stringTypeMapping) throws SQLException {
		// Closed in the finally block. Unlike most loaders in this class, this method lets an
		// SQLException escape to the caller instead of logging it.
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix + "smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix + "smw_urimappingssmw_uri");

			// Main query
			rs = s.executeQuery("SELECT s.smw_title, s.smw_namespace, p.smw_title, c.lat, c.lon, "
					+ "urisub.smw_uri, uripred.smw_uri "
					+ "FROM "
					+ prefix
					+ "sm_coords c "
					+ "JOIN "
					+ prefix
					+ "smw_ids s ON s.smw_id = c.s_id "
					+ "JOIN "
					+ prefix
					+ "smw_ids p ON p.smw_id = c.p_id "
					+
					// Join URI-Mapping-Table
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping urisub ON s.smw_id = urisub.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uripred ON p.smw_id = uripred.smw_id "
					+

					" LIMIT " + limit + " OFFSET " + offset);
			while (rs.next()) {

				String subject_title = decodeString(rs, 1, smwtitle_type);
				int namespace = rs.getInt(2);
				// smwnsindex is passed along so namespace numbers resolve the same way in every
				// loader.
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(
						namespace, smwnsindex);
				// Example: namespace 3000, unknown to WikiNamespace, with graph G gives the prefix
				// G/ns_3000/ in front of the escaped title.
				String subject_namespace = (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();

				String attribute_title = decodeString(rs, 3, smwtitle_type);
				// The predicate is always built in the PROPERTY namespace; the property row's own
				// namespace is not selected.
				String attribute_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				double lat = rs.getDouble(4);
				double lon = rs.getDouble(5);

				// Use new URI-Mapping
				String subject_URI = decodeString(rs, 6, smw_urimappings_type);
				String property_URI = decodeString(rs, 7, smw_urimappings_type);

				// Fallback to old behaviour if necessary
				Node subject = subject_URI == null ? Node
						.createURI(subject_namespace
								+ Util.escapeSpecials(subject_title)) : Node
						.createURI(subject_URI);
				Node predicate = property_URI == null ? Node
						.createURI(attribute_namespace
								+ Util.escapeSpecials(attribute_title)) : Node
						.createURI(property_URI);

				// Coordinates are stored as a plain string literal
				Triple t = Triple
						.create(subject, predicate, Node.createLiteral(lat
								+ ", " + lon, null, PropertyType._str
								.getRDFDatatype()));

				triples.add(t);
			}
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Collects pairs of the URI an entity would get from its namespace and title and the URI
	 * stored for it in the mapping table, one tuple per row, appended to uriMapping. An
	 * SQLException propagates to the caller.
	 */
	public void loadURIMappings(Connection con, String prefix, int limit, int offset,
			int smwnsindex, Map<String, Integer> stringTypeMapping,
			List<Util.Tuple<Node, Node>> uriMapping) throws SQLException {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");
			int smwtitle_type = stringTypeMapping.get(prefix+"smw_idssmw_title");
			
			// The inner join drops mapping rows whose id has no entry in the id table.
			rs = s.executeQuery("SELECT ids.smw_title, ids.smw_namespace, m.smw_uri FROM " + prefix
					+ "smw_urimapping m JOIN " + prefix + "smw_ids ids ON ids.smw_id = m.smw_id"+
					" LIMIT " + limit + " OFFSET " + offset);
			while (rs.next()) {
				String sourceDBkey = decodeString(rs, 1, smwtitle_type);
				int namespace = rs.getInt(2);				
				String target = decodeString(rs, 3, smw_urimappings_type);
				
				// Targets beginning with obl:term# are kept as they are. Others are URL-decoded as
				// UTF-8 and their spaces re-encoded, so a%20b+c decodes to "a b c" and becomes
				// a%20b%20c. UTF-8 is supported by every JVM, so the empty catch is not reached. A
				// malformed escape such as a lone % makes URLDecoder throw
				// IllegalArgumentException, which leaves this method, and a NULL target throws
				// NullPointerException.
				try {
					// OBL terms are not URL-decoded
		            target = target.startsWith("obl:term#")?
		            		target: URLDecoder.decode(target,"UTF-8");
					// Spaces are not allowed in URIs
					target = target.replace(" ", "%20");
		        } catch (UnsupportedEncodingException e) {		        	
		        }	
				WikiNamespace wns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				// Same namespace rule as the triple loaders: unknown numbers get a /ns_<n>/
				// segment after the named graph.
				String nsText = (wns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + wns.getNamespaceSuffix();
				// The decoded DB key is appended as it is, without passing through
				// Util.escapeSpecials.
				Node sourceURI = Node.createURI(nsText+sourceDBkey);
				Node targetURI = Node.createURI(target);
				uriMapping.add(new Util.Tuple<Node, Node>(sourceURI, targetURI));
			}

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Reads the the database table for rules and loads them in memory to create
	 * internal {@link Rule} instances
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param rules
	 * @throws SQLException
	 */
	public void loadRules(Connection con, String prefix, int limit, int offset,
			List<Rule> rules) throws SQLException {
		// Closed in the finally block; an SQLException propagates to the caller.
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {
			// Columns are read by position below, so the select list order must match the getter
			// indexes 1 to 7.
			rs = s.executeQuery("SELECT rule_id, rule_text, is_native, is_active, type, last_changed, tsc_uri FROM "
					+ prefix + "smw_rules LIMIT " + limit + " OFFSET " + offset);
			while (rs.next()) {
				String ruleID = rs.getString(1);
				String ruletext = rs.getString(2);
				boolean isNative = rs.getBoolean(3);
				boolean isActive = rs.getBoolean(4);
				String type = rs.getString(5);
				Date last_changed = rs.getDate(6);
				String tscURI = rs.getString(7);
				Rule.RuleType ruleType;

				// A NULL type becomes USER_DEFINED. A name that is not an exact, case-sensitive
				// enum constant makes valueOf throw; that is logged and also mapped to
				// USER_DEFINED.
				try {
					ruleType = type == null ? Rule.RuleType.USER_DEFINED : Rule.RuleType
							.valueOf(type);
				} catch (IllegalArgumentException e) {
					_log.warn(e);
					ruleType = Rule.RuleType.USER_DEFINED;
				}

				String nativeRuletext = null;

				String objectLogicRuletext = null;

				// The text goes into exactly one of the two slots, chosen by is_native; the other
				// stays null.
				if (isNative) {
					nativeRuletext = ruletext;
				} else {
					objectLogicRuletext = ruletext;
				}
				// A non-empty tsc_uri registers a mapping from the rule id, used as a URI, to that
				// URI in the shared TSCURIStore, passing null as the third argument. This happens
				// as a side effect of loading, before the rule is added.
				if (tscURI != null && !tscURI.isEmpty())
					TSCURIStore.getInstance().insertMapping(
							Node.createURI(ruleID),
							Node.createURI(tscURI), null);

				rules.add(Rule.create(ruleID, nativeRuletext,
						objectLogicRuletext, isNative, isActive, ruleType,
						last_changed));
			}
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get all pages in the category namespace
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param stringTypeMapping
	 */
	public void loadCategories(Connection con, String prefix, int limit,
			int offset, List<Triple> triples,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		// Each page in the CATEGORY namespace becomes rdf:type owl:Class. No URI mapping is
		// consulted, so the subject is always the category namespace plus the escaped title.
		try (Statement s = con.createStatement()) {

			int pagetitle_type = stringTypeMapping.get(prefix
					+ "pagepage_title");

			rs = s.executeQuery("SELECT page_title FROM " + prefix + "page "
					+ "WHERE page_namespace = "
					+ WikiNamespace.CATEGORY.getNamespaceID() + " LIMIT "
					+ limit + " OFFSET " + offset);
			while (rs.next()) {

				String category_title = decodeString(rs, 1, pagetitle_type);
				String category_namespace = _namedGraph
						+ WikiNamespace.CATEGORY.getNamespaceSuffix();

				Triple t = Triple.create(Node.createURI(category_namespace
						+ Util.escapeSpecials(category_title)), Node
						.createURI(Namespace.RDF_NS + "type"), Node
						.createURI(Namespace.OWL_NS + "Class"));

				triples.add(t);

			}

		} catch (SQLException e) {
			// SQL errors are logged and the method returns, keeping whatever triples were added
			// before the failure.
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get the subcategory relations. This method uses the tables
	 * <code>page</code> and <code>categorylinks</code>.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadSubcategories(Connection con, String prefix, int limit,
			int offset, List<Triple> triples,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			int pagetitle_type = stringTypeMapping.get(prefix
					+ "pagepage_title");

			int cl_to_type = stringTypeMapping.get(prefix
					+ "categorylinkscl_to");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// The inner join to supercat keeps only links whose target title exists as a page in
			// the CATEGORY namespace. The mapping joins here match on page_id rather than smw_id.
			rs = s.executeQuery("SELECT subcat.page_title, cl_to, "
					+ "urisubcat.smw_uri, urisupcat.smw_uri FROM "
					+ prefix
					+ "page subcat JOIN "
					+ prefix
					+ "categorylinks "
					+ "ON subcat.page_id = cl_from "
					+
					" JOIN "
					+ prefix
					+ "page supercat "
					+ "ON cl_to = supercat.page_title AND supercat.page_namespace = "
					+ WikiNamespace.CATEGORY.getNamespaceID()
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping urisubcat ON subcat.page_id = urisubcat.page_id "
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping urisupcat ON supercat.page_id = urisupcat.page_id "
					+ "WHERE subcat.page_namespace = "
					+ WikiNamespace.CATEGORY.getNamespaceID() + " LIMIT "
					+ limit + " OFFSET " + offset);
			while (rs.next()) {

				String subcategory_title = decodeString(rs, 1, pagetitle_type);
				String category_namespace = _namedGraph
						+ WikiNamespace.CATEGORY.getNamespaceSuffix();
				// The supercategory title is taken from cl_to, the link target, and not from the
				// joined page row.
				String supercategory_title = decodeString(rs, 2, cl_to_type);

				// URI mapped
				String subcategory_URI = decodeString(rs, 3,
						smw_urimappings_type);
				Node subcategory = subcategory_URI == null ? Node
						.createURI(category_namespace
								+ Util.escapeSpecials(subcategory_title)) : Node
						.createURI(subcategory_URI);

				// URI mapped
				String supcategory_URI = decodeString(rs, 4,
						smw_urimappings_type);
				Node supcategory = supcategory_URI == null ? Node
						.createURI(category_namespace
								+ Util.escapeSpecials(supercategory_title))
						: Node.createURI(supcategory_URI);

				// One rdfs:subClassOf triple per link row; duplicates in categorylinks give
				// duplicate triples.
				Triple t = Triple.create(subcategory,
						Node.createURI(Namespace.RDFS_NS + "subClassOf"),
						supcategory);

				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get the instance-of relations. This method uses the tables
	 * <code>page</code> and <code>categorylinks</code>.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadMemberCategories(Connection con, String prefix, int limit,
			int offset, List<Triple> triples, int smwnsindex,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			int pagetitle_type = stringTypeMapping.get(prefix
					+ "pagepage_title");

			int cl_to_type = stringTypeMapping.get(prefix
					+ "categorylinkscl_to");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// Here the category page is LEFT JOINed, so links to categories without a page still
			// produce a triple; their mapped URI is NULL and the cl_to title is used. The WHERE
			// clause excludes pages that are themselves categories, which loadSubcategories
			// covers.
			rs = s.executeQuery("SELECT inst.page_title, inst.page_namespace, cl_to, "
					+ "uriinst.smw_uri, uricat.smw_uri FROM "
					+ prefix
					+ "page inst JOIN "
					+ prefix
					+ "categorylinks ON inst.page_id = cl_from "
					+
					" LEFT JOIN "
					+ prefix
					+ "page cat "
					+ "ON cl_to = cat.page_title AND cat.page_namespace = "
					+ WikiNamespace.CATEGORY.getNamespaceID()
					+

					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriinst ON inst.page_id = uriinst.page_id "
					+

					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uricat ON cat.page_id = uricat.page_id "
					+

					"WHERE inst.page_namespace != "
					+ WikiNamespace.CATEGORY.getNamespaceID() + " LIMIT "
					+ limit + " OFFSET " + offset);

			while (rs.next()) {

				String category_namespace = _namedGraph
						+ WikiNamespace.CATEGORY.getNamespaceSuffix();
				String subject_title = decodeString(rs, 1, pagetitle_type);
				int subject_ns_number = rs.getInt(2);
				String supercategory_title = decodeString(rs, 3, cl_to_type);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(
						subject_ns_number, smwnsindex);
				// Example: an instance page in unknown namespace 3000 under graph G gets the
				// prefix G/ns_3000/.
				String subject_namespace = (subject_ns == WikiNamespace.UNKNOWN) ? _namedGraph
						+ "/ns_" + subject_ns_number + "/"
						: _namedGraph + subject_ns.getNamespaceSuffix();

				String inst_URI = decodeString(rs, 4, smw_urimappings_type);
				Node instance = inst_URI == null ? Node.createURI(subject_namespace
						+ Util.escapeSpecials(subject_title)) : Node
						.createURI(inst_URI);

				String category_URI = decodeString(rs, 5, smw_urimappings_type);
				Node category = category_URI == null ? Node
						.createURI(category_namespace
								+ Util.escapeSpecials(supercategory_title))
						: Node.createURI(category_URI);

				// rdf:type links the instance to each category it is linked to, one triple per
				// link row.
				Triple t = Triple.create(instance,
						Node.createURI(Namespace.RDF_NS + "type"), category);
				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get the transitive and symmetric properties. This method uses the tables
	 * <code>page</code> and <code>categorylinks</code>.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param lang
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadSymTransProperties(Connection con, String prefix,
			int limit, int offset, List<Triple> triples, String lang,
			int smwnsindex, Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			int pagetitle_type = stringTypeMapping.get(prefix
					+ "pagepage_title");
			int cl_to_type = stringTypeMapping.get(prefix
					+ "categorylinkscl_to");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// Category names are the DB keys of the vocabulary terms in the given language; they
			// are compared both in the SQL and in the Java checks below.
			String TRANSITIVE_PROPERTIES = WikiVocabulary.TRANSITIVE_PROPERTIES
					.getTranslationAsDBKey(lang);
			String SYMMETRICAL_PROPERTIES = WikiVocabulary.SYMETRICAL_PROPERTIES
					.getTranslationAsDBKey(lang);

			// Two selects, one per category, are combined with UNION DISTINCT, so a property in
			// both categories yields two rows. LIMIT and OFFSET apply to the combined result, not
			// to each select. The names are placed between double quotes in the SQL text.
			rs = s.executeQuery("("
					+ "SELECT page_title, cl_to, uriprop.smw_uri FROM " + prefix
					+ "page p JOIN " + prefix
					+ "categorylinks ON cl_from = p.page_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriprop ON p.page_id = uriprop.page_id "
					+ "WHERE page_namespace = "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex)
					+ " AND  cl_to = \"" + TRANSITIVE_PROPERTIES + "\"" + ") "
					+

					" UNION DISTINCT (" + "SELECT page_title, cl_to, uriprop.smw_uri FROM "
					+ prefix + "page p JOIN " + prefix
					+ "categorylinks ON cl_from = p.page_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriprop ON p.page_id = uriprop.page_id "
					+ "WHERE page_namespace = "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex)
					+ " AND  cl_to = \"" + SYMMETRICAL_PROPERTIES + "\"" + ") "
					+ "LIMIT " + limit + " OFFSET " + offset);

			while (rs.next()) {

				String property_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				String property_title = decodeString(rs, 1, pagetitle_type);
				String category_title = decodeString(rs, 2, cl_to_type);

				// URI Mapping
				String property_URI = decodeString(rs, 3, smw_urimappings_type);
				Node property = property_URI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(property_title)) : Node
						.createURI(property_URI);

				// Each row carries its own cl_to, and this comparison picks the OWL class. If both
				// translated names were equal, one row would produce both triples.
				if (category_title.equals(TRANSITIVE_PROPERTIES)) {
					Triple t = Triple.create(property,
							Node.createURI(Namespace.RDF_NS + "type"),
							Node.createURI(Namespace.OWL_NS
									+ "TransitiveProperty"));

					triples.add(t);

				}

				if (category_title.equals(SYMMETRICAL_PROPERTIES)) {
					Triple t = Triple.create(property,
							Node.createURI(Namespace.RDF_NS + "type"),
							Node.createURI(Namespace.OWL_NS
									+ "SymmetricProperty"));

					triples.add(t);

				}

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get redirects as equivalence statements. This method uses the tables
	 * <code>page</code> and <code>redirect</code>.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadEquivalents(Connection con, String prefix, int limit,
			int offset, List<Triple> triples, int smwnsindex,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			int pagetitle_type = stringTypeMapping.get(prefix
					+ "pagepage_title");
			int rd_title_type=stringTypeMapping.get(prefix + "redirectrd_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// Only pages flagged as redirects are joined to their redirect row. The inner join to
			// target requires the target page to exist under the redirect's title and namespace.
			rs = s.executeQuery("SELECT source.page_title, source.page_namespace, rd_title, rd_namespace, "
					+ "uriinst.smw_uri, uritarget.smw_uri " +
							" FROM "
					+ prefix
					+ "page source"
					+ " JOIN "
					+ prefix
					+ "redirect ON rd_from = source.page_id AND source.page_is_redirect = 1 "
					+
					" JOIN "
					+ prefix
					+ "page target ON rd_title = target.page_title AND rd_namespace = target.page_namespace "
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriinst ON source.page_id = uriinst.page_id "
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uritarget ON target.page_id = uritarget.page_id "
					+ "LIMIT " + limit + " OFFSET " + offset);

			while (rs.next()) {

				String subject_title = decodeString(rs, 1, pagetitle_type);
				int namespace = rs.getInt(2);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(
						namespace, smwnsindex);
				String subject_namespace = (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();
				String rd_title=decodeString(rs,3, rd_title_type);
				namespace = rs.getInt(4);
				// From here on, namespace holds the redirect target's namespace number, not the
				// source's.
				WikiNamespace rd_ns = WikiNamespace.fromNamespaceID(
						namespace, smwnsindex);
				String rd_namespace = (rd_ns == WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_" + namespace + "/"
					:_namedGraph + rd_ns.getNamespaceSuffix();
				
				String source_URI = decodeString(rs, 5, smw_urimappings_type);
				Node source = source_URI == null ? Node
						.createURI(subject_namespace
								+ Util.escapeSpecials(subject_title)) : Node
						.createURI(source_URI);
				// URI mapping
				String target_URI = decodeString(rs, 6, smw_urimappings_type);
				Node target = target_URI == null ? Node
						.createURI(rd_namespace
								+ Util.escapeSpecials(rd_title)) : Node
						.createURI(target_URI);

				Triple t = null;
				// The predicate follows the source namespace: PROPERTY gives
				// owl:equivalentProperty, CATEGORY gives owl:equivalentClass and INSTANCE gives
				// owl:sameAs. A redirect in any other namespace builds both nodes but adds no
				// triple. The target namespace is not checked.
				if (subject_ns == WikiNamespace.PROPERTY) {
					t = Triple.create(source,
							Node.createURI(Namespace.OWL_NS
									+ "equivalentProperty"), target);

				} else
				if (subject_ns == WikiNamespace.CATEGORY) {
					t = Triple.create(source,
							Node.createURI(Namespace.OWL_NS
									+ "equivalentClass"), target);

				} else
				if (subject_ns == WikiNamespace.INSTANCE) {
					t = Triple.create(source,
							Node.createURI(Namespace.OWL_NS + "sameAs"), target);
				}

				// other namespaces are skipped
				if (t != null) {
					triples.add(t);
				}

			}

			
		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get the property value literals and related data.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param langCode
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadAttributeAnnotations(Connection con, String prefix,
			int limit, int offset, List<Triple> triples, String langCode,
			int smwnsindex, Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			// Starting with TRUE lets every exclusion be appended with AND. With two terms A and B
			// the clause reads TRUE AND p.smw_title != 'A' AND p.smw_title != 'B', followed by the
			// exclusions of both translation lists and the interwiki markers.
			String cond = "TRUE";

			for (WikiVocabulary term : WikiVocabulary.values()) {
				cond += " AND p.smw_title != '"
						+ term.getTranslationAsDBKey(langCode) + "'";
			}

			for (SMWSpecialProperty term : SMWSpecialProperty.values()) {
				cond += " AND p.smw_title != '"
						+ term.getTranslationAsDBKey(langCode) + "'";
			}
			// exclude internal properties
			cond += " AND p.smw_iw != ':smw-intprop' AND p.smw_iw != ':smw'";

			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix
					+ "smw_idssmw_title");
			// value_xsd gets its own type entry because it holds the literal's lexical form.
			int value_xsd_type = stringTypeMapping.get(prefix
					+ "smw_atts2value_xsd");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// The property's HAS_TYPE row is LEFT JOINed, so attributes of untyped properties
			// still appear with a NULL type string.
			rs = s.executeQuery("SELECT s.smw_title, s.smw_namespace, p.smw_title, a.value_xsd, a.value_num, "
					+ "spec.value_string, urisub.smw_uri, uripred.smw_uri "
					+ "FROM "
					+ prefix
					+ "smw_atts2 a "
					+ "JOIN "
					+ prefix
					+ "smw_ids s ON s.smw_id = a.s_id "
					+ "JOIN "
					+ prefix
					+ "smw_ids p ON p.smw_id = a.p_id "
					+ "LEFT JOIN "
					+ prefix
					+ "smw_spec2 spec ON a.p_id = spec.s_id AND spec.p_id = "
					+ SMWSpecialProperty.HAS_TYPE.getSpecialPropertyID()
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping urisub ON s.smw_id = urisub.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uripred ON p.smw_id = uripred.smw_id "
					+

					" WHERE " + cond + " LIMIT " + limit + " OFFSET " + offset);
			while (rs.next()) {
				String subject_title = decodeString(rs, 1, smwtitle_type);
				int namespace = rs.getInt(2);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(
						namespace, smwnsindex);
				String subject_namespace = (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();
				String attribute_title = decodeString(rs, 3, smwtitle_type);
				String attribute_namespace = _namedGraph + WikiNamespace.PROPERTY.getNamespaceSuffix();
				String literal_string = decodeString(rs, 4, value_xsd_type);
				double literal_num = rs.getDouble(5);
				String wikiType = rs.getString(6);
				String uriSub = decodeString(rs, 7, smw_urimappings_type);
				String uriPred = decodeString(rs, 8, smw_urimappings_type);

				// value_xsd wins. When it is NULL, the numeric column is formatted as a double, so
				// 42 becomes "42.0", and a NULL number reads as 0 and becomes "0.0".
				String literal_value = (literal_string == null) ? new Double(
						literal_num).toString() : literal_string;

				PropertyType literal_type;

				// Without a declared type the literal is a string, unless the title is the
				// internal code of a predefined non-page property. In that case the predicate
				// title is replaced by that property's translated DB key and its type is used, and
				// the first match ends the search.
				if (wikiType == null) {
					// attribute_title can be DBKey of predefined prop!
					literal_type = PropertyType._str;

					for (SMWPredefinedProperty predefProp : SMWPredefinedProperty
							.values()) {
						if (predefProp.getPropertyType() != PropertyType._wpg) {
							if (predefProp.getInternalCode().equals(
									attribute_title)) {
								// If the translation throws, the warning is logged, the original
								// title and the _str default stay, and the search still stops.
								try {
									attribute_title = predefProp
											.getTranslationAsDBKey(langCode);
									literal_type = predefProp.getPropertyType();
								} catch (IllegalArgumentException e) {
									_log.warn(e);
								}
								break;
							}
						}
					}
				} else {
					// A declared type string is mapped straight to a PropertyType; only quantities
					// are changed afterwards.
					literal_type = PropertyType.getPropertyFromWikiType(wikiType);
					if (literal_type == PropertyType._qty) {
						// in case of quantities use numerical comparison
						literal_type = PropertyType._num;
					}

				}

				// Date conversion runs before NodeUtil.fixSomeTypes, so that call sees the XSD
				// form of the date.
				if (literal_type == PropertyType._dat) {
					literal_value = DateUtil.convertDateSMW2XSD(literal_value);
				}

				literal_value = NodeUtil.fixSomeTypes(literal_value,literal_type);	

				Node subject = uriSub == null ? Node.createURI(subject_namespace
						+ Util.escapeSpecials(subject_title))
						: Node.createURI(uriSub);
				Node predicate = uriPred == null ? Node
						.createURI(attribute_namespace
								+ Util.escapeSpecials(attribute_title)) : Node
						.createURI(uriPred);

				// The literal carries no language tag and uses the datatype of the resolved
				// property type.
				Triple t = Triple
						.create(subject, predicate, Node.createLiteral(literal_value, null,
								literal_type.getRDFDatatype()));

				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Read and set the text annotations of properties
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param langCode
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadTextAnnotations(Connection con, String prefix, int limit,
			int offset, List<Triple> triples, String langCode, int smwnsindex,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix+"smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");			

			// Unlike the attribute and relation loaders, no titles or interwiki markers are
			// excluded, so every text annotation row with both ids present is loaded.
			rs = s.executeQuery("SELECT s.smw_title, s.smw_namespace, p.smw_title, t.value_blob, "
					+ "urisub.smw_uri, uripred.smw_uri FROM "
					+ prefix	+ "smw_text2 t JOIN "
					+ prefix+ "smw_ids s ON s.smw_id = t.s_id "+ "JOIN "
					+ prefix+ "smw_ids p ON p.smw_id = t.p_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping urisub ON s.smw_id = urisub.smw_id "
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uripred ON p.smw_id = uripred.smw_id "
					+ " LIMIT " + limit + " OFFSET " + offset);
			while (rs.next()) {
				String subject_title = decodeString(rs, 1, smwtitle_type);
				int namespace = rs.getInt(2);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				String subject_namespace = (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();
				String attribute_title = decodeString(rs, 3, smwtitle_type);
				String attribute_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				// the blob is decoded as binary column
				String value_blob = decodeString(rs, 4, Types.VARBINARY);
				String uriSub = decodeString(rs, 5, smw_urimappings_type);
				String uriPred = decodeString(rs, 6, smw_urimappings_type);

				Node subject = uriSub == null ? Node.createURI(subject_namespace
						+ Util.escapeSpecials(subject_title))
						: Node.createURI(uriSub);
				Node predicate = uriPred == null ? Node
						.createURI(attribute_namespace
								+ Util.escapeSpecials(attribute_title)) : Node
						.createURI(uriPred);

				// Text values are typed as _str. The blob's charset comes from the constructor,
				// not from stringTypeMapping.
				Triple t = Triple.create(subject, predicate, Node.createLiteral(
						value_blob, null, PropertyType._str
								.getRDFDatatype()));

				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get the relation annotations, i.e. properties whose values are pages.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param langCode
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadRelationAnnotations(Connection con, String prefix,
			int limit, int offset, List<Triple> triples, String langCode,
			int smwnsindex, Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		
		try (Statement s = con.createStatement()) {

			// Same exclusion clause as loadAttributeAnnotations, extended by a check that drops
			// rows whose object title is the empty string.
			String cond = "TRUE";

			for (WikiVocabulary term : WikiVocabulary.values()) {
				cond += " AND p.smw_title != '"
						+ term.getTranslationAsDBKey(langCode) + "'";
			}

			for (SMWSpecialProperty term : SMWSpecialProperty.values()) {
				cond += " AND p.smw_title != '"
						+ term.getTranslationAsDBKey(langCode) + "'";
			}
			// exclude internal properties and empty objects
			cond += " AND p.smw_iw != ':smw-intprop' AND p.smw_iw != ':smw' AND o.smw_title != \"\"";

			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix + "smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// Subject, property and object each join the id table and LEFT JOIN the mapping table,
			// so each of the three nodes is mapped independently.
			rs = s.executeQuery("SELECT s.smw_title, s.smw_namespace, p.smw_title, o.smw_title, o.smw_namespace, "
					+ "urisub.smw_uri, uripred.smw_uri, uriobj.smw_uri FROM "
					+ prefix
					+ "smw_rels2 JOIN "
					+ prefix
					+ "smw_ids s ON s.smw_id = s_id JOIN "
					+ prefix
					+ "smw_ids p ON p.smw_id = p_id JOIN "
					+ prefix
					+ "smw_ids o ON o.smw_id = o_id "
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping urisub ON s.smw_id = urisub.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uripred ON p.smw_id = uripred.smw_id "
					+

					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriobj ON o.smw_id = uriobj.smw_id "
					+

					"WHERE " + cond + " LIMIT " + limit + " OFFSET "
					+ offset);
			while (rs.next()) {
				String subject_title = decodeString(rs, 1, smwtitle_type);
				int namespace = rs.getInt(2);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				String subject_namespace = (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();
				String relation_title = decodeString(rs, 3, smwtitle_type);
				String relation_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				String object_title = decodeString(rs, 4, smwtitle_type);
				namespace = rs.getInt(5);
				// namespace now holds the object's namespace number.
				WikiNamespace object_ns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				String object_namespace = (object_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + object_ns.getNamespaceSuffix();

				String uriSub = decodeString(rs, 6, smw_urimappings_type);
				String uriPred = decodeString(rs, 7, smw_urimappings_type);
				String uriObj = decodeString(rs, 8, smw_urimappings_type);

				// check if relation title is predefined
				if (relation_title.startsWith("_")) {
					for (SMWPredefinedProperty predefProp : SMWPredefinedProperty.values()) {
						if (predefProp.getPropertyType() == PropertyType._wpg) {
							if (predefProp.getInternalCode().equals(relation_title)) {
								try {
									relation_title = predefProp.getTranslationAsDBKey(langCode);
								} catch (IllegalArgumentException e) {
									_log.warn(e);
								}
								break;
							}
						}

					}
				}

				Node subject = uriSub == null ? Node.createURI(
						subject_namespace + Util.escapeSpecials(subject_title)
						) : Node.createURI(uriSub);
				Node predicate = uriPred == null ? Node
						.createURI(relation_namespace
								+ Util.escapeSpecials(relation_title)) : Node
						.createURI(uriPred);
				Node object = uriObj == null ? Node.createURI(object_namespace
						+ Util.escapeSpecials(object_title)) : Node
						.createURI(uriObj);

				Triple t = Triple.create(subject, predicate, object);

				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Loads Attribute and Relation annotations from tables for N-ary types. Do
	 * the blank nodes mapping
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param langCode
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadNaryAnnotations(Connection con, String prefix, int limit,
			int offset, List<Triple> triples, String langCode, int smwnsindex,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {

			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix + "smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix+"smw_urimappingssmw_uri");

			// first part: record fields holding pages, second part: record
			// fields holding values
			rs = s.executeQuery(
					"(SELECT subj.smw_id, subj.smw_title,subj.smw_namespace,rs.smw_title AS property_title, p.smw_title AS slot, o.smw_title AS object, o.smw_namespace AS object_namespace, NULL AS value_xsd, value_string, "
							+
							"urisub.smw_uri, uripred.smw_uri, uriobj.smw_uri FROM " + prefix + "smw_rels2 JOIN\r\n\t\t\t\t\t\t\t"
							+
							prefix
							+
							"smw_ids s ON s.smw_id = s_id JOIN\r\n"
							+ "\t\t\t\t\t\t\t"
							+ prefix
							+ "smw_ids p ON p.smw_id = p_id JOIN\r\n"
							+ "\t\t\t\t\t\t\t"
							+ prefix
							+ "smw_ids o ON o.smw_id = o_id JOIN\r\n"
							+ prefix
							+ "smw_rels2 r ON r.o_id = s.smw_id JOIN\r\n"
							+ "              "
							+ prefix
							+ "smw_ids subj ON subj.smw_id = r.s_id JOIN\r\n"
							+ "\t\t\t\t\t\t\t"
							+ prefix
							+ "smw_ids rs ON rs.smw_id = r.p_id JOIN\r\n"
							+ "              "
							+ prefix
							+ "smw_spec2 sp ON r.p_id = sp.s_id "
							+
							" LEFT JOIN "
							+ prefix
							+ "smw_urimapping urisub ON s.smw_id = urisub.smw_id "
							+ " LEFT JOIN "
							+ prefix
							+ "smw_urimapping uripred ON p.smw_id = uripred.smw_id "
							+ " LEFT JOIN "
							+ prefix
							+ "smw_urimapping uriobj ON o.smw_id = uriobj.smw_id "
							+

							"WHERE sp.p_id = "
							+ SMWSpecialProperty.HAS_FIELDS
									.getSpecialPropertyID()
							+ ")\r\n"
							+ "UNION (SELECT subj.smw_id, subj.smw_title,subj.smw_namespace, "
							+ "rs.smw_title AS property_title,p.smw_title AS slot, value_xsd AS object, -1 AS object_namespace, value_num, value_string, "
							+
							"urisub.smw_uri, uripred.smw_uri, NULL FROM " + prefix + "smw_atts2 JOIN\r\n"
							+ "\t\t\t\t\t\t\t"
							+ prefix
							+ "smw_ids s ON s.smw_id = s_id JOIN\r\n"
							+ "\t\t\t\t\t\t\t"
							+ prefix
							+ "smw_ids p ON p.smw_id = p_id JOIN\r\n"
							+ prefix
							+ "smw_rels2 r ON r.o_id = s.smw_id JOIN\r\n"
							+ "\t\t\t   "
							+ prefix
							+ "smw_ids subj ON subj.smw_id = r.s_id JOIN\r\n"
							+ "\t\t\t\t\t\t\t"
							+ prefix
							+ "smw_ids rs ON rs.smw_id = r.p_id JOIN\r\n"
							+ "              "
							+ prefix
							+ "smw_spec2 sp ON r.p_id = sp.s_id "
							+

							" LEFT JOIN "
							+ prefix
							+ "smw_urimapping urisub ON s.smw_id = urisub.smw_id "
							+ " LEFT JOIN "
							+ prefix
							+ "smw_urimapping uripred ON p.smw_id = uripred.smw_id "
							+

							" WHERE sp.p_id = "
							+ SMWSpecialProperty.HAS_FIELDS
									.getSpecialPropertyID() + ")\r\n"
							 +"\r\n"
							 +"\r\n"
							 + "  ORDER BY smw_id,slot" 
							 + " LIMIT " + (limit + 5) + " OFFSET " + offset);

			// The query returns one row per field of a record value: the owner subj reaches the
			// record entity s through r, and s's own rows are the fields. r's property must carry
			// a HAS_FIELDS entry. Rows are sorted by owner id and slot, and limit+5 rows are
			// fetched so the loop can finish the owner group in progress.
			String property_namespace = _namedGraph
					+ WikiNamespace.PROPERTY.getNamespaceSuffix();
			// 0 means no owner seen yet, so the first row starts a group unless an owner id is
			// itself 0.
			int old_subj_id = 0;
			int c = 0; // Count the processed rows
			Node blank=null;
			while (rs.next()) {
				int subj_id = rs.getInt(1);
				// The owner id serves as the blank-node label, so all fields of one owner share
				// one blank node until makeBlankNodesUnique runs.
				String subjIDAsString = new Integer(subj_id).toString();
				String subject_title = decodeString(rs, 2, smwtitle_type);
				int namespace = rs.getInt(3);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				String subject_namespace = (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();
				String property_title = decodeString(rs, 4, smwtitle_type);

				String propertySlot = decodeString(rs, 5, smwtitle_type);
				String object_title_or_value = decodeString(rs, 6, smwtitle_type);
				// The second union branch returns -1 in this column, marking value fields; page
				// fields carry a real namespace number.
				int object_ns_index = namespace = rs.getInt(7);
				WikiNamespace object_ns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				String object_namespace = (object_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + object_ns.getNamespaceSuffix();
				// Column 8 holds value_num for value fields and NULL for page fields, read with
				// the default VARCHAR decoding.
				String literal_num = decodeString(rs, 8);
				// Column 9 is the HAS_FIELDS list, separated by semicolons. A list with a single
				// entry skips the row before it is counted: "A" and "A;" both split to one
				// element, while "A;B" splits to two.
				String wikiTypes = decodeString(rs, 9);
				if (wikiTypes.split(";").length == 1)
					continue;

				String uriSub = decodeString(rs, 10, smw_urimappings_type);
				String uriPred = decodeString(rs, 11, smw_urimappings_type);
				String uriObj = decodeString(rs, 12, smw_urimappings_type);

				Triple t;
				// A row with a new owner starts a group, and the loop stops here once c has
				// reached limit. A group is therefore cut only when the five extra rows run out:
				// with limit 10, rows 11 to 15 are still read if they belong to the tenth row's
				// owner.
				if (old_subj_id != subj_id) {
					if (limit - c <= 0) {
						break;
					}
					// The owner gets one triple linking it to the record's blank node; rows that
					// continue the same owner add only field triples.
					Node subject = uriSub == null ? Node
							.createURI(subject_namespace
									+ Util.escapeSpecials(subject_title)) : Node
							.createURI(uriSub);
					Node predicate = uriPred == null ? Node
							.createURI(property_namespace
									+ Util.escapeSpecials(property_title))
							: Node.createURI(uriPred);
					t = Triple.create(subject, predicate, Node
							.createAnon(new AnonId(subjIDAsString)));
					triples.add(t);
				}
				// Page fields: the blank node points to the object page through the slot title,
				// appended unescaped to the property namespace.
				if (object_ns_index != -1) {
					blank = Node.createAnon(new AnonId(subjIDAsString));
					Node object = uriObj == null ? Node.createURI(object_namespace
							+ Util.escapeSpecials(object_title_or_value))
							: Node.createURI(uriObj);
					t = Triple.create(blank, Node.createURI(property_namespace
							+ propertySlot), object);
					triples.add(t);
				} else {
					// Value fields: value_xsd is used when present, otherwise the value_num text
					// is parsed and reprinted as a double, so "7" becomes "7.0".
					String literal_value = object_title_or_value == null ? new Double(
							literal_num).toString() : object_title_or_value;
					// The datatype comes from the slot title. A slot that maps to _qty is resolved
					// through getPropertyType, whose query can throw an SQLException that ends the
					// whole loop through the catch below.
					PropertyType literal_type = PropertyType.getPropertyFromWikiType(propertySlot);
					if (literal_type == PropertyType._qty) {
						literal_type = getPropertyType(con, prefix,
								propertySlot);
					}

					if (literal_type == PropertyType._dat) {
						literal_value = DateUtil
								.convertDateSMW2XSD(literal_value);
					}
					t = Triple.create(Node.createAnon(new AnonId(subjIDAsString)), Node
									.createURI(property_namespace
											+ propertySlot), Node.createLiteral(
									literal_value, null, literal_type.getRDFDatatype()));
					triples.add(t);
				}
				// Only rows that reach this point update the group tracker and the row count.
				old_subj_id = subj_id;
				c++;
			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
		// Runs after the result set is closed, even when an SQL error ended the loop. It receives
		// the whole list, including triples the caller added before this call.
		_loadCommand.makeBlankNodesUnique(triples, _driver);
	}

	/**
	 * Mutable accumulator for one key of loadSchemaData, the pair of domain-and-range annotation
	 * id and property node. Domains are collected in row order, while range and cardinalities keep
	 * the last value set.
	 */
	public static class SchemaData {

		private java.util.List<Node> domains = new ArrayList<Node>();
		private Node range = null;

		/**
		 * The inverse property, if set.
		 */
		private Node inverse = null;

		/**
		 * Defaults: minCard 0 produces no minCardinality triple in loadSchemaData, and maxCard
		 * starts at -1.
		 */
		private int minCard = 0, maxCard = -1;
		private boolean isTransitive = false, isSymmetrical = false;

		public SchemaData() {
			super();
		}

		public Node getInverse() {
			return inverse;
		}

		public void setInverse(Node inverse) {
			this.inverse = inverse;
		}

		public java.util.List<Node> getDomains() {
			return domains;
		}

		public void addDomain(Node domain) {
			this.domains.add(domain);
		}

		public Node getRange() {
			return range;
		}

		public void setRange(Node range) {
			this.range = range;
		}

		public int getMinCard() {
			return minCard;
		}

		public void setMinCard(int minCard) {
			this.minCard = minCard;
		}

		public int getMaxCard() {
			return maxCard;
		}

		public void setMaxCard(int maxCard) {
			this.maxCard = maxCard;
		}

		public boolean isTransitive() {
			return isTransitive;
		}

		public void setTransitive(boolean isTransitive) {
			this.isTransitive = isTransitive;
		}

		public boolean isSymmetrical() {
			return isSymmetrical;
		}

		public void setSymetrical(boolean isSymmetrical) {
			this.isSymmetrical = isSymmetrical;
		}

	}

	/**
	 * Loads property descriptions: the type, domain and range, and the
	 * cardinalities of each property.
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param lang
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadSchemaData(Connection con, String prefix, int limit,
			int offset, List<Triple> triples, String lang, int smwnsindex,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {


			// Vocabulary titles are translated to DB keys of the given language before being
			// placed, double-quoted, into the id lookups.
			String HASDOMAINANDRANGE = WikiVocabulary.HAS_DOMAIN_AND_RANGE
					.getTranslationAsDBKey(lang);
			String HASMINCARDINALITY = WikiVocabulary.HAS_MIN_CARDINALITY
					.getTranslationAsDBKey(lang);
			String HASMAXCARDINALITY = WikiVocabulary.HAS_MAX_CARDINALITY
					.getTranslationAsDBKey(lang);

			// Get the IDs of some system properties specified above.
			int domainRangeID = -1;
			// Each id lookup runs on the same Statement. Executing the next query closes the
			// previous ResultSet under JDBC rules, so each result is read at once. Only the first
			// row is used. When nothing is found, -1 stays, and the matching join condition below
			// finds no rows.
			ResultSet domainRange = s.executeQuery("SELECT smw_id FROM "
					+ prefix
					+ "smw_ids JOIN " + prefix + "smw_rels2 ON smw_id = p_id WHERE smw_title = \""
					+ HASDOMAINANDRANGE + "\" AND smw_namespace = "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex));
			if (domainRange.next())
				domainRangeID = domainRange.getInt(1);

			int _1ID = -1;
			// The ids for the titles _1 and _2 select which entry of a domain-and-range record
			// supplies the domain and which the range in the main query.
			ResultSet _1rs = s.executeQuery("SELECT smw_id FROM " + prefix
					+ "smw_ids JOIN " + prefix + "smw_rels2 ON smw_id = p_id"
					+ " WHERE smw_title = \"_1\"");
			if (_1rs.next())
				_1ID = _1rs.getInt(1);

			int _2ID = -1;
			ResultSet _2rs = s.executeQuery("SELECT smw_id FROM " + prefix
					+ "smw_ids JOIN " + prefix + "smw_rels2 ON smw_id = p_id"
					+ " WHERE smw_title = \"_2\"");
			if (_2rs.next())
				_2ID = _2rs.getInt(1);

			int minCardID = -1;
			// The cardinality properties are looked up through smw_atts2 because their values are
			// stored there as literals.
			ResultSet minCardResult = s.executeQuery("SELECT smw_id FROM "
					+ prefix
					+ "smw_ids JOIN " + prefix + "smw_atts2 ON smw_id = p_id WHERE smw_title = \""
					+ HASMINCARDINALITY + "\" AND smw_namespace = "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex));
			if (minCardResult.next())
				minCardID = minCardResult.getInt(1);

			int maxCardID = -1;
			ResultSet maxCardResult = s.executeQuery("SELECT smw_id FROM "
					+ prefix
					+ "smw_ids JOIN " + prefix + "smw_atts2 ON smw_id = p_id WHERE smw_title = \""
					+ HASMAXCARDINALITY + "\" AND smw_namespace = "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex));

			if (maxCardResult.next())
				maxCardID = maxCardResult.getInt(1);

			// Keyed by the domain-and-range record id and the property node, so a property with
			// several such annotations gets one SchemaData per annotation. Properties without one
			// read id 0 from the NULL column and are keyed by 0 and their node.
			Map<Util.Tuple<Integer, Node>, SchemaData> schemaElements = new HashMap<Util.Tuple<Integer, Node>, SchemaData>();

			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix
					+ "smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix
					+ "smw_urimappingssmw_uri");

			// Each property row in the PROPERTY namespace with an empty interwiki field is LEFT
			// JOINed to its type, its domain-and-range records with their _1 and _2 entries, and
			// its cardinalities. One record can yield one row per entry, each with only the domain
			// or only the range filled.
			rs = s.executeQuery("SELECT DISTINCT p.smw_title, s.value_string, domain.smw_title, range_.smw_title, "
					+ "minc.value_xsd, maxc.value_xsd, uriproperty.smw_uri, uridomain.smw_uri, urirange.smw_uri, domran.o_id FROM "
					+ prefix
					+ "smw_ids p "
					+ "LEFT JOIN "
					+ prefix
					+ "smw_spec2 s "
					+ "ON p.smw_id = s.s_id AND s.p_id = "
					+ SMWSpecialProperty.HAS_TYPE.getSpecialPropertyID()
					+ " "
					+

					"LEFT JOIN "
					+ prefix
					+ "smw_rels2 domran "
					+ "ON p.smw_id = domran.s_id AND domran.p_id = "
					+ domainRangeID
					+ " "
					+
					"LEFT JOIN "
					+ prefix
					+ "smw_rels2 domran2 ON domran.o_id = domran2.s_id "
					+ "LEFT JOIN "
					+ prefix
					+ "smw_ids domain ON domain.smw_id = domran2.o_id AND domran2.p_id = "
					+ _1ID
					+ " "
					+

					"LEFT JOIN "
					+ prefix
					+ "smw_ids range_ ON range_.smw_id = domran2.o_id AND domran2.p_id = "
					+ _2ID
					+ " "
					+

					"LEFT JOIN "
					+ prefix
					+ "smw_atts2 minc ON p.smw_id = minc.s_id AND minc.p_id = "
					+ minCardID
					+ " "
					+

					"LEFT JOIN "
					+ prefix
					+ "smw_atts2 maxc ON p.smw_id = maxc.s_id AND maxc.p_id = "
					+ maxCardID
					+ " "
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriproperty ON p.smw_id = uriproperty.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uridomain ON domain.smw_id = uridomain.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping urirange ON range_.smw_id = urirange.smw_id "
					+ "WHERE p.smw_namespace =  "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex)
					+ " AND p.smw_iw = '' " + "LIMIT " + limit + " OFFSET "
					+ offset);
			while (rs.next()) {
				String subject_title = decodeString(rs, 1, smwtitle_type);
				String property_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				PropertyType ptype = PropertyType.getPropertyFromWikiType(rs.getString(2));
				// Page-typed properties give no XSD range fallback.
				String xsdtype = (ptype == PropertyType._wpg) ? null : ptype
						.getXSDURI();

				String domainCategory = decodeString(rs, 3, smwtitle_type);
				String rangeCategory = decodeString(rs, 4, smwtitle_type);
				// Cardinalities are read as raw strings and parsed with new Integer. Text that is
				// not an integer throws NumberFormatException, which the SQLException handler does
				// not catch.
				String minCard = rs.getString(5);

				String maxCard = rs.getString(6);

				String uriProperty = decodeString(rs, 7, smw_urimappings_type);
				String uriDomain = decodeString(rs, 8, smw_urimappings_type);
				String uriRange = decodeString(rs, 9, smw_urimappings_type);

				int annotationID = rs.getInt(10);

				String category_namespace = _namedGraph
						+ WikiNamespace.CATEGORY.getNamespaceSuffix();

				Node property = uriProperty == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(subject_title)) : Node
						.createURI(uriProperty);

				Util.Tuple<Integer, Node> key = new Util.Tuple<Integer, Node>(
						annotationID, property);
				// Get-or-create, so all rows of one key fill the same SchemaData.
				if (!schemaElements.containsKey(key))
					schemaElements.put(key, new SchemaData());

				SchemaData sd = schemaElements.get(key);
				if (minCard != null)
					sd.setMinCard(new Integer(minCard));

				if (maxCard != null)
					sd.setMaxCard(new Integer(maxCard));

				// Each row with a domain appends it, so repeated rows can add the same domain more
				// than once; only the first domain is written later.
				if (domainCategory != null) {
					Node domain = uriDomain == null ?	Node.createURI(category_namespace+ 
							Util.escapeSpecials(domainCategory)) : Node.createURI(uriDomain);
					sd.addDomain(domain);
				}

				// A later row's range replaces an earlier one.
				if (rangeCategory != null) {
					Node range = uriRange == null ? Node.createURI(category_namespace
							+ Util.escapeSpecials(rangeCategory)) : Node.createURI(uriRange);

					
					sd.setRange(range);
					
				}

				// If a property type is given, but no range constraint,
				// use the XSD type as range
				if ((xsdtype != null) && (sd.getRange() == null)) {
					Node xsdType = Node.createURI(xsdtype);
					sd.setRange(xsdType);
				}
			}

			// Iteration over the HashMap has no defined order, so the order in which keys' triples
			// are appended can vary between runs.
			for (Util.Tuple<Integer, Node> key : schemaElements.keySet()) {
				List<Triple> current = new ArrayList<Triple>();
				SchemaData sd = schemaElements.get(key);
				// Only a positive minimum is written, as a _num-typed literal.
				if (sd.getMinCard() > 0) {
					Triple t = Triple.create(key.getArg1(), Node.createURI(Namespace.OWL_NS
									+ "minCardinality"), Node.createLiteral(
									new Integer(sd.getMinCard()).toString(), null, PropertyType._num
											.getRDFDatatype()));
					current.add(t);
				}

				if (sd.getMaxCard() < Integer.MAX_VALUE) {
					Triple t = Triple.create(key.getArg1(), Node.createURI(Namespace.OWL_NS
									+ "maxCardinality"), Node.createLiteral(
									new Integer(sd.getMaxCard()).toString(), null, PropertyType._num
											.getRDFDatatype()));

					current.add(t);
				}

				// add blank node
				Node _1 = Node.createAnon(new AnonId("1"));
				// Only the first collected domain is written, linked from the property through the
				// domainAndRange blank node.
				if (sd.getDomains().size() > 0) {

					Triple domainAndRange = Triple.create(key.getArg1(), Node
							.createURI(Namespace.HALOPROP_NS
									+ "domainAndRange"), _1);
					current.add(domainAndRange);
					Triple domain = Triple.create(_1, Node.createURI(Namespace.HALOPROP_NS
									+ "domain"), sd.getDomains().get(0));
					current.add(domain);
				}

				// The range is attached to the same blank node as the domain.
				if (sd.getRange() != null) {
					Triple range = Triple.create(_1, Node.createURI(Namespace.HALOPROP_NS
							+ "range"), sd.getRange());

					current.add(range);
				}
				// make the blank nodes unique
				_loadCommand.makeBlankNodesUnique(current, _driver);

				triples.addAll(current);
			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Loads the special property annotations of properties: units, types,
	 * record fields and further special properties.
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param lang
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadSpecialAnnotations(Connection con, String prefix,
											int limit, int offset, 
									List<Triple> triples, String lang,
									int smwnsindex,	Map<String, Integer> stringTypeMapping) {
		// The type lookups below happen before any try block, so a missing map key throws
		// NullPointerException out of this method before any query runs.
		ResultSet rs = null;
		// SQL types of the string columns
		int smwtitle_type = stringTypeMapping.get(prefix + "smw_idssmw_title");

		int valuestringe_type = stringTypeMapping.get(prefix	+ "smw_spec2value_string");

		int smw_urimappings_type = stringTypeMapping.get(prefix
				+ "smw_urimappingssmw_uri");

		try (Statement s = con.createStatement()) {

			// First pass: the CORRESPONDS_TO string of each page in the PROPERTY namespace, with
			// its mapped URI if any.
			rs = s.executeQuery("SELECT DISTINCT p.smw_title, s.value_string, uriproperty.smw_uri FROM "
					+ prefix
					+ "smw_ids p "
					+ "JOIN "
					+ prefix
					+ "smw_spec2 s ON p.smw_id = s.s_id AND s.p_id =  "
					+ SMWSpecialProperty.CORRESPONDS_TO
							.getSpecialPropertyID()
					+ " "
					+

					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriproperty ON p.smw_id = uriproperty.smw_id "
					+

					"WHERE p.smw_namespace =  "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex)
					+ " "
					+

					"LIMIT "
					+ limit
					+ " OFFSET "
					+ offset);

			while (rs.next()) {

				String subject_title = decodeString(rs, 1, smwtitle_type);
				String property_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();

				String literal_unit = decodeString(rs, 2, valuestringe_type);
				// Rows without a string value are skipped.
				if (literal_unit == null)
					continue;

				// URI Mapping
				String propertyURI = decodeString(rs, 3, smw_urimappings_type);
				Node property = propertyURI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(subject_title)) : Node
						.createURI(propertyURI);

				// Example: "2 a,b,c" emits "2 a", then "2 b" and "2 c". Each later unit is
				// prefixed with the first whitespace-separated token of the first entry, and a
				// value without commas gives one triple.
				String[] literal_units = literal_unit.split(",");

				// The predicate is the property namespace plus the translated key of
				// CORRESPONDS_TO; all these literals are typed xsd:string.
				Triple t = Triple.create(property, Node.createURI(_namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix()
						+ SMWSpecialProperty.CORRESPONDS_TO
								.getTranslationAsDBKey(lang)),
						Node.createLiteral(literal_units[0], null,XSDDatatype.XSDstring));
				triples.add(t);

				String linearFactor = literal_units[0].split("\\s+")[0];
				for (int i = 1; i < literal_units.length; i++) {
					t = Triple.create(
							property,
							Node.createURI(_namedGraph
									+ WikiNamespace.PROPERTY
											.getNamespaceSuffix()
									+ SMWSpecialProperty.CORRESPONDS_TO
											.getTranslationAsDBKey(lang)),
							Node.createLiteral(linearFactor + " "
									+ literal_units[i], null,
									XSDDatatype.XSDstring));
					triples.add(t);

				}
			}

		} catch (SQLException e) {
			_log.error(e);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}

		// Second pass: each property with a HAS_TYPE entry, together with its HAS_FIELDS list if
		// one exists.
		try (Statement s = con.createStatement()) {

			// property types and record fields
			rs = s.executeQuery("SELECT DISTINCT p.smw_title, s.value_string, s2.value_string, "
							+ "uriproperty.smw_uri FROM "
							+ prefix
							+ "smw_ids p "
							+ "JOIN "
							+ prefix
							+ "smw_spec2 s ON p.smw_id = s.s_id AND s.p_id =  "
							+ SMWSpecialProperty.HAS_TYPE
									.getSpecialPropertyID()
							+ " LEFT JOIN "
							+ prefix
							+ "smw_spec2 s2 ON s2.s_id = s.s_id AND s2.p_id = "
							+ SMWSpecialProperty.HAS_FIELDS
									.getSpecialPropertyID() + " "
							+

							" LEFT JOIN "
							+ prefix
							+ "smw_urimapping uriproperty ON p.smw_id = uriproperty.smw_id "
							+ "WHERE p.smw_namespace = "
							+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex)
							+ " " + "LIMIT " + limit + " OFFSET " + offset);

			while (rs.next()) {

				String subject_title = decodeString(rs, 1, smwtitle_type);
				String property_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				String wikiType = decodeString(rs, 2, valuestringe_type);

				String fields = decodeString(rs, 3, valuestringe_type);

				// URI Mapping
				String propertyURI = decodeString(rs, 4, smw_urimappings_type);
				Node property = propertyURI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(subject_title)) : Node
						.createURI(propertyURI);

				PropertyType pt = PropertyType.getPropertyFromWikiType(wikiType);

				// Page-typed properties get no type triple.
				if (pt == PropertyType._wpg)
					continue;

				// Records with a field list get a hasType triple, a fresh blank node for the
				// fields and one triple per field from that node. Predicates are numbered from 0,
				// so fields "A;B" give slots property namespace plus 0 and plus 1, each pointing
				// at that field type's XSD URI.
				if (pt == PropertyType._rec && fields != null) {
					Triple t = Triple.create(
							property,
							Node.createURI(_namedGraph
									+ WikiNamespace.PROPERTY.getNamespaceSuffix()
									+ SMWSpecialProperty.HAS_TYPE
											.getTranslationAsDBKey(lang)),
							Node.createURI(PropertyType._rec.getXSDURI()));
					triples.add(t);
					Node blank = Node.createAnon(new AnonId());
					t = Triple.create(property, Node.createURI(_namedGraph
							+ WikiNamespace.PROPERTY.getNamespaceSuffix()
							+ SMWSpecialProperty.HAS_FIELDS
									.getTranslationAsDBKey(lang)), blank);
					triples.add(t);

					String[] typeList = fields.split(";");
					int slot = 0;
					for (String tv : typeList) {
						PropertyType wt = PropertyType.getPropertyFromWikiType(tv);
						t = Triple.create(blank, Node.createURI(property_namespace+ slot), 
								Node.createURI(wt.getXSDURI()));
						slot++;
						triples.add(t);
					}

				} else {
					// Any other type, including a record without a field list, gets one hasType
					// triple with its XSD URI.
					Triple t = Triple.create(property, Node.createURI(_namedGraph
							+ WikiNamespace.PROPERTY.getNamespaceSuffix()
							+ SMWSpecialProperty.HAS_TYPE
									.getTranslationAsDBKey(lang)), Node
							.createURI(pt.getXSDURI()));
					triples.add(t);
				}
			}

		} catch (SQLException e) {
			_log.error(e);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}

		// Runs over the whole list, including triples added before this call and by the first
		// pass.
		_loadCommand.makeBlankNodesUnique(triples, _driver);

		// Further special properties
		EnumSet<SMWSpecialProperty> others = EnumSet.of(
				SMWSpecialProperty.EQUIVALENT_URI,
				SMWSpecialProperty.ALLOWS_VALUE,
				SMWSpecialProperty.IMPORTED_FROM,
				SMWSpecialProperty.DISPLAY_UNITS,
				SMWSpecialProperty.HAS_IMPROPER_VALUE_FOR,
				SMWSpecialProperty.PROVIDES_SERVICE);

		// The remaining special properties are read one by one with the same paging, each in its
		// own query and with its own error handling.
		for (SMWSpecialProperty p : others) {
			readOtherSpecials(con, prefix, limit, offset, triples, lang, smwnsindex, stringTypeMapping, p);
		}

	}

	/**
	 * Read entries of a given special property
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param lang
	 * @param smwnsindex
	 * @param stringTypeMapping
	 * @param spp
	 */
	private void readOtherSpecials(Connection con, String prefix, int limit,
			int offset, List<Triple> triples, String lang, int smwnsindex,
			Map<String, Integer> stringTypeMapping, SMWSpecialProperty spp) {
		ResultSet rs = null;
		// SQL types of the string columns
		int smwtitle_type = stringTypeMapping
				.get(prefix + "smw_idssmw_title");
		int valuestringe_type = stringTypeMapping.get(prefix
				+ "smw_spec2value_string");
		int smw_urimappings_type = stringTypeMapping.get(prefix
				+ "smw_urimappingssmw_uri");
		try (Statement s = con.createStatement()) {

			// Unlike the CORRESPONDS_TO pass, no namespace filter is applied, so subjects in any
			// namespace are read and their URIs built from their own namespace.
			rs = s.executeQuery("SELECT DISTINCT p.smw_title, p.smw_namespace, s.value_string, "
							+ "uriproperty.smw_uri FROM "
							+ prefix
							+ "smw_ids p "
							+ "JOIN "
							+ prefix
							+ "smw_spec2 s ON p.smw_id = s.s_id AND s.p_id =  "
							+ spp.getSpecialPropertyID()
							+ " "
							+

							" LEFT JOIN "
							+ prefix
							+ "smw_urimapping uriproperty ON p.smw_id = uriproperty.smw_id "
							+

							" " + "LIMIT " + limit + " OFFSET "	+ offset);

			while (rs.next()) {

				String subject_title = decodeString(rs, 1, smwtitle_type);
				
				int namespace = rs.getInt(2);
				WikiNamespace subject_ns = WikiNamespace.fromNamespaceID(namespace, smwnsindex);
				String subject_namespace =  (subject_ns==WikiNamespace.UNKNOWN)?
					_namedGraph + "/ns_"+namespace+"/"
					:_namedGraph + subject_ns.getNamespaceSuffix();
				String literal_unit = decodeString(rs, 3, valuestringe_type);

				if (literal_unit == null)
					continue;

				// URI Mapping
				String propertyURI = decodeString(rs, 4, smw_urimappings_type);
				Node property = propertyURI == null ? Node
						.createURI(subject_namespace
								+ Util.escapeSpecials(subject_title)) : Node
						.createURI(propertyURI);

				// Same comma splitting and factor prefix as in loadSpecialAnnotations, but the
				// literal datatype is taken from the special property's own type.
				String[] literal_units = literal_unit.split(",");

				Triple t = Triple.create(property,
						Node.createURI(_namedGraph
										+ WikiNamespace.PROPERTY
												.getNamespaceSuffix()
										+ spp.getTranslationAsDBKey(lang)),
						Node.createLiteral(literal_units[0], null, spp
								.getPropertyType().getRDFDatatype()));
				triples.add(t);

				String linearFactor = literal_units[0].split("\\s+")[0];
				for (int i = 1; i < literal_units.length; i++) {
					t = Triple.create(property,
								Node.createURI(_namedGraph
										+ WikiNamespace.PROPERTY
												.getNamespaceSuffix()
										+ spp.getTranslationAsDBKey(lang)),
								Node.createLiteral(linearFactor + " "
										+ literal_units[i], null, spp
										.getPropertyType().getRDFDatatype()));
					triples.add(t);
				}
			}

		} catch (SQLException e) {
			_log.error(e);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}

	}

	/**
	 * Get and set the inverse properties.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param lang
	 * @param smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadInverseProperties(Connection con, String prefix,
			int limit, int offset, List<Triple> triples, String lang,
			int smwnsindex, Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {
			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping
					.get(prefix + "smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix
					+ "smw_urimappingssmw_uri");

			String INVERSEOF = WikiVocabulary.IS_INVERSE_OF
					.getTranslationAsDBKey(lang);

			// Finds smw_rels2 rows whose property has the translated IS_INVERSE_OF title in the
			// PROPERTY namespace; DISTINCT collapses duplicate pairs.
			rs = s.executeQuery("SELECT DISTINCT s.smw_title, o.smw_title, "
					+ "uriproperty.smw_uri, uriproperty_inv.smw_uri "
					+ "FROM "
					+ prefix
					+ "smw_rels2 "
					+ "JOIN "
					+ prefix
					+ "smw_ids p ON p.smw_id = p_id "
					+ "JOIN "
					+ prefix
					+ "smw_ids s ON s.smw_id = s_id "
					+ "JOIN "
					+ prefix
					+ "smw_ids o ON o.smw_id = o_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriproperty ON s.smw_id = uriproperty.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriproperty_inv ON o.smw_id = uriproperty_inv.smw_id "
					+ " WHERE p.smw_title = \"" + INVERSEOF
					+ "\" AND p.smw_namespace =  "
					+ WikiNamespace.PROPERTY.getNamespaceID(smwnsindex) + " "
					+

					"LIMIT " + limit + " OFFSET " + offset);

			while (rs.next()) {
				String property_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();
				String property_title = decodeString(rs, 1, smwtitle_type);
				String inv_property_title = decodeString(rs, 2, smwtitle_type);

				// Use URI-Mapping to get URIs
				String propertyURI = decodeString(rs, 3, smw_urimappings_type);
				String property_inv_URI = decodeString(rs, 4,smw_urimappings_type);

				// Both ends are placed in the property namespace unless mapped, whatever namespace
				// their id rows carry.
				Node property = propertyURI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(property_title)) : Node
						.createURI(propertyURI);
				Node property_inv = property_inv_URI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(inv_property_title))
						: Node.createURI(property_inv_URI);

				Triple t = Triple
						.create(property, Node.createURI(Namespace.OWL_NS
								+ "inverseOf"), property_inv);

				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Get and set the subproperties.
	 * 
	 * @param con
	 *            The SMW SQL connection.
	 * @param prefix
	 *            The SMW prefix.
	 * @param limit
	 * @param offset
	 * @param triples
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 */
	public void loadSubproperties(Connection con, String prefix, int limit,
			int offset, List<Triple> triples,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {
			// SQL types of the string columns
			int smwtitle_type = stringTypeMapping.get(prefix
					+ "smw_idssmw_title");
			int smw_urimappings_type = stringTypeMapping.get(prefix
					+ "smw_urimappingssmw_uri");


			// Every row of smw_subp2 whose two ids exist becomes one rdfs:subPropertyOf triple.
			// Subject and object titles are both placed in the property namespace unless mapped.
			rs = s.executeQuery("SELECT s.smw_title, o.smw_title, "
					+ "uriproperty_sub.smw_uri, uriproperty_super.smw_uri "
					+ "FROM "
					+ prefix
					+ "smw_subp2 "
					+ "JOIN "
					+ prefix
					+ "smw_ids s ON s.smw_id = s_id "
					+ "JOIN "
					+ prefix
					+ "smw_ids o ON o.smw_id = o_id"
					+
					" LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriproperty_sub ON s.smw_id = uriproperty_sub.smw_id "
					+ " LEFT JOIN "
					+ prefix
					+ "smw_urimapping uriproperty_super ON o.smw_id = uriproperty_super.smw_id "
					+

					" LIMIT " + limit + " OFFSET " + offset);

			while (rs.next()) {
				String subproperty_title = decodeString(rs, 1, smwtitle_type);
				String superproperty_title = decodeString(rs, 2, smwtitle_type);
				String property_namespace = _namedGraph
						+ WikiNamespace.PROPERTY.getNamespaceSuffix();

				String property_sub_URI = decodeString(rs, 3, smw_urimappings_type);
				String property_super_URI = decodeString(rs, 4, smw_urimappings_type);

				Node property_sub = property_sub_URI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(subproperty_title))
						: Node.createURI(property_sub_URI);
				Node property_super = property_super_URI == null ? Node
						.createURI(property_namespace
								+ Util.escapeSpecials(superproperty_title))
						: Node.createURI(property_super_URI);

				Triple t = Triple.create(property_sub,
						Node.createURI(Namespace.RDFS_NS + "subPropertyOf"),
						property_super);

				triples.add(t);

			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Loads triples stored as TriG in the table
	 * <code>lod_triple_persistence</code>.
	 * 
	 * @param con
	 * @param prefix
	 * @param limit
	 * @param offset
	 * @param trigData
	 * @param _langCode
	 * @param _smwnsindex
	 * @param stringTypeMapping
	 *            - The SQL types of the string columns.
	 * @throws SQLException 
	 */
	public void loadTriGData(Connection con, String prefix, int limit,
			int offset, List<Triple> trigData, String _langCode,
			int _smwnsindex, Map<String, Integer> stringTypeMapping) throws SQLException {
		ResultSet rs = null;
		try (Statement s = con.createStatement()) {


			// Each row holds one TriG document, and every triple the parser returns for it is
			// appended. An SQLException propagates to the caller.
			rs = s.executeQuery("SELECT triples FROM " + prefix
					+ "lod_triple_persistence LIMIT " + limit + " OFFSET "
					+ offset);
			List<Triple> temp;
			while (rs.next()) {
				// Read as CLOB, so the driver decodes the text. getBytes then re-encodes it as
				// UTF-8, which the parser reads.
				String d = decodeString(rs, 1, Types.CLOB);
	            
				// A NULL column gives a null string and then a NullPointerException at getBytes.
				temp = GraphFileUtils.loadTriXorTriG("trig",new ByteArrayInputStream(d.getBytes(StandardCharsets.UTF_8)));
				trigData.addAll(temp);
			}

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Loads the ASK concepts from the table <code>smw_conc2</code>.
	 * 
	 * @param concepts
	 */
	public void loadConcepts(Connection con, String prefix, int limit,
			int offset, List<AskConcept> concepts,
			Map<String, Integer> stringTypeMapping) {
		ResultSet rs = null; 
		try (Statement s = con.createStatement()) {

			int smwtitle_type = stringTypeMapping.get(prefix + "smw_idssmw_title");
			// Only concepts whose id has a row in the id table are returned.
			rs = s.executeQuery("SELECT s.smw_title, concept_txt FROM "
					+ prefix + "smw_conc2 JOIN " + prefix
					+ "smw_ids s ON s.smw_id = s_id LIMIT " + limit
					+ " OFFSET " + offset);

			while (rs.next()) {
				String conceptTitle = decodeString(rs, 1, smwtitle_type);
				// The concept text is decoded as binary with the configured charset, independent
				// of stringTypeMapping.
				String conceptText = decodeString(rs, 2, Types.BLOB);
				// Unicode greater-or-equal and less-or-equal signs are replaced by the ASCII pairs
				// >= and <=. A NULL text would throw NullPointerException here.
				conceptText = conceptText.replace("\u2265", ">=").replace(
						"\u2264", "<=");
				concepts.add(new AskConcept(conceptTitle, conceptText));
			}

		} catch (SQLException e) {
			_log.error(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
				}
		}
	}
}
